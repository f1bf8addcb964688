/*
 * Builds outgoing command frames for a socket sender: each builder method writes one encoded
 * message into the shared datas field and returns this, and parse hands that latest frame over for
 * sending. Text commands wrap a type string, the running msgId and an optional payload in
 * CommonData and serialize it with the shared Gson, then increment msgId. Binary commands assemble
 * fixed-layout byte frames in a ByteBuffer and end them with a CRC-16 from calculateCRC16. The
 * uart, cfset and query payloads come from internal collections filled by the init methods, so
 * those must run before the matching send. Because datas holds only one frame, each frame must be
 * sent before the next builder runs.
 */
package com.syrafen.jml22;

import android.util.Log;

import com.bugull.okstream.iocore.ISendable;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class PassiveSender implements ISendable {
    /**
     * Holds only the most recently built frame; every builder replaces it, and it stays null until
     * the first builder call.
     */
    byte[] datas;
    private Gson gson = new Gson();
    /**
     * Only the text commands use and advance this counter; the binary frame builders leave it
     * unchanged.
     */
    private int msgId = 0;
    private final ArrayList<String> checkPoints = new ArrayList<>();
    private final HashMap<String,String> uartData = new HashMap<>();
    private final ArrayList<String> querydata = new ArrayList<>();
    /**
     * The next text command after this carries id 0.
     */
    public void resetMsgId() {
        msgId = 0;
    }

    public PassiveSender sendConnectCmd() {
        Log.d("xxxx","in connected cmd");
        // With a fresh counter this frame carries id 0, and msgId becomes 1 afterwards.
        CommonData sendData = new CommonData("syn",msgId,null);
        datas = sendData.combineToBytes(gson);
        Log.d("xxxx",new String(datas));
        msgId++;
        return this;
    }

    public PassiveSender sendUart() {
        Log.d("xxxx","in uart cmd");
        // Sends whatever uartData holds now, so an empty map goes out unless initUartData ran
        // first.
        CommonData sendData = new CommonData("uart",msgId,uartData);
        datas = sendData.combineToBytes(gson);
        Log.d("xxxx",new String(datas));
        msgId++;
        return this;
    }

    public PassiveSender cfSet() {
        Log.d("xxxx","in cfset cmd");
        // Payload is the checkPoints list as last set by initCheckPointData or changed through
        // getCheckPoints.
        CommonData sendData = new CommonData("cfset",msgId,checkPoints);
        datas = sendData.combineToBytes(gson);
        Log.d("xxxx",new String(datas));
        msgId++;
        return this;
    }

    public PassiveSender monitor() {
        Log.d("xxxx","in monitor cmd");
        CommonData sendData = new CommonData("monitor",msgId,null);
        datas = sendData.combineToBytes(gson);
        Log.d("xxxx",new String(datas));
        msgId++;
        return this;
    }

    public PassiveSender sendGetInfoCmd() {
        Log.d("xxxx","in getinfo cmd");
        CommonData sendData = new CommonData("info",msgId,null);
        datas = sendData.combineToBytes(gson);
        Log.d("xxxx",new String(datas));
        msgId++;
        return this;
    }

    public PassiveSender sendQueryCmd() {
        Log.d("xxxx","in query cmd");
        // The query list ends with the "Socket" entry that initQueryData appends.
        CommonData sendData = new CommonData("query",msgId,querydata);
        datas = sendData.combineToBytes(gson);
        Log.d("xxxx",new String(datas));
        msgId++;
        return this;
    }

    public PassiveSender sendSetCmd() {
        CommonData sendData = new CommonData("set",msgId,null);
        datas = sendData.combineToBytes(gson);
        msgId++;
        return this;
    }
    public PassiveSender cfGet() {
        CommonData sendData = new CommonData("cfget",msgId,null);
        datas = sendData.combineToBytes(gson);
        msgId++;
        return this;
    }

    public void initUartData(HashMap<String,String> uartData) {
        // Clearing first makes this a replace, not a merge; a null map makes putAll throw
        // NullPointerException.
        this.uartData.clear();
        this.uartData.putAll(uartData);
    }

    /**
     * Uses the "query" type but with the caller's keys as given, so no "Socket" entry is added and
     * the stored querydata is untouched.
     */
    public PassiveSender sendGetInputCmd(ArrayList<String> keys) {
        Log.d("xxxx","in getinfo cmd");
        CommonData sendData = new CommonData("query",msgId,keys);
        datas = sendData.combineToBytes(gson);
        msgId++;
        return this;
    }

    public void initCheckPointData(ArrayList<String> checkPoints) {
        this.checkPoints.clear();
        this.checkPoints.addAll(checkPoints);
    }

    public void initQueryData(ArrayList<String> qData){
        querydata.clear();
        querydata.addAll(qData);
        // Appended after every copy, so the stored list is always the caller's entries plus this
        // one at the end.
        querydata.add("Socket");
    }

    /**
     * Returns the live list itself, so edits made through it show up in the next cfSet frame.
     */
    public ArrayList<String> getCheckPoints(){
      return checkPoints;
    }
    public HashMap<String,String> getUartData(){
        return uartData;
    }

    /**
     * "set", "cfget" and unknown strings match no case and leave datas holding the previous frame;
     * a null cmd throws NullPointerException from the switch.
     */
    public PassiveSender getCmdInstance(String cmd) {
        switch (cmd) {
            case "syn":
                this.sendConnectCmd();
                break;
            case "uart":
                this.sendUart();
                break;
            case "cfset":
                this.cfSet();
                break;
            case "monitor":
                this.monitor();
                break;
            case "info":
                this.sendGetInfoCmd();
                break;
            case "query":
                this.sendQueryCmd();
                break;
        }
        return this;
    }

    /**
     * Only uart and cfset have a stored payload to show; every other type yields null.
     */
    public String getCmdInfo(String cmd) {
        switch (cmd) {
            case "uart":
                return gson.toJson(uartData);
            case "cfset":
                return gson.toJson(checkPoints);
        }
        return null;
    }

    @Override
    public byte[] parse() {
        // Returns the array reference itself, so it must not be changed while a send is pending.
        return datas;
    }

    public PassiveSender sendHeartbeat() {
        byte[] rawData;
        int crc;
        // Layout is four single bytes, a 4-byte int, one data byte and a 2-byte CRC, 11 bytes in
        // all.
        ByteBuffer byteBuffer = ByteBuffer.allocate(11);
        // ByteBuffer is big-endian by default, so putInt(0x1000000) writes the bytes 01 00 00 00.
        byteBuffer.put((byte) 0xAA)
                .put((byte) 0x5A)
                .put((byte) 0x01)
                .put((byte) 0x01)
                .putInt(0x1000000) // 固定 LEN 字段为 0x1000000
                .put((byte) 0x00);

        // array() exposes the backing array, not a copy, so the CRC reads the bytes already put;
        // the last two are still zero and excluded by length - 2, covering 9 bytes.
        rawData = byteBuffer.array();
        crc = calculateCRC16(rawData, 0, rawData.length - 2);
        // Fills the last two bytes at position 9; since calculateCRC16 swapped its bytes, the CRC
        // goes out low byte first.
        byteBuffer.putShort((short) crc);

        datas = byteBuffer.array();
        return this;
    }

    public PassiveSender getSN() {
        byte[] rawData;
        int crc;
        ByteBuffer byteBuffer = ByteBuffer.allocate(11);
        // Same layout as the heartbeat, but command byte 0x02 and data byte 0x03.
        byteBuffer.put((byte) 0xAA)
                .put((byte) 0x5A)
                .put((byte) 0x01)
                .put((byte) 0x2)
                .putInt(0x1000000)
                .put((byte) 0x03);

        rawData = byteBuffer.array();
        crc = calculateCRC16(rawData, 0, rawData.length - 2);
        byteBuffer.putShort((short) crc);

        datas = byteBuffer.array();
        return this;
    }

    public PassiveSender setSN() {
        byte[] rawData;
        int crc;
        // A random UUID gives a new string on each call; the fallback has 16 characters, so with
        // either a 16-character digest or the fallback the buffer is 9 + 16 + 2 = 27 bytes.
        String mdStr = MD5.md5_16(UUID.randomUUID().toString());
        Log.d("xxxx",mdStr);
        if (mdStr == null) {
            mdStr = "c8b2c8b2c8b2c8b2";
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(9 + mdStr.length() + 2); // 9 字节头 + MD5 长度 + 2 字节校验码
        byteBuffer.put((byte) 0xAA)
                .put((byte) 0x5A)
                .put((byte) 0x01)
                .put((byte) 0x03)
                .putInt(0x11000000)
                .put((byte) 0x03);

        // 将 md5 转换为字节数组并添加到 ByteBuffer
        byte[] md5Bytes = mdStr.getBytes();
        // getBytes uses the platform default charset; for ASCII text this yields one byte per
        // character, matching the size computed from length().
        for (int i = 0; i < md5Bytes.length; i++) {
            byteBuffer.put(md5Bytes[i]);
        }

        rawData = byteBuffer.array();
        // The CRC covers the 9 header bytes and the whole string, everything but the final two
        // bytes.
        crc = calculateCRC16(rawData, 0, rawData.length - 2);
        byteBuffer.putShort((short) crc);

        datas = byteBuffer.array();
        Log.e("xxxx", "setsn datas:"+toHexString(datas));
        return this;
    }


    /**
     * Heartbeat layout with command byte 0x06.
     */
    public PassiveSender takePhoto() {
        byte[] rawData;
        int crc;
        ByteBuffer byteBuffer = ByteBuffer.allocate(11);
        byteBuffer.put((byte) 0xAA)
                .put((byte) 0x5A)
                .put((byte) 0x01)
                .put((byte) 0x06)
                .putInt(0x1000000)
                .put((byte) 0x00);

        rawData = byteBuffer.array();
        crc = calculateCRC16(rawData, 0, rawData.length - 2);
        byteBuffer.putShort((short) crc);

        datas = byteBuffer.array();
        return this;
    }

    /**
     * Heartbeat layout with command byte 0x07.
     */
    public PassiveSender getImageDetail() {
        byte[] rawData;
        int crc;
        ByteBuffer byteBuffer = ByteBuffer.allocate(11);
        byteBuffer.put((byte) 0xAA)
                .put((byte) 0x5A)
                .put((byte) 0x01)
                .put((byte) 0x07)
                .putInt(0x1000000)
                .put((byte) 0x00);

        rawData = byteBuffer.array();
        crc = calculateCRC16(rawData, 0, rawData.length - 2);
        byteBuffer.putShort((short) crc);

        datas = byteBuffer.array();
        return this;
    }

    /**
     * 19-byte frame: 9 header bytes, four zero bytes, the four caller bytes, then the CRC; a null
     * Byte argument throws NullPointerException when unboxed by put.
     */
    public PassiveSender getImage(Byte imgNum, Byte data1, Byte data2, Byte data3, Byte data4) {

        byte[] rawData;
        int crc;
            ByteBuffer byteBuffer = ByteBuffer.allocate(19);
            byteBuffer.put((byte) 0xAA)
                    .put((byte) 0x5A)
                    .put((byte) 0x01)
                    .put((byte) 0x09)
                    .putInt(0x9000000)
                    .put(imgNum)
                    .put((byte) 0x00) 
                    .put((byte) 0x00)
                    .put((byte) 0x00)
                    .put((byte) 0x00)
                    .put(data1) 
                    .put(data2)
                    .put(data3)
                    .put(data4);

            rawData = byteBuffer.array();
            // Covers the first 17 bytes, leaving the two zero bytes at the end for the CRC.
            crc = calculateCRC16(rawData, 0, rawData.length - 2);

            byteBuffer.putShort((short) crc);
        datas = byteBuffer.array();
        return this;
    }

    /**
     * The image number replaces the usual zero data byte; a null imgNum throws
     * NullPointerException on unboxing.
     */
    public PassiveSender delete(Byte imgNum) {
        byte[] rawData;
        int crc;
        ByteBuffer byteBuffer = ByteBuffer.allocate(11);
        byteBuffer.put((byte) 0xAA)
                .put((byte) 0x5A) 
                .put((byte) 0x01) 
                .put((byte) 0x08)
                .putInt(0x1000000) 
                .put(imgNum);

        rawData = byteBuffer.array();
        crc = calculateCRC16(rawData, 0, rawData.length - 2);

        byteBuffer.putShort((short) crc);
        datas = byteBuffer.array();
        return this;
    }

    /**
     * Heartbeat layout with command byte 0x0A.
     */
    public PassiveSender finish() {
        byte[] rawData;
        int crc;
        ByteBuffer byteBuffer = ByteBuffer.allocate(11);
        byteBuffer.put((byte) 0xAA)
                .put((byte) 0x5A) 
                .put((byte) 0x01) 
                .put((byte) 0x0A)
                .putInt(0x1000000) 
                .put((byte) 0x00); 

        rawData = byteBuffer.array();
        crc = calculateCRC16(rawData, 0, rawData.length - 2);

        byteBuffer.putShort((short) crc);

        datas = byteBuffer.array();
        return this;
    }

    /**
     * MSB-first CRC-16 with polynomial 0x1021, initial value 0 and no final XOR (the XMODEM
     * parameters), returned byte-swapped: a raw CRC of 0x1234 comes back as 0x3412, so big-endian
     * putShort emits 34 12.
     */
    private static int calculateCRC16(byte[] data, int offset, int length) {
        int crc = 0;

        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8; // 将 byte 转换为 int

            // Shifting lets crc grow past 16 bits, but left shifts never move high bits back down
            // and only bit 15 is tested, so masking once at the end is enough.
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021; // 使用多项式 0x1021
                } else {
                    crc <<= 1;
                }
            }
        }

        crc &= 0xFFFF;  // 保留低16位

        // 交换高低字节，转换为小端格式
        int littleEndianCRC = ((crc & 0xFF) << 8) | ((crc >> 8) & 0xFF);

        return littleEndianCRC;
    }

    /**
     * Two uppercase hex digits per byte, space-separated with the trailing space trimmed, e.g.
     * bytes 0xAA and 0x05 become "AA 05"; Formatter prints negative bytes as unsigned.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            hexString.append(String.format("%02X ", b));
        }
        return hexString.toString().trim();
    }
}
