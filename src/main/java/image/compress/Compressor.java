package image.compress;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * Each constraint in the pipeline is worked on in turn. A later constraint may re-encode the file,
 * which can undo an earlier constraint's result; this loop never goes back to recheck earlier
 * constraints.
 */
public final class Compressor {
    /**
     * Copies the image into the cache, then runs each constraint of the pipeline in order,
     * compressing until it is satisfied. Returns the resulting file; the source stays untouched.
     */
    @NotNull
    public static File compress(@NotNull Context context, @NotNull File imageFile, @NotNull CompressPipeline pipeline) {
        // The source file is never touched: the copy goes to cache/compressor/<name> and replaces
        // any earlier copy with that name. Each constraint then works on the copy.
        File result = FilesKt.copyTo(imageFile,
                new File(context.getCacheDir(), "compressor" + File.separator + imageFile.getName()), true, 8192);
        for (CompressConstraint constraint : pipeline.getConstraints()) {
            while (!constraint.isSatisfied(result)) {
                result = constraint.compress(result);
            }
        }
        return result;
    }
}
