/*
 * Answers the server's identity challenge on the connection: a VALIDATE packet's JSON text is
 * parsed into a CryptoKey, signed by AppConfig, sent back with the session's uid as
 * VALIDATE_REPLY, and the server's own VALIDATE_REPLY is only logged. Parsing goes through
 * NetUtil.parseJsonMessages with a ValidateResultConsumer that stores the first parsed key into a
 * shared AtomicReference via storeCrypto. Every other connection event is relayed unchanged to
 * ConnectionNotifier with this handler as source.
 */
package app.validate;

import androidx.annotation.Nullable;

import app.config.AppConfig;

import app.connection.ConnectionListener;
import app.connection.ConnectionNotifier;
import app.connection.InkeProtocol;

import app.util.AppLog;
import app.util.NetUtil;

import connection.ConnManager;
import connection.ResultCallback;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.CommandIds;

import address.ServerAddress;

public class ValidateHandler implements ConnectionListener {
    public static final String TAG = "Validate";
    public final AppConfig signer;
    public final ConnManager session;

    public ValidateHandler(final ConnManager session, final AppConfig signer) {
        this.session = session;
        this.signer = signer;
    }

    /**
     * 根据服务器传过来的数据解析Crypto
     *
     * @param protocol 服务器传来的Protocol
     * @return 用于验证用户合法性用到的数据
     */
    private CryptoKey parseCrypto(final InkeProtocol protocol) {
        // Starts null so parseCrypto can tell whether the consumer stored anything; only the first
        // message counts because storeCrypto uses compareAndSet.
        final AtomicReference reference = new AtomicReference(null);
        NetUtil.parseJsonMessages(protocol.text, new ValidateResultConsumer(reference));
        final CryptoKey result = (CryptoKey) reference.get();
        // Rejects a null result before it reaches buildValidateJson; an exception thrown here
        // lands in the catch of sendValidateResponse, so no reply is sent.
        NetUtil.checkStateWithMessage(result != null, "解析crypto失败");
        return result;
    }

    private void sendValidateResponse(final InkeProtocol protocol) {
        try {
            final CryptoKey crypto = parseCrypto(protocol);
            final JSONObject param = buildValidateJson(crypto);
            // The callback only logs the outcome, so a failed reply is neither retried nor
            // reported to callers.
            session.sendBusiness(CommandIds.VALIDATE_REPLY, param, new ResultCallback() {
                @Override
                public void onFail(final int i, @Nullable final Throwable throwable, final JSONObject jsonObject) {
                    AppLog.error(TAG, "身份验证回执消息发送失败:" + i, throwable);
                }

                @Override
                public void onSuccess(final JSONObject jsonObject) {
                    AppLog.info(TAG, "身份验证回执消息发送成功");
                }
            });
        } catch (final Exception e) {
            AppLog.error(TAG, "responseValidate", e);
        }
    }

    @Override
    public void onPacketReceived(final InkeProtocol protocol) {
        if (CommandIds.VALIDATE.equals(protocol.cmd)) {
            AppLog.info(TAG, "服务端发起身份验证");
            sendValidateResponse(protocol);
        } else if (CommandIds.VALIDATE_REPLY.equals(protocol.cmd)) {
            AppLog.info(TAG, "接收到服务器身份验证结果: " + protocol);
        }
    }

    public static void storeCrypto(final AtomicReference result, final JSONObject var) {
        // compareAndSet from null keeps the first key and drops later ones; the key is built from
        // var before the check, even when it is then discarded.
        result.compareAndSet(null, CryptoKey.fromJson(var));
    }

    private JSONObject buildValidateJson(final CryptoKey crypto) throws JSONException {
        final JSONObject json = new JSONObject();
        // The reply pairs the current user's uid with the signer's signature over the challenge
        // key.
        json.put("uid", session.getUserInfo().uid);
        json.put("sign", signer.sign(crypto));
        return json;
    }

    @Override
    public void onShutdown() {
        // This and the callbacks below just relay to ConnectionNotifier, passing this handler so
        // listeners can tell the source.
        ConnectionNotifier.notifyShutdown(this);
    }

    @Override
    public void onConnecting(final ServerAddress address, final long time) {
        ConnectionNotifier.notifyConnecting(this, address, time);
    }

    @Override
    public void onLoginStart() {
        ConnectionNotifier.notifyLoginStart(this);
    }

    @Override
    public void onLogoutStart() {
        ConnectionNotifier.notifyLogoutStart(this);
    }

    @Override
    public void onChannelInActive() {
        ConnectionNotifier.notifyChannelInactive(this);
    }

    @Override
    public void onConnectFailed(final Throwable cause, final long time) {
        ConnectionNotifier.notifyConnectFailed(this, cause, time);
    }

    @Override
    public void onConnectSuccess(final ServerAddress server, final long time) {
        ConnectionNotifier.notifyConnectSuccess(this, server, time);
    }

    @Override
    public void onExceptionCaught(final Throwable cause) {
        ConnectionNotifier.notifyExceptionCaught(this, cause);
    }

    @Override
    public void onLoginSuccess(final long time) {
        ConnectionNotifier.notifyLoginSuccess(this, time);
    }

    @Override
    public void onLogoutSuccess() {
        ConnectionNotifier.notifyLogoutSuccess(this);
    }

    @Override
    public void onUserEvent(Object o) {
        ConnectionNotifier.notifyUserEvent(this, o);
    }
}
