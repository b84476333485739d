// Stand-in for Material Components' BorderDrawable (com.google.android.material:material), which is not on Maven Central.
package fab.impl;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import shape.ShapeAppearanceModel;

/** A ring along the shape's outline, shaded top to bottom through four colours and tinted. */
public class BorderDrawable extends Drawable {

    private final ShapeAppearanceModel shapeAppearance;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] colors = new int[4];
    private ColorStateList borderTint;

    public BorderDrawable(ShapeAppearanceModel shapeAppearance) {
        this.shapeAppearance = shapeAppearance;
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setGradientColors(int topOuter, int topInner, int endInner, int endOuter) {
        colors[0] = topOuter;
        colors[1] = topInner;
        colors[2] = endInner;
        colors[3] = endOuter;
        invalidateSelf();
    }

    public void setBorderWidth(float width) {
        paint.setStrokeWidth(width);
        invalidateSelf();
    }

    public void setBorderTint(ColorStateList tint) {
        borderTint = tint;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        float inset = paint.getStrokeWidth() / 2;
        rect.inset(inset, inset);
        paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, colors, null, Shader.TileMode.CLAMP));
        if (borderTint != null) {
            paint.setColor(borderTint.getColorForState(getState(), borderTint.getDefaultColor()));
        }
        // Every corner uses the model's single corner size and the ring is always drawn as a round
        // rect, whereas Material's BorderDrawable follows the outline that its shape appearance
        // model describes.
        float radius = shapeAppearance.cornerSize;
        canvas.drawRoundRect(rect, radius, radius, paint);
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
