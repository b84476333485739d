/*
 * Records raw PCM with no header, adding nothing to the base AudioRecorder's behaviour.
 */
package audio;

import java.io.File;

/**
 * 原始音频录制 主要是录制为pcm格式数据
 */
public class RawAudioRecorder extends AudioRecorder {

    public RawAudioRecorder(File outputFile, AudioFormat settings, RecordListener listener) {
        super(outputFile, settings, listener);
    }
}
