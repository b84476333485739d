/*
 * Base handler that binds one connection for good and leaves sending to subclasses, which reach
 * the bound connection through getContext.
 */
package app.connection2;

import connection.Connection;

import java.util.concurrent.atomic.AtomicReference;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

/**
 * 连接处理器基类，内部持有对连接的引用。
 */
public abstract class ContextAwareHandler {

    /**
     * 绑定的连接，只能设置一次。
     */
    public final AtomicReference<Connection> contextRef = new AtomicReference<>(null);


    /**
     * 设置连接引用，重复设置时抛出 {@link IllegalStateException}。
     */
    @CallSuper
    public void attach(Connection connection) {
        // compareAndSet from null lets only the first attach win, even across threads; any later
        // call throws, even with the same connection.
        if (!contextRef.compareAndSet(null, connection)) {
            throw new IllegalStateException("has initialized!");
        }
    }

    /**
     * 获取当前绑定的连接。
     */
    @NonNull
    public Connection getContext() {
        // Returns null until attach has run, so sending before attach fails in the subclass.
        return contextRef.get();
    }

    public abstract void sendMessage(String message);

}
