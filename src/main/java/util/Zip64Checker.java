package util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Detects a ZIP64 archive by the ZIP64 end-of-central-directory locator just before the EOCD.
 */
public class Zip64Checker {
    public static final int ZIP64_LOCATOR_SIGNATURE = 0x07064b50;
    public static final int ZIP64_LOCATOR_SIZE = 20;

    public static boolean isZip64(RandomAccessFile file, long eocdOffset) throws IOException {
        // The ZIP64 locator is 20 bytes long and ends exactly where the EOCD begins.
        long locatorOffset = eocdOffset - ZIP64_LOCATOR_SIZE;
        // Too few bytes come before the EOCD to hold a locator.
        if (locatorOffset < 0) {
            return false;
        }
        file.seek(locatorOffset);
        // ZIP stores numbers little-endian, while readInt reads big-endian, so the bytes are
        // reversed before the comparison.
        return Integer.reverseBytes(file.readInt()) == ZIP64_LOCATOR_SIGNATURE;
    }
}
