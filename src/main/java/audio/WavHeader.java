/*
 * Builds the 44-byte RIFF/WAVE header for PCM data from the recording settings and the total file
 * size. toBytes derives the chunk sizes, channel count and byte rate. buildHeader lays them out
 * with every multi-byte field little-endian, as the WAV format requires.
 */
package audio;

/**
 * wav文件头
 */
public class WavHeader {

    /**
     * 录音格式
     */
    public AudioFormat audioFormat;

    /**
     * 文件总字节数 (含44字节文件头)
     */
    public long totalBytes;

    public WavHeader(AudioFormat audioFormat, long totalBytes) {
        this.audioFormat = audioFormat;
        this.totalBytes = totalBytes;
    }

    /**
     * wav文件头固定长度为44字节
     * ChunkID        4byte    4byte
     * ChunkSize      8byte    4byte
     * Format         12byte   4byte
     * <p>
     * SubChunk１ID   16byte   4byte
     * SubChunk１size 20byte   4byte
     * AudioFormat    22byte   2byte
     * NumChannels    24byte   2byte
     * sampleRate     28byte   4byte
     * byteRate       32byte   4byte
     * BlockAlign     34byte   2byte
     * BitsPerSample  36byte   2byte
     * <p>
     * SubChunk2ID    40byte   4byte
     * SubChunk2Size  44byte   4byte
     */
    public byte[] toBytes() {
        // The RIFF size excludes the first 8 bytes: totalBytes − 44 + 36 equals totalBytes − 8.
        // For example, an 88244-byte file gives 88236 here and 88200 bytes of audio below.
        long totalDataLen = totalBytes - 44 + 36;
        long totalAudioLen = totalBytes - 44;
        long sampleRate = this.audioFormat.getSampleRate();
        // Only CHANNEL_IN_MONO counts as one channel; any other mask is written as two.
        int channels = this.audioFormat.getChannelConfig() == android.media.AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
        byte sampleSize = this.audioFormat.getSampleSize();
        // Example: 44100 Hz, 16 bits, mono gives 44100 × 16 × 1 / 8 = 88200 bytes per second.
        long byteRate = sampleRate * sampleSize * channels / 8;
        return buildHeader(totalAudioLen, totalDataLen, sampleRate, channels, byteRate, sampleSize);
    }

    /**
     * Block align is channels × bitsPerSample / 8, so 16-bit mono gives 2 and 16-bit stereo gives
     * 4.
     */
    private byte[] buildHeader(long totalAudioLen, long totalDataLen, long sampleRate,
                               int channels, long byteRate, byte bitsPerSample) {
        // Each 32-bit field is split low byte first by shifting 8 bits at a time and masking with
        // 0xff, so only the low 32 bits of each long are written.
        return new byte[]{
                'R', 'I', 'F', 'F',
                //剩余总长度
                (byte) (totalDataLen & 0xff),
                (byte) ((totalDataLen >> 8) & 0xff),
                (byte) ((totalDataLen >> 16) & 0xff),
                (byte) ((totalDataLen >> 24) & 0xff),
                'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ',
                16, 0, 0, 0,
                //pcm
                1, 0,
                //Channel
                (byte) channels, 0,
                (byte) (sampleRate & 0xff),
                (byte) ((sampleRate >> 8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff),
                (byte) ((sampleRate >> 24) & 0xff),
                (byte) (byteRate & 0xff),
                (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff),
                //一次采样占用的字节数
                (byte) (channels * (bitsPerSample / 8)), 0,
                //每个采样点的位数
                bitsPerSample, 0,
                'd', 'a', 't', 'a',
                //音频数据的长度
                (byte) (totalAudioLen & 0xff),
                (byte) ((totalAudioLen >> 8) & 0xff),
                (byte) ((totalAudioLen >> 16) & 0xff),
                (byte) ((totalAudioLen >> 24) & 0xff)
        };
    }
}
