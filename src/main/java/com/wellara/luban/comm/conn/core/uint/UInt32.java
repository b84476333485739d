/*
 * Keeps the raw 32 bits in a signed int, and longValue recovers the unsigned number. The bytes FF
 * FF FF FF give value -1 but longValue 4294967295, and toString prints the latter.
 */
package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * An unsigned 32-bit header field, written big-endian; value holds its 32 bits as an int.
 */
public final class UInt32 {
    public final int value;

    private UInt32(int value) {
        this.value = value;
    }

    public static UInt32 fromInt(int value) {
        return new UInt32(value);
    }

    public static UInt32 fromLong(long value) {
        // The cast keeps only the low 32 bits, so fromLong(4294967296L) gives 0.
        return new UInt32((int) value);
    }

    public static UInt32 readFrom(ByteBuf buf) {
        return new UInt32(buf.readInt());
    }

    public long longValue() {
        // Masking with 0xFFFFFFFFL stops a negative int from being sign-extended.
        return value & 0xFFFFFFFFL;
    }

    public void writeTo(ByteBuf buf) {
        buf.writeInt(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UInt32 && ((UInt32) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(longValue());
    }
}
