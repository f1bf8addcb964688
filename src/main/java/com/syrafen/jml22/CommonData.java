/*
 * Carries one command's name, message id and payload and serializes itself through the given Gson,
 * whose field names cmd, msgId and data become the keys, into UTF-8 bytes.
 */
package com.syrafen.jml22;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * One JSON command: {"cmd":..,"msgId":..,"data":..}. A null data is left out.
 */
public class CommonData {
    private final String cmd;
    private final int msgId;
    private final Object data;

    public CommonData(String cmd, int msgId, Object data) {
        this.cmd = cmd;
        this.msgId = msgId;
        this.data = data;
    }

    public byte[] combineToBytes(Gson gson) {
        return gson.toJson(this).getBytes(StandardCharsets.UTF_8);
    }
}
