/*
 * Defines how an outgoing request gets an id and how a reply is paired with it, either by an id in
 * the body or by packet sequence number.
 */
package app.sender;

import app.connection.InkeProtocol;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public interface MessageMatcher {

    /**
     * 分配 order 消息 ID
     */
    void assignId(@NonNull SendRequest request, @NonNull String id);

    /**
     * 判断请求消息和返回消息是否为一一对应的同一次回调
     */
    boolean matches(SendRequest request, JSONObject data);

    /**
     * 判断消息包是否为同一次回调
     */
    boolean isSameSeq(InkeProtocol request, InkeProtocol data);
}
