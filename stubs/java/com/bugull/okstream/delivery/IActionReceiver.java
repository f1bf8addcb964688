// Stand-in for the okstream serial library, which no registry serves (see the README).
package com.bugull.okstream.delivery;

import com.bugull.okstream.pojo.SerialData;

/** Gets each chunk the serial manager reads, on the manager's reader thread. */
public interface IActionReceiver {
    void receive(SerialData data);
}
