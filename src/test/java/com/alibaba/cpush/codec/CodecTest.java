/*
 * Checks the protocol's byte layer from the bottom up: ProtocolUtils field coding, then whole
 * packets framed and parsed, then PacketDecoder splitting a stream into frames. A frame, as
 * frame() builds it and readFrame() expects it, is one header byte carrying the message type above
 * three flag bits, a base-128 remaining length, then the body from the packet's encode().
 * readFrame() parses that header with FixedHeader before handing the rest to the packet's
 * decode(), so each test writes with frame() and reads with readFrame() or the decoder.
 */
package com.alibaba.cpush.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.client.socket.PacketDecoder;
import com.alibaba.cpush.codec.crypto.PacketCodec;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The wire codec: fields, frames, and cutting a byte stream into frames.
 */
public class CodecTest {

    @Test
    public void fieldsAreBase128NumbersAndLengthPrefixedStrings() throws Exception {
        // 300 is 0b1_0010_1100: its low seven bits 0x2C gain the continuation bit to give 0xAC,
        // and the rest, 300 >> 7 = 2, is the last byte.
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x02}, ProtocolUtils.encodeVariableNumber(300));
        // Strings carry a two-byte big-endian length, and a null string encodes like an empty one.
        assertArrayEquals(new byte[]{0, 2, 'a', 'b'}, ProtocolUtils.encodeString("ab"));
        assertArrayEquals(new byte[]{0, 0}, ProtocolUtils.encodeString(null));

        // Capacity 1 makes the buffer grow on every write; reading back then relies on array()
        // returning just the written bytes, which frame() and the length check in the decoder test
        // rely on too.
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(1);
        ProtocolUtils.encodeVariableNumber(buffer, 1L << 40);
        // The short written after the string shows that decoding the non-ASCII string consumed
        // exactly its own bytes.
        buffer.put(ProtocolUtils.encodeString("wörd")).putShort((short) -2);
        DynamicByteBuffer read = new DynamicByteBuffer(buffer.array());
        assertEquals(1L << 40, ProtocolUtils.decodeVariableNumber(read));
        assertEquals("wörd", ProtocolUtils.decodeString(read));
        assertEquals(-2, read.getShort());

        // A lone continuation byte promises a next byte that is not there.
        expectIncomplete(new byte[]{(byte) 0x80});
        // The length prefix announces 5 bytes but only one follows.
        expectIncomplete(new byte[]{0, 5, 'a'});
    }

    private static void expectIncomplete(byte[] bytes) {
        DynamicByteBuffer buffer = new DynamicByteBuffer(bytes);
        try {
            // A leading zero marks the high byte of a string length; that holds only for these
            // short inputs, and any other first byte is read as a number.
            if (bytes[0] == 0) {
                ProtocolUtils.decodeString(buffer);
            } else {
                ProtocolUtils.decodeVariableNumber(buffer);
            }
            fail("a field cut short must not decode");
        } catch (InvalidDataPacket expected) {
            assertEquals(InvalidDataPacket.INCOMPLETE_PACKET, expected.getMessage());
        }
    }

    @Test
    public void aPlainPacketIsWrittenAndReadBack() throws Exception {
        ConnectExtAuthPacket login = new ConnectExtAuthPacket();
        login.sequenceID = 300;
        login.version = 18;
        login.appAccount = "alice";
        login.packageName = "com.example.cpush";
        login.network = 3;
        login.platformId = 2;
        login.sid = "a-sid";
        byte[] frame = frame(login);
        // Type 19 in the upper five bits with flags 0x03 below gives the first byte 155.
        assertEquals((19 << 3) | 0x03, frame[0] & 0xFF);

        ConnectExtAuthPacket read = (ConnectExtAuthPacket) readFrame(frame, new ConnectExtAuthPacket());
        assertEquals(300, read.sequenceID);
        assertEquals("alice", read.appAccount);
        assertEquals("com.example.cpush", read.packageName);
        assertEquals(3, read.network);
        assertEquals(2, read.platformId);
        assertEquals("a-sid", read.sid);
        // limit is never set above, so 50 comes from the packet's own default or from its decode.
        assertEquals(50, read.limit);
    }

    @Test
    public void aPacketWithoutBodyIsOneByte() {
        // A packet whose encode() returns null is framed as the header byte alone, with no length
        // byte.
        assertArrayEquals(new byte[]{(5 << 3) | 0x02}, frame(new HeartbeatPacket()));
        assertArrayEquals(new byte[]{(6 << 3) | 0x02}, frame(new Heartbeat()));
    }

    @Test
    public void theDecoderCutsFramesAcrossPartialReads() throws Exception {
        PushAck first = new PushAck();
        first.messageID = 7001;
        first.appID = 8001;
        first.type = 3;
        byte[] a = frame(first);
        InnerResponse second = new InnerResponse();
        second.sequenceID = 9;
        second.responseBody = new String(new char[200]).replace('\0', 'x');
        byte[] b = frame(second);
        // The remaining length 203 (varint sequence 9 in one byte, two length bytes, 200 body
        // bytes) exceeds 127, so it encodes in two bytes.
        assertEquals("a body over 127 bytes takes two length bytes", 1 + 2 + (1 + 2 + 200), b.length);

        PacketDecoder decoder = new PacketDecoder();
        ByteBuffer stream = ByteBuffer.allocate(1024);
        List<byte[]> frames = new ArrayList<byte[]>();
        byte[] all = new byte[a.length + b.length + 1];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        // A body-less heartbeat closes the stream, checking that a one-byte frame is cut too.
        all[all.length - 1] = (5 << 3) | 0x02;
        // Feeding one byte at a time forces every frame boundary to fall inside a partial read;
        // nextPacket must return null and leave the unread bytes in place, or compact() would drop
        // them.
        for (byte x : all) {
            stream.put(x);
            stream.flip();
            byte[] f;
            while ((f = decoder.nextPacket(stream)) != null) {
                frames.add(f);
            }
            stream.compact();
        }
        assertEquals(3, frames.size());
        assertArrayEquals(a, frames.get(0));
        assertArrayEquals(b, frames.get(1));
        assertEquals(1, frames.get(2).length);

        // The header byte plus the first length byte 0xCB, whose continuation bit says a second
        // length byte is still to come.
        ByteBuffer partial = ByteBuffer.wrap(b, 0, 2);
        assertNull("a frame with part of its length must wait", decoder.nextPacket(partial));
        // Position 0 shows the decoder rewinds a partial frame instead of consuming its header.
        assertEquals(0, partial.position());
    }

    /** Frames a packet as PacketWriter does, without encryption. */
    static byte[] frame(AbstractPacket packet) {
        byte[] body = packet.encode();
        byte[] header = PacketCodec.encodeHeader(packet, body == null ? 0 : body.length);
        return body == null ? header : DynamicByteBuffer.allocate(1).put(header).put(body).array();
    }

    static AbstractPacket readFrame(byte[] frame, AbstractPacket into) throws Exception {
        DynamicByteBuffer buffer = new DynamicByteBuffer(frame);
        FixedHeader header = new FixedHeader(buffer);
        assertEquals(into.getHeader().messageType, header.messageType);
        // The remaining length must equal what follows the header byte and its own varint bytes.
        assertEquals(frame.length - 1 - ProtocolUtils.encodeVariableNumber(header.remainLength).length, header.remainLength);
        into.decode(buffer);
        return into;
    }
}
