/*
 * Subtype of PathOption that declares no members of its own.
 */
package paths;

public final class RelativePathOption extends PathOption {
}
