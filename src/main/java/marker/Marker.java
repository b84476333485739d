/*
 * Empty marker interface that carries the Inject and Annotated annotations.
 */
package marker;

import inject.Inject;

import meta.Annotated;

@Inject
@Annotated
public interface Marker {
}
