package app.pushutil;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 集合操作的常用工具，提供了常用的方法支持。
 */
public class CollectionUtils {
    /**
     * 判断集合是否为null或者集合的元素为空
     *
     * @param collection 待校验集合
     * @param <V>        元素类型
     * @return 是否为null
     */
    public static <V> boolean isEmpty(Collection<V> collection) {
        // Null is treated the same as an empty collection.
        return collection == null || collection.isEmpty();
    }

    /**
     * 根据传入的pair数组，构建集合。
     *
     * @param pairs pair数组
     * @param <K>   key type
     * @param <V>   value type
     * @return ImmutableMap    不可变更的Map实例
     */
    @SafeVarargs
    public static <K, V> Map<K, V> toMap(@NonNull Pair<K, V>... pairs) {
        // LinkedHashMap keeps the argument order; on a duplicate key the later value wins but the
        // first position is kept.
        final Map<K, V> map = new LinkedHashMap<>();
        for (Pair<K, V> pair : pairs) {
            // Null keys are rejected, null values allowed.
            map.put(Preconditions.checkNotNull(pair.first), pair.second);
        }

        // The result is a read-only view; a null pairs array throws a NullPointerException in the
        // loop above.
        return Collections.unmodifiableMap(map);
    }

    /**
     * 根据传入的key和value创建pair对象。
     *
     * @param key   key
     * @param value value
     * @param <K>   k type
     * @param <V>   value type
     * @return {@link Pair}             pair
     */
    public static <K, V> Pair<K, V> newPair(@NonNull K key, V value) {
        return Pair.create(Preconditions.checkNotNull(key), value);
    }
}
