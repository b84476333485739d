/*
 * Callbacks a tracker upload uses to report success, or a failure or retry with a reason.
 */
package com.quavatro.ingkee.tracker.send.base;

import androidx.annotation.RestrictTo;

import androidx.annotation.NonNull;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface SendCallback {

    void onSuccess();

    void onFailure(@NonNull String reason);

    void onRetry(@NonNull String reason);

}
