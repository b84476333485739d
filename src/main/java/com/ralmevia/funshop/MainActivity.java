/*
 * Makes the activity use the Flutter engine that the application cached under "cache_engine"
 * instead of creating its own, and keeps that engine alive when the activity goes away.
 */
package com.ralmevia.funshop;

import android.content.Context;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MainActivity extends FlutterActivity {

    @Nullable
    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        return FlutterEngineCache.getInstance().get("cache_engine");
    }

    @Override
    public boolean shouldDestroyEngineWithHost() {
        return false;
    }
}
