/*
 * Wraps an unsigned 16-bit header value. Every path in masks to 0..65535, so fromInt(70000) stores
 * 4464, and writeTo emits the low two bytes big-endian.
 */
package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * An unsigned 16-bit header field, written big-endian.
 */
public final class UInt16 {
    public final int value;

    private UInt16(int value) {
        // The mask also maps negative input, so -1 becomes 65535, the same value readUnsignedShort
        // gives for those two bytes.
        this.value = value & 0xFFFF;
    }

    public static UInt16 fromInt(int value) {
        return new UInt16(value);
    }

    public static UInt16 readFrom(ByteBuf buf) {
        return new UInt16(buf.readUnsignedShort());
    }

    public int getUnsignedValue() {
        return value;
    }

    public void writeTo(ByteBuf buf) {
        buf.writeShort(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UInt16 && ((UInt16) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
