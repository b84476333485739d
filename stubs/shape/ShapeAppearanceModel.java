// Stand-in for Material Components' ShapeAppearanceModel (com.google.android.material:material), which is not on Maven Central.
package shape;

/** The shape of a component: one corner size for all four corners, in pixels. */
public class ShapeAppearanceModel {

    /**
     * Material keeps a size and a treatment for each corner and four edge treatments. This model
     * keeps one size.
     */
    public final float cornerSize;

    public ShapeAppearanceModel(float cornerSize) {
        this.cornerSize = cornerSize;
    }
}
