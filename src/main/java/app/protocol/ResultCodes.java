package app.protocol;

import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * 返回码
 */
public final class ResultCodes {

    public static final UInt16 NONE = UInt16.fromInt(0x00);

    /**
     * 默认错误
     */
    public static final UInt16 UNSPECIFIED = UInt16.fromInt(0x00);

    /**
     * Each ERR_ name is the decimal form of its hex value, for example 0x71 is 113.
     */
    public static final UInt16 ERR_113 = UInt16.fromInt(0x71);

    public static final UInt16 ERR_114 = UInt16.fromInt(0x72);

    public static final UInt16 ERR_115 = UInt16.fromInt(0x73);

    public static final UInt16 ERR_116 = UInt16.fromInt(0x74);

    public static final UInt16 ERR_117 = UInt16.fromInt(0x75);

    /**
     * Success, under the names the connection code uses.
     */
    public static final UInt16 OK = NONE;

    public static final UInt16 DEFAULT = NONE;

    public static final UInt16 SUCCESS = NONE;

    /**
     * The server's error codes, each given one of the values above.
     */
    public static final UInt16 RSA_KEY_EXPIRED = ERR_113;

    public static final UInt16 SERVER_REBOOT = ERR_114;

    public static final UInt16 RC4_EXPIRED = ERR_115;

    public static final UInt16 NEED_RELOGIN = ERR_116;
}
