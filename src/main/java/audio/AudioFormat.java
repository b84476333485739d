/*
 * Describes the raw PCM capture settings a recorder needs: encoding, sample rate, channel mask,
 * bits per sample and audio source. DefaultAudioFormat is a fixed-value implementation.
 * AudioRecorder passes these values to AudioRecord, and WavHeader reads them to fill in the file
 * header.
 */
package audio;

import android.media.MediaRecorder;

/**
 * 音频格式(此格式为原始pcm格式)
 */
public interface AudioFormat {
    /**
     * 获取音频编码格式
     *
     * @return 如 android.media.AudioFormat.ENCODING_PCM_16BIT
     */
    int getEncoding();

    /**
     * 获取采集频率
     *
     * @return 采集频率
     */
    int getSampleRate();

    /**
     * 获取声道配置
     *
     * @return 如 android.media.AudioFormat.CHANNEL_IN_MONO
     */
    int getChannelConfig();

    /**
     * 获取采样位数
     *
     * @return 16或8
     */
    byte getSampleSize();

    /**
     * 获取音频来源
     *
     * @return 如 MediaRecorder.AudioSource.MIC
     */
    int getAudioSource();

    /**
     * 默认音频格式
     */
    class DefaultAudioFormat implements AudioFormat {

        /**
         * All four fields are final and set only in a constructor, so an instance never changes.
         */
        public final int audioSource;

        public final int encoding;

        public final int channelConfig;

        public final int sampleRate;

        /**
         * With these defaults, getSampleSize gives 16, and WavHeader computes a byte rate of 44100
         * × 16 × 1 / 8 = 88200.
         */
        public DefaultAudioFormat() {
            audioSource = MediaRecorder.AudioSource.MIC;
            encoding = android.media.AudioFormat.ENCODING_PCM_16BIT;
            channelConfig = android.media.AudioFormat.CHANNEL_IN_MONO;
            sampleRate = 44100;
        }

        /**
         * Values are stored as given, without validation.
         */
        public DefaultAudioFormat(int audioSource, int encoding, int channelConfig, int sampleRate) {
            this.audioSource = audioSource;
            this.encoding = encoding;
            this.channelConfig = channelConfig;
            this.sampleRate = sampleRate;
        }

        @Override
        public int getEncoding() {
            return encoding;
        }

        @Override
        public int getSampleRate() {
            return sampleRate;
        }

        @Override
        public int getChannelConfig() {
            return channelConfig;
        }

        /**
         * Maps the encoding value to bits per sample: 2 gives 16, 3 gives 8, and
         * any other value also gives 16.
         */
        @Override
        public byte getSampleSize() {
            if (encoding == android.media.AudioFormat.ENCODING_PCM_16BIT) {
                return 16;
            }
            if (encoding == android.media.AudioFormat.ENCODING_PCM_8BIT) {
                return 8;
            }
            return 16;
        }

        @Override
        public int getAudioSource() {
            return audioSource;
        }
    }
}
