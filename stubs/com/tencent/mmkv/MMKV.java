// Stand-in for Tencent MMKV (com.tencent:mmkv), whose native libmmkv.so cannot load on the JVM.
// Each id is one append-only file under its root dir: every encode/remove appends a record, a load
// replays them, trim() rewrites the live entries only. Mode and crypt key are not used (one process).
package com.tencent.mmkv;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class MMKV {

    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static final int PAGE_SIZE = 4096;
    private static final byte OP_PUT = 1;
    private static final byte OP_REMOVE = 0;

    private static volatile String rootDir;
    private static volatile MMKVHandler handler;

    private final String mmapID;
    private final File file;
    private final Map<String, String> values = new LinkedHashMap<>();

    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        rootDir = dir.getAbsolutePath();
        return rootDir;
    }

    /** The loader is for the native library; this stand-in has none to load. */
    public static String initialize(Context context, LibLoader loader) {
        return initialize(context);
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static void registerHandler(MMKVHandler mmkvHandler) {
        handler = mmkvHandler;
    }

    /**
     * mode and cryptKey are ignored in this stub, so values are written unencrypted and each
     * instance keeps its own copy of the file's entries. MMKV itself encrypts a store opened with
     * a crypt key and can share one store across processes in multi-process mode.
     */
    public static MMKV mmkvWithID(String mmapID, int mode, String cryptKey, String rootPath) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        File dir = new File(rootPath != null ? rootPath : rootDir);
        dir.mkdirs();
        return new MMKV(mmapID, new File(dir, mmapID));
    }

    private MMKV(String mmapID, File file) {
        this.mmapID = mmapID;
        this.file = file;
        load();
    }

    /**
     * This stub only detects a truncated last record and never calls onMMKVCRCCheckFail. MMKV
     * itself checks a CRC and asks the handler when it does not match.
     */
    private void load() {
        if (!file.exists()) {
            return;
        }
        boolean damaged = false;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            while (true) {
                int op = in.read();
                if (op < 0) {
                    break;
                }
                String key = readString(in);
                if (op == OP_PUT) {
                    values.put(key, readString(in));
                } else {
                    values.remove(key);
                }
            }
        } catch (EOFException e) {
            damaged = true;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        if (damaged) {
            MMKVHandler h = handler;
            if (h == null || h.onMMKVFileLengthError(mmapID) == MMKVRecoverStrategic.OnErrorDiscard) {
                values.clear();
            }
            log(MMKVLogLevel.LevelWarning, "load", "file length error, kept " + values.size() + " keys");
            trim();
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static void log(MMKVLogLevel level, String function, String message) {
        MMKVHandler h = handler;
        if (h != null && h.wantLogRedirecting()) {
            h.mmkvLog(level, "MMKV.java", 0, function, message);
        }
    }

    private static void writeRecord(DataOutputStream out, byte op, String key, String value) throws IOException {
        out.write(op);
        writeString(out, key);
        if (op == OP_PUT) {
            writeString(out, value);
        }
    }

    private boolean append(byte op, String key, String value) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true))) {
            writeRecord(out, op, key, value);
            return true;
        } catch (IOException e) {
            log(MMKVLogLevel.LevelError, "append", "write failed: " + e);
            return false;
        }
    }

    public synchronized boolean encode(String key, String value) {
        if (key == null) {
            return false;
        }
        if (value == null) {
            removeValuesForKeys(new String[]{key});
            return true;
        }
        if (!append(OP_PUT, key, value)) {
            return false;
        }
        values.put(key, value);
        return true;
    }

    public MMKV putString(String key, String value) {
        encode(key, value);
        return this;
    }

    public synchronized String decodeString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return decodeString(key, defaultValue);
    }

    public synchronized void removeValuesForKeys(String[] keys) {
        for (String key : keys) {
            if (key != null && values.remove(key) != null) {
                append(OP_REMOVE, key, null);
            }
        }
    }

    public synchronized String[] allKeys() {
        return values.isEmpty() ? null : values.keySet().toArray(new String[0]);
    }

    public synchronized long count() {
        return values.size();
    }

    public String mmapID() {
        return mmapID;
    }

    /** Bytes the file holds, removed and overwritten records included until trim(). */
    public synchronized long actualSize() {
        return file.length();
    }

    /** The file's size in whole pages. */
    public synchronized long totalSize() {
        return Math.max(1, (actualSize() + PAGE_SIZE - 1) / PAGE_SIZE) * PAGE_SIZE;
    }

    /** Rewrites the file with the live entries only. */
    public synchronized void trim() {
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                writeRecord(out, OP_PUT, entry.getKey(), entry.getValue());
            }
        } catch (IOException e) {
            log(MMKVLogLevel.LevelError, "trim", "rewrite failed: " + e);
            return;
        }
        tmp.renameTo(file);
    }
}
