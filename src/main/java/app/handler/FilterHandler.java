package app.handler;

/**
 * Marks a Netty handler that NetUtil.removeFilterHandlers strips from the pipeline before a close.
 */
public interface FilterHandler {
}
