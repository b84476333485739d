/*
 * Sends a POST to the given URI with the given body and timeouts in milliseconds. It returns the
 * whole response body for status 200 and throws for any other status. The connection is
 * disconnected and both streams are closed on every path.
 */
package app.backup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import androidx.annotation.NonNull;

import app.util.NetUtil;

public class HttpPoster {

    public static byte[] post(int readTimeout, int connectTimeout,
                @NonNull String uri, @NonNull byte[] body) throws Exception {
        HttpURLConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(uri).openConnection();

            conn.setRequestMethod("POST");
            // Asks the server not to keep the connection alive, so each call uses a fresh socket.
            conn.setRequestProperty("Connection", "close");
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            // Required before getOutputStream, or no body can be written.
            conn.setDoOutput(true);

            out = conn.getOutputStream();
            out.write(body);
            out.flush();

            // Reading the response code completes the request. Any other status, including 204 or
            // a redirect that was not followed, throws.
            int rspCode = conn.getResponseCode();
            if (rspCode != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("rspCode: " + rspCode);
            }

            in = conn.getInputStream();
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(256);
            byte[] buf = new byte[128];
            int len;
            // Reads until end of stream, and the byte buffer grows beyond its initial 256 bytes as
            // needed.
            while ((len = in.read(buf)) != -1) {
                byteOut.write(buf, 0, len);
            }

            return byteOut.toByteArray();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            NetUtil.closeQuietly(in);
            NetUtil.closeQuietly(out);
        }
    }
}
