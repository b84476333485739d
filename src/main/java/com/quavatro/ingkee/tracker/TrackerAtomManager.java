package com.quavatro.ingkee.tracker;

import android.content.Context;

import com.quavatro.ingkee.atom.AtomManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The tracker's view of the atom (device/app) parameters that go on every upload URL.
 */
public class TrackerAtomManager {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final TrackerAtomManager sInstance = new TrackerAtomManager();

    public static TrackerAtomManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        AtomManager.getInstance().init(context);
    }

    /** A fresh copy, so callers may add their own entries. */
    public Map<String, String> getAtomMap() {
        // A shallow copy: each call gets a new map over the same string values.
        return new HashMap<>(AtomManager.getInstance().getAtomModel().toEncodedParamMap());
    }
}
