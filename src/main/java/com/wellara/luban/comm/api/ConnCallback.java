/*
 * Defines the callback every connection operation reports through: code zero means success, and
 * empty forwards results to JsonMessageUtils.notifyJsonPacket.
 */
package com.wellara.luban.comm.api;

import app.connect.JsonMessageUtils;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ConnCallback {
    int CODE_SUCCESS = 0;
    ConnCallback empty = JsonMessageUtils::notifyJsonPacket;

    void onResponse(int code, String msg, @Nullable JSONObject result);
}
