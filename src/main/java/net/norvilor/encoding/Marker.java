/*
 * An empty interface with no methods; it carries only its type and its annotation.
 */
package net.norvilor.encoding;

import af.j_2;

@j_2
public interface Marker {
}
