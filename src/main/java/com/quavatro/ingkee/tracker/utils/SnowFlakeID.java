/*
 * Builds and parses string IDs shaped as prefix:workerId:millis:serial. Generators are kept one
 * per prefix in the static sPool map. register finds or creates a generator while holding the
 * map's lock, and unregisterSelf removes the entry so the prefix can be registered again. The
 * parser splits on colons and checks for four parts with numeric fields, which is why the
 * generator rejects empty prefixes and prefixes that contain colons.
 */
package com.quavatro.ingkee.tracker.utils;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.logger.IKLog;

import java.util.HashMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SnowFlakeID {

    /**
     * 雪花ID生成器
     */
    public static class SnowFlakeIDGenerator {

        @NonNull
        public final String mBizPrefix;

        /**
         * Starts as the hash code of a new Object and is replaced only when the serial number
         * wraps.
         */
        public int mWorkerId;

        public long lastTimeStamp = 0L;

        public long mSerialNumber = 0L;

        /**
         * A colon in the prefix would give split more than four parts, so the generator's own IDs
         * would fail to parse.
         */
        public SnowFlakeIDGenerator(@NonNull String bizPrefix) {
            if (bizPrefix.isEmpty()) {
                throw new IllegalArgumentException("不支持在id前缀为空");
            } else if (bizPrefix.contains(":")) {
                throw new IllegalArgumentException("不支持在id前缀中使用冒号, 当前前缀:" + bizPrefix);
            } else if (sPool.containsKey(bizPrefix)) {
                // Calling the constructor with a prefix that is already pooled fails, while
                // register returns the existing generator instead.
                throw new IllegalStateException("不支持多个相同bizPrefix的雪花id生成器同时工作");
            }
            mBizPrefix = bizPrefix;
            mWorkerId = new Object().hashCode();
        }

        @NonNull
        public final static HashMap<String, SnowFlakeIDGenerator> sPool = new HashMap<>();

        @NonNull
        public static SnowFlakeIDGenerator register(@NonNull String bizPrefix) {
            // The first lookup skips the lock when the prefix is already pooled, and the second
            // lookup under the lock stops two threads from each building a generator for one
            // prefix.
            SnowFlakeIDGenerator generator = sPool.get(bizPrefix);
            if (generator != null) return generator;
            synchronized (sPool) {
                generator = sPool.get(bizPrefix);
                if (generator != null) return generator;
                generator = new SnowFlakeIDGenerator(bizPrefix);
                sPool.put(bizPrefix, generator);
                return generator;
            }
        }

        @Override
        public void finalize() {
            unregisterSelf();
        }

        /**
         * 生成全局唯一ID
         *
         * @return 返回格式为 业务前缀:WorkerId:时间(毫秒):序列号
         */
        @NonNull
        public synchronized String generateSnowFlakeID() {
            final long now = System.currentTimeMillis();
            // A clock going backwards is only logged, and the ID still uses the current time.
            if (now - lastTimeStamp < 0) IKLog.w("SnowFlakeIDGenerator", "发现时钟回拨现象");
            //序列号到达最大值时重新生成workerId
            if (mSerialNumber == Long.MAX_VALUE) {
                mSerialNumber = 0L;
                int newWorkerId = new Object().hashCode();
                if (mWorkerId == newWorkerId) newWorkerId++;
                mWorkerId = newWorkerId;
            }
            mSerialNumber++;
            lastTimeStamp = now;
            // For example, prefix "order", worker 42, time 1000 and previous serial 5 give
            // "order:42:1000:6".
            return mBizPrefix + ":" + mWorkerId + ":" + now + ":" + mSerialNumber;
        }

        public void unregisterSelf() {
            synchronized (sPool) {
                sPool.remove(mBizPrefix);
            }
        }
    }

    /**
     * 雪花ID解析器
     */
    public static class SnowFlakeIDParser {
        public static boolean isValidID(@NonNull String id) {
            return split(id) != null;
        }

        @NonNull
        public static String parseBizPrefix(@NonNull String id) {
            String[] splits = split(id);
            // throwWrongSnowFlakeIDException always throws, so the indexing below runs only on a
            // valid split.
            if (splits == null) throwWrongSnowFlakeIDException(id, null);
            String bizPrefix = splits[0];//前缀信息
            return bizPrefix == null ? "" : bizPrefix;
        }

        public static long parseTimeMillis(@NonNull String id) {
            String[] splits = split(id);
            if (splits == null) throwWrongSnowFlakeIDException(id, null);
            return Long.parseLong(splits[2]);
        }

        @Nullable
        public static String[] split(@NonNull String id) {
            // String.split drops trailing empty parts, so "a:1:2:" gives three parts and is
            // rejected. ":1:2:3" gives four parts with an empty prefix and passes.
            String[] splits = id.split(":");
            //雪花id必然是 [bizPrefix, workerId, 时间戳, number]四片
            if (splits.length != 4) return null;
            for (String split : splits) {
                if (split == null) return null;
            }
            try {
                // The worker id must fit an int, and the time and serial must fit a long, or the
                // ID is treated as invalid.
                Integer.parseInt(splits[1]);
                Long.parseLong(splits[2]);
                Long.parseLong(splits[3]);
                return splits;
            } catch (Throwable e) {
                return null;
            }
        }

        public static void throwWrongSnowFlakeIDException(@NonNull String id, @Nullable Throwable e) {
            throw new IllegalArgumentException(String.format("无法解析无效的id: %s, 必须要使用 %s 生成的特定格式的雪花id",
                    id, SnowFlakeIDGenerator.class.getName()), e);
        }
    }
}
