package recorder;

import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.network.quality.track.NetworkLogModel;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.List;

/**
 * Keeps the metrics of the last MAX_RECORDS calls and writes each to the log.
 */
public class NetworkLogRecorder {

    public static final String TAG = "NetworkLogRecorder";

    public static final int MAX_RECORDS = 100;

    private static final NetworkLogRecorder INSTANCE = new NetworkLogRecorder();

    private ArrayDeque<NetworkLogModel> records;

    public static NetworkLogRecorder getInstance() {
        return INSTANCE;
    }

    /** Called as each call starts; makes the buffer on first use. */
    public synchronized void prepare() {
        // Created lazily under the instance lock, so every synchronized method sees a single
        // buffer.
        if (records == null) {
            records = new ArrayDeque<>();
        }
    }

    public synchronized void record(NetworkLogModel model) {
        if (model == null) return;
        prepare();
        // At 100 records the oldest one is dropped first. For example, the 101st record evicts the
        // first, and the size stays at 100.
        if (records.size() >= MAX_RECORDS) records.pollFirst();
        records.addLast(model);
        // The log line is written while the lock is held, so records are logged in the same order
        // they are stored.
        IKLog.i(TAG, model.toString());
    }

    /** The kept records, oldest first. */
    public synchronized List<NetworkLogModel> getRecords() {
        prepare();
        // Returns a copy, so callers can iterate over it without the lock while new records
        // arrive.
        return new ArrayList<>(records);
    }
}
