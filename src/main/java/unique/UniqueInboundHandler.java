/*
 * Drops inbound messages whose msg-id header value is already in the window, logging a warning,
 * and forwards all others to the next handler. Messages with no header, no msg-id key or an
 * unparsable header have no id and always pass through.
 */
package unique;

import android.text.TextUtils;

import app.handler.FilterHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import androidx.annotation.VisibleForTesting;

import function.Maybe;

import org.json.JSONObject;

import app.connection.InkeProtocol;
import app.util.AppLog;

/**
 * 过滤重复的消息
 */
public class UniqueInboundHandler extends SimpleChannelInboundHandler<InkeProtocol>  implements FilterHandler  {
	public static final String TAG = "UniqueInboundHandler";
	public final RecentIdWindow window;

	public UniqueInboundHandler(RecentIdWindow window) {
		this.window = window;
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, InkeProtocol msg) {
		if (!isDuplicate(msg)) {
			ctx.fireChannelRead(msg);
		} else {
			AppLog.warn(TAG, "收到重复的消息，msg: " + msg);
		}
	}

	public boolean isDuplicate(InkeProtocol msg) {
		Maybe<Long> msgId = extractMsgId(msg);
		// Checking also records the id in the window, so the first sighting is forwarded and only
		// later ones are dropped.
		return msgId.isPresent() && window.isDuplicate(msgId.get());
	}

	@VisibleForTesting
	public Maybe<Long> extractMsgId(InkeProtocol msg) {
		try {
			String header = msg.headerInJson;
			if (TextUtils.isEmpty(header)) {
				return Maybe.empty();
			}

			JSONObject jo = new JSONObject(header);
			if (!jo.has("msg-id")) {
				return Maybe.empty();
			}

			return Maybe.of(jo.getLong("msg-id"));
		} catch (Exception ex) {
			AppLog.error(TAG, "获取 msgId failed", ex);
			return Maybe.empty();
		}
	}
}
