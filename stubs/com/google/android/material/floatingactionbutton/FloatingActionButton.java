// Stand-in for Material Components' FloatingActionButton (com.google.android.material:material), which is not on Maven Central.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.widget.ImageButton;

/** A floating action button of the normal size, 56dp. */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    /** The button's side in pixels. */
    public int getSizeDimension() {
        // Always 56dp here, unlike Material, which also has a smaller mini size.
        return Math.round(56 * getResources().getDisplayMetrics().density);
    }
}
