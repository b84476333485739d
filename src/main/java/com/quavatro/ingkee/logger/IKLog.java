/*
 * Every level method funnels into log, which filters by level, picks a tag, prints to logcat and
 * hands the line to write. All state (config, open file, writer, byte count) is static and used
 * only from the synchronized init, log and flush, so the class lock guards it. write keeps one
 * appending writer open, reopens it when the day's file name changes or the file is gone, and
 * rolls the file to .1 at maxLogSize. Lines wait in the BufferedWriter until flush, a rollover, a
 * reopen or init closes it.
 */
package com.quavatro.ingkee.logger;

import android.content.Context;
import android.util.Log;

import com.quavatro.ingkee.logger.config.IKLogConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The app's logger. Each line goes to logcat when {@code showLog} is set and, when {@code logPath}
 * is set, to {@code <logPath>/<namePreFix>_<yyyyMMdd>.log} as "time level/tag: message", for the
 * log upload to zip. Lines below {@code logLevel} are dropped. Before {@link #init} every line goes
 * to logcat only. File writes are buffered until {@link #flush()}; all writes are synchronized.
 */
public final class IKLog {
    private static final String TAG = "IKLog";
    /**
     * Indexed by Android priority: 2 V, 3 D, 4 I, 5 W, 6 E, 7 A; indexes 0 and 1 print '?'.
     */
    private static final String LEVELS = "??VDIWEA";

    /**
     * SimpleDateFormat is not thread-safe; these are used only in write, which runs under the
     * class lock through log.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static final SimpleDateFormat TIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static IKLogConfig config;
    private static File file;
    private static Writer writer;
    /**
     * Bytes of the open file: its length at open plus each line's UTF-8 size, so the disk is not
     * re-read per line.
     */
    private static long fileSize;

    private IKLog() {
    }

    /**
     * Sets the config (a null one means the defaults) and creates logPath. The listener is not
     * used; every caller passes null.
     */
    public static synchronized void init(Context context, IKLogConfig logConfig, Object listener) {
        // Closing flushes and drops any writer opened under the earlier config before the new one
        // applies.
        closeFile();
        config = logConfig != null ? logConfig : new IKLogConfig();
        if (!isEmpty(config.logPath)) {
            new File(config.logPath).mkdirs();
        }
    }

    /** The config given to init, or null before init. */
    public static synchronized IKLogConfig getLoggerConfig() {
        return config;
    }

    public static void v(String msg) {
        log(Log.VERBOSE, null, msg);
    }

    public static void d(String msg) {
        log(Log.DEBUG, null, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, null, msg);
    }

    public static void w(String msg) {
        log(Log.WARN, null, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, null, msg);
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    /**
     * With no args the format is logged as given and not parsed, so a stray '%' is not an error.
     */
    public static void i(String tag, String format, Object... args) {
        log(Log.INFO, tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        log(Log.WARN, tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format(format, args));
    }

    public static void w(String tag, Throwable tr) {
        log(Log.WARN, tag, Log.getStackTraceString(tr));
    }

    public static void e(Throwable tr, String msg) {
        log(Log.ERROR, null, msg + '\n' + Log.getStackTraceString(tr));
    }

    /** Writes the buffered lines to the log file. */
    public static synchronized void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                Log.e(TAG, "flush failed", e);
                closeFile();
            }
        }
    }

    private static String format(String format, Object[] args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    private static synchronized void log(int priority, String tag, String msg) {
        IKLogConfig c = config;
        // Before init config is null and nothing is filtered. Example: logLevel 4 drops VERBOSE
        // (2) and DEBUG (3).
        if (c != null && priority < c.logLevel) {
            return;
        }
        if (tag == null) {
            // An untagged line takes bizName, else "IKLog".
            tag = c != null && !isEmpty(c.bizName) ? c.bizName : TAG;
        }
        if (msg == null) {
            msg = "null";
        }
        if (c == null || c.showLog) {
            Log.println(priority, tag, msg);
        }
        if (c != null && !isEmpty(c.logPath)) {
            write(c, priority, tag, msg);
        }
    }

    private static void write(IKLogConfig c, int priority, String tag, String msg) {
        Date now = new Date();
        // Prefix falls back from namePreFix to bizName to "log"; bizName "live" alone gives
        // live_<yyyyMMdd>.log.
        String prefix = !isEmpty(c.namePreFix) ? c.namePreFix : !isEmpty(c.bizName) ? c.bizName : "log";
        File target = new File(c.logPath, prefix + "_" + DAY.format(now) + ".log");
        // Priorities outside 0..7 print '?' instead of throwing.
        char level = priority >= 0 && priority < LEVELS.length() ? LEVELS.charAt(priority) : '?';
        byte[] line = (TIME.format(now) + " " + level + "/" + tag + ": " + msg + "\n")
                .getBytes(StandardCharsets.UTF_8);
        try {
            // Reopens when nothing is open, the date in the name has changed, or the file was
            // removed from disk.
            if (writer == null || !target.equals(file) || !file.exists()) {
                closeFile();
                target.getParentFile().mkdirs();
                // Append mode keeps the day's earlier lines across restarts and re-inits.
                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(target, true), StandardCharsets.UTF_8));
                file = target;
                // Counting starts from what is on disk, so the size limit includes lines from
                // earlier runs.
                fileSize = target.length();
            }
            writer.write(new String(line, StandardCharsets.UTF_8));
            fileSize += line.length;
            // Example: maxLogSize 1048576 with 1048500 bytes counted and a 100-byte line gives
            // 1048600, so the file rolls over after that line.
            if (c.maxLogSize > 0 && fileSize >= c.maxLogSize) {
                // Keeps one older part of the day: <name>.log becomes <name>.log.1.
                closeFile();
                File old = new File(target.getPath() + ".1");
                // Any previous .1 is discarded; with the writer closed, the next write opens a
                // fresh <name>.log.
                old.delete();
                target.renameTo(old);
            }
        } catch (IOException e) {
            // A failed write loses the line and drops the writer; the next call tries to reopen.
            Log.e(TAG, "cannot write " + target, e);
            closeFile();
        }
    }

    private static void closeFile() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
        // Reset even when close failed, so write never reuses a broken writer.
        writer = null;
        file = null;
        fileSize = 0;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
