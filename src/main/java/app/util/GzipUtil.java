/*
 * Compresses and decompresses whole byte arrays in gzip format in memory. Both directions share a
 * chunked stream copy and a close helper that prints rather than throws an IOException.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import androidx.annotation.NonNull;

/**
 * compress or decompress data which format is gzip
 *
 */

public class GzipUtil {

  /**
   * Reads in 2048-byte chunks until read returns -1, writing only the bytes actually read; neither
   * stream is flushed or closed here.
   */
  public static void copyStream(@NonNull InputStream in, @NonNull OutputStream out) throws IOException {
    byte[] buffer = new byte[2048];
    int bytesRead;
    while ((bytesRead = in.read(buffer)) != -1) {
      out.write(buffer, 0, bytesRead);
    }
  }



  // unzip
  public static byte[] gunzip(byte[] data) throws IOException {
    GZIPInputStream gzipIn = null;
    ByteArrayOutputStream baos = null;
    try {
      gzipIn = new GZIPInputStream(new ByteArrayInputStream(data));
      // The compressed length is only a starting capacity; the buffer grows as the decompressed
      // data is written.
      baos = new ByteArrayOutputStream(data.length);
      copyStream(gzipIn, baos);
      baos.flush();
      return baos.toByteArray();
    } finally {
      // Both streams are closed in finally, so input that is not valid gzip still releases them
      // while its IOException reaches the caller.
      closeQuietly(baos);
      closeQuietly(gzipIn);
    }
  }

  /**
   * The gzip trailer is written only by close, so the bytes are taken after the finally block. An
   * IOException is printed, not thrown, and whatever was written is still returned.
   */
  public static byte[] gzip(byte[] data) {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    GZIPOutputStream gzip = null;
    try {
      gzip = new GZIPOutputStream(byteStream);
      gzip.write(data);
      gzip.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (gzip != null) {
        try {
          gzip.close();
        } catch (IOException ex) {
          // ignore
        }
      }
    }
    return byteStream.toByteArray();
  }

  public static void closeQuietly(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
