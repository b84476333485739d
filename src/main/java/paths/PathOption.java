package paths;

/**
 * Base type of the path options; it declares no members.
 */
public class PathOption {
}
