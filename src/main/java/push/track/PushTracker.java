/*
 * Builds push-related tracking records and hands each one to the shared Trackers instance under
 * its own event name: notification switch state, push arrival and push click. Arrival and click
 * records fill the same fields from the payload's taskid, timestamp and agg_type keys plus the
 * device brand, model and build. They differ only in is_notify and event name. Missing payload
 * keys become empty strings through optString.
 */
package push.track;

import android.content.Context;
import android.os.Build;

import com.wellara.luban.comm.push.track.entity.TrackPushArrive;
import com.wellara.luban.comm.push.track.entity.TrackPushClick;
import com.wellara.luban.comm.push.track.entity.TrackPushSwitchMoni;
import com.quavatro.ingkee.tracker.Trackers;

import androidx.annotation.NonNull;

import app.pushutil.PushUtils;

import org.json.JSONObject;

/**
 * 推送日志上传工具类
 */
public class PushTracker {
	/**
	 * 上传开关状态信息
	 */
	public static void reportSwitchStatus(Context context) {
		TrackPushSwitchMoni sourceData = new TrackPushSwitchMoni();
		// Notification permission is read at report time, not when the push was sent.
		if (PushUtils.isNotificationEnabled(context)) {
			sourceData.status = "on";
		} else {
			sourceData.status = "off";
		}
		Trackers.getInstance().sendTrackData(sourceData, "push_switch_moni", "action", false);
	}

	public static void reportArrive(Context context, String pushType, JSONObject extra) {
		TrackPushArrive data = new TrackPushArrive();
		// extra is dereferenced directly, so it must be non-null.
		data.task_id = extra.optString("taskid");
		// This is the local receipt time in milliseconds, kept separate from the sender's
		// timestamp stored in msg_timestamp.
		data.timestamp = String.valueOf(System.currentTimeMillis());
		data.msg_timestamp = extra.optString("timestamp");
		data.agg_type = extra.optString("agg_type");
		data.push_type = pushType;

		// Marks an arrival as not a notification, following the is_notify rule stated in
		// reportClick.
		data.is_notify = 0;
		data.notify_enabled = PushUtils.isNotificationEnabled(context) ? 1 : 0;
		data.brand = Build.BRAND;
		data.model = Build.MODEL;
		data.build_incremental = Build.VERSION.INCREMENTAL;
		Trackers.getInstance().sendTrackData(data, "lb_push_arrive", "action", false);
	}

	public static void reportClick(Context context, @NonNull JSONObject dataJo, @NonNull String pushType) {
		TrackPushClick sourceData = new TrackPushClick();
		sourceData.task_id = dataJo.optString("taskid");

		String timestamp = String.valueOf(System.currentTimeMillis());//timestamp: 终端接收推送时间戳
		sourceData.timestamp = timestamp;
		sourceData.msg_timestamp = dataJo.optString("timestamp");//timestamp: 推送数据中的timestamp


		sourceData.agg_type = dataJo.optString("agg_type");//推送数据中 agg_type 字段
		sourceData.push_type = pushType;
		sourceData.is_notify = 1;//是否通知推送（1表示为通知，0为非通知）
		sourceData.notify_enabled = PushUtils.isNotificationEnabled(context) ? 1 : 0;

		sourceData.brand = Build.BRAND;
		sourceData.model = Build.MODEL;
		sourceData.build_incremental = Build.VERSION.INCREMENTAL;
		Trackers.getInstance().sendTrackData(sourceData, "lb_push_click", "action", false);
	}
}
