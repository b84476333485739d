/*
 * Streams a file as an OkHttp request body and reports upload progress. The constructor stores the
 * id, media type, file and optional listener in public fields. writeTo then copies the file to the
 * sink in chunks of up to 2048 bytes, flushing after each chunk. After each chunk it passes the
 * running byte count, the file length, a done flag and the id to the listener.
 */
package com.wellara.core.network.http;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;

import androidx.annotation.NonNull;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

    public File file;
    public MediaType contentType;
    public Progressive listener;
    public int id;

    public ProgressRequestBody(int id, MediaType contentType, File file, Progressive listener) {
        this.id = id;
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public long contentLength() throws SecurityException {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        long total = contentLength();
        Source source = null;
        // A read or write error is printed and rethrown, so the call fails rather than sending a
        // short body.
        try {
            source = Okio.source(file);
            Buffer buf = new Buffer();
            long written = 0;
            long read = 0;
            // read returns -1 only at end of file. Each chunk is flushed to the sink before
            // progress is reported for it.
            while ((read = source.read(buf, 2048)) != -1) {
                sink.write(buf, read);
                sink.flush();

                written += read;
                if (listener != null) {
                    // The done flag is true once written equals the length taken at the start. For
                    // a 5000-byte file read in full 2048-byte chunks, the calls carry 2048, 4096
                    // and then 5000 with true.
                    listener.onProgress(written, total, total == written, id);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The source is closed even after a read error.
            if (source != null) {
                source.close();
            }

        }
    }

}
