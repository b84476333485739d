package app.subscribe;

import com.wellara.luban.comm.conn.core.uint.UInt16;

import app.util.NetUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public final class SubscribeParams {

    public String domain = "domain";
    public String group = "group";
    public String topic = "";
    public String liveId;

    /**
     * The topic is built from the last two characters of liveId, e.g. "12345" gives "topic_45".
     */
    public static SubscribeParams forLiveId(String liveId) {
        SubscribeParams param = new SubscribeParams();
        param.liveId = liveId;
        param.topic = "topic_" + lastTwoChars(liveId);
        return param;
    }

    /**
     * Strings of two characters or fewer are returned whole; a null string throws.
     */
    public static String lastTwoChars(String str) {
        int strLen = str.length();
        return strLen <= 2 ? str : str.substring(strLen - 2, strLen);
    }

    @Override
    public String toString() {
        return "SubscribeParams{" +
            "domain='" + domain + '\'' +
            ", group='" + group + '\'' +
            ", topic='" + topic + '\'' +
            ", liveid='" + liveId + '\'' +
            '}';
    }

    /**
     * Encode the extension parameters into byte[] representing the following structure.
     * <code>
     *      | cmd_word | domain_len | domain | group_len | group | topic_len | topic | liveid_len | liveid |
     * </code>
     *
     * @param params holds all attributes needed to encode into byte[], check {@link SubscribeParams} for detail.
     *
     * @param cmdWord see {@link Subscriber#SUBSCRIBE_ACTION} , {@link Subscriber#UNSUBSCRIBE_ACTION} and {@link Subscriber#RESUBSCRIBE_ACTION} for detail.
     *
     * @return a byte[] holds all params encoded.
     */
    public static byte[] encode(UInt16 cmdWord, SubscribeParams params) {
        // The buffer size below assumes every field fits a 16-bit length, e.g. domain "domain"
        // gives 6 bytes and length 6.
        byte[] domainBytes = NetUtil.toUtf8Bytes(params.domain);
        UInt16 domain_len = UInt16.fromInt(domainBytes.length);

        byte[] groupBytes = NetUtil.toUtf8Bytes(params.group);
        UInt16 group_len = UInt16.fromInt(groupBytes.length);

        byte[] topicBytes = NetUtil.toUtf8Bytes(params.topic);
        UInt16 topic_len = UInt16.fromInt(topicBytes.length);

        byte[] liverIdBytes = NetUtil.toUtf8Bytes(params.liveId);
        UInt16 liverId_len = UInt16.fromInt(liverIdBytes.length);

        // Two bytes for cmdWord plus two bytes per length prefix and each field's UTF-8 bytes; the
        // defaults with topic "topic_45" and liveId "12345" give 2+2+6+2+5+2+8+2+5 = 34.
        int bufferCap = 2 + 2 + domain_len.getUnsignedValue() + 2 + group_len.getUnsignedValue()
                + 2 + topic_len.getUnsignedValue() + 2 + liverId_len.getUnsignedValue();

        ByteBuf byteBuf = Unpooled.buffer(bufferCap);

        /* write all fields to buffer, make sure the fields order hold*/

        // cmdWord
        cmdWord.writeTo(byteBuf);

        // domain_len
        domain_len.writeTo(byteBuf);
        // domainBytes
        byteBuf.writeBytes(domainBytes);

        // group_len
        group_len.writeTo(byteBuf);
        // groupBytes
        byteBuf.writeBytes(groupBytes);

        // topic_len
        topic_len.writeTo(byteBuf);
        // topicBytes
        byteBuf.writeBytes(topicBytes);

        // liverId_len
        liverId_len.writeTo(byteBuf);
        // liverIdBytes
        byteBuf.writeBytes(liverIdBytes);

        // The backing array is taken whole; its size equals bufferCap only as allocated by
        // Unpooled.buffer.
        byte[] bytes = byteBuf.array();
        byteBuf.release();
        return bytes;
    }
}
