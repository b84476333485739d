package pool;

/**
 * Small object pools.
 */
public final class ObjectPools {

    private ObjectPools() {
    }

    /** Keeps up to maxPoolSize released instances for reuse; not thread-safe. */
    public static class BoundedPool<T> {
        private final Object[] mPool;
        private int mPoolSize;

        public BoundedPool(int maxPoolSize) {
            // A size of zero would make a pool that can never hold anything, so it is rejected.
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            mPool = new Object[maxPoolSize];
        }

        /** A pooled instance, or null when the pool is empty. */
        @SuppressWarnings("unchecked")
        public T acquire() {
            if (mPoolSize == 0) {
                return null;
            }
            // Pops the most recently released instance and clears its slot, so the pool no longer
            // holds a reference to it.
            T instance = (T) mPool[--mPoolSize];
            mPool[mPoolSize] = null;
            return instance;
        }

        /** False when the pool is full; throws when the instance is already in the pool. */
        public boolean release(T instance) {
            // Identity check over the pooled slots, so the cost grows with pool size. Releasing
            // the same object twice would otherwise hand it out to two callers.
            for (int i = 0; i < mPoolSize; i++) {
                if (mPool[i] == instance) {
                    throw new IllegalStateException("Already in the pool!");
                }
            }
            if (mPoolSize == mPool.length) {
                // When the pool is full, the instance is not kept and the caller can let it go.
                return false;
            }
            mPool[mPoolSize++] = instance;
            return true;
        }
    }
}
