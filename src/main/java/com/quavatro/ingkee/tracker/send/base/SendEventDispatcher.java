/*
 * Sends one upload outcome out to callbacks. The nullable varargs let callers pass none, one,
 * several or a null callback.
 */
package com.quavatro.ingkee.tracker.send.base;

import androidx.annotation.RestrictTo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface SendEventDispatcher {

    void dispatchFailureEvent(@NonNull String reason, @Nullable SendCallback... sendCallbacks);

    void dispatchRetryEvent(@NonNull String reason, @Nullable SendCallback... sendCallbacks);

    void dispatchSuccessEvent(@Nullable SendCallback... sendCallbacks);

}
