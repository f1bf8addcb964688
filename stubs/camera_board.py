#!/usr/bin/env python3
"""Stand-in for the serial camera board (a device, not rebuilt): it makes a pseudo-terminal, links it
at the port path and answers the app's frames from its own state. Its SN is empty at first and is
what the last set-SN frame wrote; the photo is the image file named on the command line.

Every frame: AA 5A 01 CMD, LEN (4 bytes, low byte first), LEN content bytes, then CRC-16 (poly
0x1021, init 0, over all bytes before it), low byte first.

usage: camera_board.py IMAGE [--port /dev/ttyUSB8]
"""
import argparse
import os
import signal
import sys
import tty


def crc16(data):
    crc = 0
    for b in data:
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
            crc &= 0xFFFF
    return crc


def frame(cmd, content):
    head = bytes([0xAA, 0x5A, 0x01, cmd]) + len(content).to_bytes(4, "little") + bytes(content)
    return head + crc16(head).to_bytes(2, "little")


class Board:
    def __init__(self, image):
        self.image = image
        self.sn = b""
        self.image_id = 0

    def answer(self, cmd, content):
        """The reply to one frame, or None."""
        if cmd == 0x01:  # heartbeat
            return frame(0x01, [0x01])
        if cmd == 0x02:  # get SN
            return frame(0x02, b"\x03\x00" + self.sn)
        if cmd == 0x03:  # set SN: 03 + the SN
            self.sn = bytes(content[1:])
            return frame(0x03, [0x00])
        if cmd == 0x06:  # take photo: the reply ends with the new image's id
            self.image_id = self.image_id % 255 + 1
            return frame(0x06, [self.image_id])
        if cmd == 0x07:  # image detail: id, 7 reserved bytes, the image's length
            return frame(0x07, bytes([self.image_id]) + bytes(7) + len(self.image).to_bytes(4, "little"))
        if cmd == 0x09:  # get image: id, 4 zero bytes, length; the reply is the id and the image
            return frame(0x09, bytes(content[:1]) + self.image)
        if cmd == 0x08:  # delete
            return frame(0x08, [0x00])
        return None


def frames(buffer):
    """Takes the whole frames off the front of buffer (a bytearray) and yields (cmd, content)."""
    while True:
        start = buffer.find(b"\xAA\x5A")
        if start < 0:
            del buffer[:-1]
            return
        del buffer[:start]
        if len(buffer) < 8:
            return
        length = int.from_bytes(buffer[4:8], "little")
        if len(buffer) < 8 + length + 2:
            return
        whole = bytes(buffer[:8 + length + 2])
        if crc16(whole[:-2]) == int.from_bytes(whole[-2:], "little"):
            del buffer[:len(whole)]
            yield whole[3], whole[8:-2]
        else:
            del buffer[:2]


def main():
    parser = argparse.ArgumentParser(description="camera board stand-in")
    parser.add_argument("image")
    parser.add_argument("--port", default="/dev/ttyUSB8")
    args = parser.parse_args()
    with open(args.image, "rb") as f:
        board = Board(f.read())

    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.islink(args.port):
        os.unlink(args.port)
    os.symlink(os.ttyname(slave), args.port)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        print("ready", args.port, flush=True)
        buffer = bytearray()
        while True:
            buffer += os.read(master, 4096)
            for cmd, content in frames(buffer):
                reply = board.answer(cmd, content)
                print("got %02X, answered %s" % (cmd, "nothing" if reply is None else "%d bytes" % len(reply)),
                      file=sys.stderr, flush=True)
                while reply:
                    reply = reply[os.write(master, reply):]
    finally:
        os.unlink(args.port)


if __name__ == "__main__":
    main()
