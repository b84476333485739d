/*
 * Sends fire-and-forget unregister requests to the push server. Both entry points build the same
 * body from PushFacade's config: the atom parameters, then smid, appid and action "unregister".
 * The per-user form adds uid and posts to the register URL instead of the device URL. The result
 * is only logged; nothing is retried or returned.
 */
package com.wellara.luban.comm.push.register;

import android.content.Context;

import app.push.PushFacade;

import com.quavatro.ingkee.logger.IKLog;
import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the push server that this device, or a user on it, no longer takes pushes: a JSON POST of
 * smid, appid (and uid) with the atom parameters.
 */
public final class RegisterHelper {
    public static final String TAG = "RegisterHelper";

    /**
     * The Context argument is not used; the config comes from the PushFacade singleton.
     */
    public static void unRegisterDevice(Context context) {
        PushFacade.PushConfig config = PushFacade.getInstance().getPushConfig();
        post(config.getDeviceRegisterUrl(), body(config));
    }

    public static void unRegisterByUid(Context context, long uid) {
        PushFacade.PushConfig config = PushFacade.getInstance().getPushConfig();
        Map<String, Object> body = body(config);
        body.put("uid", uid);
        post(config.getRegisterUrl(), body);
    }

    private static Map<String, Object> body(PushFacade.PushConfig config) {
        Map<String, Object> body = new HashMap<>();
        // Atom parameters go in first, so the fixed smid, appid and action keys overwrite any atom
        // entry of the same name.
        if (config.getAtomMap() != null) {
            body.putAll(config.getAtomMap());
        }
        body.put("smid", config.getSmid());
        body.put("appid", config.getAppId());
        body.put("action", "unregister");
        return body;
    }

    private static void post(String url, Map<String, Object> body) {
        BaseRequest request = new BaseRequest();
        request.reqUrl = url;
        request.buildType = IKNetworkManager.BUILD_TYPE.JSON;
        request.reqBody = body;
        request.needParse = false;
        // The call is asynchronous, so this method returns before the server answers, and either
        // outcome only reaches the log under TAG.
        IKNetworkManager.getInstance().postAsyncHttp(request, new BaseResponse<>(String.class), new IKNetworkManager.NetworkCallback<String>() {
            @Override
            public void onSuccess(String result) {
                IKLog.i(TAG, "unregister " + url + ": " + result);
            }

            @Override
            public void onFailure(int errorCode) {
                IKLog.e(TAG, "unregister " + url + " failed: " + errorCode);
            }
        });
    }
}
