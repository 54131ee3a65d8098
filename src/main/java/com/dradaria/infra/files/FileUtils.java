package com.dradaria.infra.files;

import com.dradaria.infra.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class that aggregates methods related to files IO operations
 */
public class FileUtils {

    /**
     * Tag used for every log line from this class.
     */
    private static final String logTag = FileUtils.class.getSimpleName();

    private static final Pattern SLASH_PATTERN = Pattern.compile("/");

    private FileUtils() {
    }

    /**
     * Create a new directory at the path if it doesn't exist.
     *
     * @param path Directory full path
     * @return the directory, or null if it could not be created
     */
    public static File ensureDirectory(String path) {
        // An existing path is returned as is, even if it is a regular file and not a directory.
        File directory = new File(path);
        if (!directory.exists()) {
            // mkdirs also creates missing parents. A false result means no directory is available,
            // so callers must check for null.
            if (!directory.mkdirs()) {
                return null;
            }
        }
        return directory;
    }

    /**
     * Create a zip file from input paths
     *
     * @param zipFilePath  Output zip file path
     * @param sourceFiles  Files to zip
     */
    public static void zipFiles(String zipFilePath, File... sourceFiles) {
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFilePath);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[4096];

            for (int i = 0; i < sourceFiles.length; i++) {
                Logger.debug(logTag, "Adding: %s to zip", sourceFiles[i]);
                FileInputStream fi = new FileInputStream(sourceFiles[i]);
                origin = new BufferedInputStream(fi, 4096);

                // Entries use only the file name, so the archive is flat. Two sources with the
                // same name in different folders give a duplicate entry, which ZipOutputStream
                // rejects with an exception.
                ZipEntry entry = new ZipEntry(sourceFiles[i].getName());
                out.putNextEntry(entry);
                int count;

                // Copies in 4096-byte chunks. The last read may return fewer bytes, so only count
                // bytes are written.
                while ((count = origin.read(data, 0, 4096)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers get no signal that the zip was not fully
            // written.
            Logger.errorWithCause(logTag, e, "Failed to zip files");
        } finally {
            // Closing twice does nothing, so after a failure this closes what the loop left open.
            try {
                if (origin != null) {
                    origin.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                Logger.errorWithCause(logTag, e, "Failed to close zip");
            }
        }
    }

    /**
     * Sort an array of files by modified date
     * @param lFiles Files to sort
     */
    public static void sortByModified(File[] lFiles) {

        // Sorts in place, oldest first (ascending lastModified). Files with equal times keep their
        // order because Arrays.sort on objects is stable.
        Arrays.sort(lFiles, new Comparator() {

            public int compareModified(File object1, File object2) {
                if (object1.lastModified() > object2.lastModified()) {
                    return 1;
                } else if (object1.lastModified() < object2.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }

            @Override
            public int compare(Object object1, Object object2) {
                return compareModified((File) object1, (File) object2);
            }
        });
    }
}
