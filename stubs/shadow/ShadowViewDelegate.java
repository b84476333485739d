// Stand-in for Material Components' ShadowViewDelegate (com.google.android.material:material), which is not on Maven Central.
package shadow;

/** The view side of a floating action button's shadow. */
public interface ShadowViewDelegate {

    /**
     * Material's ShadowViewDelegate also declares getRadius, setShadowPadding and
     * setBackgroundDrawable, which are not here.
     */
    boolean isCompatPaddingEnabled();
}
