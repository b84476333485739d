package lifecycle;

/**
 * 前台/后台监听器。
 */
public interface ForegroundListener {
    /**
     * 处于前台时调用。每次 Activity 启动或停止都会回调，不一定发生了前后台切换。
     */
    void onForeground();

    /**
     * 当后台时调用。
     */
    void onBackground();
}
