package com.wellara.luban.comm.push.exception;

/**
 * A push whose notification channel is missing or not registered, raised in debuggable builds.
 */
public class NotificationConfigException extends RuntimeException {
    /**
     * Unchecked, so throwing it needs no throws clause up the call chain.
     */
    public NotificationConfigException(String message) {
        super(message);
    }
}
