/*
 * Classifies a packet's one-byte mark by its high bit, 0x80. The overloads take a UInt8, a
 * protocol's mark field, a raw byte or an int, and all of them apply the same mask. NACK_TYPE is
 * ACK_TYPE with that bit set, so hasHighBit tells the two apart.
 */
package app.protocol;

import app.connection.InkeProtocol;

import com.wellara.luban.comm.conn.core.uint.UInt8;

/**
 * 标志字段工具类
 *
 */
public class ProtocolMark {
    /**
     * 高位掩码
     */
    public static final int HIGH_BIT_MASK = 0x80;

    /**
     * ACK消息标识
     */
    public static final UInt8 ACK_TYPE = UInt8.fromInt(0x09);

    /**
     * NACK消息标识(ACK标识加上高位)
     */
    public static final UInt8 NACK_TYPE = UInt8.fromInt(0x89);

    /**
     * 判断是否有高位
     *
     * @param mark 标志位
     */
    public static boolean hasHighBit(UInt8 mark) {
        // getUnsignedValue gives 0 to 255. For 0x89 the masked result is 0x80, so the method
        // returns true.
        return (mark.getUnsignedValue() & HIGH_BIT_MASK) == HIGH_BIT_MASK;
    }

    /**
     * 判断协议是否有高位
     *
     * @param protocol 协议
     */
    public static boolean hasHighBit(InkeProtocol protocol) {
        // Reads the mark field directly, so a null protocol throws NullPointerException.
        return hasHighBit(protocol.mark);
    }

    /**
     * 判断是否有高位(转成无符号位进行判断)
     *
     * @param mark 标志位
     */
    public static boolean hasHighBit(byte mark) {
        // The byte is sign-extended to int before the mask, but bit 7 survives. So (byte) 0x89,
        // which is -119, still masks to 0x80 and gives true.
        return (mark & HIGH_BIT_MASK) == HIGH_BIT_MASK;
    }

    /**
     * 判断是否有高位(转成无符号位进行判断)
     *
     * @param mark 标志位
     */
    public static boolean hasHighBit(int mark) {
        return (mark & HIGH_BIT_MASK) == HIGH_BIT_MASK;
    }

    /**
     * 普通消息标识(无高位)
     */
    public static final UInt8 DEFAULT = UInt8.fromInt(0x01);
}
