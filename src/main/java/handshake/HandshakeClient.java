/*
 * Runs a key exchange with the server, then encrypts and decrypts packet bodies with the key the
 * server returns. handshake builds a request that carries a fresh nonce, sends it through the
 * ConnManager and arms a timeout that dispatches a TimeoutEvent unless a reply cancels it.
 * handleResponse routes incoming packets: a handshake reply installs the new cipher and dispatches
 * a HandshakeResult, while RSA-key expiry, server reboot and RC4 expiry lead to reHandshake, which
 * reruns handshake through the backoff. Replies are decrypted with the nonce kept in randomKey, so
 * it must match the latest request.
 */
package handshake;

import android.text.TextUtils;

import backoff.Debouncer;
import backoff.ExponentialBackoff;
import backoff.TimeoutEvent;

import com.wellara.luban.comm.conn.core.crypto.RsaKey;
import com.wellara.luban.comm.conn.core.uint.UInt16;

import app.config.AppConfig;
import app.config.ConfigurationManager;

import connection.ConnManager;
import connection.ResultCallback;

import crypto.PacketCipher;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.TimeUnit;

import androidx.annotation.Nullable;
import androidx.annotation.GuardedBy;

import org.json.JSONObject;

import app.connection.InkeProtocol;

import app.protocol.ResultCodes;

import app.util.AppLog;
import app.util.NetUtil;

public class HandshakeClient {

    public static final String TAG = "Handshake";

    public final ConnManager sender;
    // 握手包的命令类型。
    public final UInt16 handshakeType;

    // 指数回退策略，用于重新握手时的重试。
    public final ExponentialBackoff retryBackoff = new ExponentialBackoff(400, 1.5f, 2000);

    // 配置文件。
    public final AppConfig config;
    // 防抖动，用于握手超时检测。
    public final Debouncer scheduler;

    //最近的握手的时间。
    @GuardedBy("this") public volatile long lastHandshakeTime = NetUtil.elapsedRealtime();

    // 加密算法。
    @GuardedBy("this") public volatile PacketCipher cipher;
    // 最新生成的随机字符串。
    @GuardedBy("this") public volatile String randomKey = "";


    public HandshakeClient(ConnManager sender, UInt16 handshakeType) {
        this.sender = sender;
        this.handshakeType = handshakeType;

        this.config = ConfigurationManager.getConfig();
        // The timeout length comes from config in milliseconds; the same Debouncer is armed by
        // handshake and cancelled by resetRetry and onHandshakeResponse.
        this.scheduler = new Debouncer(config.getExecutor(), config.getHandshakeTimeout(), TimeUnit.MILLISECONDS);
    }

    public byte[] encrypt(byte[] src) {
        // The volatile field is read once into a local, so the null check and the call use the
        // same instance even if another thread swaps the cipher. Until a handshake succeeds,
        // cipher is null and bytes pass through unchanged.
        PacketCipher cipher = this.cipher;
        return cipher != null ? cipher.encrypt(src) : src;
    }

    /**
     * 接收下来的包，进行解密。
     *
     * @param src 源数据
     * @return 解密后的数据
     */
    public byte[] decrypt(byte[] src) {
        // Same single read as encrypt; before the first successful handshake, data is returned as
        // received.
        PacketCipher cipher = this.cipher;
        return cipher != null ? cipher.decrypt(src) : src;

    }

    /**
     * 处理服务端响应。
     *
     * @param response 服务端响应
     */
    public void handleResponse(InkeProtocol response) {
        // Order matters: RSA-key expiry is tested before the command type, so an expiry code on a
        // handshake reply goes to onRsaKeyExpired. Other result codes on other commands are
        // ignored.
        if (response.rescode.equals(ResultCodes.RSA_KEY_EXPIRED)) {
            onRsaKeyExpired(response);
        } else if (response.cmd.equals(handshakeType)) {
            onHandshakeResponse(response);
        } else if (response.rescode.equals(ResultCodes.SERVER_REBOOT)) {
            reHandshake("server reboot", ResultCallback.EMPTY_CALLBACK);
        } else if (response.rescode.equals(ResultCodes.RC4_EXPIRED)) {
            reHandshake("rc4 expired", ResultCallback.EMPTY_CALLBACK);
        }
    }

    /**
     * 取消超时检测并重置重试策略。
     */
    public void resetRetry() {
        scheduler.cancel();
        retryBackoff.reset();
    }

    /**
     * 发送握手请求，并启动超时检测。
     */
    public void handshake(ResultCallback callback) {
        // Stamped before sending, so the costTimeMs computed in onHandshakeResponse covers the
        // full round trip.
        lastHandshakeTime = NetUtil.elapsedRealtime();
        AppLog.info(TAG, "handshake");
        // buildRequest overwrites randomKey with the new nonce, so any later reply is decrypted
        // with the nonce of the most recent request.
        InkeProtocol packet = buildRequest();
        sender.send(packet, new ResultCallback() {
            @Override
            public void onFail(int code, @Nullable Throwable error, JSONObject reason) {
                AppLog.error(TAG, "send handshake request fail, code:" + code, error);
                // A null callback is allowed here; reHandshake always passes a non-null one.
                if (callback != null) {
                    callback.onFail(code, error, reason);
                }
            }

            @Override
            public void onSuccess(JSONObject reason) {
                AppLog.info(TAG, "send handshake request success");
                if (callback != null) {
                    callback.onSuccess(reason);
                }
            }
        });

        // The timeout is armed whether or not the send succeeds; only a handshake reply or
        // resetRetry cancels it.
        scheduler.schedule(() -> {
            TimeoutEvent timeoutEvent = new TimeoutEvent(0, scheduler.delayMillis());
            sender.dispatch(timeoutEvent);
        });
    }

