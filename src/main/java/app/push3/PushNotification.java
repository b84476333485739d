/*
 * Mutable holder for one notification that PushLoader fills from a push message. It is keyed by an
 * id fixed at construction. Several getters are aliases over the same fields: getNotificationId
 * and getIntentExtra return id, getIntentTarget returns payload, getContent returns body,
 * getTicker returns title, getImageUrl returns image and getIconUrl returns smallImageUrl.
 */
package app.push3;

public class PushNotification {

    /**
     * The only field set by the constructor; it cannot change afterwards.
     */
    public final int id;
    public String title;
    public String body;
    public String channelId;
    public String image;
    public String payload;
    /**
     * PushLoader never calls setActionUrl, so this stays null unless other code sets it.
     */
    public String actionUrl;
    public String aggType;
    public String smallImageUrl;

    public PushNotification(int id) {
        this.id = id;
    }

    public String getAggType() {
        return aggType;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getBody() {
        return body;
    }

    public String getImage() {
        return image;
    }

    public String getPayload() {
        return payload;
    }

    public int getId() {
        return id;
    }

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public int getNotificationId() {
        return id;
    }

    /**
     * Returns the payload string, the same value PushLoader copies from body.payload.
     */
    public String getIntentTarget() {
        return payload;
    }

    /**
     * Returns the notification id itself, not a separate stored extra.
     */
    public int getIntentExtra() {
        return id;
    }

    public String getImageUrl() {
        return image;
    }

    public String getIconUrl() {
        return smallImageUrl;
    }

    public String getContent() {
        return body;
    }

    public String getTicker() {
        return title;
    }
}
