package com.wellara.luban.comm.push.platform.inke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.push3.PushLoader;

import notify.NotificationHandler;

/**
 * Target of a push notification: reports the click (extra "data", the push payload) and starts the
 * app.
 */
public class InkePushDispatcher extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The click is reported before the app starts. A missing "data" extra is passed on as
        // null.
        NotificationHandler.dispatch(getApplicationContext(), PushLoader.INKE_CHANNEL_TYPE, getIntent().getStringExtra("data"));
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Null when the package has no launcher activity; then the click is only reported.
        if (launch != null) {
            startActivity(launch);
        }
        // Finishing at once keeps this activity off the back stack.
        finish();
    }
}
