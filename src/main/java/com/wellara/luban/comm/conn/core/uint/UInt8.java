/*
 * Holds an unsigned byte in 0..255. fromInt and its alias of both mask, so fromInt(256) is 0 and
 * fromInt(-1) is 255, and writeTo writes that single byte.
 */
package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * An unsigned 8-bit header field.
 */
public final class UInt8 {
    public final int value;

    private UInt8(int value) {
        this.value = value & 0xFF;
    }

    public static UInt8 fromInt(int value) {
        return new UInt8(value);
    }

    public static UInt8 of(int value) {
        return fromInt(value);
    }

    public static UInt8 readFrom(ByteBuf buf) {
        return new UInt8(buf.readUnsignedByte());
    }

    public int getUnsignedValue() {
        return value;
    }

    public void writeTo(ByteBuf buf) {
        buf.writeByte(value);
    }

    /**
     * Equality and hash use the masked value, so fromInt(-1) equals fromInt(255).
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof UInt8 && ((UInt8) o).value == value;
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
