package app.protocol;

import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * 协议版本
 */
public final class ProtocolVersions {

    /**
     * Sub-versions are compared as unsigned 16-bit values.
     */
    public static final UInt16 SUB_3 = UInt16.fromInt(3);

    public static final UInt16 SUB_2 = UInt16.fromInt(2);
}
