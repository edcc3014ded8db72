/*
 * Static helpers around the shared security box. They encrypt a body with RSA or with the payload
 * cipher, decrypt a received body into a new PacketBuffer, and build the fixed header bytes.
 * decodeFrame checks the header's hasData flag and remainLength before decrypting, and it releases
 * the input buffer after copying it out. encodeHeader writes remainLength into the packet's own
 * header as a side effect.
 */
package com.alibaba.cpush.codec.crypto;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cpush.codec.AbstractPacket;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

public final class PacketCrypto {
    public static byte[] encryptPayload(byte[] bytes) {
        return encrypt(bytes, false);
    }

    public static byte[] encryptRsa(byte[] bytes) {
        return encrypt(bytes, true);
    }

    private static byte[] encrypt(byte[] packet, boolean rsa) {
        byte[] data;
        if (rsa) {
            data = SecurityBoxHolder.getSecurityBox().encryptWithRSA(packet);
        } else {
            data = SecurityBoxHolder.getSecurityBox().encryptPayload(packet);
        }
        return data;
    }

    public static PacketBuffer decodePayload(FixedHeader header, PacketBuffer buffer, String seedKey) throws InvalidDataPacket {
        return decodeFrame(header, buffer, seedKey, false);
    }

    public static PacketBuffer decodeRsa(FixedHeader header, PacketBuffer buffer) throws InvalidDataPacket {
        return decodeFrame(header, buffer, null, true);
    }

    private static PacketBuffer decodeFrame(FixedHeader header, PacketBuffer buffer, String seedKey, boolean rsa) throws InvalidDataPacket {
        // A packet without a body gives an empty buffer and leaves the input buffer unreleased.
        if (!header.hasData) {
            return PacketBuffer.allocate(0);
        }

        // remainLength is only a lower bound. A buffer with more bytes than declared passes this
        // check.
        if (buffer.remaining() < header.remainLength) {
            throw new InvalidDataPacket(InvalidDataPacket.INCOMPLETE_PACKET);
        }

        // Copies every remaining byte, not just remainLength of them, so the buffer must hold only
        // this frame's body.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.readBytes(bytes);
        byte[] result;
        if (rsa) {
            result = SecurityBoxHolder.getSecurityBox().decryptWithRSA(bytes);
        } else {
            // A non-null seedKey selects the decryptPayload overload that takes a seed key.
            if (null != seedKey) {
                result = SecurityBoxHolder.getSecurityBox().decryptPayload(bytes, seedKey);
            } else {
                result = SecurityBoxHolder.getSecurityBox().decryptPayload(bytes);
            }
        }
        // The input is released after the copy, and callers must go on with the returned buffer,
        // which wraps the decrypted bytes.
        buffer.release();
        return new PacketBuffer(result);
    }

    // first byte: messageType << 3 | compress(4) | qos(2) | hasData(1), followed by the remain length as varint
    public static byte[] encodeHeader(AbstractPacket packet, int remainLength) {
        FixedHeader header = packet.getHeader();
        // Stores the length on the packet's header as well as encoding it.
        header.remainLength = remainLength;
        byte type = 0;
        if (header.hasData) {
            type |= 1; // hasData
        }
        if (header.qosLevel == 1) {
            type |= 2; //qos
        }
        if (header.compress) {
            type |= 4;//compress
        }
        // messageType takes the upper five bits. For example, type 3 with hasData and qos 1 gives
        // (3<<3)|1|2 = 0x1B, and types above 31 lose bits in the byte cast.
        byte firstByte = (byte) ((header.messageType << 3) | type);
        if (header.remainLength > 0) {
            // Lengths below 1048576 = 128^3 need at most three varint bytes, so the header is at
            // most four bytes.
            if (header.remainLength < 1024 * 1024) {
                byte[] varint = ByteCodec.encodeVarint(header.remainLength);
                byte[] result = new byte[1 + varint.length];
                result[0] = firstByte;
                System.arraycopy(varint, 0, result, 1, varint.length);
                return result;
            } else {
                throw new IllegalArgumentException("remain length is great than 1 Mb");
            }
        } else {
            byte[] result = new byte[1];
            result[0] = firstByte;
            return result;
        }
    }
}
