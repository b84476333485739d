/*
 * Converts between raw bytes and gzip format, either whole in memory or file to file, with
 * GzipUtil.copyStream moving the data in the stream-based methods. The four static methods are
 * independent and hold no state. Each opens its streams in try and hands them to
 * GzipUtil.closeQuietly in finally, while read and write failures propagate to the caller as
 * IOException.
 */
package app.archive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.util.GzipUtil;

public class GzipUtils {

    /**
     * Gzip压缩
     *
     * @param data 需要压缩的数据 不为Null且不为空
     * @return 压缩后的数据
     */
    public static byte[] gzipCompress(byte[] data) throws IOException {
        GZIPOutputStream gzip = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(out);
            gzip.write(data, 0, data.length);
            // finish writes the remaining deflated data and the gzip trailer, so calling
            // toByteArray before it would return an incomplete stream. Empty input still yields a
            // header and trailer.
            gzip.finish();
            gzip.flush();
            out.flush();
            return out.toByteArray();
        } finally {
            GzipUtil.closeQuietly(gzip);
        }
    }

    /**
     * Gzip 解压缩
     *
     * @param data 需要解压缩的数据 不为Null且不为空
     * @return 解压缩后的数据
     */
    public static byte[] gzipDecompress(byte[] data) throws IOException {
        GZIPInputStream gzip = null;
        ByteArrayOutputStream out = null;
        try {
            gzip = new GZIPInputStream(new ByteArrayInputStream(data));
            // The compressed length is only an initial capacity; the buffer grows as copyStream
            // writes, so well-compressed input just causes reallocations.
            out = new ByteArrayOutputStream(data.length);
            GzipUtil.copyStream(gzip, out);
            out.flush();
            return out.toByteArray();
        } finally {
            GzipUtil.closeQuietly(out);
            GzipUtil.closeQuietly(gzip);
        }
    }

    /**
     * Gunzip 文件解压缩
     *
     * @param source 源文件
     * @param target 解压缩后的文件
     */
    public static void gunzipFile(File source, File target) throws IOException {
        GZIPInputStream gzip = null;
        FileOutputStream fout = null;
        try {
            gzip = new GZIPInputStream(new FileInputStream(source));
            fout = new FileOutputStream(target);
            GzipUtil.copyStream(gzip, fout);
            fout.flush();
        } finally {
            GzipUtil.closeQuietly(gzip);
            GzipUtil.closeQuietly(fout);
        }
    }

    /**
     * Gzip 文件压缩
     *
     * @param source 源文件
     * @param target 压缩后的文件
     */
    public static void gzipFile(File source, File target)
            throws IOException {
        GZIPOutputStream out = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(source);
            out = new GZIPOutputStream(new FileOutputStream(target));
            GzipUtil.copyStream(fin, out);
            // As in gzipCompress, finish writes the trailer before the file streams are closed.
            out.finish();
            out.flush();
        } finally {
            GzipUtil.closeQuietly(out);
            GzipUtil.closeQuietly(fin);
        }
    }


}
