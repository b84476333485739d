/*
 * Defines the work done on the recorder's worker thread. setRecording switches a volatile flag,
 * and process loops until that flag turns false, reading AudioRecord into one reused buffer and
 * writing to the output stream. A copy of each buffer read is posted to the main thread for an
 * optional DataCallback. PassThroughListener writes every read as bytes. SilenceDetector reads
 * 16-bit samples, keeps loud buffers and the start of quiet stretches, drops longer quiet, and
 * posts a silence callback when sound resumes after a long enough gap.
 */
package audio;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;

public interface RecordListener {

    /**
     * 设置录制状态
     *
     * @param isRecording true:是获取录制中 false : 停止录制
     */
    void setRecording(boolean isRecording);

    /**
     * 读取录音数据并写入输出流
     */
    void process(AudioRecord audioRecord, int bufferSize, OutputStream outputStream) throws IOException;


    interface DataCallback {

        /**
         * 发生的来自于{@code AudioRecord#read()}真正录制动作数据
         *
         * @param audioSamples 数据刚读取到时的原始数据
         */
        void onData(AudioSamples audioSamples);
    }

    /**
     * 基础录制监听器 实现了录制开关功能
     */
    abstract class AbstractRecordListener implements RecordListener {

        /**
         * 在主线程将AudioRecord数据发送回去
         */
        public Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * true:录制  false:停止录制
         */
        public volatile boolean recording;

        /**
         * Set through the subclasses' chained setters. When it is null, no data is forwarded.
         */
        public AbstractRecordListener.DataCallback dataCallback;

        @Override
        public void setRecording(boolean isRecording) {
            // recording is volatile, so a false written by another thread is seen by the read loop
            // at its next check.
            this.recording = isRecording;
        }

        /**
         * 通知监听器
         *
         * @param audioSamples 音频数据
         */
        public void notifyData(final AudioSamples audioSamples) {
            // With no callback set, no copy is made and nothing is posted.
            if (dataCallback != null) {
                // The main thread gets a copy, since the loop refills the buffer on its next read.
                final AudioSamples copy = audioSamples instanceof AudioSamples.ShortSamples
                        ? new AudioSamples.ShortSamples(audioSamples.toShorts().clone())
                        : new AudioSamples.ByteSamples(audioSamples.toBytes().clone());
                // The callback runs later on the main thread while the read loop keeps going.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dataCallback.onData(copy);
                    }
                });
            }
        }
    }

    /**
     * 透通模式 不对录制对象进行处理，直接把音频数据写入流里
     */
    class PassThroughListener extends AbstractRecordListener {

        public PassThroughListener setDataCallback(DataCallback dataCallback) {
            this.dataCallback = dataCallback;
            return this;
        }

        @Override
        public void process(AudioRecord audioRecord, int bufferSize, OutputStream outputStream) throws IOException {
            // 循环调用进行录音
            AudioSamples audioSamples = new AudioSamples.ByteSamples(new byte[bufferSize]);
            while (recording) {
                // bufferSize from getMinBufferSize is in bytes, which matches this byte array.
                int read = audioRecord.read(audioSamples.toBytes(), 0, bufferSize);
                // A zero or negative return, which is an AudioRecord error code, writes nothing,
                // and the loop reads again.
                if (read > 0) {
                    notifyData(audioSamples);
                    // Only the bytes actually read are written, not the whole buffer.
                    outputStream.write(audioSamples.toBytes(), 0, read);
                }
            }
        }
    }

    /**
     * 静音检测 负责检测静音
     */
    class SilenceDetector extends AbstractRecordListener {

        /**
         * 静音时间阈值：每当发现一个静音时间时超过设置的值的话，那么就调用沉默回调接口
         */
        public long splitThresholdMs = 500;

        /**
         * 沉默回调
         */
        public SilenceCallback silenceCallback;

        /**
         * 静音结束时需要保留的时间
         */
        public long padMs = 200;

        /**
         * 静音开始时间
         */
        public long silenceStartMs = 0;

        /**
         * 静音时间
         */
        public long silenceDurationMs = 0;

        /**
         * 上次分割后有声数据块的计数
         */
        public int segmentCount = 0;

        public SilenceDetector setSilenceCallback(SilenceCallback silenceCallback) {
            this.silenceCallback = silenceCallback;
            return this;
        }

        public SilenceDetector setPadMs(long padMs) {
            this.padMs = padMs;
            return this;
        }

        public SilenceDetector setDataCallback(DataCallback dataCallback) {
            this.dataCallback = dataCallback;
            return this;
        }

        public SilenceDetector setSplitThresholdMs(long splitThresholdMs) {
            this.splitThresholdMs = splitThresholdMs;
            return this;
        }

        @Override
        public void process(AudioRecord audioRecord, int bufferSize, OutputStream outputStream) throws IOException {
            // The buffer holds bufferSize shorts, so one read can return up to 2 × bufferSize
            // bytes of audio.
            AudioSamples.ShortSamples audioSamples = new AudioSamples.ShortSamples(new short[bufferSize]);
            while (recording) {
                // read returns a count of shorts here, which is why the writes below use read × 2
                // bytes.
                int read = audioRecord.read(audioSamples.toShorts(), 0, bufferSize);
                if (read > 0) {
                    notifyData(audioSamples);
                    if (audioSamples.hasSound()) {
                        // 进入到这里记录了音频，那么静音时长就置为0
                        outputStream.write(audioSamples.toBytes(), 0, read * 2);
                        segmentCount++;
                        // The callback fires only when the gap before this loud buffer exceeded
                        // splitThresholdMs and at least three loud buffers have been counted since
                        // the last callback. Example: a 700 ms gap with the defaults of 500 and
                        // 200 gives onSilence(700, 500).
                        if (silenceDurationMs > splitThresholdMs && segmentCount >= 3) {
                            segmentCount = 0;
                            notifySilence(silenceDurationMs, silenceDurationMs - padMs);
                        }
                        // Any loud buffer ends the silence, whether or not a callback fired.
                        silenceStartMs = 0;
                        silenceDurationMs = 0;
                    } else {
                        // A value of 0 means no silence is in progress, so the first quiet buffer
                        // stamps the wall-clock start.
                        if (silenceStartMs == 0) {
                            silenceStartMs = System.currentTimeMillis();
                        }
                        silenceDurationMs = System.currentTimeMillis() - silenceStartMs;
                        // Quiet is kept only within padMs of its start, the first 200 ms by
                        // default. Later quiet buffers are left out of the output.
                        if (silenceDurationMs < padMs) {
                            outputStream.write(audioSamples.toBytes(), 0, read * 2);
                        }
                    }
                }
            }
        }

        /**
         * @param duration 本次检测静音时间
         * @param newStart 新的开始时间
         */
        private void notifySilence(final long duration, final long newStart) {
            // With no callback set, the gap is measured but not reported.
            if (silenceCallback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        silenceCallback.onSilence(duration, newStart);
                    }
                });
            }
        }
    }

    interface SilenceCallback {

        /**
         * 静音时调用的回调
         *
         * @param duration 静音时间
         * @param newStart 新的起始时间
         */
        void onSilence(long duration, long newStart);
    }
}
