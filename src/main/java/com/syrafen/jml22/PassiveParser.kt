package com.syrafen.jml22

import com.bugull.okstream.iocore.IParser

/**
 * The parser MySerialDexDelegate provides; replies are parsed in MySerialDexDelegate.parse.
 */
class PassiveParser : IParser
