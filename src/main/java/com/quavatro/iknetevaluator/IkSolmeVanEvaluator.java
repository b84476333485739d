/*
 * Collects network round-trip samples reported by lower layers and turns them into congestion,
 * delay, stability and overall quality scores through one eagerly created shared instance.
 * updateRttReport validates each sample, then addRttReport files it into a per-type queue and into
 * the combined queue. Each score getter copies a queue, passes the copy with the current time to
 * SolmeVanScorer, and stores the result with its timestamp, so repeated calls within 500 ms reuse
 * it. init must be called with a Context before getContext returns non-null.
 */
package com.quavatro.iknetevaluator;

import android.content.Context;

import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.solmevan.NetLog;
import app.solmevan.SolmeVanScorer;
import app.solmevan.NetUtils;
import config.NetQualityLevel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import netmodel.NetQuality;
import netmodel.NetQualitySample;
import netmodel.NetSample;
import netmodel.RttReport;
import netmodel.TcpSample;

/**
 * 网络质量评估库主类. <br>
 * 内部持有静态的单例实例. <br>
 */
public class IkSolmeVanEvaluator {
    public static final String TAG = IkSolmeVanEvaluator.class.getSimpleName();
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    public static IkSolmeVanEvaluator sInstance = new IkSolmeVanEvaluator();
    public boolean isDebug = false;
    public Context mContext;

    /**
     * Concurrent queues let reporting threads add samples while scoring threads read them; each
     * getter below hands out a LinkedList copy rather than the live queue.
     */
    public final ConcurrentLinkedQueue<NetQualitySample> httpRttReports = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<RttReport> tcpRttReports = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<TcpSample> pingRttReports = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<NetSample> allRttReports = new ConcurrentLinkedQueue<>();

    //内部评分缓存
    public volatile int congestionScore;
    /**
     * Each score is stored with the millisecond time it was computed; the default time of zero
     * makes the first call recompute, since now minus zero far exceeds 500.
     */
    public volatile long congestionScoreRecordTime;
    public volatile int stabilityScore;
    public volatile long stabilityScoreRecordTime;
    public volatile int delayScore;
    public volatile long delayScoreRecordTime;
    public volatile NetQuality qualityReport;
    public volatile long qualityReportRecordTime;

    /**
     * 放入一个已有的 {@link NetSample} 样本报告, 按类型放入对应序列及总序列. <br>
     *
     * @param newSample 所要放入的样本的引用, 未知类型的样本将被忽略.
     */
    private void addRttReport(NetSample newSample) {
        // The first matching type wins, so RttReport is tested before TcpSample and
        // NetQualitySample; per-type queues are given a bound of 50 and the combined queue 150.
        if (newSample instanceof RttReport) {
            NetUtils.enqueueBounded(((RttReport) newSample), tcpRttReports,
                    50);
        } else if (newSample instanceof TcpSample) {
            NetUtils.enqueueBounded((TcpSample) newSample, pingRttReports,
                    50);
        } else if (newSample instanceof NetQualitySample) {
            NetUtils.enqueueBounded(((NetQualitySample) newSample), httpRttReports,
                    50);
        } else {
            // An unrecognised type returns here, so it reaches neither a per-type queue nor the
            // combined queue.
            return; // 已被skip
        }
        NetUtils.enqueueBounded(newSample, allRttReports, 150);
    }

    /**
     * 获取评估器的单例实例.
     *
     * @return 网络质量评估器的单例实例
     */
    public static IkSolmeVanEvaluator getInstance() {
        return sInstance;
    }

    /**
     * 获取评估器实例所持有的 Context 引用, <br>
     * 请注意, {@link IkSolmeVanEvaluator#init(Context)} 需要初始化后才有该实例 <br>
     *
     * @return 评估器所持有的 Context 引用, 可能为 null.
     */
    @Nullable
    public Context getContext() {
        // Before init this logs an error but still returns null rather than throwing.
        if (mContext == null) {
            NetLog.logError("need init first to use this lib.");
        }
        return mContext;
    }

    /**
     * 允许其他模块取回给定的 Http 样本报告序列的拷贝实例
     *
     * @return 给定的 Http 样本报告序列的一个浅拷贝, 可能会相对耗时, 类型返回 {@link LinkedList}
     */
    @NonNull
    public LinkedList<NetQualitySample> getHttpRttReports() {
        return new LinkedList<>(httpRttReports);
    }

    /**
     * 获取当前的本地网络拥塞评分
     *
     * @return 网络拥塞评分结果
     */
    public int getLocalCongestionScore() {
        long now = System.currentTimeMillis();
        // Reuse window: with a score computed at 1000 ms, a call at 1200 ms returns the cached
        // value, while a call at 1600 ms rescores from a fresh copy of the HTTP samples.
        if (now - congestionScoreRecordTime < 500L) {
            NetLog.logDebug("use last score.");
            return congestionScore;
        }
        congestionScore = SolmeVanScorer.scoreHttpSamples(now, getHttpRttReports());
        congestionScoreRecordTime = now;
        return congestionScore;
    }

