package filter;

import androidx.annotation.NonNull;

/**
 * DNS 优化匹配器
 */
public interface DnsOptimizeChecker {

    /**
     * 是否符合匹配规则
     *
     * @param host host
     * @param url  url
     * @return true or false
     */
    boolean matches(@NonNull String host, @NonNull String url);
}
