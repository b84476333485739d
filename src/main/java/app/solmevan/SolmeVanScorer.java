/*
 * Turns timed network samples into 0–100 scores and quality levels. Every scan walks the list from
 * the end (newest) backwards and stops at the first sample outside its window, so samples must be
 * ordered oldest first. The RTT score is a weighted average over the last 5 s: weight falls with
 * age and is scaled per protocol. The fluctuation score counts level changes between consecutive
 * valid samples over the last 15 s, weighted by decayWeight. computeNetworkQuality combines both
 * scores with device connectivity into one level. Unscored samples get their level written back
 * into the caller's sample objects.
 */
package app.solmevan;

import android.content.Context;

import com.quavatro.iknetevaluator.IkSolmeVanEvaluator;

import java.util.LinkedList;
import java.util.ListIterator;

import androidx.annotation.NonNull;

import netmodel.NetQuality;
import netmodel.NetQualitySample;
import netmodel.NetSample;
import netmodel.RttReport;
import netmodel.TcpSample;

// 档位取值: 1 好, 2 一般, 3 未计算/无效, 4 rtt 好但波动大, 5 离线
public class SolmeVanScorer {
    /**
     * Returns -1 when fewer than two valid samples fall within 15 s, or when exactly two are found
     * and their levels differ. Otherwise the result is 100 minus the weighted change total × 100 /
     * (count − 1). Example: four valid samples with one change at 3 s gives 100 − 33 = 67; if that
     * change is 7 s old instead, its weight is 0.6 and the result is 80.
     */
    public static int computeStabilityScore(long now, LinkedList<NetSample> samples) {
        if (samples == null || samples.size() == 0) return -1;

        double totalFluctuation = 0;
        int sampleCount = 0;
        NetSample lastSample = null;
        ListIterator<NetSample> iterator = samples.listIterator(samples.size());
        while (iterator.hasPrevious()) {
            NetSample s = iterator.previous();
            if (s == null) continue;
            // 超过15秒的样本不再计入
            if ((now - s.timestamp) > 5000 * 3) break;
            // 未计算档位, 实时计算
            if (s.level == 3) {
                // The computed level is stored in the sample, so later calls reuse it instead of
                // recomputing.
                s.level = scoreGenericSample(s);
            }
            // 无效样本跳过
            if (s.level == 3) {
                continue;
            }

            sampleCount++;
            if (lastSample != null) {
                // Each change is weighted by the age of the older of the two samples being
                // compared.
                if (lastSample.level != s.level) {
                    // 档位变化加权
                    totalFluctuation = totalFluctuation + decayWeight(now, s.timestamp);
                }
            }
            lastSample = s;
        }
        if (sampleCount <3){
            if (sampleCount >= 2 && totalFluctuation == 0){
                // 只有2个样本且档位一致时, 也给一个稳定的分值
                return 90;
            }
            return -1;
        }
        // Each change weighs at most 1, and there are at most count − 1 changes, so the result
        // stays between 0 and 100.
        return 100 - (int)(totalFluctuation * 100 / (sampleCount - 1));
    }
    // 越远的质量波动权重越低
    public static double decayWeight(long now, long sampleTime) {
        for (int i = 1; i <= 3; i++) {
            if ((now - sampleTime) <= 5000 * i) {
                return Math.pow(0.6, i - 1);
            }
        }
        return 0;
    }

