package audio;

/**
 * 音频格式(此格式为原始pcm格式)
 */
public interface AudioFormat {
    /**
     * 获取音频编码格式
     *
     * @return 如 android.media.AudioFormat.ENCODING_PCM_16BIT
     */
    int getChannelCount();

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
    int getBitsPerSample();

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
         * The field names do not match their contents. channelCount holds the PCM encoding value
         * and bitsPerSample holds the channel mask. AudioRecorder passes them to AudioRecord in
         * those roles.
         */
        public final int audioSource;

        public final int channelCount;

        public final int bitsPerSample;

        public final int sampleRate;

        /**
         * Defaults: microphone source, 16-bit PCM encoding (2), mono mask (16), 44100 Hz.
         */
        public DefaultAudioFormat() {
            // MediaRecorder.AudioSource.MIC
            audioSource = 1;
            // android.media.AudioFormat.ENCODING_PCM_16BIT
            channelCount = 2;
            // android.media.AudioFormat.CHANNEL_IN_MONO
            bitsPerSample = 16;
            sampleRate = 44100;
        }

        public DefaultAudioFormat(int audioSource, int channelCount, int bitsPerSample, int sampleRate) {
            this.audioSource = audioSource;
            this.channelCount = channelCount;
            this.bitsPerSample = bitsPerSample;
            this.sampleRate = sampleRate;
        }

        @Override
        public int getChannelCount() {
            return channelCount;
        }

        @Override
        public int getSampleRate() {
            return sampleRate;
        }

        @Override
        public int getBitsPerSample() {
            return bitsPerSample;
        }

        /**
         * Maps the encoding value in channelCount to bits per sample: 2 gives 16, 3 gives 8, and
         * any other value also gives 16.
         */
        @Override
        public byte getSampleSize() {
            // ENCODING_PCM_16BIT
            if (channelCount == 2) {
                return 16;
            }
            // ENCODING_PCM_8BIT
            if (channelCount == 3) {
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
