// Stand-in for the okserial serial library, which no registry serves (see the README). It opens
// the port path for reading and writing and leaves the line settings (baud rate, raw mode) as the
// port has them: the camera board stand-in, stubs/camera_board.py, makes its pseudo-terminal raw.
package com.bugull.okserial;

import com.bugull.okstream.Options;
import com.bugull.okstream.delivery.IActionReceiver;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerialConnectionManager {
    private final String path;
    private final List<IActionReceiver> receivers = new CopyOnWriteArrayList<>();
    // one channel each way: a FileChannel's read and write share one lock
    private volatile FileChannel input;
    private volatile FileChannel output;

    public SerialConnectionManager(Options options, String path, int baudrate) {
        this.path = path;
    }

    /** Opens the port and starts its reader thread; a port that cannot be opened stays closed. */
    public void open() {
        try {
            FileChannel opened = FileChannel.open(Paths.get(path), StandardOpenOption.READ);
            output = FileChannel.open(Paths.get(path), StandardOpenOption.WRITE);
            input = opened;
            Thread reader = new Thread(() -> read(opened), "serial-reader " + path);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            System.err.println("SerialConnectionManager: cannot open " + path + ": " + e);
        }
    }

    /** Hands every chunk read to each receiver, until the port is closed or gone. */
    private void read(FileChannel opened) {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        try {
            int n;
            while ((n = opened.read(buffer)) >= 0) {
                if (n > 0) {
                    SerialData data = new SerialData(Arrays.copyOf(buffer.array(), n));
                    for (IActionReceiver receiver : receivers) {
                        receiver.receive(data);
                    }
                }
                buffer.clear();
            }
        } catch (IOException e) {
            // closed here, or the other end went away
        }
    }

    public void close() {
        for (FileChannel opened : new FileChannel[] {input, output}) {
            if (opened != null) {
                try {
                    opened.close();
                } catch (IOException ignored) {
                }
            }
        }
        input = null;
        output = null;
    }

    public void registerReceiver(IActionReceiver receiver) {
        if (receiver != null) receivers.add(receiver);
    }

    public void unRegisterReceiver(IActionReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Writes what the sendable's parse() returns; nothing goes out while the port is closed. */
    public void send(ISendable sendable) {
        FileChannel opened = output;
        if (opened == null) return;
        try {
            ByteBuffer bytes = ByteBuffer.wrap(sendable.parse());
            while (bytes.hasRemaining()) {
                opened.write(bytes);
            }
        } catch (IOException e) {
            System.err.println("SerialConnectionManager: cannot write " + path + ": " + e);
        }
    }
}
