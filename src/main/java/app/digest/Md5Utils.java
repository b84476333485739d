/*
 * Computes MD5 digests of files by streaming them through updateDigest in 4096-byte reads. It
 * returns either the raw digest bytes or a hex string built by HexUtils. The file methods catch
 * every exception and return a sentinel instead: null from md5OfFile, an empty string from
 * md5HexOfFile.
 */
package app.digest;

import android.util.Log;

import app.util.GzipUtil;
import app.util.HexUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {


    public static final int BUFFER_SIZE = 4096;

    public static byte[] md5OfFile(File file) {
        byte[] result=null;
        BufferedInputStream in = null;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
            result= updateDigest(buffer,MessageDigest.getInstance("md5"), in).digest();

        } catch (Exception e) {
            Log.e("IKLog", "获取大文件的md5出错");
        } finally {
            GzipUtil.closeQuietly(in);

        }
        return result;
    }


    public static String md5HexOfFile(File file) {
        InputStream in = null;
        String md5="";
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
            return HexUtils.toHexString(updateDigest(buffer,MessageDigest.getInstance("md5"), in).digest());
        } catch (Exception e) {
            // any failure yields an empty string
        } finally {
            GzipUtil.closeQuietly(in);

        }
        return md5;
    }






    /**
     * Converts the bytes to a hex string.
     *
     * @param data bytes to convert
     * @return the hex string, or null if data is null
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        return HexUtils.toHexString(data);
    }

    /**
     * Reads until end of stream and feeds every chunk to the digest, including zero-length ones.
     * It returns the same digest object so callers can call digest() on it. The buffer must hold
     * at least BUFFER_SIZE bytes because each read asks for that many.
     */
    public static MessageDigest updateDigest(byte[] buffer, MessageDigest digest, InputStream in) throws IOException {
        int len;
        len = in.read(buffer, 0, BUFFER_SIZE);
        while (len > -1) {
            digest.update(buffer, 0, len);
            len = in.read(buffer, 0, BUFFER_SIZE);
        }
        return digest;
    }


}
