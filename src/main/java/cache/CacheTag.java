/*
 * Declares an empty marker interface with no members.
 */
package cache;

@af.j_2
public interface CacheTag {
}
