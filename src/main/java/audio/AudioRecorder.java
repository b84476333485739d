package audio;

import android.media.AudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 基础录制类 主要对录制的启动和停止进行处理，同时任务的处理也交由RecordListener处理
 */
public class AudioRecorder implements Recorder {

    /**
     * 单线程执行器 主要处理录制，避免在UI线程录制
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 录制任务，在执行器中运行
     */
    public Runnable recordTask = new Runnable() {
        @Override
        public void run() {
            startRecording();
        }
    };

    /**
     * 录制设置
     */
    public AudioFormat settings;

    /**
     * 录制文件
     */
    public File outputFile;

    /**
     * 录音对象
     */
    public AudioRecord audioRecord;

    /**
     * buffersize , 由{@link AudioFormat}确定
     */
    public int bufferSize;

    /**
     * 录制监听器
     */
    public RecordListener listener;

    /**
     * 音频流数据输出
     */
    public OutputStream outputStream;

    /**
     * 创建基础录制对象
     *
     * @param outputFile 输出文件
     * @param settings   录制设置
     * @param listener   录制监听器（真正处理录制任务类）
     */
    public AudioRecorder(File outputFile, AudioFormat settings, RecordListener listener) {
        this.outputFile = outputFile;
        this.settings = settings;
        this.listener = listener;
        // getMinBufferSize takes (rate, channel mask, encoding), so channelConfig and encoding
        // fill those slots. The result is in bytes, and it is negative for unsupported settings.
        bufferSize = AudioRecord.getMinBufferSize(settings.getSampleRate(),
                settings.getChannelConfig(), settings.getEncoding());
    }

    /**
     * 开始录制的逻辑
     */
    private void startRecording() {
        try {
            // After pause the existing AudioRecord is reused. Only stop clears it, so the next
            // start builds a new one.
            if (audioRecord == null) {
                audioRecord = new AudioRecord(settings.getAudioSource(), settings.getSampleRate(),
                        settings.getChannelConfig(), settings.getEncoding(), bufferSize);
            }
            if (outputStream == null) {
                // Opening the stream truncates the file, so a start after stop overwrites the
                // previous recording. A start after pause appends to it.
                outputStream = new FileOutputStream(outputFile);
            }
            audioRecord.startRecording();
            listener.setRecording(true);
            // Blocks until the recording flag is cleared, holding the single executor thread for
            // the whole recording.
            listener.process(audioRecord, bufferSize, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        // start is asynchronous as well and returns at once.
        startAsync();
    }

    @Override
    public void startAsync() {
        executor.submit(recordTask);
    }

    @Override
    public void pause() {
        // Only clears the flag so the read loop exits. The AudioRecord and the file stay open.
        listener.setRecording(false);
    }

    @Override
    public void stop() {
        // The flag is cleared first so the read loop stops, and stop waits for the loop to return
        // on the executor before the record is released and the stream closed.
        pause();
        try {
            executor.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
