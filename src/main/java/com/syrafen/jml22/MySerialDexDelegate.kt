/*
 * Drives a serial device through a photo-and-transfer exchange. Each public method builds one
 * command with a fresh PassiveSender and sends its bytes through the inherited manager. parse
 * reads every reply frame, updates the shared flags and ids, and starts the next request. A photo
 * goes takePhoto, then a 0x06 reply triggers getImageDetail, then a 0x07 reply triggers getImage.
 * A 0x09 reply starts buffering frames until a 10 s timer decodes them and sends delete.
 */
package com.syrafen.jml22

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.iocore.IParser
import com.bugull.okstream.iocore.ISendable
import com.bugull.okstream.pojo.SerialData

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MySerialDexDelegate : SimpleSerialDexDelegate() {

    /**
     * A 0x09 reply sets this and the getImage timer clears it; while it is true, every incoming
     * frame is appended to imageData.
     */
    private var getImageData = false

    private var imageCallback: ImageCallback? = null

    /**
     * A matching reply sets each flag, and the 1 s timer in sendHeartbeat or takePhoto reads it
     * and resets it, so it only reports replies that arrive inside that window.
     */
    private var isConnect = false
    private var isTakeConnect = false

    /**
     * The third-to-last byte of a 0x06 reply gives imageId, and bytes 16 to 19 of a 0x07 reply
     * give value1 to value4; getImage sends all five.
     */
    private var imageId: Byte? = null
    private var value1: Byte? = null
    private var value2: Byte? = null
    private var value3: Byte? = null
    private var value4: Byte? = null

    public fun setImageCallback(callback: ImageCallback?) {
        imageCallback = callback
    }

    override fun provideParser(): IParser {
        return PassiveParser()
    }

    override fun provideSender(): PassiveSender {
        return PassiveSender()
    }

    /**
     * Stays null until the first getImage call, so parse skips any writes before then.
     */
    private var imageData: ByteArrayOutputStream? = null
    override fun parse(
        data: SerialData?,
        scm: SerialConnectionManager?,
        sender: ISendable?
    ) {
        data?.let { serialData ->
            val raw = serialData.rawData
            raw?.let { frame ->
                Log.d("Heartbeat", "Received: ${frame.toHexString()}")
                // Frames must start with 0xAA 0x5A, and byte 3 selects the command; other frames
                // skip dispatch but can still be buffered below.
                if (frame.size >= 4 && frame[0] == 0xAA.toByte() && frame[1] == 0x5A.toByte()) {
                    if (frame[3] == 0x02.toByte()) {
                        if (frame.size >= 8) {
                            // Bytes 4 to 7 are a little-endian length, e.g. 0A 00 00 00 gives 10,
                            // so the frame needs 18 bytes and the SN is the 8 bytes at offsets 10
                            // to 17.
                            val contentLength =
                                (frame[4].toLong() and 0xFF) + (frame[5].toLong() and 0xFF) * 256 + (frame[6].toLong() and 0xFF) * 256 * 256 + (frame[7].toLong() and 0xFF) * 256 * 256 * 256
                            if (contentLength >= 2
                                && frame.size >= contentLength + 8
                                && frame[8] == 0x03.toByte()
                                && frame[9] == 0x00.toByte()
                            ) {
                                val snLength = (contentLength - 2).toInt()
                                val snByte = ByteArray(snLength)
                                System.arraycopy(frame, 10, snByte, 0, snLength)
                                Log.d(
                                    "xxxx",
                                    "${snByte.toHexString("")} in get 03 ${String(snByte)}"
                                )
                                imageCallback?.onGetSNReceived(String(snByte))
                            }
                        }
                    } else if (frame[3] == 0x03.toByte()) {
                        Log.e("xxxx", "setsn received")
                        // The set-SN confirmation arrives 3 s later on the GlobalScope default
                        // dispatcher, not on the main thread.
                        GlobalScope.launch {
                            delay(3000)
                            // 调用回调函数
                            imageCallback?.onSetSNReceived()
                        }
                    } else if (frame[3] == 0x06.toByte()) {
                        if (frame.size >= 7 && frame[6] == 0x00.toByte()) {
                            isTakeConnect = true
                            // Byte 6 equal to zero marks a successful take, which records the
                            // image id and asks for its details right away.
                            imageId = frame[frame.size-3]
                            getImageDetail()
                        }
                    } else if (frame[3] == 0x08.toByte()) {
                        if (frame.size >= 7 && frame[6] == 0x00.toByte()) finish()
                    }
                    else if (frame[3] == 0x07.toByte()) {
                        if (frame.size > 19) {
                            value1 = frame[16]
                            value2 = frame[17]
                            value3 = frame[18]
                            value4 = frame[19]
                            getImage()
                        }
                    } else if (frame[3] == 0x09.toByte()) {
                        getImageData = true
                    } else if (frame[3] == 0x01.toByte()) {
                        if (frame.size >= 9 && frame[8] == 0x01.toByte()) {
                            isConnect = true
                        }
                    }
                }
                // This runs after dispatch, so the 0x09 frame that sets the flag and every frame
                // after it are appended whole, headers included.
                if (getImageData) {
                    imageData?.write(frame)
                }
            }
        }
    }

    private fun displayImage(imageBytes: ByteArray) {
        try {
            Log.e("===",imageBytes.size.toString() + "========")
            // Drops the first 9 and last 2 bytes, e.g. 100 buffered bytes give indices 9 to 97, an
            // 89-byte slice.
            val slice = imageBytes.sliceArray(9 until imageBytes.size - 2)
            val bitmap = BitmapFactory.decodeByteArray(slice, 0, slice.size)

            if (bitmap == null) {
                imageCallback?.onImageReceived(null)
                Log.e("Image", "Failed to decode image")
                return
            }
            imageCallback?.onImageReceived(bitmap)


        } catch (e: Exception) {
            Log.e("Image", "Error decoding image", e)
        }
    }

    fun sendHeartbeat() {
        val sender = provideSender()
        sender.sendHeartbeat()
        val ba = sender.parse()
        manager?.send {
            ba
        }
        Log.d("Heartbeat", "Sent: ${ba.toHexString()}")
        // After 1 s on the main thread, reports whether a 0x01 reply with byte 8 equal to 1 came
        // in, then clears the flag.
        CoroutineScope(Dispatchers.Main).launch {
            delay(1000)
            // 调用回调函数
            imageCallback?.onHeartReceived(isConnect)
            isConnect = false
        }

    }

    fun getSN() {
        val sender = provideSender()
        sender.getSN()
        val ba = sender.parse()
        manager?.send {
            ba
        }
        Log.d("Heartbeat", "Sent: ${ba.toHexString()}")
    }

    fun setSN() {
        val sender = provideSender()
        sender.setSN()
        val ba = sender.parse()
        manager?.send {
            ba
        }
        Log.d("Heartbeat", "Sent: ${ba.toHexString()}")
    }

    fun takePhoto() {
        val sender = provideSender()
        sender.takePhoto()
        val ba = sender.parse()
        manager?.send {
            ba
        }
        Log.d("Heartbeat", "Sent: ${ba.toHexString()}")
        CoroutineScope(Dispatchers.Main).launch {
            delay(1000)
            // 调用回调函数
            imageCallback?.onTakeReceived(isTakeConnect)
            isTakeConnect = false
        }
    }

    fun getImageDetail() {
        val sender = provideSender()
        sender.getImageDetail()
        val ba = sender.parse()
        manager?.send {
            ba
        }
        Log.d("Heartbeat", "Sent: ${ba.toHexString()}")
    }

    fun getImage() {
        imageData = ByteArrayOutputStream()
        val sender = provideSender()
        sender.getImage(imageId, value1, value2, value3, value4)
        val ba = sender.parse()
        manager?.send {
            ba
        }
        Log.d("Heartbeat", "Sent: ${ba.toHexString()}")
        // After a fixed 10 s, decodes whatever has been buffered, stops buffering and sends delete
        // for the same image id, whether decoding worked or not.
        CoroutineScope(Dispatchers.Main).launch {
            delay(10000)
            displayImage(imageData!!.toByteArray())
            getImageData = false
            delete()

        }
    }

    fun delete() {
        val sender = provideSender()
        sender.delete(imageId)
        val ba = sender.parse()
        manager?.send {
            ba
        }
        Log.d("Heartbeat", "Sent: ${ba.toHexString()}")
    }

    fun finish() {
        val sender = provideSender()
        sender.finish()
        val ba = sender.parse()
        manager?.send {
            ba
        }
        Log.d("Heartbeat", "Sent: ${ba.toHexString()}")
    }



    fun ByteArray.toHexString(separator:String=" ") : String {
        // Formats each byte as two uppercase hex digits, e.g. AA and 5A give "AA 5A", or "AA5A"
        // with the empty separator used for the SN log.
        return joinToString(separator) { "%02X".format(it) }
    }

    /**
     * parse calls onGetSNReceived directly, main-thread timers deliver the image, heartbeat and
     * take results, and GlobalScope delivers the set-SN signal.
     */
    interface ImageCallback {
        fun onImageReceived(bitmap: Bitmap?) // 当接收到图片时触发
        fun onHeartReceived(value: Boolean) // 心跳检测结果
        fun onTakeReceived(value: Boolean) // 拍照结果
        fun onSetSNReceived() // 设置SN完成
        fun onGetSNReceived(value:String) // 读取到SN时触发
    }
}
