/*
 * Uses a ContentProvider, which Android creates at process start before Application.onCreate, to
 * hand the application to AppForegroundTracker as early as possible. Its data methods do nothing
 * and return empty results.
 */
package com.syvoria.utils.iklifecycle;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lifecycle.AppForegroundTracker;

public class IKLifecycleInitializer extends ContentProvider {
    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) context = context.getApplicationContext();
        // The application context is cast to Application for the tracker; if getContext returned
        // null, null is passed.
        AppForegroundTracker.getInstance().initialize((Application) context);
        // Returning true tells Android the provider loaded.
        return true;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Reports that no rows were deleted.
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // No data is served, so queries get no cursor.
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
