// Stand-in for the long connection's HTTP backup server (single_backup_uri), which cannot be had
// here: a route on an HttpStandIn. A client whose socket is down POSTs its encoded subscribe frame;
// the reply is the frames queued for that client, concatenated.
package standin;

import app.connection.InkeProtocol;
import fa.FrameDecoder;
import fa.FrameEncoder;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONObject;

/**
 * The client is the "long-uid" of the posted frame's head JSON; a body that is not one whole frame
 * gets 400. Frames go out plain (the backup path has no session key) and each once.
 */
public class BackupService {

    public static final String PATH = "/conn/backup";

    private final HttpStandIn server;
    private final Map<Long, List<InkeProtocol>> queues = new ConcurrentHashMap<>();

    public BackupService(HttpStandIn server) {
        this.server = server;
        server.route("POST", PATH, this::answer);
    }

    public String url() {
        return server.url(PATH);
    }

    /** Queues a frame for the client logged in as uid. */
    public void queue(long uid, InkeProtocol frame) {
        queues.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(frame);
    }

    public MockResponse answer(RecordedRequest request) throws Exception {
        InkeProtocol posted = new FrameDecoder(true).decode(null, Unpooled.wrappedBuffer(request.getBody().readByteArray()));
        if (posted == null) {
            return new MockResponse().setResponseCode(400).setBody("not a frame");
        }
        long uid = new JSONObject(new String(posted.headBytes, StandardCharsets.UTF_8)).getLong("long-uid");
        Buffer body = new Buffer();
        List<InkeProtocol> queue = queues.remove(uid);
        if (queue != null) {
            for (InkeProtocol frame : queue) {
                body.write(new FrameEncoder().encode(frame).array());
            }
        }
        return new MockResponse().setBody(body);
    }
}
