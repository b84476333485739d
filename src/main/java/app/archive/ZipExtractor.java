/*
 * Extracts zip archives into a target directory. Any extracted file whose path ends in .zip is
 * unpacked in turn by calling the same method on it, with a sibling directory named after it
 * without the extension. unzipAndDelete removes each archive once it and its nested archives are
 * done, while unzipRecursive leaves them in place. Both resolve every entry through entryFile and
 * turn any exception inside their try block into a false return. findBundleDir separately looks up
 * a .bundle directory directly inside a given directory.
 */
package app.archive;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    public static boolean unzipAndDelete(String zipPath, String descDir) throws IOException {
        // Stays false unless every entry, including nested archives, extracts without exception.
        // Errors are printed and swallowed by the catch below, so only failures while closing
        // streams in finally escape as IOException.
        boolean result = false;
        FileInputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(zipPath);
            zis = new ZipInputStream(fis);
            ZipEntry entry = null;
            byte[] buf = new byte[2048];
            int readLen;
            while ((entry = zis.getNextEntry()) != null) {
                // Throws for entries that resolve outside descDir, which ends the whole extraction
                // with false; files already written stay on disk.
                File file = entryFile(descDir, entry.getName());
                File parent = new File(file.getParentFile().getPath());
                if (entry.isDirectory()) {
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    zis.closeEntry();
                    continue;
                }
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                // One FileOutputStream variable is reused across entries, so the previous entry's
                // stream is closed here before the next file is opened.
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
                fos = new FileOutputStream(file);

                String filePath =  file.getAbsolutePath();

                while ((readLen = zis.read(buf)) != -1) {
                    fos.write(buf, 0, readLen);
                }
                zis.closeEntry();

                // The nested archive is extracted while its own output stream is still open, and
                // that stream is only closed when the next file entry starts or in finally. A
                // nested failure fails the whole extraction, so the outer archive is kept.
                if(filePath.endsWith(".zip")){
                    // For example, /data/x/inner.zip is unpacked into /data/x/inner, and the
                    // recursive call deletes inner.zip when it succeeds.
                    if (!unzipAndDelete(filePath,filePath.substring(0,filePath.lastIndexOf(".zip")))) {
                        throw new IOException("Nested archive failed: " + filePath);
                    }
                }
            }

            // Reached only after all entries succeeded. The return value of delete is not checked,
            // so result becomes true even if the archive remains.
            File zipFile = new File(zipPath);
            zipFile.delete();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (zis != null) {
                zis.close();
            }
            if (fis != null) {
                fis.close();
            }
        }

        return result;
    }


    public static boolean unzipRecursive(final String zipPath, final String descDir) throws IOException {
        boolean result = false;
        FileInputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(zipPath);
            zis = new ZipInputStream(fis);
            ZipEntry entry = null;
            byte[] buf = new byte[2048];
            int readLen;
            while ((entry = zis.getNextEntry()) != null) {
                File file = entryFile(descDir, entry.getName());
                File parent = new File(file.getParentFile().getPath());
                if (entry.isDirectory()) {
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    zis.closeEntry();
                    continue;
                }
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                // Unlike unzipAndDelete, each entry's stream is closed right after its data is
                // copied, before the nested call below reads the file.
                fos = new FileOutputStream(file);

                String filePath =  file.getAbsolutePath();

                while ((readLen = zis.read(buf)) != -1) {
                    fos.write(buf, 0, readLen);
                }
                zis.closeEntry();
                fos.flush();
                fos.close();

                if(filePath.endsWith(".zip")){
                    // Nested archives are extracted next to themselves and kept, as is the outer
                    // archive, since this method deletes nothing.
                    if (!unzipRecursive(filePath,filePath.substring(0,filePath.lastIndexOf(".zip")))) {
                        throw new IOException("Nested archive failed: " + filePath);
                    }
                    continue;
                }
            }

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (zis != null) {
                zis.close();
            }
            if (fis != null) {
                fis.close();
            }
        }

        return result;
    }





    private static File entryFile(String descDir, String name) throws IOException {
        File file = new File(descDir + "//" + name);
        String base = new File(descDir + "//").getCanonicalPath();
        String path = file.getCanonicalPath();
        // Appending the separator keeps a sibling such as /out/dir2 from passing a prefix test
        // against /out/dir. With descDir /out/dir, an entry ../x canonicalizes to /out/x and is
        // rejected.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
        return file;
    }

    /**
     * Returns null for an empty path, a missing directory or no match. When several subdirectories
     * end in .bundle, the last one in listFiles order wins, and that order is not specified.
     */
    public static String findBundleDir(String dir) {
        String bundleDir = null;

        if (TextUtils.isEmpty(dir)) {
            return null;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            return null;
        }

        File[] fileArray = dirFile.listFiles();
        for (int i = 0; i < fileArray.length; i++) {
            File f = fileArray[i];
            if (f.isDirectory() && f.getName().endsWith(".bundle")) {
                bundleDir = f.getAbsolutePath();
            }
        }

        return bundleDir;
    }
}
