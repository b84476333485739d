// Stand-in for Material Components' ExtendedFloatingActionButton (com.google.android.material:material), which is not on Maven Central.
package com.google.android.material.floatingactionbutton;

/** Only its callback type is named by the tree. */
public class ExtendedFloatingActionButton {

    /** Told when the button extends, shrinks, shows or hides. */
    public abstract static class OnChangedCallback {
    }
}
