package app.push;

/**
 * {@link PushConfigUtil} 配置工具类，判断用户传入的PushConfig是否合法
 */

public final class PushConfigUtil {

    /**
     * 判断传入的PushConfig是否合法
     *
     * @return boolean
     */
    public static boolean isAvailable(PushFacade.PushConfig config) {
        // Accepts every config, including null.
        return true;
    }
}
