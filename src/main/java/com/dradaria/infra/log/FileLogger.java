/*
 * Appends each line to a file named after the current date inside the given directory, opening and
 * closing the file for every line so the line is on disk when log returns. zipLogs collects the
 * .log files into logs.zip in the parent directory, outside the set it gathers. Every method locks
 * the instance, so zipping never overlaps a write.
 */
package com.dradaria.infra.log;

import com.dradaria.infra.files.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to one file a day in its directory, and zips those files on request.
 */
public class FileLogger {

    private static final String TAG = FileLogger.class.getSimpleName();
    private static final String LOG_SUFFIX = ".log";

    private final File directory;
    private final File zipFile;

    /**
     * @param directory folder of the log files; the zip is written beside it
     */
    public FileLogger(File directory) {
        this.directory = directory;
        this.zipFile = new File(directory.getParentFile(), "logs.zip");
    }

    /**
     * Appends one line: time, level, tag and text.
     */
    public synchronized void log(LogLevel level, String tag, String text) {
        // Checked on every call, so the directory may vanish between lines. When ensureDirectory
        // returns null, the line is dropped without any report.
        if (FileUtils.ensureDirectory(directory.getAbsolutePath()) == null) {
            return;
        }
        // One Date feeds both formats, so the file name and the time stamp agree even for a line
        // written across midnight.
        Date now = new Date();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        try (Writer out = new FileWriter(new File(directory, day + LOG_SUFFIX), true)) {
            // Text that contains newlines, such as a stack trace added by Logger, spans several
            // lines of the file.
            out.write(time + " " + level + " " + tag + ": " + text + "\n");
        } catch (IOException e) {
            // Reported straight to android.util.Log; going through Logger would call this method
            // again.
            android.util.Log.e(TAG, "Failed to write log line", e);
        }
    }

    /**
     * Zips every log file, oldest first.
     *
     * @return the zip file, or null when there is no log file or the zip could not be written
     */
    public synchronized File zipLogs() {
        File[] logs = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(LOG_SUFFIX);
            }
        });
        // listFiles returns null when the directory is missing or cannot be read.
        if (logs == null || logs.length == 0) {
            return null;
        }
        FileUtils.sortByModified(logs);
        // Deleting first stops an old zip from passing the length check below when writing the new
        // one fails.
        deleteZip();
        FileUtils.zipFiles(zipFile.getAbsolutePath(), logs);
        // length() is 0 for a file that does not exist, so a zip that was never written yields
        // null.
        return zipFile.length() > 0 ? zipFile : null;
    }

    public synchronized void deleteZip() {
        if (zipFile.exists() && !zipFile.delete()) {
            android.util.Log.e(TAG, "Failed to delete " + zipFile);
        }
    }
}
