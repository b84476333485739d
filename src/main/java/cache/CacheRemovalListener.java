package cache;

import com.google.common.annotations.GwtCompatible;
import com.google.common.cache.RemovalNotification;

/**
 * 移除元素通知
 */
@GwtCompatible
public interface CacheRemovalListener<K, V> {
    /**
     * 元素被移除时会调用该方法
     * @param notification 元素
     */
    void onRemoval(RemovalNotification<K, V> notification);
}
