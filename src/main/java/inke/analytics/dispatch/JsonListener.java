/*
 * Callback contract receiving one parsed JSON object per delivered message.
 */
package inke.analytics.dispatch;

import org.json.JSONObject;

public interface JsonListener {
    void onMessage(JSONObject msg);
}
