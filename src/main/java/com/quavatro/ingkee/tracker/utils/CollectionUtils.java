package com.quavatro.ingkee.tracker.utils;

import android.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import androidx.annotation.NonNull;

/**
 * Cannot be instantiated: the constructor always throws.
 */
@Deprecated
public class CollectionUtils {

	public CollectionUtils() {
		throw new AssertionError();
	}

	/**
	 * Add mapping.
	 *
	 * @param pairs Parameter pairs
	 * @return An unmodifiable map of the pairs.
	 */
	@SafeVarargs
	public static <K, V> Map<K, V> dict(@NonNull Pair<K, V>... pairs) {
		// Insertion order is kept; a repeated key keeps its first position but the last value.
		Map<K, V> map = new LinkedHashMap<>();
		for (Pair<K, V> pair : pairs) {
			map.put(pair.first, pair.second);
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Whether the collection is empty.
	 *
	 * @param collection The collection.
	 * @return true means empty, false means not.
	 */
	public static <V> boolean isEmpty(Collection<V> collection) {
		// Null counts as empty.
		return collection == null || collection.isEmpty();
	}

	public static <K, V> Pair<K, V> pair(@NonNull K key, V value) {
		return Pair.create(key, value);
	}
}
