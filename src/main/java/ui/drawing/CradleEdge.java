/*
 * Draws a straight edge with a circular cutout (a cradle) around a circle of radius fabRadius,
 * centred at center plus horizontalOffset. getEdgePath blends between a flat edge and the full
 * cradle by interpolation: at 0 the vertical offset equals the cradle radius, so the edge stays
 * straight, and at 1 the corner rounding and the set vertical offset apply fully. The cutout is
 * three arcs (a rounded corner, the cradle arc and a mirrored corner), joined by straight lines to
 * both ends of the edge.
 */
package ui.drawing;

import androidx.annotation.RestrictTo;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import shape.EdgeTreatment;
import shape.ShapePath;

public class CradleEdge extends EdgeTreatment implements Cloneable {
  public static final int ANGLE_90 = 90;
  public static final int ANGLE_180 = 180;
  public static final int ANGLE_270 = 270;
  /**
   * The same value as ANGLE_180, used where the angle stands for a straight line.
   */
  public static final int ANGLE_STRAIGHT = 180;
  public float fabRadius;
  public float fabCornerRadius;
  /**
   * Extra width added to the circle's diameter; zero makes getEdgePath draw only a straight line.
   */
  public float cradleRadius;
  public float horizontalOffset;
  /**
   * Never negative, because the setter rejects negatives, including the one passed to the
   * constructor.
   */
  public float cradleVerticalOffset;

  public CradleEdge(float fabRadius, float fabCornerRadius, float cradleVerticalOffset) {
    this.fabRadius = fabRadius;
    this.fabCornerRadius = fabCornerRadius;
    setCradleVerticalOffset(cradleVerticalOffset);

    this.horizontalOffset = 0f;
  }

  @Override
  public void getEdgePath(float length, float center, float interpolation, @NonNull ShapePath shapePath) {
    if (cradleRadius == 0) {
      shapePath.lineTo(length, 0);
      return;
    }

    float defaultFloatingFabSize = fabRadius * 2;
    // E.g. fabRadius 28 and cradleRadius 8 give a diameter of 64 and a cradle radius of 32.
    float defaultCradleDiameter = cradleRadius + defaultFloatingFabSize;
    float defaultCradleRadius = defaultCradleDiameter / 2;
    float animatedCornerSize = interpolation * fabCornerRadius;
    float animatedCradleRadius = defaultCradleRadius + animatedCornerSize;
    float animatedCradleVerticalOffset = interpolation * cradleVerticalOffset
        + (1 - interpolation) * defaultCradleRadius;

    // Exit early once the ratio of vertical offset to radius reaches 1.
    if (animatedCradleVerticalOffset / defaultCradleRadius >= 1) {
      shapePath.lineTo(length, 0);
      return;
    }

    float verticalOffsetPlusRadius = animatedCradleVerticalOffset + animatedCornerSize;
    float tangentialRadius = animatedCradleRadius;
    // The horizontal distance from the centre to where each corner arc meets the cradle, by
    // Pythagoras; with the example, corner size 4 and offset 0 at interpolation 1 give sqrt(36² −
    // 4²) ≈ 35.8.
    float xTangentialRadiusOffset =
        (float) Math.sqrt(tangentialRadius * tangentialRadius
            - verticalOffsetPlusRadius * verticalOffsetPlusRadius);

    float xFloatingFabCenter = center + horizontalOffset;
    float arcLeft0 = xFloatingFabCenter - xTangentialRadiusOffset;
    float arcTop0 = 0;
    float arcRight0 = arcLeft0 + animatedCornerSize;
    float arcBottom0 = animatedCornerSize * 2;
    float startAngle0 = ANGLE_270;

    // The angle whose cosine is the ratio of vertical offset plus radius to tangential radius.
    float sweepAngle = (float) Math.toDegrees(
        Math.atan(xTangentialRadiusOffset / verticalOffsetPlusRadius));
    float sweep0 = sweepAngle;

    // The angle that the middle cradle portion is offset from a straight angle (180).
    float middleAngle = ANGLE_90 - sweepAngle;
    float arcLeft1 = xFloatingFabCenter - defaultCradleRadius;
    float arcTop1 = -defaultCradleRadius - animatedCradleVerticalOffset;
    float arcRight1 = xFloatingFabCenter + defaultCradleRadius;
    float arcBottom1 = defaultCradleRadius - animatedCradleVerticalOffset;
    float startAngle1 = ANGLE_STRAIGHT - middleAngle;
    // Negative, so the cradle arc runs counter-clockwise; with the example, sweepAngle ≈ 83.6,
    // middleAngle ≈ 6.4 and sweep1 ≈ −167.2.
    float sweep1 = middleAngle * 2 - ANGLE_STRAIGHT;

    float arcLeft2 = xFloatingFabCenter + xTangentialRadiusOffset - animatedCornerSize;
    float arcTop2 = 0;
    float arcRight2 = xFloatingFabCenter + xTangentialRadiusOffset + animatedCornerSize;
    float arcBottom2 = animatedCornerSize * 2;
    // Mirrors the first corner: it starts sweepAngle before the top and ends at 270.
    float startAngle2 = ANGLE_270 - sweepAngle;
    float sweep2 = sweepAngle;

    shapePath.lineTo(arcLeft0, 0);
    // The box spans arcLeft0 ± animatedCornerSize, a circle of that radius centred at arcLeft0,
    // starting at the top (270).
    shapePath.addArc(arcLeft0 - animatedCornerSize, arcTop0,
        arcRight0, arcBottom0,
        startAngle0, sweep0);

    shapePath.addArc(arcLeft1, arcTop1, arcRight1, arcBottom1,
        startAngle1, sweep1);
    shapePath.addArc(arcLeft2, arcTop2, arcRight2, arcBottom2,
        startAngle2, sweep2);

    // Complete the shape.
    shapePath.lineTo(length, 0);
  }

  public float getCradleVerticalOffset() {
    return cradleVerticalOffset;
  }

  public float getFabRadius() {
    return fabRadius;
  }

  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public void setCradleRadius(float cradleRadius) {
    this.cradleRadius = cradleRadius;
  }

  public void setHorizontalOffset(float horizontalOffset) {
    this.horizontalOffset = horizontalOffset;
  }

  public float getFabCornerRadius() {
    return fabCornerRadius;
  }

  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public float getCradleRadius() {
    return cradleRadius;
  }

  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public float getHorizontalOffset() {
    return horizontalOffset;
  }
  public void setFabRadius(float fabRadius) {
    this.fabRadius = fabRadius;
  }
  public void setFabCornerRadius(float fabCornerRadius) {
    this.fabCornerRadius = fabCornerRadius;
  }

  /**
   * Zero is allowed; only negative values throw.
   */
  public void setCradleVerticalOffset(@FloatRange(from = 0) float cradleVerticalOffset) {
    if (cradleVerticalOffset < 0) {
      throw new IllegalArgumentException("cradleVerticalOffset must be positive.");
    }

    this.cradleVerticalOffset = cradleVerticalOffset;
  }

}
