/*
 * Decodes a subscribe reply body into a status word followed by four length-prefixed UTF-8 strings
 * (domain, group, topic and live id), read in that order from one buffer.
 */
package app.subscribe;

import com.wellara.luban.comm.conn.core.uint.UInt16;

import app.util.NetUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public final class SubscribeResponse {
    public UInt16 stat, domainLength, groupLength, topicLength, liveIdLength;
    public String domain, group, topic, liveId;

    public static SubscribeResponse decode(byte[] body) {
        SubscribeResponse response = new SubscribeResponse();
        // Copies the array, so the reads below advance this buffer's reader index and leave the
        // caller's bytes alone.
        ByteBuf content = Unpooled.copiedBuffer(body);

        // Each read consumes bytes, so this order must match the sender's layout; a body shorter
        // than a declared length makes the next read throw.
        response.stat = UInt16.readFrom(content);
        response.domainLength = UInt16.readFrom(content);
        response.domain = readString(content, response.domainLength);
        response.groupLength = UInt16.readFrom(content);
        response.group = readString(content, response.groupLength);
        response.topicLength = UInt16.readFrom(content);
        response.topic = readString(content, response.topicLength);
        response.liveIdLength = UInt16.readFrom(content);
        response.liveId = readString(content, response.liveIdLength);

        return response;
    }

    @Override
    public String toString() {
        return "SubscribeResponse{" +
                "stat=" + stat +
                ", domain_len=" + domainLength +
                ", domain='" + domain + '\'' +
                ", group_len=" + groupLength +
                ", group='" + group + '\'' +
                ", topic_len=" + topicLength +
                ", topic='" + topic + '\'' +
                ", liveid_len=" + liveIdLength +
                ", liveid='" + liveId + '\'' +
                '}';
    }

    public static String readString(ByteBuf buffer, UInt16 length) {
        // The temp buffer's writable capacity sets how many bytes readBytes pulls, e.g. a length
        // of 5 reads exactly 5 bytes; a length of 0 gives an empty string.
        ByteBuf temp = Unpooled.buffer(length.getUnsignedValue());
        buffer.readBytes(temp);
        byte[] bytes = temp.array();
        temp.release();
        return NetUtil.fromUtf8Bytes(bytes);
    }
}
