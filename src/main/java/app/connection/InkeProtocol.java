/*
 * Holds one protocol packet. It has a fixed binary header (mark, version, flags, cmd, seq, uid,
 * session, result code, body length), a body, a length-prefixed head block, and text and
 * JSON-header string fields. getLength adds the body length, the 24-byte fixed header and
 * headLength. validate checks that each byte array matches its declared length.
 */
package app.connection;

import com.wellara.luban.comm.conn.core.uint.UInt16;

import app.protocol.BasicFlags;
import app.protocol.ProtocolMark;
import app.protocol.ProtocolVersions;

import app.util.NetUtil;

import java.nio.charset.Charset;

import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt8;

public final class InkeProtocol {
    public static final int BASE_HEAD_LENGTH = 18;
    public static final int VERSION_LENGTH = 2;
    public static final int INT_LENGTH = 4;
    /**
     * 18 base bytes (mark 1, flags 1, cmd 2, seq 2, uid 4, session 4, rescode 2, bodyLength 2),
     * plus version 2, plus headLength 4, gives 24.
     */
    public static final int HEAD_LENGTH = BASE_HEAD_LENGTH + VERSION_LENGTH + INT_LENGTH;

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Shared empty default for body and headBytes, so neither is null until it is reassigned.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    // ----- fields from base header ----- //

    // fixed header
    public UInt8 mark = ProtocolMark.DEFAULT; // 1
    public UInt16 version = ProtocolVersions.CURRENT_VERSION; // 2

    // flag
    public UInt8 basicFlags = BasicFlags.DEFAULT; // 1

    // route
    public UInt16 cmd = null; // 2
    public UInt16 seq = null; // 2

    // user identity
    public UInt32 uid = null; // 4
    public UInt32 session = null; // 4

    // response header
    public UInt16 rescode = UInt16.fromInt(0); //2

    // business body length
    public UInt16 bodyLength = UInt16.fromInt(0); // 2
    public byte[] body = EMPTY_BYTES;

    // ----- fields from packet head in json format ----- //
    public UInt32 headLength = UInt32.fromLong(0L);// 4
    public byte[] headBytes = EMPTY_BYTES;

    public String text = "";

    public String headerInJson = "";

    public int getLength() {
        // Example: bodyLength 10 and headLength 6 give 10 + 24 + 6 = 40.
        return bodyLength.getUnsignedValue() + HEAD_LENGTH + headLength.value;
    }

    //加强校验
    public void validate(){
        NetUtil.checkState(bodyLength.getUnsignedValue() >= 0);
        // The body length must equal the unsigned bodyLength; for example, bodyLength 10 needs a
        // 10-byte body. The head block is checked the same way against headLength.
        NetUtil.checkState(body.length == bodyLength.getUnsignedValue());

        NetUtil.checkArgument(headLength.longValue() >= 0L);
        NetUtil.checkArgument((headBytes.length == headLength.longValue()));
    }

    @java.lang.Override
    public java.lang.String toString() {
        // Prints neither body nor headBytes.
        return "InkeProtocol{" +
                "mark=" + mark +
                ", version=" + version +
                ", basic=" + basicFlags +
                ", cmd=" + cmd +
                ", seq=" + seq +
                ", uid=" + uid +
                ", session=" + session +
                ", rescode=" + rescode +
                ", bodyLength=" + bodyLength +
                ", headLen=" + headLength +
                ", text='" + text + '\'' +
                ", headerInJson='" + headerInJson + '\'' +
                '}';
    }
}
