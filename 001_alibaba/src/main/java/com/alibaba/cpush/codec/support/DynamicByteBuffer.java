/*
 * Adapter that exposes PacketBuffer under ByteBuffer-like put and get names; writes grow the
 * buffer, and reads advance its position.
 */
package com.alibaba.cpush.codec.support;

import java.nio.ByteBuffer;

/**
 * The packets' buffer: a {@link PacketBuffer} under the get/put names that the codec uses.
 * Wrapping a ByteBuffer reads that same buffer, so its position moves with the reads.
 */
public class DynamicByteBuffer extends PacketBuffer {

    public DynamicByteBuffer(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public DynamicByteBuffer(ByteBuffer buffer) {
        super(buffer);
    }

    public static DynamicByteBuffer allocate(int capacity) {
        return new DynamicByteBuffer(ByteBuffer.allocate(capacity));
    }

    public DynamicByteBuffer put(byte b) {
        writeByte(b);
        return this;
    }

    public DynamicByteBuffer put(byte[] bytes) {
        writeBytes(bytes);
        return this;
    }

    public DynamicByteBuffer putShort(short value) {
        // High byte first, matching ByteBuffer's big-endian getShort: 0x1234 is written as 0x12,
        // then 0x34.
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
        return this;
    }

    public byte get() {
        return readByte();
    }

    public void get(byte[] dst) {
        readBytes(dst);
    }

    public short getShort() {
        // Reads straight from the ByteBuffer, so like the other reads it throws
        // BufferUnderflowException when fewer than two bytes remain.
        return buffer.getShort();
    }

    public int getInt() {
        return readInt();
    }

    public void rewind() {
        buffer.rewind();
    }

    /**
     * A copy of the bytes written so far.
     */
    public byte[] array() {
        return toByteArray();
    }

    public void close() {
        // Drops the old array; later writes start again in a fresh buffer that grows from capacity
        // 0.
        buffer = ByteBuffer.allocate(0);
    }
}
