/*
 * Remembers recent message ids up to a fixed capacity and reports repeats. Its methods are
 * synchronized so threads can share one set.
 */
package unique;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import androidx.annotation.VisibleForTesting;

import function.Maybe;

import function.Preconditions;

public class RecentIdWindow {
	@VisibleForTesting
	public final SortedSet<Long> ids = new TreeSet<>(Collections.reverseOrder());
	public final int capacity;

	public RecentIdWindow(int windowSize) {
		Preconditions.checkState(windowSize > 0);
		capacity = windowSize;
	}

	public synchronized boolean isDuplicate(long msgId) {
		if (ids.contains(msgId)) {
			return true;
		} else {
			ids.add(msgId);
			// Eviction drops the smallest id, not the oldest. With capacity 3 holding 9, 7 and 5,
			// adding 8 removes 5. Adding 2 removes 2 itself, so 2 is not remembered.
			if (ids.size() > capacity) {
				Long lastId = ids.last();
				ids.remove(lastId);
			}
			return false;
		}
	}

	public synchronized Maybe<Long> getFirst() {
		if (ids.isEmpty()) {
			return Maybe.empty();
		} else {
			return Maybe.of(ids.first());
		}
	}
}
