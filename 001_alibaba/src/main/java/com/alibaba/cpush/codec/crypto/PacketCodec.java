/*
 * Static helpers that encrypt and decrypt packet bodies through the shared security box and build
 * the fixed header for an encoded packet. The public encrypt and decrypt methods are thin wrappers
 * that choose between RSA and payload encryption for two private workers. decryptPacket checks the
 * header's has-data flag and length, copies the body, decrypts it and closes the input buffer.
 * encodeHeader packs the type and flags into one byte, followed by the body length as a
 * variable-length number.
 */
package com.alibaba.cpush.codec.crypto;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cpush.codec.AbstractPacket;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class PacketCodec {
    public static byte[] encryptPayload(byte[] payload) {
        return encryptBytes(payload, false);
    }

    public static byte[] encryptRsa(byte[] payload) {
        return encryptBytes(payload, true);
    }

    /**
     * useRsa selects encryptWithRSA, and otherwise encryptPayload is used.
     */
    private static byte[] encryptBytes(byte[] payload, boolean useRsa) {
        byte[] result;
        if (useRsa) {
            result = SecurityBoxHolder.getSecurityBox().encryptWithRSA(payload);
        }
        else {
            result = SecurityBoxHolder.getSecurityBox().encryptPayload(payload);
        }
        return result;
    }

    /**
     * seedKey may be null, in which case decryption falls back to the one-argument decryptPayload.
     */
    public static DynamicByteBuffer decryptPayload(FixedHeader header, DynamicByteBuffer body, String seedKey) throws InvalidDataPacket {
        return decryptPacket(header, body, seedKey, false);
    }

    public static DynamicByteBuffer decryptRsa(FixedHeader header, DynamicByteBuffer body) throws InvalidDataPacket {
        return decryptPacket(header, body, null, true);
    }

    private static DynamicByteBuffer decryptPacket(FixedHeader header, DynamicByteBuffer body, String seedKey, boolean useRsa) throws InvalidDataPacket {
        // A header without the has-data flag means no body. An empty buffer is returned and
        // body is neither read nor closed.
        if (!header.hasData) {
            return DynamicByteBuffer.allocate(0);
        }
        // Fewer bytes than the header announced means a partial body, which is rejected as
        // INCOMPLETE_PACKET before anything is read.
        if (body.remaining() < header.remainLength) {
            throw new InvalidDataPacket(InvalidDataPacket.INCOMPLETE_PACKET);
        }
        // All remaining bytes are decrypted, not just remainLength, so body must hold only this
        // packet's body.
        byte[] payload = new byte[body.remaining()];
        body.get(payload);
        byte[] decrypted;
        if (useRsa) {
            decrypted = SecurityBoxHolder.getSecurityBox().decryptWithRSA(payload);
        }
        else {
            // A non-null seedKey selects the two-argument decryptPayload variant.
            if (seedKey != null) {
                decrypted = SecurityBoxHolder.getSecurityBox().decryptPayload(payload, seedKey);
            }
            else {
                decrypted = SecurityBoxHolder.getSecurityBox().decryptPayload(payload);
            }
        }
        // The input is closed once copied. Callers must not read body afterwards.
        body.close();
        return new DynamicByteBuffer(decrypted);
    }


    /**
     * As a side effect this sets header.remainLength to len, so afterwards the packet's header
     * reports the encoded body length.
     */
    public static byte[] encodeHeader(AbstractPacket packet, int len) {
        FixedHeader header = packet.getHeader();
        header.remainLength = len;
        // Flag bits are 0x01 for has-data, 0x02 for QoS level 1 and 0x04 for compressed; any other
        // QoS level sets no bit.
        int flags = 0;
        if (header.hasData) {
            flags |= 0x01;
        }
        if (header.qosLevel == 1) {
            flags |= 0x02;
        }
        if (header.compress) {
            flags |= 0x04;
        }
        // The type sits above three flag bits. For example, type 3 with has-data and compress
        // gives (3<<3)|0x05 = 0x1D.
        byte fixedHeader = (byte) ((header.messageType << 3) | flags);
        // A length of zero or less writes only the type byte, with no length field.
        if (header.remainLength > 0) {
            //最大1M
            if (header.remainLength < 1024 * 1024) {
                byte[] buf = ProtocolUtils.encodeVariableNumber(header.remainLength);
                byte[] result = new byte[buf.length + 1];
                result[0] = fixedHeader;
                System.arraycopy(buf, 0, result, 1, buf.length);
                return result;
            }
            else {
                throw new IllegalArgumentException("remain length is great than 1 Mb");
            }
        }
        else {
            return new byte[]{fixedHeader};
        }
    }
}
