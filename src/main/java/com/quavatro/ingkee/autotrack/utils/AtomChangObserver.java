/*
 * Runs one callback whenever the user id, smid or oaid reported by AtomManager differs from the
 * last value seen. The fields start from the atom model's values at construction, so a callback
 * repeating those values does nothing.
 */
package com.quavatro.ingkee.autotrack.utils;

import android.text.TextUtils;

import com.quavatro.ingkee.atom.AtomManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 用户ID & 设备ID Observer
 */
public class AtomChangObserver implements AtomManager.AtomListener {

    /**
     * Read once when the observer is constructed; later changes are tracked only through the
     * callbacks below.
     */
    public String uid = AtomManager.getInstance().getAtomModel().getUid();
    public String smid = AtomManager.getInstance().getAtomModel().getSmid();
    public String oaid = AtomManager.getInstance().getAtomModel().getOaid();

    @NonNull
    public final Runnable action;

    public AtomChangObserver(@NonNull Runnable action) {
        this.action = action;
    }

    @Override
    public void onOaidAcquired(@NonNull String s) {
        // TextUtils.equals counts two nulls as equal, and the field is updated before the action
        // runs, so the same value delivered twice fires the action once.
        if (!TextUtils.equals(oaid, s)) {
            oaid = s;
            action.run();
        }
    }

    @Override
    public void onSmidAcquired(@NonNull String s) {
        if (!TextUtils.equals(smid, s)) {
            smid = s;
            action.run();
        }
    }

    @Override
    public void onUidUpdated(@Nullable String s) {
        if (!TextUtils.equals(uid, s)) {
            uid = s;
            action.run();
        }
    }
}
