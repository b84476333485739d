// Stand-in for Material Components' MaterialShapeDrawable (com.google.android.material:material), which is not on Maven Central.
package shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Fills the shape of a ShapeAppearanceModel with its tint for the current state. */
public class ShapeDrawable extends Drawable {

    private final ShapeAppearanceModel shapeAppearance;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorStateList tint;

    public ShapeDrawable(ShapeAppearanceModel shapeAppearance) {
        this.shapeAppearance = shapeAppearance;
    }

    /**
     * Material tints surfaces by elevation only under themes that turn its elevation overlay on;
     * no theme here does, so the fill stays the tint.
     */
    public void initializeElevationOverlay(Context context) {
    }

    /**
     * Here the tint is the fill colour, and a null tint paints transparent. Material instead
     * filters its own fill colour with the tint.
     */
    @Override
    public void setTintList(ColorStateList tint) {
        this.tint = tint;
        onStateChange(getState());
        invalidateSelf();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int color = tint == null ? 0 : tint.getColorForState(state, tint.getDefaultColor());
        boolean changed = paint.getColor() != color;
        paint.setColor(color);
        return changed;
    }

    @Override
    public boolean isStateful() {
        return tint != null && tint.isStateful();
    }

    @Override
    public void draw(Canvas canvas) {
        float radius = shapeAppearance.cornerSize;
        canvas.drawRoundRect(new RectF(getBounds()), radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