    public void reHandshake(String reason, ResultCallback callback) {
        AppLog.info(TAG, "reHandshake for reason: " + reason);
        // A null callback is replaced by EMPTY_CALLBACK, so handshake never sees null from this
        // path.
        ResultCallback outerCallback = callback != null ? callback : ResultCallback.EMPTY_CALLBACK;
        // The retry is handed to the backoff with the configured executor; onHandshakeResponse
        // resets the backoff, so after any reply the next retry starts from the initial setting
        // again.
        retryBackoff.runWithBackoff(config.getExecutor(), () -> {
            handshake(outerCallback);
        });
    }

    private void onRsaKeyExpired(InkeProtocol response) {
        // The body was encrypted with the last request's nonce, so a cipher built from randomKey
        // decrypts it into the JSON of the new RSA key. The key is saved before rehandshaking
        // because HandshakeRequest loads it from the same RSA manager.
        byte[] decrypted = new PacketCipher(randomKey).decrypt(response.body);
        final String rsaKey = NetUtil.fromUtf8Bytes(decrypted);
        AppLog.warn(TAG, "rsa key 过期, new key: " + rsaKey);
        RsaKey key = RsaKey.fromJson(rsaKey);
        config.getRsaManager().saveKey(key);
        reHandshake("rsa key expired", ResultCallback.EMPTY_CALLBACK);
    }


    private void onHandshakeResponse(InkeProtocol response) {
        AppLog.info(TAG, "handshake response: " + response);
        // Any handshake reply, success or failure, resets the backoff and cancels the pending
        // timeout.
        retryBackoff.reset();
        scheduler.cancel();

        // isDefaultType decides success. On success the new cipher is installed before the result
        // is dispatched, so receivers of HandshakeResult already get encrypted traffic.
        if (NetUtil.isDefaultType(response)) {
            applyServerKey(response);
        } else {
            onHandshakeFailed(response);
        }

        long costTimeMs = NetUtil.elapsedRealtime() - lastHandshakeTime;
        sender.dispatch(new HandshakeResult(NetUtil.isDefaultType(response), response.rescode, costTimeMs));

    }

    private void onHandshakeFailed(InkeProtocol response) {
        AppLog.warn(TAG, "on handshake failed, retry: " + response.rescode);
    }


    /**
     * 应用服务端下发的秘钥，用于后续加密/解密包体。
     *
     * @param response 握手响应
     */
    private void applyServerKey(InkeProtocol response) {
        // The reply body is decrypted with the nonce cipher. The JSON "key" then becomes the
        // cipher for all later encrypt and decrypt calls.
        byte[] decrypted = new PacketCipher(randomKey).decrypt(response.body);
        HandshakeResponse res = HandshakeResponse.parse(NetUtil.fromUtf8Bytes(decrypted));
        this.cipher = new PacketCipher(res.key);
    }


    /**
     * 根据配置的{@link #handshakeType} 构建一个握手包，并生成新的随机字符串。
     *
     * @return 握手请求包
     */
    private InkeProtocol buildRequest() {
        InkeProtocol packet = sender.newPacket(handshakeType);
        addReAckFlag(packet);
        HandshakeRequest request = new HandshakeRequest(sender.getUserInfo(), config);
        // The nonce is stored before the body is written, so it matches the request actually sent.
        this.randomKey = request.nonce;
        ByteBuf body = Unpooled.buffer();
        // The buffer is copied into a plain array and released in finally, even if writeTo throws.
        try {
            request.writeTo(body);
            byte[] bytes = new byte[body.readableBytes()];
            body.readBytes(bytes);
            packet.body = bytes;
            // bodyLength is taken from the final byte count, so it always agrees with body.
            packet.bodyLength = UInt16.fromInt(bytes.length);
        } finally {
            body.clear();
            ReferenceCountUtil.release(body);
        }
        return packet;
    }

    /**
     * 在握手包头部的 JSON 中添加 re-ack 标记位。
     * @param packet 包实例。
     */
    private void addReAckFlag(InkeProtocol packet) {
        try {
            JSONObject extras = null;
            final String oldExtras = packet.headerInJson;
            // Existing header JSON is kept and only "re-ack" is added. If the header is not valid
            // JSON, the error is logged and the packet goes out with its header unchanged.
            if (TextUtils.isEmpty(oldExtras)) {
                extras = new JSONObject();
            } else {
                extras = new JSONObject(oldExtras);
            }

            extras.put("re-ack", "true");
            packet.headerInJson = extras.toString();

        } catch (Exception e) {
            AppLog.error(TAG, "添加re-ack发生异常", e);
        }
    }


}
