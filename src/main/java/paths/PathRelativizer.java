package paths;

import java.nio.file.Path;
import java.nio.file.Paths;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class PathRelativizer {

    @NotNull
    public static final PathRelativizer instance = new PathRelativizer();

    /**
     * Paths.get("") has one empty name element, not zero.
     */
    public static final Path emptyPath = Paths.get("", new String[0]);

    public static final Path parentPath = Paths.get("..", new String[0]);

    /**
     * Computes the relative path from {@code base} to {@code path}, raising
     * IllegalArgumentException if a relative path cannot be computed.
     *
     * @param path the path
     * @param base the base for the relative path
     * @return the relative path
     */
    @NotNull
    public final Path relativize(@NotNull Path path, @NotNull Path base) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(base, "base");
        // Normalizing first removes "." and inner ".." segments, e.g. "a/./b/../c" becomes "a/c".
        Path normalizedBase = base.normalize();
        Path normalizedPath = path.normalize();
        // Path.relativize throws IllegalArgumentException when only one of the two paths has a
        // root.
        Path rn = normalizedBase.relativize(normalizedPath);
        // The check walks at most the shorter path's name count.
        int min = Math.min(normalizedBase.getNameCount(), normalizedPath.getNameCount());
        int i = 0;
        // Every leading ".." of the base must be matched by a ".." of the path
        while (i < min) {
            if (!Intrinsics.areEqual(normalizedBase.getName(i), parentPath)) {
                break;
            }
            if (!Intrinsics.areEqual(normalizedPath.getName(i), parentPath)) {
                throw new IllegalArgumentException("Unable to compute relative path");
            }
            i++;
        }
        // If this condition fails, the normalized path is returned as is.
        if (Intrinsics.areEqual(normalizedPath, normalizedBase) || !Intrinsics.areEqual(normalizedBase, emptyPath)) {
            String relativeString = rn.toString();
            String separator = rn.getFileSystem().getSeparator();
            Intrinsics.checkNotNullExpressionValue(separator, "rn.fileSystem.separator");
            if (StringsKt.endsWith(relativeString, separator, false)) {
                // The result is built on rn's own file system, so it keeps rn's provider.
                normalizedPath = rn.getFileSystem().getPath(StringsKt.dropLast(relativeString, rn.getFileSystem().getSeparator().length()), new String[0]);
            } else {
                normalizedPath = rn;
            }
        }
        Intrinsics.checkNotNullExpressionValue(normalizedPath, "r");
        return normalizedPath;
    }
}
