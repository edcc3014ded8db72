/*
 * Low-level encodings shared by the packet classes. Strings are written as a two-byte big-endian
 * length followed by UTF-8 bytes. Unsigned integers are written as base-128 varints, lowest seven
 * bits first, with the high bit marking that more bytes follow. The decoders report short input by
 * returning null or -1 instead of throwing.
 */
package com.alibaba.cpush.codec.support;

import java.io.UnsupportedEncodingException;

public final class ByteCodec {
    public static byte[] encodeString(String value) {
        // null is written as an empty string, two zero bytes, which decodes back as "" and not
        // null.
        if (null == value) {
            value = "";
        }

        PacketBuffer buffer = PacketBuffer.allocate(2);
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        int len = bytes.length;
        // Only the low 16 bits of the length fit the prefix, so strings must stay within 65535
        // UTF-8 bytes to round-trip.
        buffer.writeByte((byte) ((len & 0xFF00) >> 8));
        buffer.writeByte((byte) (len & 0xFF));
        buffer.writeBytes(bytes);

        return buffer.toByteArray();
    }

    public static String decodeString(PacketBuffer buffer) {
        if (buffer.remaining() < 2) {
            return null;
        }
        // The mark lets a short body rewind the buffer to the length prefix, so a later call can
        // retry once more data arrives.
        buffer.mark();

        byte highByteLen = buffer.readByte();
        byte lowByteLen = buffer.readByte();
        // For example, bytes 0x01 0x02 give (1<<8)|2 = 258.
        long len = (highByteLen & 0xFF) << 8 | (lowByteLen & 0xFF);
        if (buffer.remaining() < len) {
            buffer.reset(); // reset
            return null;
        }
        byte[] bytes = new byte[(int) len];
        buffer.readBytes(bytes);

        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * 编码长度
     */
    public static byte[] encodeVarint(long value) {
        PacketBuffer buffer = PacketBuffer.allocate(8);
        writeVarint(buffer, value);
        return buffer.toByteArray();
    }

    public static void writeVarint(PacketBuffer buffer, long value) {
        byte b;
        do {
            // For example, 300 writes 300%128 = 44 with the continuation bit set (0xAC), then 2
            // (0x02). Only non-negative values follow this pattern, because % and / keep the sign.
            b = (byte) (value % 128);
            value = value / 128;
            if (value > 0) {
                b = (byte) (b | 0x80);
            }
            buffer.writeByte(b);
        } while (value > 0);
    }

    public static long readVarint(PacketBuffer buffer) {
        long result = 0;
        long multiplier = 1;
        do {
            // Returns -1 when the bytes run out before a byte without the continuation bit
            // appears.
            if (buffer.remaining() <= 0) {
                return -1;
            }
            byte b = buffer.readByte();
            // Reading 0xAC 0x02 gives 44*1 + 2*128 = 300.
            result += (b & 0x7F) * multiplier;
            multiplier *= 128;
            if ((b & 0x80) == 0) {
                return result;
            }
        } while (true);
    }
}
