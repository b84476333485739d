/*
 * Fetches the system NotificationManager from a Context through getSystemService and casts the
 * result; a null result stays null.
 */
package compat;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The NotificationManager the push code uses.
 */
public final class NotificationHelper {

    public static NotificationManager from(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
