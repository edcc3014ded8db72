/*
 * Thin facade over ByteCodec for varints and strings that turns ByteCodec's shortfall signals into
 * exceptions.
 */
package com.alibaba.cpush.codec.support;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;

/**
 * The packets' field codec: base-128 variable-length numbers and length-prefixed UTF-8 strings,
 * as {@link ByteCodec} writes them. A field cut short is an {@link InvalidDataPacket}, so that a
 * reader waits for more bytes.
 */
public final class ProtocolUtils {

    /**
     * Writes into the buffer, which grows as needed; the byte[] overload returns the encoding
     * alone.
     */
    public static void encodeVariableNumber(DynamicByteBuffer buffer, long value) {
        ByteCodec.writeVarint(buffer, value);
    }

    public static byte[] encodeVariableNumber(long value) {
        return ByteCodec.encodeVarint(value);
    }

    public static long decodeVariableNumber(DynamicByteBuffer buffer) throws InvalidDataPacket {
        long value = ByteCodec.readVarint(buffer);
        // A negative value from readVarint is taken as a number cut short, so this never returns a
        // negative.
        if (value < 0) {
            throw new InvalidDataPacket(InvalidDataPacket.INCOMPLETE_PACKET);
        }
        return value;
    }

    public static byte[] encodeString(String value) {
        return ByteCodec.encodeString(value);
    }

    public static String decodeString(DynamicByteBuffer buffer) throws InvalidDataPacket {
        String value = ByteCodec.decodeString(buffer);
        // Likewise, a null string means its bytes did not all arrive.
        if (value == null) {
            throw new InvalidDataPacket(InvalidDataPacket.INCOMPLETE_PACKET);
        }
        return value;
    }
}
