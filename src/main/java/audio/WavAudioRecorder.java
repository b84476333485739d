/*
 * Records PCM like AudioRecorder, then after stop writes a 44-byte WAV header at the start of the
 * file, sized from the file's length.
 */
package audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 以wav格式记录音频
 */
public class WavAudioRecorder extends AudioRecorder {

    public WavAudioRecorder(File outputFile, AudioFormat settings, RecordListener listener) {
        super(outputFile, settings, listener);
    }

    /**
     * 录音停止后，在文件起始位置写入44字节的wav文件头
     */
    private void applyWavHeader() throws IOException {
        RandomAccessFile file = openRandomAccessFile(outputFile);
        file.seek(0);
        file.write(new WavHeader(settings, outputFile.length()).toBytes());
        file.close();
    }

    @Override
    public void stop() {
        try {
            // The base stop must finish first so that the stream is flushed and closed and the
            // file length is final before the header is sized.
            super.stop();
            applyWavHeader();
        } catch (IOException e) {
            // An I/O failure while writing the header is rethrown unchecked, since stop declares
            // no checked exceptions.
            throw new RuntimeException("Error in applying wav header", e);
        }
    }

    private RandomAccessFile openRandomAccessFile(File outputFile) {
        try {
            // Mode "rw" opens the file without truncating it, so the recorded audio stays in
            // place.
            return new RandomAccessFile(outputFile, "rw");
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
