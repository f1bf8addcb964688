/*
 * Builds a serial connection from a parameter map and sends every received SerialData to the
 * subclass's parse. Call init before open and close, which do nothing while manager is null.
 */
package com.syrafen.jml22

import android.util.Log

import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.IParser
import com.bugull.okstream.iocore.ISendable
import com.bugull.okstream.pojo.SerialData

abstract class SimpleSerialDexDelegate {
    var manager : SerialConnectionManager? = null
    var params : HashMap<String,String>?= null
    var sender : ISendable? = null
    var receiver : IActionReceiver ?= null
    fun init(params: HashMap<String,String>){
        this.params = params
        Log.e("init it","=======================")
        val baudrateString = params["BAUNDRATE"]
        // A missing or non-numeric BAUNDRATE falls back to 460800, e.g. "abc" gives 460800.
        val baudrate = (baudrateString?.toIntOrNull()) ?: 460800
        val serialPort = params["SERIAL_PORT"] ?: "/dev/ttyS1"
        val options = Options.getDefaultOptions()
        this.manager = SerialConnectionManager(options,serialPort,baudrate)
        this.sender = provideSender()
        // The lambda reads manager and sender each time it runs, so parse gets their current
        // values.
        receiver = IActionReceiver {
            parse(it,manager,sender)
        }

    }

    fun open(){
        if(manager!=null){
            manager!!.open()
            // The receiver is registered only after the port opens, and close undoes these steps
            // in reverse order.
            manager!!.registerReceiver(receiver)
        }
    }

    fun close() {
        if(manager!=null){
            manager!!.unRegisterReceiver(receiver)
            manager!!.close()
        }
    }

    abstract fun provideParser() : IParser

    abstract fun provideSender() : ISendable

    protected abstract fun parse(data: SerialData?, scm: SerialConnectionManager?, sender: ISendable?)
}
