/*
 * Runs a full Compressor pipeline under native graphics on a generated 800 by 600 PNG. The
 * pipeline resizes to 400 by 300, re-encodes as JPEG at quality 95, shrinks toward a 20,000 byte
 * limit and writes to a chosen destination. The checks decode only the bounds of the result and
 * compare file sizes, so pixels are never inspected.
 */
package image.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompressorTest {

    @Test
    public void pipelineProducesAFileThatSatisfiesEveryConstraint() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A gradient with noise: at quality 95 its JPEG is well over the size limit.
        int[] pixels = new int[800 * 600];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // Red rises by one every 4 columns up to 199, green by one every 3 rows up to 199, and
            // blue is seeded noise below 64; seed 1 keeps the image the same on every run.
            pixels[i] = 0xff000000 | (i % 800 / 4) << 16 | (i / 800 / 3) << 8 | random.nextInt(64);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 800, 600, Bitmap.Config.ARGB_8888);
        File source = new File(context.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Kept to show that the pipeline leaves the source file unchanged.
        long sourceLength = source.length();
        // Sits in an out directory that the test does not create.
        File destination = new File(context.getFilesDir(), "out/result.jpg");

        CompressPipeline pipeline = new CompressPipeline();
        ResizeExtensions.resize(pipeline, 400, 300, Bitmap.CompressFormat.PNG, 100);
        FormatExtensions.format(pipeline, Bitmap.CompressFormat.JPEG);
        QualityExtensions.quality(pipeline, 95);
        SizeExtensions.size(pipeline, 20_000, 0, 0, 6, null);
        DestinationExtensions.destination(pipeline, destination);
        // Returns the destination file; the decoded bounds and the size limit below must all hold
        // for that one file.
        File result = Compressor.compress(context, source, pipeline);

        assertEquals(destination.getAbsolutePath(), result.getAbsolutePath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getPath(), options);
        assertEquals(400, options.outWidth);
        assertEquals(300, options.outHeight);
        assertEquals("image/jpeg", options.outMimeType);
        assertTrue(result.length() <= 20_000);
        assertEquals(sourceLength, source.length());
    }
}
