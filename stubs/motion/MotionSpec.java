// Stand-in for Material Components' MotionSpec (com.google.android.material:material), which is not on Maven Central.
package motion;

/** Timing of a component's animated properties; the tree names it as a type only. */
public class MotionSpec {
}
