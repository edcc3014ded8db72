/*
 * Wraps a ByteBuffer that is replaced by a larger copy whenever a write would overflow it, so
 * callers must always reach it through this object and not through a saved reference.
 */
package com.alibaba.cpush.codec.support;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A big-endian byte buffer that grows as it is written. Written bytes are read back after
 * {@link #flip()}, or taken whole with {@link #toByteArray()}.
 */
public class PacketBuffer {
    protected ByteBuffer buffer;

    protected PacketBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static PacketBuffer allocate(int capacity) {
        return new PacketBuffer(ByteBuffer.allocate(capacity));
    }

    public void writeByte(byte b) {
        ensureCapacity(1);
        buffer.put(b);
    }

    public void writeBytes(byte[] bytes) {
        ensureCapacity(bytes.length);
        buffer.put(bytes);
    }

    /**
     * The bytes written so far.
     */
    public byte[] toByteArray() {
        // Assumes the bytes start at array offset 0 and that position marks the end of what was
        // written, as it does before flip.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    public void flip() {
        buffer.flip();
    }

    public void mark() {
        buffer.mark();
    }

    public void reset() {
        buffer.reset();
    }

    public byte readByte() {
        return buffer.get();
    }

    public void readBytes(byte[] dst) {
        buffer.get(dst);
    }

    public int readInt() {
        return buffer.getInt();
    }

    public int remaining() {
        return buffer.remaining();
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    private void ensureCapacity(int more) {
        if (buffer.remaining() < more) {
            // Doubles the capacity, or grows just enough if doubling falls short; e.g. capacity 4,
            // position 3, writing 4 bytes gives max(8, 7) = 8.
            ByteBuffer larger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + more));
            // flip limits the copy to the bytes already written, which land at the start of the
            // new buffer.
            buffer.flip();
            larger.put(buffer);
            buffer = larger;
        }
    }
}