    @NonNull
    public static NetQuality computeNetworkQuality(long now, LinkedList<NetSample> samples) {
        boolean networkConnected = true;

        // Without an evaluator context, the device is assumed to be connected.
        Context context = IkSolmeVanEvaluator.getInstance().getContext();
        if (context != null) {
            networkConnected = NetUtils.isNetworkConnected(context);
        }

        // An empty but non-null list still ends with level 3, or with level 5 when disconnected,
        // because hasValidSample returns false for it.
        if (samples == null) {
            return networkConnected
                    ? new NetQuality(3)
                    : new NetQuality(5);
        }

        double sumWeight = 0;
        double sumScore = 0;

        boolean hasRtt = false;

        double totalFluctuation = 0;
        int sampleCount = 0;

        NetSample lastSample = null;

        ListIterator<NetSample> iterator = samples.listIterator(samples.size());


        while (iterator.hasPrevious()) {
            NetSample sample = iterator.previous();
            if (sample == null) continue;

            long deltaRtt = now - sample.timestamp;
            // Samples between 5 s and 15 s old skip this block and count only towards fluctuation.
            if (deltaRtt <= 5000) {
                // 近期数值无效的样本整体跳过
                if (sample.value <= 0) {
                    continue;
                }
                int score = scoreSample(sample);
                if (score != -1) {
                    // Example: a tcp sample 200 ms old gets weight 1000/200 × 1.75 = 8.75, while a
                    // ping sample of the same age gets 3.2.
                    double weight = protocolWeightedRate(sample.protocol, now, sample.timestamp);
                    sumScore += score * weight;
                    sumWeight += weight;
                    hasRtt = true;
                }
            }

            long deltaFluctuation = now - sample.timestamp;
            // The first sample older than 15 s ends the whole scan, including the RTT part.
            if (deltaFluctuation <= 5000 * 3) {
                // 未计算档位, 实时计算
                if (sample.level == 3) {
                    sample.level = scoreGenericSample(sample);
                }
                // 无效样本跳过
                if (sample.level == 3) {
                    continue;
                } else {
                    sampleCount++;
                }

                int sampleLevel = sample.level;
                if (lastSample == null) {
                    lastSample = sample;
                    continue;
                }

                // lastSample is left unchanged when the levels match; the next comparison gives
                // the same result either way.
                if (lastSample.level == sampleLevel) {
                   continue;
                }

                // 档位变化加权
                totalFluctuation = totalFluctuation + decayWeight(now, sample.timestamp);
                lastSample = sample;
            } else {
                break;
            }
        }

        NetQuality quality = new NetQuality(3);

        // rtt档位计算
        if (hasRtt) {
            // The weighted mean is truncated. A score of 50 or more counts as good.
            quality.rttScore = (int) (sumScore / sumWeight);
            quality.rttLevel = quality.rttScore >= 50 ? 1 : 2;
        }

        // 波动档位计算
        if (sampleCount >= 3) {
            // Example: four valid samples with one change at 7 s give 100 − (0.6 × 100 / 3) = 80,
            // so the level is 1. Three samples with two recent changes give 0, so the level is 2.
            quality.lossScore = 100 - (int) (totalFluctuation * 100 / (sampleCount - 1));
            quality.lossLevel = quality.lossScore >= 33 ? 1 : 2;
        }else {
            // With fewer than two valid samples, or with two samples that differ, lossScore and
            // lossLevel keep the values NetQuality was constructed with.
            if (sampleCount >= 2 && totalFluctuation == 0){
                // 只有2个样本且档位一致时, 也给一个稳定的分值
                quality.lossScore = 90;
                quality.lossLevel = 1;
            }
        }

        // Offline is reported only when the device is disconnected and no sample in the last 15 s
        // has a plausible value.
        if (!networkConnected && !hasValidSample(now, samples, 5000*3)) {
            quality.level = 5;
            return quality;
        }

        // 综合档位

        if (quality.rttLevel == 2) {
            // Poor RTT decides the overall level on its own, whatever the fluctuation result.
            quality.level = 2;
        } else if (quality.rttLevel == 1) {
            // With good RTT, the result is 1 or 4 depending on the fluctuation level; any other
            // lossLevel leaves the overall level at 3.
            if (quality.lossLevel == 1) {
                quality.level = 1;
            }  else if (quality.lossLevel == 2){
                quality.level = 4;
            }
        }


        return quality;
    }

    // 判断时限内是否有有效样本
    public static boolean hasValidSample(long now, LinkedList<NetSample> samples, long maxAgeMs) {
        // Scans newest first and returns false at the first sample older than maxAgeMs. Both value
        // bounds are exclusive.
        if (samples == null || samples.size() == 0) return false;
        ListIterator<NetSample> iterator = samples.listIterator(samples.size());


        while (iterator.hasPrevious()) {
            NetSample sample = iterator.previous();
            if (sample == null) continue;

            long delta = now - sample.timestamp;
            if (delta > maxAgeMs) return false;

            if (sample.value > 0.0001 && sample.value < 10000) {
                return true;
            }
        }
        return false;
    }

