package paths;

import ag.f0_2;

import java.nio.file.Path;
import java.nio.file.Paths;

import kotlin.text.StringsKt___StringsKt;

import ng.u_2;

public final class PathRelativizer {

    @hi.d_2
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
    @hi.d_2
    public final Path relativize(@hi.d_2 Path path, @hi.d_2 Path base) {
        f0_2.e(path, "path");
        f0_2.e(base, "base");
        // Normalizing first removes "." and inner ".." segments, e.g. "a/./b/../c" becomes "a/c".
        Path base2 = base.normalize();
        Path abs = path.normalize();
        // Path.relativize throws IllegalArgumentException when only one of the two paths has a
        // root.
        Path rn = base2.relativize(abs);
        // The check walks at most the shorter path's name count.
        int min = Math.min(base2.getNameCount(), abs.getNameCount());
        int i = 0;
        // Every leading ".." of the base must be matched by a ".." of the path
        while (i < min) {
            int i2 = i + 1;
            if (!f0_2.a(base2.getName(i), parentPath)) {
                break;
            }
            if (!f0_2.a(abs.getName(i), parentPath)) {
                throw new IllegalArgumentException("Unable to compute relative path");
            }
            i = i2;
        }
        // If this condition fails, the normalized path is returned as is.
        if (f0_2.a(abs, base2) || !f0_2.a(base2, emptyPath)) {
            String s2 = rn.toString();
            String separator = rn.getFileSystem().getSeparator();
            f0_2.d(separator, "rn.fileSystem.separator");
            if (u_2.b(s2, separator, false, 2, (Object) null)) {
                // The result is built on rn's own file system, so it keeps rn's provider.
                abs = rn.getFileSystem().getPath(StringsKt___StringsKt.p(s2, rn.getFileSystem().getSeparator().length()), new String[0]);
            } else {
                abs = rn;
            }
        }
        f0_2.d(abs, "r");
        return abs;
    }
}
