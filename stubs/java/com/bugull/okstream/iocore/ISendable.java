// Stand-in for the okstream serial library, which no registry serves (see the README).
package com.bugull.okstream.iocore;

/** Something that can be written to the port: parse() gives the bytes to send. */
public interface ISendable {
    byte[] parse();
}
