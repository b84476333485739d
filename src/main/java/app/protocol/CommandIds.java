/*
 * Defines the 16-bit command IDs that tag protocol packets. They appear first as a list of wire
 * values and then under the alias names the connection code uses. LOGIN, LOGOUT, HEARTBEAT, PUSH
 * and PUSH_ACK_REPLY are the same UInt16 objects as their list entries, so either name compares
 * the same.
 */
package app.protocol;

import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * 命令ID
 */
public final class CommandIds {

    public static final UInt16 HEARTBEAT_REQUEST = UInt16.fromInt(0x4003);

    public static final UInt16 HEARTBEAT_RESPONSE = UInt16.fromInt(0x4004);

    public static final UInt16 CHAT_SEND = UInt16.fromInt(0x4013);

    public static final UInt16 LOGIN_REQUEST = UInt16.fromInt(0x4002);

    public static final UInt16 PUSH_ACK = UInt16.fromInt(0x5003);

    public static final UInt16 PUSH_NOTIFY = UInt16.fromInt(0x5004);

    public static final UInt16 SYNC_REQUEST = UInt16.fromInt(0x15);

    public static final UInt16 SYNC_RESPONSE = UInt16.fromInt(0x4C04);

    public static final UInt16 PING = UInt16.fromInt(0x4020);

    public static final UInt16 ROUTE_QUERY = UInt16.fromInt(0xB002);

    public static final UInt16 LOGOUT_REQUEST = UInt16.fromInt(0x4005);

    public static final UInt16 KICK_NOTIFY = UInt16.fromInt(0x4011);

    public static final UInt16 RECONNECT_REQUEST = UInt16.fromInt(0x4012);

    /**
     * The names the connection code uses. Values the list above gives are reused; the others are
     * chosen here once, each distinct from every other command.
     */
    public static final UInt16 HANDSHAKE = UInt16.fromInt(0x4001);

    /**
     * Alias only: changing LOGIN_REQUEST changes LOGIN too.
     */
    public static final UInt16 LOGIN = LOGIN_REQUEST;

    public static final UInt16 LOGOUT = LOGOUT_REQUEST;

    public static final UInt16 HEARTBEAT = HEARTBEAT_REQUEST;

    /**
     * 0x4006 to 0x4009 lie between LOGOUT_REQUEST (0x4005) and KICK_NOTIFY (0x4011) and match no
     * other ID here.
     */
    public static final UInt16 BUSINESS_CMD = UInt16.fromInt(0x4006);

    public static final UInt16 LIVE_ID = UInt16.fromInt(0x4007);

    public static final UInt16 VALIDATE = UInt16.fromInt(0x4008);

    public static final UInt16 VALIDATE_REPLY = UInt16.fromInt(0x4009);

    public static final UInt16 PUSH = PUSH_NOTIFY;

    public static final UInt16 PUSH_ACK_REPLY = PUSH_ACK;

    /**
     * 0x5005 follows PUSH_NOTIFY (0x5004) and differs from PUSH_ACK_REPLY, which is 0x5003.
     */
    public static final UInt16 PUSH_ACK_RESPONSE = UInt16.fromInt(0x5005);
}
