// Stand-in for the okstream serial library, which no registry serves (see the README).
package com.bugull.okstream.iocore;

/** A delegate's parser; the manager hands every chunk on unparsed, so nothing is called on it. */
public interface IParser {
}
