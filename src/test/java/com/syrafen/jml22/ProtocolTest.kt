/*
 * Checks the serial protocol without a board: the bytes PassiveSender frames for each binary
 * command, which get-SN replies MySerialDexDelegate accepts and what SN it reports, and the msgId
 * numbering and payloads of the JSON commands.
 */
package com.syrafen.jml22

import android.graphics.Bitmap
import com.bugull.okstream.pojo.SerialData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    /**
     * parse gives the bytes that would be written; toHexString shows them as upper-case pairs
     * split by spaces.
     */
    private fun hex(sender: PassiveSender) = PassiveSender.toHexString(sender.parse())
    private fun json(sender: PassiveSender) = String(sender.parse(), Charsets.UTF_8)
    /**
     * The inverse of hex: "AA" gives 170, which toByte wraps to -86.
     */
    private fun bytes(hex: String) = hex.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun framesCarryLengthAndCrc() {
        // AA 5A 01 CMD, LEN low byte first, content, CRC-16 (0x1021, init 0) low byte first
        assertEquals("AA 5A 01 01 01 00 00 00 00 5E FA", hex(PassiveSender().sendHeartbeat()))
        // LEN 01 00 00 00 is 1, so one content byte, 03, sits before the CRC DD 04, which is
        // 0x04DD.
        assertEquals("AA 5A 01 02 01 00 00 00 03 DD 04", hex(PassiveSender().getSN()))
        assertEquals("AA 5A 01 06 01 00 00 00 00 1F 32", hex(PassiveSender().takePhoto()))
        assertEquals("AA 5A 01 07 01 00 00 00 00 BF 77", hex(PassiveSender().getImageDetail()))
        assertEquals(
            "AA 5A 01 09 09 00 00 00 05 00 00 00 00 10 27 00 00 E2 8B",
            hex(PassiveSender().getImage(5, 0x10, 0x27, 0, 0))
        )
        assertEquals("AA 5A 01 08 01 00 00 00 05 19 E2", hex(PassiveSender().delete(5)))
        assertEquals("AA 5A 01 0A 01 00 00 00 00 FC 39", hex(PassiveSender().finish()))
        val setSN = hex(PassiveSender().setSN())
        // The SN is generated, so only the shape is checked: LEN 0x11 is 17, one byte 03 plus 16
        // ASCII digits 0-9 or a-f (30-39, 61-66), then any CRC.
        assertTrue(setSN, setSN.matches(Regex("AA 5A 01 03 11 00 00 00 03( 3[0-9]| 6[1-6]){16}( [0-9A-F]{2}){2}")))
    }

    @Test
    fun getSnReplyGivesTheSnAfterItsTwoLeadingBytes() {
        val delegate = MySerialDexDelegate()
        // A port path with no board behind it; the replies below go straight to the receiver, as
        // the reader thread would deliver them.
        delegate.init(hashMapOf("SERIAL_PORT" to "/dev/null"))
        val sns = mutableListOf<String>()
        delegate.setImageCallback(object : MySerialDexDelegate.ImageCallback {
            override fun onImageReceived(bitmap: Bitmap?) {}
            override fun onHeartReceived(value: Boolean) {}
            override fun onTakeReceived(value: Boolean) {}
            override fun onSetSNReceived() {}
            override fun onGetSNReceived(value: String) { sns += value }
        })
        fun reply(hex: String) = delegate.receiver!!.receive(SerialData(bytes(hex)))
        // LEN 0x12 is 18: 03 00, then 16 ASCII bytes that read AB12CD34EF56AB78.
        reply("AA 5A 01 02 12 00 00 00 03 00 41 42 31 32 43 44 33 34 45 46 35 36 41 42 37 38 10 92")
        // LEN 2 holds only 03 00, so the SN is empty and is still reported.
        reply("AA 5A 01 02 02 00 00 00 03 00 64 53")
        reply("AA 5A 01 02 01 00 00 00 03 00 00") // LEN under 2
        reply("AA 5A 01 02 03 00 00 00 04 00 41 00 00") // not 03 00
        reply("AA 5A 01 02 04 00 00 00 03 00 41") // shorter than LEN
        reply("AA 5B 01 02 03 00 00 00 03 00 41 00 00") // not AA 5A
        assertEquals(listOf("AB12CD34EF56AB78", ""), sns)
    }

    @Test
    fun jsonCommandsCountMsgIdUpFromZero() {
        val sender = PassiveSender()
        // A fresh sender starts at msgId 0; each command built takes the next number.
        assertEquals("""{"cmd":"syn","msgId":0}""", json(sender.getCmdInstance("syn")))
        sender.initUartData(hashMapOf("baud" to "460800"))
        assertEquals("""{"cmd":"uart","msgId":1,"data":{"baud":"460800"}}""", json(sender.getCmdInstance("uart")))
        sender.initCheckPointData(arrayListOf("p1"))
        assertEquals("""{"cmd":"cfset","msgId":2,"data":["p1"]}""", json(sender.getCmdInstance("cfset")))
        assertEquals("""{"cmd":"monitor","msgId":3}""", json(sender.getCmdInstance("monitor")))
        assertEquals("""{"cmd":"info","msgId":4}""", json(sender.getCmdInstance("info")))
        sender.initQueryData(arrayListOf("temp"))
        // query adds Socket after the keys given to initQueryData, while sendGetInputCmd below
        // sends its keys as they are.
        assertEquals("""{"cmd":"query","msgId":5,"data":["temp","Socket"]}""", json(sender.getCmdInstance("query")))
        assertEquals("""{"cmd":"query","msgId":6,"data":["k"]}""", json(sender.sendGetInputCmd(arrayListOf("k"))))
        assertEquals("""{"cmd":"set","msgId":7}""", json(sender.sendSetCmd()))
        assertEquals("""{"cmd":"cfget","msgId":8}""", json(sender.cfGet()))
        // an unknown command builds nothing and counts nothing
        assertEquals("""{"cmd":"cfget","msgId":8}""", json(sender.getCmdInstance("set")))
        // getCmdInfo gives the stored payload as JSON, or null for a command that has none.
        assertEquals("""{"baud":"460800"}""", sender.getCmdInfo("uart"))
        assertEquals("""["p1"]""", sender.getCmdInfo("cfset"))
        assertEquals(null, sender.getCmdInfo("info"))
        sender.resetMsgId()
        assertEquals("""{"cmd":"syn","msgId":0}""", json(sender.sendConnectCmd()))
    }
}
