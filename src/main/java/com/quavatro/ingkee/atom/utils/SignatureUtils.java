/*
 * Walks an APK file backwards to its signing block. getEocd finds the ZIP End of Central Directory
 * record, getCentralDirOffset reads where the Central Directory starts and checks that it ends
 * exactly at that record, and findApkSigningBlock reads the block that ends at that offset.
 * Callers chain the three in that order, feeding each result into the next. All buffers are
 * little-endian, and sliceFromTo and getByteBuffer cut views of them without copying bytes.
 */
package com.quavatro.ingkee.atom.utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import util.Pair;

/**
 * Locates the APK Signing Block, which sits just before the ZIP Central Directory.
 */
public class SignatureUtils {
    /**
     * Size of the fixed part of the EOCD record; a comment of at most 0xFFFF bytes may follow it.
     */
    public static final int EOCD_MIN_SIZE = 22;
    public static final int EOCD_SIGNATURE = 0x06054b50;
    public static final long APK_SIG_BLOCK_MAGIC_LO = 0x20676953204b5041L;
    public static final long APK_SIG_BLOCK_MAGIC_HI = 0x3234206b636f6c42L;
    /**
     * The footer is 24 bytes, an 8-byte size and two 8-byte magic halves, and the header adds
     * another 8-byte size, so an offset below 32 cannot hold a block.
     */
    public static final int APK_SIG_BLOCK_MIN_SIZE = 32;

    public static class SignatureNotFoundException extends Exception {
        public SignatureNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Returns the End of Central Directory record (little-endian) and its offset in the file.
     */
    public static Pair<ByteBuffer, Long> getEocd(RandomAccessFile apk) throws IOException, SignatureNotFoundException {
        long fileSize = apk.length();
        if (fileSize < EOCD_MIN_SIZE) {
            throw new SignatureNotFoundException("APK too small for ZIP End of Central Directory record");
        }
        // The record can start anywhere in the last 22 + 65535 bytes. For a 100-byte file
        // maxCommentSize is 78, so the whole file is read.
        int maxCommentSize = (int) Math.min(fileSize - EOCD_MIN_SIZE, 0xFFFF);
        ByteBuffer buf = ByteBuffer.allocate(maxCommentSize + EOCD_MIN_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        long bufOffset = fileSize - buf.capacity();
        apk.seek(bufOffset);
        apk.readFully(buf.array(), buf.arrayOffset(), buf.capacity());
        // Tries commentSize 0 first, so the record nearest the end of the file is checked first. A
        // match also needs the comment-length field at offset 20 to equal the bytes that follow,
        // so signature-like bytes inside a comment are not taken.
        for (int commentSize = 0; commentSize <= maxCommentSize; commentSize++) {
            int pos = buf.capacity() - EOCD_MIN_SIZE - commentSize;
            if (buf.getInt(pos) == EOCD_SIGNATURE && (buf.getShort(pos + 20) & 0xFFFF) == commentSize) {
                return new Pair<>(sliceFromTo(buf, pos, buf.capacity()), bufOffset + pos);
            }
        }
        throw new SignatureNotFoundException("Not an APK file: ZIP End of Central Directory record not found");
    }

    public static long getCentralDirOffset(ByteBuffer eocd, long eocdOffset) throws SignatureNotFoundException {
        checkLittleEndian(eocd);
        // Both fields are read as unsigned 32-bit values: the directory offset at 16 and its size
        // at 12.
        long centralDirOffset = eocd.getInt(eocd.position() + 16) & 0xFFFFFFFFL;
        long centralDirSize = eocd.getInt(eocd.position() + 12) & 0xFFFFFFFFL;
        // For example, a directory at 1000 with size 200 needs the EOCD at 1200; any other offset
        // means something lies between them.
        if (centralDirOffset + centralDirSize != eocdOffset) {
            throw new SignatureNotFoundException("ZIP Central Directory is not immediately followed by End of Central Directory");
        }
        return centralDirOffset;
    }

    /**
     * Returns the whole signing block (size field to magic, little-endian) and its offset in the file.
     */
    public static Pair<ByteBuffer, Long> findApkSigningBlock(RandomAccessFile apk, long centralDirOffset)
            throws IOException, SignatureNotFoundException {
        if (centralDirOffset < APK_SIG_BLOCK_MIN_SIZE) {
            throw new SignatureNotFoundException("APK too small for APK Signing Block. ZIP Central Directory offset: " + centralDirOffset);
        }
        // The 24 bytes just before the Central Directory: the block size followed by the two magic
        // halves.
        ByteBuffer footer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        apk.seek(centralDirOffset - footer.capacity());
        apk.readFully(footer.array(), footer.arrayOffset(), footer.capacity());
        if (footer.getLong(8) != APK_SIG_BLOCK_MAGIC_LO || footer.getLong(16) != APK_SIG_BLOCK_MAGIC_HI) {
            throw new SignatureNotFoundException("No APK Signing Block before ZIP Central Directory");
        }
        long sizeInFooter = footer.getLong(0);
        // The stored size leaves out its own leading 8-byte field, so it must cover at least the
        // 24-byte footer and, once 8 is added, still fit in an int.
        if (sizeInFooter < footer.capacity() || sizeInFooter > Integer.MAX_VALUE - 8) {
            throw new SignatureNotFoundException("APK Signing Block size out of range: " + sizeInFooter);
        }
        // For example, sizeInFooter 4088 gives a 4096-byte block that starts 4096 bytes before the
        // Central Directory.
        int totalSize = (int) (sizeInFooter + 8);
        long blockOffset = centralDirOffset - totalSize;
        if (blockOffset < 0) {
            throw new SignatureNotFoundException("APK Signing Block offset out of range: " + blockOffset);
        }
        ByteBuffer block = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN);
        apk.seek(blockOffset);
        apk.readFully(block.array(), block.arrayOffset(), block.capacity());
        // The size field at the start of the block must repeat the one in the footer.
        if (block.getLong(0) != sizeInFooter) {
            throw new SignatureNotFoundException("APK Signing Block sizes in header and footer do not match");
        }
        return new Pair<>(block, blockOffset);
    }

    public static void checkLittleEndian(ByteBuffer buffer) {
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }

    /**
     * Returns the bytes from start to end of source as a new little-endian buffer sharing its content;
     * source keeps its position and limit.
     */
    public static ByteBuffer sliceFromTo(ByteBuffer source, int start, int end) {
        // Working on a duplicate leaves the source's position and limit alone. The limit is set
        // first, so a start past the old limit is still allowed.
        ByteBuffer copy = source.duplicate();
        copy.limit(end);
        copy.position(start);
        // slice returns big-endian regardless of the source, so the source's order is applied
        // again.
        return copy.slice().order(source.order());
    }

    /**
     * Returns the next size bytes of source as a new buffer and moves source past them.
     */
    public static ByteBuffer getByteBuffer(ByteBuffer source, int size) {
        // A negative size, or one larger than what remains, throws before the source moves.
        if (size < 0 || size > source.remaining()) {
            throw new BufferUnderflowException();
        }
        ByteBuffer result = sliceFromTo(source, source.position(), source.position() + size);
        source.position(source.position() + size);
        return result;
    }
}
