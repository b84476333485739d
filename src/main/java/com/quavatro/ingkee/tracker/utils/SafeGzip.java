/*
 * Gzip-compresses a byte array in memory, logging IOExceptions instead of throwing them.
 */
package com.quavatro.ingkee.tracker.utils;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * 一个Gzip压缩工具, 压缩过程中出现的IOException会被记录, 不会向外抛出.
 */
public class SafeGzip {

    @NonNull
    public static byte[] gzip(byte[] data) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;

        try {
            // The gzip header is written here, so even a failure during write leaves some bytes in
            // os.
            gos = new GZIPOutputStream(os);

            gos.write(data);

            gos.flush();
        } catch (IOException e1) {

            // After logging, the method still returns whatever was buffered, which may be a
            // partial stream.
            TrackerLogger.w("Gzip压缩出现问题: " + e1);
        } finally {
            if (gos != null) {
                try {
                    // Closing finishes the deflater and writes the gzip trailer; flush alone does
                    // not, so toByteArray must run after this.
                    gos.close();
                } catch (IOException e2) {
                    // 关闭失败时忽略
                }
            }
        }

        return os.toByteArray();
    }
}
