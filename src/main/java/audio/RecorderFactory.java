/*
 * Creates recorders by output type, raw PCM or WAV, and returns both as Recorder.
 */
package audio;

import java.io.File;

public class RecorderFactory {

    public static Recorder createRawRecorder(File outputFile, AudioFormat settings, RecordListener listener) {
        return new RawAudioRecorder(outputFile, settings, listener);
    }

    public static Recorder createWavRecorder(File outputFile, AudioFormat settings, RecordListener listener) {
        return new WavAudioRecorder(outputFile, settings, listener);
    }

}
