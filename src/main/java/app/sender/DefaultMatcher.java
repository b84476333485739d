/*
 * Matches replies to requests in two ways: by an id written into and read from the body's b
 * object, or by equal unsigned sequence numbers of two packets.
 */
package app.sender;

import android.text.TextUtils;

import app.connection.InkeProtocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultMatcher implements MessageMatcher {

    public static final DefaultMatcher INSTANCE = new DefaultMatcher();

    @Override
    public void assignId(@NonNull SendRequest request, @NonNull String id) {
        putId(id, request.body);
    }

    @Deprecated
    private void putId(@NonNull String id, JSONObject body) {
        // A body without a b object is left unchanged, so no id is written.
        JSONObject b = body.optJSONObject("b");
        if (b != null) {
            try {
                b.put("id", id);
            } catch (JSONException e) {
                throw new RuntimeException("impossible", e);
            }
        }
    }

    @Deprecated
    private @Nullable
    String getId(JSONObject body) {
        final JSONObject b = body.optJSONObject("b");
        // optString gives an empty string for a missing id, so null comes only from a missing b; a
        // null tag then matches it.
        return b != null ? b.optString("id") : null;
    }

    @Override
    public boolean matches(SendRequest request, JSONObject data) {
        return TextUtils.equals(request.tag, getId(data));
    }

    @Override
    public boolean isSameSeq(InkeProtocol request, InkeProtocol data) {
        // A missing sequence on either side never matches.
        return request.seq != null && data.seq != null && request.seq.getUnsignedValue() == data.seq.getUnsignedValue();
    }

}
