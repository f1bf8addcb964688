// Stand-in for the okstream serial library, which no registry serves (see the README).
package com.bugull.okstream;

/** Connection options; the stand-in has none to set. */
public class Options {
    public static Options getDefaultOptions() {
        return new Options();
    }
}
