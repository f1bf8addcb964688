// Stand-in for the okstream serial library, which no registry serves (see the README).
package com.bugull.okstream.pojo;

/** One chunk read from the port, as it came. */
public class SerialData {
    private final byte[] rawData;

    public SerialData(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getRawData() {
        return rawData;
    }
}