    /**
     * The age is floored at 10 ms, which caps the base weight at 100. The multipliers are 0.64 for
     * "ping", 1.75 for "tcp" and 1 for anything else. The protocol must be non-null, because a
     * switch on a null String throws NullPointerException.
     */
    public static double protocolWeightedRate(String protocol, long now, long timestamp) {
        double base = 1000.0 / Math.max((now - timestamp), 10);
        switch (protocol) {
            case "ping":
                return base * 0.64;
            case "tcp":
                return base * 1.75;
            default:
                return base;
        }
    }

    // 各协议的超时阈值（毫秒）
    public static long protocolTimeoutMs(String protocol) {
        // "ping" has a 200 ms limit; "tcp" and every other protocol have 1000 ms. As above, a null
        // protocol throws.
        switch (protocol) {
            case "ping":
                return 200L;
            case "tcp":
            default:
                return 1000L;
        }
    }

    /**
     * Chooses a scorer by the sample's runtime type. Any other type returns -1, which keeps it out
     * of every weighted RTT average.
     */
    public static int scoreSample(NetSample s) {

        if (s instanceof RttReport) {
            return scorePing((RttReport) s);
        } else if (s instanceof TcpSample) {
            return scoreTcp((TcpSample) s);
        } else if (s instanceof NetQualitySample) {
            return scoreHttp((NetQualitySample) s);
        } else {
            // 不支持评分的类型
            return -1;
        }
    }

    // 按协议判定样本档位: http 看评分, 其它看 RTT 是否超时; 无效样本为 3
    public static int scoreGenericSample(NetSample s) {
        // Values below 0.0001 are treated as invalid. For example, a ping of 150 ms gets level 2,
        // while a tcp sample of 150 ms gets level 1. A sample whose protocol is "http" must be a
        // NetQualitySample, or the cast throws ClassCastException.
        if (s == null) return 3;
        if (s.value < 0.0001) return 3;
        long timeout = protocolTimeoutMs(s.protocol);
        boolean good = "http".equals(s.protocol) ? (scoreHttp((NetQualitySample) s) >= 30) : (s.value <= timeout);
        return good ? 1 : 2;
    }

    /**
     * Piecewise linear bands; 2000 ms or more scores 0. Example: 85 ms is in the 30–140 band, so
     * 90 − 10 × 55 / 110 = 85.
     */
    public static int scorePing(RttReport report) {
        if (report == null) return -1;
        double rtt = report.value;
        if (rtt <= 0.0001) return -1;
        if (rtt < 30) return (int) linearScore(100, 10, rtt, 0, 30);
        else if (rtt < 140) return (int) linearScore(90, 10, rtt, 30, 140);
        else if (rtt < 230) return (int) linearScore(80, 20, rtt, 140, 230);
        else if (rtt < 880) return (int) linearScore(60, 40, rtt, 230, 880);
        else if (rtt < 2000) return (int) linearScore(20, 20, rtt, 880, 2000);
        return 0;
    }

    public static int scoreHttp(NetQualitySample sample) {
        if (sample == null) return -1;
        // A negative sizeKB gives -1.
        if (sample.sizeKB < 0) return -1;
        if (sample.sizeKB <= 10) {
            // A larger size shifts the value bands up. E.g. value 300 scores 70 at size <= 10
            // but 93 at size <= 50. A size above 200 gives -1.
            return scoreInRange(sample.value, 50 , 150, 450, 10000);
        } else if (sample.sizeKB <= 50) {
            return scoreInRange(sample.value, 80, 400, 800, 10000);
        } else if (sample.sizeKB <= 100) {
            return scoreInRange(sample.value, 150, 550, 1500, 10000);
        } else if (sample.sizeKB <= 200) {
            return scoreInRange(sample.value, 300, 800, 5000, 10000);
        }

        return -1;
    }

    /**
     * Uses bands like scorePing, but with edges at 130, 240 and 1000 ms. Example: 500 ms gives 60
     * − 40 × 260 / 760 ≈ 46.3, which truncates to 46.
     */
    public static int scoreTcp(TcpSample sample) {
        if (sample == null) return -1;
        double rtt = sample.value;

        if (rtt <= 0.0001) return -1;

        double score = 0;
        if (rtt < 30) score = linearScore(100, 10, rtt, 0, 30);
        else if (rtt < 130) score = linearScore(90, 10, rtt, 30, 130);
        else if (rtt < 240) score = linearScore(80, 20, rtt, 130, 240);
        else if (rtt < 1000) score = linearScore(60, 40, rtt, 240, 1000);
        else if (rtt < 2000) score = linearScore(20, 20, rtt, 1000, 2000);
        else score = 0;

        return (int) score;
    }

