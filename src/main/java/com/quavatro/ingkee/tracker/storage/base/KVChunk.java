package com.quavatro.ingkee.tracker.storage.base;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.utils.SnowFlakeID;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 区块基类：提供对目标区块对象的数据读写接口功能.
 * <p>
 * 该类实现了对于「雪花算法id」的自动生成和分块功能。
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class KVChunk {

    @NonNull
    public final String mChunkID;
    @NonNull
    public final SnowFlakeID.SnowFlakeIDGenerator mSnowFlakeIDGenerator;

    /**
     * (仅sub)父系数据对象
     * 1 父对象为null，意味着当前Chunk拥有实体数据
     * 2 父数据对象非null，意味着当前Chunk为父Chunk内部的数据源的切分
     */
    @Nullable
    public final KVChunk mRootParent;

    /**
     * rootParent becomes mRootParent. Null means this chunk owns its stored data; non-null means it is a
     * slice cut out of that parent's data.
     */
    public KVChunk(@NonNull String chunkID, @Nullable KVChunk rootParent) {
        mChunkID = chunkID;
        mRootParent = rootParent;
        // One generator is registered per chunk ID, and subclasses only keep keys whose parsed
        // prefix equals mChunkID.
        mSnowFlakeIDGenerator = SnowFlakeID.SnowFlakeIDGenerator.register(chunkID);
    }

    @NonNull
    public String getChunkID() {
        return mChunkID;
    }

    @Nullable
    public KVChunk getRootParent() {
        return mRootParent;
    }

    /**
     * 批量增加
     * @param data 业务数据模型对象
     */
    public abstract void add(@NonNull TrackerData[] data);

    /**
     * 单个增加
     * @param data 业务数据模型对象
     */
    public abstract boolean add(@NonNull TrackerData data);

    /**
     * 单个增加
     * @param data 业务数据的样式化固定格式字典
     */
    public abstract boolean add(@NonNull String data);

    /**
     * 清空自己
     */
    public abstract void clearAll();

    /**
     * 合并
     * @param sectionChunk 待合并区块
     */
    public abstract void mergeChuck(@NonNull KVChunk sectionChunk);


    /**
     * @return 数量
     */
    public abstract int count();

    /**
     * 拿到匹配成为该Cunk子集的全部keys
     * @return 匹配成为该Cunk子集的全部keys
     */
    @NonNull
    public abstract List<String> getAllKeys();

    /**
     * 拿到匹配成为该Cunk子集的全部values
     * @return 匹配成为该Cunk子集的全部values
     */
    @NonNull
    public abstract ArrayList<String> getAllValues();

    /**
     * 返回值的序列化的方法
     * @return 序列化后的业务模模型的json
     */
    @Nullable
    public abstract String getJsonValue(@NonNull String key);

    /**
     * @return 业务模模型对象
     */
    @Nullable
    public abstract TrackerData getValue(@NonNull String key);

    /**
     * 构建一个脱离于集合的线程内独立切割业务数据对象(抽取key)
     *
     * @param begin 开始index
     * @param end   结束下标
     * @return 一个脱离于集合的线程内独立切割的数据对象
     */
    @NonNull
    public abstract KVChunk subIsolatedChunk(int begin, int end);

    /**
     * 创建一个和自己具备同样存储特性的空对象(不需要存放自己的对象数据)
     * @return  创建一个和自己具备同样存储特性的空对象
     */
    @NonNull
    public abstract KVChunk subEmptyChunk();

    /**
     * Returns the chunk itself, so callers locking on it share the monitor used by the
     * synchronized methods of subclasses.
     */
    @NonNull
    public Object getLock() {
        return this;
    }
}
