/*
 * Turns tracker events, persisted chunks or stored JSON strings into one gzip-compressed,
 * newline-separated payload and posts it asynchronously to the configured upload URL. Each public
 * send overload checks that the tracker is initialized and that the shared enable switch is on,
 * then compresses the data and hands the bytes to the private send. The private send checks config
 * and the switch again, adds the priority to the atom parameters used to build the URL, and issues
 * a byte POST. Every outcome, early rejections included, goes through the dispatch methods, which
 * notify the global callbacks first and then the per-call callback.
 */
package com.quavatro.ingkee.tracker.send.base;

import androidx.annotation.RestrictTo;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseModel;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.quavatro.ingkee.tracker.TrackerAtomManager;
import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.storage.base.KVChunk;
import com.quavatro.ingkee.tracker.utils.SafeGzip;
import com.quavatro.ingkee.tracker.utils.UrlHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SendStrategy implements SendEventDispatcher {

    /**
     * Shared on/off switch read by every send path; it starts true, and setting it false makes
     * later sends fail through the callbacks instead of posting.
     */
    public final AtomicBoolean mEnable = new AtomicBoolean(true);
    /**
     * Notified of every send outcome before the per-call callback; copy-on-write, so dispatch
     * iterates a snapshot that a listener added or removed mid-dispatch does not change, and an
     * equal callback added twice is kept once.
     */
    public final CopyOnWriteArraySet<SendCallback> mGlobalSendCallbacks = new CopyOnWriteArraySet<>();

    @NonNull
    public static String trackData2MultiJson(@NonNull TrackerData[] trackerDataArray) {
        // A single non-null element is returned as bare JSON with no trailing newline; otherwise
        // each non-null element becomes one newline-terminated line. An empty array, or one
        // holding only nulls, yields an empty string, and two events yield their two JSON texts,
        // each followed by a newline.
        if (trackerDataArray.length == 1 && trackerDataArray[0] != null) {
            return trackerDataArray[0].toJson();
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (TrackerData trackerData : trackerDataArray) {
            if (trackerData == null) {
                continue;
            }
            stringBuilder.append(trackerData.toJson());
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    @NonNull
    public static byte[] zipTrackData(@NonNull TrackerData[] trackerDataArray) {
        // The text is turned into bytes with getBytes() in the platform default charset before
        // gzip.
        return SafeGzip.gzip(trackData2MultiJson(trackerDataArray).getBytes());
    }

    @NonNull
    public static byte[] zipTrackData(@NonNull List<String> jsonStringList) {
        // Every string, the last included, is followed by a newline; an empty list compresses an
        // empty string.
        StringBuilder stringBuilder = new StringBuilder();
        for (String jsonString : jsonStringList) {
            stringBuilder.append(jsonString).append("\n");
        }

        return SafeGzip.gzip(stringBuilder.toString().getBytes());
    }

    @Override
    public void dispatchFailureEvent(@NonNull String reason, @Nullable SendCallback... sendCallbacks) {
        // Global callbacks are notified before the per-call ones, and null entries are skipped in
        // both loops.
        for (SendCallback sendCallback : mGlobalSendCallbacks) {
            if (sendCallback == null) {
                continue;
            }
            sendCallback.onFailure(reason);
        }

        // A null varargs array means no per-call callbacks, while a single null callback argument
        // arrives as an array holding null and is skipped below.
        if (sendCallbacks == null) {
            return;
        }

        for (SendCallback callback : sendCallbacks) {
            if (callback == null) {
                continue;
            }
            callback.onFailure(reason);
        }
    }

    @Override
    public void dispatchRetryEvent(@NonNull String reason, @Nullable SendCallback... sendCallbacks) {
        // Same order as failure dispatch: global callbacks first, then the per-call ones.
        for (SendCallback sendCallback : mGlobalSendCallbacks) {
            if (sendCallback == null) {
                continue;
            }
            sendCallback.onRetry(reason);
        }

        if (sendCallbacks == null) {
            return;
        }

        for (SendCallback callback : sendCallbacks) {
            if (callback == null) {
                continue;
            }
            callback.onRetry(reason);
        }
    }

    @Override
    public void dispatchSuccessEvent(@Nullable SendCallback... sendCallbacks) {
        // Same order as the other dispatch methods: global callbacks first, then the per-call
        // ones.
        for (SendCallback sendCallback : mGlobalSendCallbacks) {
            if (sendCallback == null) {
                continue;
            }
            sendCallback.onSuccess();
        }

        if (sendCallbacks == null) {
            return;
        }

        for (SendCallback sendCallback : sendCallbacks) {
            if (sendCallback == null) {
                continue;
            }
            sendCallback.onSuccess();
        }
    }

    public boolean isEnable() {
        return mEnable.get();
    }

    public void registerGlobalSendCallback(@NonNull SendCallback sendCallback) {
        mGlobalSendCallbacks.add(sendCallback);
    }

    public void send(@NonNull TrackerData[] trackerDataArray, @NonNull TrackerPriority priority,
                      @Nullable SendCallback sendCallback) {
        if (!Trackers.getInstance().isInitialized()) {
            // Rejections here go through the same dispatch path as network failures, so global
            // callbacks see them too.
            dispatchFailureEvent("iktrack has not been initialized!！无法发送埋点", sendCallback);
            return;
        }

        if (!isEnable()) {
            dispatchFailureEvent("埋点发送开关未打开，无法发送埋点", sendCallback);
            return;
        }

        // Compression runs before the private send checks config and the switch again.
        send(zipTrackData(trackerDataArray), priority, sendCallback);
    }

    public void setEnable(boolean enable) {
        mEnable.set(enable);
    }

    public void unregisterGlobalSendCallback(@NonNull SendCallback sendCallback) {
        mGlobalSendCallbacks.remove(sendCallback);
    }

    public void send(@NonNull KVChunk persistChunk, @NonNull TrackerPriority priority,
                      @Nullable SendCallback sendCallback) {
        if (!Trackers.getInstance().isInitialized()) {
            dispatchFailureEvent("iktrack has not been initialized!！无法发送埋点", sendCallback);
            return;
        }

        if (!isEnable()) {
            dispatchFailureEvent("开关未打开，无法发送埋点", sendCallback);
            return;
        }

        // All values of the chunk are sent; this method does not remove them from the chunk.
        send(zipTrackData(persistChunk.getAllValues()), priority, sendCallback);
    }

    public void send(@NonNull List<String> persistTrackData, @NonNull TrackerPriority priority,
                      @Nullable SendCallback sendCallback) {
        if (!Trackers.getInstance().isInitialized()) {
            dispatchFailureEvent("iktrack has not been initialized!！无法发送埋点", sendCallback);
            return;
        }

        if (!isEnable()) {
            dispatchFailureEvent("开关未打开，无法发送埋点", sendCallback);
            return;
        }

        send(zipTrackData(persistTrackData), priority, sendCallback);
    }

    /**
     * Config and the switch are checked again, so a missing config or a switch turned off during
     * compression still stops the post.
     */
    private void send(@NonNull byte[] data, @NonNull TrackerPriority priority, @Nullable SendCallback sendCallback) {
        TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
        if (trackerConfig == null) {
            dispatchFailureEvent("iktrack has not been initialized!！无法发送埋点", sendCallback);
            return;
        }

        if (!isEnable()) {
            dispatchFailureEvent("开关未打开，无法发送埋点", sendCallback);
            return;
        }

        Map<String, String> atomMap = TrackerAtomManager.getInstance().getAtomMap();
        // The priority level joins the atom parameters, so it is built into the upload URL with
        // them.
        atomMap.put("md_priority", priority.getLevelString());
        String baseUploadUrl = trackerConfig.getUploadUrl();
        String uploadUrlWithAtoms = UrlHelper.makeUrlSafely(baseUploadUrl, atomMap);
        // A null URL from makeUrlSafely is reported with the base URL included in the reason.
        if (uploadUrlWithAtoms == null) {
            dispatchFailureEvent("未获取到正确的url, url=null, baseUploadUrl=" + baseUploadUrl, sendCallback);
            return;
        }

        BaseRequest request = new BaseRequest();
        request.reqUrl = uploadUrlWithAtoms;
        request.reqType = IKNetworkManager.REQ_TYPE.POST;
        request.buildType = IKNetworkManager.BUILD_TYPE.BYTE;
        request.extInfo = new HashMap<>();
        // The compressed payload reaches the network layer only through the bytes key of extInfo.
        request.extInfo.put("bytes", data);
        BaseResponse<BaseModel> response = new BaseResponse<>(BaseModel.class);
        IKNetworkManager.getInstance().postAsyncHttp(request, response, new IKNetworkManager.NetworkCallback<BaseModel>() {
            @Override
            public void onFailure(int statusCode) {
                // A network-level failure reports only the status code in the reason.
                dispatchFailureEvent(String.format("send failed: code=%s", statusCode), sendCallback);
            }

            @Override
            public void onSuccess(BaseModel result) {
                // Success requires a non-null result whose isSuccess() is true; a null result
                // yields a reason with empty code and message.
                if (result != null && result.isSuccess()) {
                    dispatchSuccessEvent(sendCallback);
                } else {
                    dispatchFailureEvent(String.format("send failed: code=%s, msg=%s",
                            result != null ? result.dm_error : "",
                            result != null ? result.error_msg : ""), sendCallback);
                }
            }
        });
    }

}
