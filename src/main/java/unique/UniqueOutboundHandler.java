/*
 * Stamps each outgoing InkeProtocol message's JSON header with max-id and xid, then passes every
 * message on. max-id is the largest id in the window, added only when the window holds any. xid
 * comes from a counter shared by all instances. Header parse or write failures are logged, and the
 * message is still sent without that field.
 */
package unique;

import android.text.TextUtils;

import app.handler.FilterHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.connection.InkeProtocol;
import app.util.AppLog;

public class UniqueOutboundHandler extends ChannelOutboundHandlerAdapter implements FilterHandler {
	public static final String TAG = "UniqueOutboundHandler";
	public static AtomicInteger xidCounter = new AtomicInteger(0);
	public final RecentIdWindow window;
	public UniqueOutboundHandler(RecentIdWindow window) {
		this.window = window;
	}

	public void attachMaxId(InkeProtocol msg) {
		window.getFirst().ifPresent(new MaxIdConsumer(msg));
	}

	public void addXid(InkeProtocol msg) {
		try {
			String header = msg.headerInJson;
			JSONObject jo = TextUtils.isEmpty(header) ? new JSONObject() : new JSONObject(header);
			int xid = xidCounter.incrementAndGet();
			// When the counter overflows past Integer.MAX_VALUE it turns negative; it is then
			// reset to 0 so the next xid is 1.
			if (xid < 0) {
				xidCounter.getAndSet(0);
				xid = xidCounter.incrementAndGet();
			}
			jo.put("xid", xid);
			msg.headerInJson = jo.toString();
		} catch (Exception ex) {
			AppLog.error(TAG, "添加xid发生异常", ex);
		}
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		if (msg instanceof InkeProtocol) {
			InkeProtocol protocol = (InkeProtocol) msg;
			// max-id is written first, and addXid re-parses the updated header, so both keys end
			// up in the same JSON.
			attachMaxId(protocol);
			addXid(protocol);
		}

		super.write(ctx, msg, promise);
	}

	public static void putMaxId(InkeProtocol msg, Long maxId) {
		try {
			String header = msg.headerInJson;
			JSONObject jo = TextUtils.isEmpty(header) ? new JSONObject() : new JSONObject(header);
			jo.put("max-id", maxId);
			msg.headerInJson = jo.toString();
		} catch (Exception ex) {
			AppLog.error(TAG, "添加max-id发生异常", ex);
		}
	}
}
