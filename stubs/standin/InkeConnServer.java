// Stand-in for the InkeConn long-connection server, which cannot be had: Netty on loopback, speaking
// the frame format through the app's own codec (fa.FrameEncoder / fa.FrameDecoder).
package standin;

import address.ServerAddress;
import app.connection.InkeProtocol;
import app.crypto3.RsaUtils;
import app.protocol.BasicFlags;
import app.protocol.CommandIds;
import app.protocol.ResultCodes;
import app.util.NetUtil;
import com.wellara.luban.comm.conn.core.crypto.RsaKey;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import crypto.PacketCipher;
import fa.FrameDecoder;
import fa.FrameEncoder;
import handshake.HandshakeRequest;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles HANDSHAKE, LOGIN, LOGOUT and HEARTBEAT, business requests on CHAT_SEND (see
 * {@link #business}), live-id subscriptions on BUSINESS_CMD and history sync on LIVE_ID; more commands
 * are added with {@link #handle}, and {@link #challenge} sends a VALIDATE.
 * Every reply echoes the request's cmd and seq and goes out under the session key the request came
 * under. A command with no handler gets no reply.
 * <p>
 * The server holds RSA keys it made itself (ids from 2 up), never the app's built-in one: a client
 * handshaking with one of its older keys gets RSA_KEY_EXPIRED and the current key; a request it
 * cannot read gets ERR_117.
 */
public class InkeConnServer {

    /** Works out the reply to one request; null sends none. */
    public interface Handler {
        InkeProtocol handle(Session session, InkeProtocol request) throws Exception;
    }

    /** One client link: its RC4 session key (null until the handshake) and who logged in on it. */
    public static class Session {
        public final Channel channel;
        public volatile String key;
        public volatile long uid;
        public volatile String gid;
        /** The live ids subscribed on this link. */
        public final Set<String> liveIds = ConcurrentHashMap.newKeySet();

        Session(Channel channel) {
            this.channel = channel;
        }

        /** A reply to the request: same cmd, seq, uid and session, with this rescode and body. */
        public InkeProtocol reply(InkeProtocol request, UInt16 rescode, byte[] body) {
            InkeProtocol p = new InkeProtocol();
            p.version = request.version;
            p.cmd = request.cmd;
            p.seq = request.seq;
            p.uid = request.uid;
            p.session = request.session;
            p.rescode = rescode;
            p.body = body;
            return p;
        }

        public InkeProtocol reply(InkeProtocol request, UInt16 rescode, JSONObject busBuf) throws Exception {
            return reply(request, rescode, new JSONObject().put("bus_buf", busBuf).toString().getBytes(StandardCharsets.UTF_8));
        }

        /** A push of these items (bus_buf); with needAck the client holds them until the ACK response. */
        public void push(JSONArray items, boolean needAck) throws Exception {
            InkeProtocol p = new InkeProtocol();
            p.cmd = CommandIds.PUSH;
            p.uid = UInt32.fromLong(uid);
            p.basicFlags = needAck ? BasicFlags.NEED_ACK : BasicFlags.DEFAULT;
            p.body = new JSONObject().put("bus_buf", items).toString().getBytes(StandardCharsets.UTF_8);
            send(p);
        }

        /** Sends a packet the server starts (a push), under the current session key. */
        public void send(InkeProtocol packet) {
            channel.writeAndFlush(seal(packet, key));
        }
    }

    private static final AttributeKey<Session> SESSION = AttributeKey.valueOf("inke-session");

    private final Map<UInt16, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<Integer, KeyPair> keys = new ConcurrentHashMap<>();
    private volatile int currentKeyId = 1;
    private final AtomicInteger gids = new AtomicInteger();
    private final List<InkeProtocol> requests = new ArrayList<>();
    private final Map<String, List<JSONObject>> history = new ConcurrentHashMap<>();
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private EventLoopGroup group;
    private Channel serverChannel;

    public InkeConnServer() throws Exception {
        rotateKey();
        handle(CommandIds.HANDSHAKE, this::handshake);
        handle(CommandIds.LOGIN, (s, req) -> {
            JSONObject login = new JSONObject(req.text);
            s.uid = login.getLong("uid");
            if (s.gid == null) {
                s.gid = "g" + s.uid + "-" + gids.incrementAndGet();
            }
            return s.reply(req, ResultCodes.SUCCESS, new JSONObject().put("gid", s.gid).put("retcode", 0));
        });
        handle(CommandIds.LOGOUT, (s, req) -> {
            s.gid = null;
            return s.reply(req, ResultCodes.SUCCESS, new JSONObject().put("uid", s.uid).put("retcode", 0));
        });
        handle(CommandIds.HEARTBEAT, (s, req) -> s.reply(req, ResultCodes.SUCCESS, InkeProtocol.EMPTY_BYTES));
        // A push ACK (its bus_buf lists the acked task ids) is answered by the ACK response that
        // releases those pushes on the client.
        handle(CommandIds.PUSH_ACK_REPLY, (s, req) -> {
            InkeProtocol ack = s.reply(req, ResultCodes.SUCCESS, req.body);
            ack.cmd = CommandIds.PUSH_ACK_RESPONSE;
            return ack;
        });
        handle(CommandIds.CHAT_SEND, InkeConnServer::business);
        handle(CommandIds.BUSINESS_CMD, InkeConnServer::subscription);
        handle(CommandIds.LIVE_ID, (s, req) -> {
            String liveId = new JSONObject(req.headerInJson).getString("liveid");
            JSONArray messages = new JSONArray(history.getOrDefault(liveId, new ArrayList<>()));
            return s.reply(req, ResultCodes.SUCCESS,
                    new JSONObject().put("bus_buf", messages).toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** A business request {uid, bus_buf}: answered with bus_buf {uid, gid, echo: the request's bus_buf}. */
    private static InkeProtocol business(Session s, InkeProtocol req) throws Exception {
        return s.reply(req, ResultCodes.SUCCESS, new JSONObject().put("uid", s.uid).put("gid", s.gid)
                .put("echo", new JSONObject(req.text).get("bus_buf")));
    }

    /**
     * Body: u16 action (256 subscribe, 512 unsubscribe, 768 resubscribe), then u16-prefixed domain,
     * group, topic and live id. Unsubscribing an id the link does not hold gets ERR_117. A client
     * sends its resubscribe as soon as a new link is up, before the handshake reply gives it the
     * key: a body that does not read under the key is read as sent.
     */
    private static InkeProtocol subscription(Session s, InkeProtocol req) throws Exception {
        ByteBuf body = Unpooled.wrappedBuffer(req.body);
        int action = body.readUnsignedShort();
        if (action != 256 && action != 512 && action != 768 && s.key != null) {
            body = Unpooled.wrappedBuffer(new PacketCipher(s.key).encrypt(req.body));
            action = body.readUnsignedShort();
        }
        String liveId = null;
        for (int i = 0; i < 4; i++) {
            liveId = body.readCharSequence(body.readUnsignedShort(), StandardCharsets.UTF_8).toString();
        }
        if (action != 512) {
            s.liveIds.add(liveId);
        }
        boolean done = action != 512 || s.liveIds.remove(liveId);
        return s.reply(req, done ? ResultCodes.SUCCESS : ResultCodes.ERR_117,
                new JSONObject().put("liveid", liveId).put("action", action));
    }

    /** Keeps a message for the history sync (LIVE_ID) of a live id. */
    public void addHistory(String liveId, JSONObject message) {
        history.computeIfAbsent(liveId, k -> new ArrayList<>()).add(message);
    }

    /** Sends the link a VALIDATE challenge {key, runcode, time} and returns it. */
    public JSONObject challenge(Session s) throws Exception {
        JSONObject challenge = new JSONObject().put("key", NetUtil.randomString(16))
                .put("runcode", NetUtil.randomString(8)).put("time", System.currentTimeMillis());
        InkeProtocol p = new InkeProtocol();
        p.cmd = CommandIds.VALIDATE;
        p.seq = UInt16.fromInt(1);
        p.body = challenge.toString().getBytes(StandardCharsets.UTF_8);
        s.send(p);
        return challenge;
    }

    /** Sets (or with null removes) the handler of a command. */
    public InkeConnServer handle(UInt16 cmd, Handler handler) {
        if (handler == null) {
            handlers.remove(cmd);
        } else {
            handlers.put(cmd, handler);
        }
        return this;
    }

    /** Binds 127.0.0.1 on the given port (0 picks one). */
    public InkeConnServer start(int port) throws InterruptedException {
        group = new NioEventLoopGroup(1);
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.attr(SESSION).set(new Session(ch));
                        channels.add(ch);
                        ch.pipeline().addLast(new FrameEncoder(), new FrameDecoder(true), new RequestHandler());
                    }
                })
                .bind("127.0.0.1", port).sync().channel();
        return this;
    }

    public ServerAddress address() {
        InetSocketAddress a = (InetSocketAddress) serverChannel.localAddress();
        return new ServerAddress(a.getHostString(), a.getPort());
    }

    public void stop() {
        channels.close().awaitUninterruptibly();
        if (group != null) {
            group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).awaitUninterruptibly();
        }
    }

    /** Closes every client link, as a server restart or a network loss would. */
    public void dropClients() {
        channels.close().awaitUninterruptibly();
    }

    public int clientCount() {
        return channels.size();
    }

    public List<Session> sessions() {
        List<Session> list = new ArrayList<>();
        for (Channel ch : channels) {
            list.add(ch.attr(SESSION).get());
        }
        return list;
    }

    /** The current public key as the client stores it: id plus the key text in its stored form. */
    public RsaKey publicKey() {
        byte[] encoded = keys.get(currentKeyId).getPublic().getEncoded();
        return new RsaKey(currentKeyId, RsaUtils.shiftText(Base64.getEncoder().encodeToString(encoded), true));
    }

    /** Makes a new current key; the older ones are still read, and answered with RSA_KEY_EXPIRED. */
    public void rotateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys.put(currentKeyId + 1, generator.generateKeyPair());
        currentKeyId++;
    }

    /** The decrypted requests received with this cmd so far. */
    public List<InkeProtocol> requests(UInt16 cmd) {
        List<InkeProtocol> list = new ArrayList<>();
        synchronized (requests) {
            for (InkeProtocol p : requests) {
                if (p.cmd.equals(cmd)) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    /** Waits until count requests with this cmd have come, up to timeoutMs. */
    public boolean awaitRequests(UInt16 cmd, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (requests(cmd).size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                requests.wait(left);
            }
        }
        return true;
    }

    /**
     * Body: u16 version, u8 key id, then RSA(u16 len, md5 of uid and salt, u16 len, nonce). The reply
     * body is RC4-encrypted with the nonce: the new session key, or the current RSA key when the
     * client used an older one.
     */
    private InkeProtocol handshake(Session session, InkeProtocol req) throws Exception {
        ByteBuf body = Unpooled.wrappedBuffer(req.body);
        body.readUnsignedShort();
        KeyPair pair = keys.get((int) body.readUnsignedByte());
        byte[] data;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            byte[] encrypted = new byte[body.readableBytes()];
            body.readBytes(encrypted);
            data = rsa.doFinal(encrypted);
        } catch (Exception unreadable) {
            return session.reply(req, ResultCodes.ERR_117, InkeProtocol.EMPTY_BYTES);
        }
        ByteBuf plain = Unpooled.wrappedBuffer(data);
        String sessionId = plain.readCharSequence(plain.readUnsignedShort(), StandardCharsets.UTF_8).toString();
        String nonce = plain.readCharSequence(plain.readUnsignedShort(), StandardCharsets.UTF_8).toString();
        long uid = new JSONObject(req.headerInJson).getLong("long-uid");
        if (!sessionId.equals(HandshakeRequest.hashSessionId(uid))) {
            return session.reply(req, ResultCodes.ERR_117, InkeProtocol.EMPTY_BYTES);
        }
        PacketCipher nonceCipher = new PacketCipher(nonce);
        if (pair != keys.get(currentKeyId)) {
            RsaKey key = publicKey();
            JSONObject json = new JSONObject().put("public_id", key.publicId).put("public_key", key.publicKey);
            return session.reply(req, ResultCodes.RSA_KEY_EXPIRED, nonceCipher.encrypt(json.toString().getBytes(StandardCharsets.UTF_8)));
        }
        session.key = NetUtil.randomString(16);
        session.uid = uid;
        JSONObject json = new JSONObject().put("key", session.key);
        return session.reply(req, ResultCodes.SUCCESS, nonceCipher.encrypt(json.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static InkeProtocol seal(InkeProtocol packet, String key) {
        if (key != null) {
            packet.body = new PacketCipher(key).encrypt(packet.body);
        }
        return packet;
    }

    private class RequestHandler extends SimpleChannelInboundHandler<InkeProtocol> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, InkeProtocol req) throws Exception {
            Session session = ctx.channel().attr(SESSION).get();
            String key = session.key;
            if (key != null) {
                req.body = new PacketCipher(key).decrypt(req.body);
            }
            req.headerInJson = new String(req.headBytes, StandardCharsets.UTF_8);
            req.text = new String(req.body, StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(req);
                requests.notifyAll();
            }
            Handler handler = handlers.get(req.cmd);
            InkeProtocol reply = handler != null ? handler.handle(session, req) : null;
            if (reply != null) {
                ctx.writeAndFlush(seal(reply, key));
            }
        }
    }
}
