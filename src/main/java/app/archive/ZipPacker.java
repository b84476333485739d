/*
 * Writes files into zip archives. zipFolder builds a new archive from the plain files directly
 * inside one folder. addFilesToZip appends a whole folder tree to a ZipOutputStream that the
 * caller owns and must finish and close. Each file is copied in fixed-size chunks between
 * putNextEntry and the next entry.
 */
package app.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.util.GzipUtil;

public class ZipPacker {
    /**
     * Zips only the direct files of the folder, each stored under its bare name; subfolders are
     * skipped, not descended into.
     */
    public static void zipFolder(String folderToZipPath, String zipFilePath) throws IOException {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);

            File[] fileNames = new File(folderToZipPath).listFiles();

            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i].isDirectory()) {
                    continue;
                }
                byte[] buf = new byte[1024];
                FileInputStream in = new FileInputStream(fileNames[i]);
                ZipEntry ze = new ZipEntry(fileNames[i].getName());

                zos.putNextEntry(ze);

                int chunk = 0;
                while ((chunk = in.read(buf)) > 0) {
                    zos.write(buf, 0, chunk);
                }
                zos.closeEntry();
                in.close();
            }
            zos.finish();
            zos.flush();
        } finally {
            GzipUtil.closeQuietly(fos);
            GzipUtil.closeQuietly(zos);
        }
    }

    public static void addFilesToZip(String source, ZipOutputStream zout) throws IOException {
        File fileToZip = new File(source);

        String[] list = fileToZip.list();
        int BUFFER_SIZE = 2156;
        byte[] buffer = new byte[BUFFER_SIZE];

        for (int i=0;i<list.length;i++){

            File f = new File(fileToZip,list[i]);
            if (!f.isDirectory()){
                FileInputStream fis = new FileInputStream(f);
                // The entry name is f.getPath(), which starts with the source string as given, so
                // an absolute source yields entries with absolute paths. Starting a new entry with
                // putNextEntry closes the previous one.
                ZipEntry entry = new ZipEntry(f.getPath());
                zout.putNextEntry(entry);
                int count;
                while ((count = fis.read(buffer)) != -1) {
                    zout.write(buffer, 0, count);
                }
                fis.close();
            }else{
                // Subdirectories are walked depth-first by recursion into the same stream, and
                // empty directories produce no entry.
                addFilesToZip(f.getPath(),zout);
            }
        }

    }
}
