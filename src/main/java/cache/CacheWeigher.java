package cache;

import com.google.common.annotations.GwtCompatible;

/**
 * 权重计算
 */
@GwtCompatible
public interface CacheWeigher<K, V> {

    /**
     * 返回键值对的权重
     * @param key 键
     * @param value 值
     * @return 权重值
     */
    int weigh(K key, V value);
}