    /**
     * 计算网络延迟评分
     *
     * @return 网络延迟评分结果
     */
    public int getNetDelayScore() {
        long now = System.currentTimeMillis();
        if (now - delayScoreRecordTime < 500L) {
            NetLog.logDebug("use last score.");
            return delayScore;
        }
        // If the delay score is stale but a full quality report is under 500 ms old, that report's
        // rttScore is returned; this path leaves delayScore and its time unchanged, so the next
        // call checks the report again.
        if (now - qualityReportRecordTime < 500L) {
            NetLog.logDebug("use last score.");
            return qualityReport.rttScore;
        }
        // Delay scoring uses the combined queue of all sample types, not only one kind.
        delayScore = SolmeVanScorer.scoreRecentSamples(now, getRttReports());
        delayScoreRecordTime = now;
        return delayScore;
    }

    /**
     * 计算网络质量评估结果
     *
     * @return {@link NetQuality} 对象的引用, 该对象描述了当前的网络质量评估结果
     * @see NetQuality
     */
    @NonNull
    public NetQuality getSolmeVan() {
        long now = System.currentTimeMillis();
        // The whole NetQuality object is cached, so callers within the window share the same
        // instance.
        if (now - qualityReportRecordTime < 500L) {
            NetLog.logDebug("use last result.");
            return qualityReport;
        }
        qualityReport = SolmeVanScorer.computeNetworkQuality(now, getRttReports());
        qualityReportRecordTime = now;
        return qualityReport;
    }

    /**
     * 给出一个 String 格式的评估结果
     *
     * @return 网络质量等级对应的文字描述
     */
    @NonNull
    public String getSolmeVanString() {
        // Goes through getSolmeVan, so it shares that 500 ms cache.
        return NetQualityLevel.toText(getSolmeVan().level);
    }

    /**
     * 计算网络稳定性评分
     *
     * @return 网络稳定性评分结果
     */
    public int getNetStabilityScore() {
        long now = System.currentTimeMillis();
        if (now - stabilityScoreRecordTime < 500L) {
            NetLog.logDebug("use last score.");
            return stabilityScore;
        }
        // Same fallback as the delay score: a fresh quality report supplies its lossScore without
        // updating stabilityScore.
        if (now - qualityReportRecordTime < 500L) {
            NetLog.logDebug("use last score.");
            return qualityReport.lossScore;
        }
        stabilityScore = SolmeVanScorer.computeStabilityScore(now, getRttReports());
        stabilityScoreRecordTime = now;
        return stabilityScore;
    }

    /**
     * Ping 方式的延迟报告序列
     *
     * @return 返回当前的 Ping 方式延迟报告序列, 类型为 {@link LinkedList}
     */
    @NonNull
    public LinkedList<TcpSample> getPingRttReports() {
        return new LinkedList<>(pingRttReports);
    }

    /**
     * 允许其他模块取回给定的延迟报告序列的拷贝实例
     *
     * @return 给定的延迟报告序列的一个浅拷贝, 可能会相对耗时, 类型返回 {@link LinkedList}
     */
    @NonNull
    public LinkedList<NetSample> getRttReports() {
        return new LinkedList<>(allRttReports);
    }

    /**
     * 允许其他模块取回给定的 Tcp 延迟报告序列的拷贝实例
     *
     * @return 给定的延迟报告序列的一个浅拷贝, 可能会相对耗时, 类型返回 {@link LinkedList}
     */
    @NonNull
    public LinkedList<RttReport> getTcpRttReports() {
        return new LinkedList<>(tcpRttReports);
    }

    /**
     * 初始化网络质量评估库 <br>
     *
     * @param context 传入的 {@link Context} 实例会被赋值给 mContext,
     *                请尽量传入生命周期和具体类无关的 context 实例,
     *                比如调用 getApplicationContext() 获取全局的进程内唯一 Context
     * @exception IllegalArgumentException 当给定的参数 context 为null时抛出
     * @see android.content.Context#getApplicationContext()
     */
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null.");
        }
        this.mContext = context;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * 来自网络底层的延迟反馈上报 <br>
     *
     * @param rttReport 指定的延迟报告实例, 不能为空, 非法的 rttReport 将被丢弃
     */
    public void updateRttReport(NetSample rttReport) {
        if (rttReport == null) {
            NetLog.logWarn("rttReport can not be null.");
            return;
        }
        // Values below 0.0001 ms, including zero and negatives, are dropped before any queue is
        // touched.
        if (rttReport.value < 1e-4) {
            NetLog.logWarn("rtt is close to or below zero ms, just drop it as invalid data.");
            return;
        }
        // Only NetQualitySample has a size (sizeKB); a zero or negative size drops the sample.
        if (rttReport instanceof NetQualitySample && ((NetQualitySample) rttReport).sizeKB <= 0) {
            NetLog.logWarn("sizeInKB is below zero, just drop it as invalid data.");
            return;
        }
        addRttReport(rttReport);
        // Logging runs only after the sample is stored, and the HTTP variant adds size and
        // waitTime.
        if (rttReport instanceof NetQualitySample) {
            NetLog.logDebug(String.format(Locale.US, "add %s report, rtt: %.3fms  size:"
                            + " %.2fkb, waitTime: %.3fms", rttReport.protocol,
                    rttReport.value, ((NetQualitySample) rttReport).sizeKB,
                    ((NetQualitySample) rttReport).waitTime));
        } else {
            NetLog.logDebug(String.format(Locale.US, "add %s report, rtt: %.3fms", rttReport.protocol,
                    rttReport.value));
        }
    }

}
