/*
 * Declares an empty interface carrying only the Inject and Annotated annotations.
 */
package app.util3;

import inject.Inject;
import meta.Annotated;

@Inject
@Annotated
public interface Marker {
}
