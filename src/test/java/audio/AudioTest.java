package audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import media.MediaPlayerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio recorder (raw, WAV, live samples, silence split), its sample helpers, and the media player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioTest {

    /** A microphone that gives {@code chunks} short reads of 100 bytes each, then nothing. */
    private static CountDownLatch shortReads(int chunks) {
        // Released when the source runs dry, so the test knows every chunk has been read.
        CountDownLatch done = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // After the last chunk, every read returns 0 bytes.
                if (reads == chunks) {
                    done.countDown();
                    return 0;
                }
                // Each chunk is filled with its 1-based read number, so a byte's value tells which
                // read it came from.
                Arrays.fill(buffer, offset, offset + 100, (byte) ++reads);
                return 100;
            }
        });
        return done;
    }

    private static File record(Recorder recorder, CountDownLatch done, File file) throws Exception {
        recorder.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        recorder.stop();
        ((AudioRecorder) recorder).executor.shutdown();
        assertTrue(((AudioRecorder) recorder).executor.awaitTermination(10, TimeUnit.SECONDS));
        return file;
    }

    @Test
    public void rawRecordingHoldsWhatEachReadGaveAndLiveSamplesReachTheCallback() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take.pcm");
        List<Byte> heard = new ArrayList<>();
        RecordListener listener = new RecordListener.PassThroughListener()
                .setDataCallback(samples -> heard.add(samples.toBytes()[0]));
        record(RecorderFactory.createRawRecorder(file, new AudioFormat.DefaultAudioFormat(), listener),
                shortReads(3), file);

        byte[] data = Files.readAllBytes(file.toPath());
        assertEquals(300, data.length);
        assertEquals(1, data[0]);
        assertEquals(3, data[299]);
        // Runs what was posted to the main looper, where the data callbacks arrive.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 3), heard);
    }

    @Test
    public void stopDuringAReadKeepsThatReadsChunk() throws Exception {
        CountDownLatch reading = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // The latch is released before the sleep, so the stop comes while this read is
                // under way.
                if (++reads == 2) {
                    reading.countDown();
                    sleep(300); // the stop comes while this read is under way
                }
                Arrays.fill(buffer, offset, offset + 100, (byte) reads);
                return 100;
            }
        });
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cut.pcm");
        AudioRecorder recorder = (AudioRecorder) RecorderFactory.createRawRecorder(file,
                new AudioFormat.DefaultAudioFormat(), new RecordListener.PassThroughListener());
        recorder.start();
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        recorder.stop();

        // Checked right after stop: both reads, 100 bytes each, must already be in the file when
        // stop returns.
        assertEquals(200, file.length());
    }

    @Test
    public void wavHeaderSizesMatchTheData() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take.wav");
        record(RecorderFactory.createWavRecorder(file, new AudioFormat.DefaultAudioFormat(),
                new RecordListener.PassThroughListener()), shortReads(5), file);

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(500, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size excludes the 4-byte "RIFF" tag and the size field itself.
        assertEquals(500 - 8, wav.getInt(4));
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        // Byte rate = 44100 samples/s × 1 channel × 2 bytes = 88200.
        assertEquals(88200, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        // The data size is the file length minus the 44-byte header.
        assertEquals(500 - 44, wav.getInt(40));
    }

    @Test
    public void silenceDetectorReportsTheSilenceBetweenSounds() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Three loud chunks, 150 ms of quiet ones, a loud one, then nothing more.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                reads++;
                // Reads 1-3 and 19 are loud; reads 4-18 are quiet.
                if (reads > 19) {
                    done.countDown();
                    return 0;
                }
                boolean loud = reads <= 3 || reads == 19;
                Arrays.fill(buffer, offset, offset + 50, (short) (loud ? 9000 : 100));
                if (!loud) {
                    // Only quiet reads take time: 15 reads of 10 ms, about 150 ms of silence,
                    // which is above the 100 ms split threshold.
                    sleep(10);
                }
                return 50;
            }
        });
        List<long[]> silences = new ArrayList<>();
        RecordListener listener = new RecordListener.SilenceDetector()
                .setSplitThresholdMs(100).setPadMs(20)
                .setSilenceCallback((duration, newStart) -> silences.add(new long[] {duration, newStart}));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "split.pcm");
        record(RecorderFactory.createRawRecorder(file, new AudioFormat.DefaultAudioFormat(), listener), done, file);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, silences.size());
        assertTrue(silences.get(0)[0] > 100);
        // The new start is the silence minus the 20 ms pad.
        assertEquals(silences.get(0)[0] - 20, silences.get(0)[1]);
        // Only the loud chunks and the first 20 ms of quiet were kept, 100 bytes a chunk.
        long length = file.length();
        // Four loud chunks give 400 bytes, and 20 ms of quiet is about two 10 ms chunks; the range
        // allows for timing, and only whole 100-byte chunks are kept.
        assertTrue(length >= 500 && length <= 700 && length % 100 == 0);
    }

    @Test
    public void sampleHelpersGivePeakDecibelsAndClipping() {
        AudioSamples.ShortSamples samples = new AudioSamples.ShortSamples(new short[] {-30000, 6});
        // The peak comes from the magnitude, so -30000 counts rather than 6.
        assertEquals(20.0, samples.peakDecibels(), 0);
        assertTrue(samples.hasSound());
        // Peaks of magnitude 2700 fall below the sound threshold.
        assertFalse(new AudioSamples.ShortSamples(new short[] {2700, -2700}).hasSound());
        // Byte pairs are little-endian: 0x34, 0x12 becomes 0x1234.
        assertArrayEquals(new short[] {0x1234}, new AudioSamples.ByteSamples(new byte[] {0x34, 0x12}).toShorts());
    }

    @Test
    public void playingAUrlReportsPlaybackChanges() {
        String url = "http://127.0.0.1/clip.mp3";
        // A 1000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<Boolean> changes = new ArrayList<>();
        MediaPlayerHelper helper = new MediaPlayerHelper();
        helper.setListener(changes::add);

        helper.play(url);
        ShadowLooper.idleMainLooper();
        assertTrue(helper.isPlaying());
        // Two seconds is past the clip's one-second end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(helper.isPlaying());
        assertEquals(Arrays.asList(false, true, false), changes);
    }

    @Test
    public void playingAgainReleasesTheEarlierPlayerAndStartsTheNewOne() {
        String first = "http://127.0.0.1/first.mp3";
        String second = "http://127.0.0.1/second.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayerHelper helper = new MediaPlayerHelper();

        helper.play(first);
        MediaPlayer earlier = helper.player;
        helper.play(second);
        ShadowLooper.idleMainLooper();

        // END is the state a MediaPlayer enters once released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(earlier).getState());
        assertTrue(helper.isPlaying());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