    /**
     * Only negative values are rejected, so 0 scores 100. Example: 300 ms is in the 240–400 band,
     * so 70 − 20 × 60 / 160 = 62.5, which truncates to 62.
     */
    public static int scoreRtt(double rtt) {
        if (rtt < 0) return -1;

        double score = 0;
        if (rtt < 40) score = linearScore(100, 10, rtt, 0, 40);
        else if (rtt < 120) score = linearScore(90, 10, rtt, 40, 120);
        else if (rtt < 240) score = linearScore(80, 10, rtt, 120, 240);
        else if (rtt < 400) score = linearScore(70, 20, rtt, 240, 400);
        else if (rtt < 1000) score = linearScore(50, 40, rtt, 400, 1000);
        else if (rtt < 2000) score = linearScore(10, 10, rtt, 1000, 2000);
        else score = 0;

        return (int) score;
    }

    /**
     * Falls linearly from base at start to base − loss at end, and is clamped below at base − loss
     * for values past end. There is no upper clamp, and end must exceed start.
     */
    public static double linearScore(int base, int loss, double rtt, long start, long end) {
        return Math.max(base - loss, base - loss * (rtt - start) / (end - start));
    }

    // 非正值: -1; 小于minGood: 100分; minGood~minLow: 100~90分; minLow~maxHigh: 90~50分; maxHigh~maxValue: 50~5分; 其余: 5分
    public static int scoreInRange(double value, long minGood, long minLow, long maxHigh, long maxValue) {
        if (value <= 0)  return -1;
        if (value < minGood) return 100;
        else if (value < minLow) return (int)linearScore(100, 10, value, minGood, minLow);
        else if (value < maxHigh) return (int)linearScore(90, 40, value, minLow, maxHigh);
        else if (value < maxValue) return (int)linearScore(50, 45, value, maxHigh, maxValue);
        else return 5;
    }

    /**
     * Weighted average over the last 5 s like scoreRecentSamples, but each sample's raw value goes
     * through scoreRtt regardless of sizeKB. Returns -1 when no sample scores.
     */
    public static int scoreHttpSamples(long now, LinkedList<NetQualitySample> samples) {
        if (samples == null || samples.size() == 0) return -1;

        double sumWeight = 0;
        double sumScore = 0;

        ListIterator<NetQualitySample> iterator = samples.listIterator(samples.size());
        boolean hasRtt = false;

        while (iterator.hasPrevious()) {
            NetQualitySample sample = iterator.previous();
            if (sample == null) continue;

            long delta = now - sample.timestamp;
            if (delta > 5000) break;
            int score = scoreRtt(sample.value);
            if (score == -1) {
                continue;
            }

            hasRtt = true;

            double weight = protocolWeightedRate(sample.protocol, now, sample.timestamp);
            sumScore += score * weight;
            sumWeight += weight;
        }

        return hasRtt ? (int)(sumScore / sumWeight) : -1;
    }

    /**
     * Gives the same 5-second weighted RTT average as the rttScore in computeNetworkQuality,
     * without connectivity or fluctuation. Returns -1 when no sample scores.
     */
    public static int scoreRecentSamples(long now, LinkedList<NetSample> samples) {
        if (samples == null || samples.size() == 0) return -1;

        double sumWeight = 0;
        double sumScore = 0;

        ListIterator<NetSample> iterator = samples.listIterator(samples.size());
        boolean hasRtt = false;

        while (iterator.hasPrevious()) {
            NetSample sample = iterator.previous();
            if (sample == null) continue;

            long delta = now - sample.timestamp;
            if (delta > 5000) break;
            int score = scoreSample(sample);
            if (score == -1) {
                continue;
            }
            hasRtt = true;
            double weight = protocolWeightedRate(sample.protocol, now, sample.timestamp);
            sumScore += score * weight;
            sumWeight += weight;
        }

        return hasRtt ? (int)(sumScore / sumWeight) : -1;
    }
}
