/*
 * Wraps one buffer of PCM audio either as bytes or as 16-bit samples, and converts between the two
 * in little-endian order. AbstractAudioSamples adds a peak level in decibels that both kinds
 * share. ByteSamples and ShortSamples keep the array they are given without copying, so a recorder
 * can refill it on every read.
 */
package audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 音频内容
 */
public interface AudioSamples {

    /**
     * 转换成二进制
     *
     * @return 二进制数数据
     */
    byte[] toBytes();

    /**
     * 转换成16位short类型
     *
     * @return short类型数据
     */
    short[] toShorts();

    /**
     * 峰值分贝
     *
     * @return 峰值（分贝）
     */
    double peakDecibels();

    /**
     * 字节音频内容
     */
    class ByteSamples extends AbstractAudioSamples {

        public byte[] bytes;

        public ByteSamples(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] toBytes() {
            return bytes;
        }

        /**
         * 二进制转成short类型 每2个字节转成一个short数据 最低有效字节在前
         */
        @Override
        public short[] toShorts() {
            // An odd trailing byte is dropped; for example, 5 bytes give 2 shorts.
            short[] shorts = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            return shorts;
        }
    }

    /**
     * short类型音频数据
     */
    class ShortSamples extends AbstractAudioSamples {

        public short[] samples;

        /**
         * 静音判定阈值
         */
        public static final short SILENCE_THRESHOLD = 2700;

        public ShortSamples(short[] samples) {
            this.samples = samples;
        }
        @Override
        public byte[] toBytes() {
            // Each short becomes its low byte followed by its high byte, so 0x1234 gives 0x34 then
            // 0x12. This matches ByteSamples.toShorts.
            byte[] bytes = new byte[samples.length * 2];
            for (int i = 0; i < samples.length; i++) {
                bytes[2 * i]=(byte)(samples[i]&0xff);
                // The mask keeps bits 8 to 15 of the sign-extended value, so -1 gives 0xff as the
                // high byte.
                bytes[2 * i + 1]=(byte)((samples[i]&0xff00)>>8);
            }
            return bytes;
        }

        @Override
        public short[] toShorts() {
            // Returns the backing array itself, so writing to it changes these samples.
            return samples;
        }

        /**
         * 判断音频中是否有超过阈值的采样
         *
         * @return 是否有声音
         */
        public boolean hasSound() {
            for (short sample : samples) {
                // Only samples beyond ±2700 count as sound. Exactly 2700 or -2700 counts as
                // silence.
                if (sample > SILENCE_THRESHOLD || sample < -SILENCE_THRESHOLD) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 实现一些简单公共的方法
     */
    abstract class AbstractAudioSamples implements AudioSamples {

        /**
         * 参考音量,也就是设置多大的音量为分贝0
         */
        public static final double REFERENCE_AMPLITUDE = 0.6;

        @Override
        public double peakDecibels() {
            short[] shorts = toShorts();
            // Only positive peaks count because max starts at 0. An all-negative or empty buffer
            // therefore gives log10(0), which is negative infinity and becomes Integer.MIN_VALUE
            // after the int cast.
            short max = 0;
            for (short num : shorts) {
                if (num > max) {
                    max = num;
                }
            }
            // Example: a peak of 6 gives 20 × log10(6 / 0.6) = 20. The result is truncated to a
            // whole number before being returned as a double.
            return (int) (20 * Math.log10(max / REFERENCE_AMPLITUDE));
        }
    }
}
