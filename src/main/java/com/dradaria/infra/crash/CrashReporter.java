package com.dradaria.infra.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dradaria.infra.util.NetworkUtils;
import com.dradaria.infra.http.HttpCallback;
import com.dradaria.infra.http.HttpClient;
import com.dradaria.infra.http.Request;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.log.Logger;
import com.dradaria.infra.view.ScreenUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class is responsible to get the unhandled expections thrown by the app.
 *
 */
public class CrashReporter {

    private static final String TAG = CrashReporter.class.getSimpleName();

    private final Context context;

    // endpoint to send stacktraces
    private String endpoint;

    // directory where stacktrace files are
    private String stacktraceDir;

    // default crash handler
    private Thread.UncaughtExceptionHandler defaultHandler;

    // exception handler
    private CrashHandler crashHandler;

    // package name
    private String packageName;

    // package version code
    private int versionCode = -1;

    // package version name
    private String versionName;

    // first install time
    private long installTime = 0L;

    // package last update time
    private long updateTime = 0L;

    // device identifier
    private String deviceId;

    // device resolution
    private String resolution;

    // extra infos provided by callers to be sent when reporting a crash
    private Map<String,Object> extras = new HashMap<>();

    /**
     * Only stores the context; nothing is read, registered or sent until start is called.
     */
    public CrashReporter(Context context) {
        this.context = context;
    }

    /**
     * Try to delete a stacktrace file.
     *
     * @param stacktraceFile
     */
    private void deleteFile(String stacktraceFile) {
        try {
            if (!new File(stacktraceFile).delete())
                Logger.error(TAG, "Failed to delete stacktrace file %s", stacktraceFile);
        }
        catch (Exception e) {
            Logger.errorWithCause(TAG, e, "Failed to delete stacktrace file %s", stacktraceFile);
        }
    }

    /**
     * Get the list of available stacktrace files.
     */
    private String[] findStacktraceFiles() {

        // Creates the folder if absent so list() has a directory to scan; it already exists when
        // this is the app files dir.
        File stacktraceFolder = new File(this.stacktraceDir + "/");
        stacktraceFolder.mkdir();

        // creates an array of those files ending with ".stacktrace"
        String[] stacktraces = stacktraceFolder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        });

        return stacktraces;
    }

    /**
     * Send stacktraces to report a crash.
     */
    private void sendStacktraces() {
        Logger.debug(TAG, "Looking for exceptions in: " + this.stacktraceDir);

        final String[] stacktraces = this.findStacktraceFiles();

        // list() returns null when the path is not a readable directory, which is treated like an
        // empty folder.
        if (stacktraces == null || stacktraces.length == 0) {
            Logger.debug(TAG, "No stacktrace to submit");
            return;
        }

        Logger.debug(TAG, "Found "+stacktraces.length+" stacktrace(s)");

        // Returning here keeps the files, so they are retried on the next start.
        if (!NetworkUtils.isNetworkAvailable(this.context)) {
            Logger.warn(TAG, "Cant send stacktraces. No network.");
            return;
        }

        // try to report every found stacktrace
        for (int i = 0; i < stacktraces.length; i++) {
            // list() yields bare names, so the directory is prefixed again to open them.
            String stacktraceFile = stacktraceDir + "/" + stacktraces[i];
            try {
                Logger.debug(TAG, "Processing stacktrace file '%s'", stacktraceFile);

                StringBuilder fileData = new StringBuilder();

                // read the contents of the file
                BufferedReader reader = new BufferedReader(new FileReader(stacktraceFile));
                String line;
                // readLine drops line breaks; the file holds a single JSON line, so joining
                // without separators keeps it intact.
                while ((line = reader.readLine()) != null) {
                    fileData.append(line);
                }
                reader.close();

                // create the request, assigning appropriate headers and callback
                Request request = new Request(this.endpoint)
                        .setMethod("POST")
                        .setBody(fileData.toString())
                        .setContentType("application/json")
                        .setCallback(new HttpCallback() {
                            @Override
                            public void onSuccess(Request request) {
                                Logger.debug(TAG, "Reported exception");
                            }

                            @Override
                            public void onFailure(Request request, Exception e) {
                                Logger.errorWithCause(TAG, e, "Failed to report exception");
                            }
                        });

                // get the http client and execute
                HttpClient httpClient = ServiceLocator.get(HttpClient.class);
                httpClient.execute(request);
            }
            catch (Exception e) {
                Logger.errorWithCause(TAG, e, "Failed to report exception %s", stacktraceFile);
            }
            finally {
                // Runs whether sending succeeded or not, so each file gets one attempt; the body
                // is already in memory.
                this.deleteFile(stacktraceFile);
            }
        }
    }

    /**
     * Initialize the crash reporter
     *
     * @param endpoint {String}
     * @param extraInfo extra values added to every crash report, may be null
     */
    public void start(String endpoint, Map<String,Object> extraInfo) {
        this.endpoint = endpoint;

        // A null map keeps the empty default; a given map is kept by reference, so later caller
        // changes appear in reports.
        if (extraInfo != null) {
            this.extras = extraInfo;
        }

        // basic information
        this.packageName = this.context.getPackageName();
        this.deviceId = NetworkUtils.getDeviceId(this.context);
        this.resolution = ScreenUtils.getScreenSizeString(this.context);

        // If lookup fails, version stays -1, name null and both times 0, so the report shows the
        // epoch as install time.
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.packageName, 0);
            this.versionCode = packageInfo.versionCode;
            this.versionName = packageInfo.versionName;
            this.installTime = packageInfo.firstInstallTime;
            this.updateTime = packageInfo.lastUpdateTime;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to retrieve package info", e);
        }

        // Must be set before the handler is registered, since writing a report uses this
        // directory.
        this.stacktraceDir = this.context.getFilesDir().getAbsolutePath();

        // registers the handler
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.crashHandler = new CrashHandler();
        Thread.setDefaultUncaughtExceptionHandler(this.crashHandler);

        // send crash reports in a different thread
        Thread thread = new Thread() {
            public void run() {
                sendStacktraces();
            }
        };
        thread.start();
    }

    /**
     * Manually report an exception
     *
     * @param e {Throwable}
     */
    public void reportException(Throwable e) {
        // Does nothing before start, as no handler exists yet.
        if (this.crashHandler != null) {
            // Passes false so the app keeps running after a manual report.
            this.crashHandler.writeCrashReport(Thread.currentThread(), e, "Ass saved!", false);
        }
    }

    /**
     * Private class with logic to handle uncaught exceptions.
     */
    private final class CrashHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Writes a crash report file about the current crash.
         */
        public void writeCrashReport(Thread thread, Throwable ex, String extraInfo, boolean rethrow) {
            long unixTimestamp = System.currentTimeMillis();
            String stacktrace = Log.getStackTraceString(ex);
            JSONObject json = new JSONObject();
            // Built per call because SimpleDateFormat is not thread-safe and crashes may arrive on
            // any thread.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss zzzz");

            try {
                json.put("timestamp", unixTimestamp);
                json.put("datetime", simpleDateFormat.format(new Date(unixTimestamp)));
                json.put("install_time", simpleDateFormat.format(new Date(installTime)));
                json.put("update_time", simpleDateFormat.format(new Date(updateTime)));
                json.put("package_name", packageName);
                json.put("version_name", versionName);
                json.put("version_code", versionCode);
                json.put("display", Build.DISPLAY);
                json.put("device", Build.DEVICE);
                json.put("board", Build.BOARD);
                json.put("manufacturer", Build.MANUFACTURER);
                json.put("brand", Build.BRAND);
                json.put("model", Build.MODEL);
                json.put("serial", Build.SERIAL);
                json.put("sdk_int", Build.VERSION.SDK_INT);
                json.put("device_id", deviceId);
                json.put("resolution", resolution);
                json.put("extra_message", extraInfo);
            }
            catch (JSONException e) {
                Logger.errorWithCause(TAG, ex, "Failed to serialize json exception");
            }

            // decorate
            try {
                // Extras are added after the basic fields, so a matching key such as
                // "package_name" replaces the basic value.
                for (String key : extras.keySet()) {
                    json.put(key, extras.get(key));
                }
            }
            catch (Exception e) {
                Logger.errorWithCause(TAG, ex, "Failed to add basic params");
            }

            // merge stacktrace
            try {
                // Put last so no extras key can replace the stacktrace.
                json.put("stacktrace", stacktrace);
            }
            catch (Exception e) {
                Logger.errorWithCause(TAG, e, "Failed to add stacktrace");
            }

            BufferedWriter out = null;

            try {
                // Yields 0 to 99 998; with version "1.2" the file is
                // "1.2-<package>-4821.stacktrace". Reusing a number overwrites an unsent report.
                int randomNumber = new Random().nextInt(99999);
                String filename = String.format("%s-%s-%s", versionName, packageName, Integer.toString(randomNumber));
                Logger.errorWithCause(TAG, ex, "Caught unhandled exception");
                Logger.debug(TAG, "Writing unhandled exception to: " + stacktraceDir + "/" + filename + ".stacktrace");
                // The ".stacktrace" suffix is what findStacktraceFiles filters on; another name
                // would never be sent.
                out = new BufferedWriter(new FileWriter(stacktraceDir + "/" + filename + ".stacktrace"));

                out.write(json.toString());
                out.flush();
            }
            catch (Exception e) {
                Logger.errorWithCause(TAG, ex, "Failed to write exception file");
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }

            // Only real uncaught crashes are passed on; manual reports return to the caller.
            if (rethrow)
                defaultHandler.uncaughtException(thread, ex);
        }

        /**
         * Handle the crash.
         *
         * @param thread
         * @param ex
         */
        public void uncaughtException(Thread thread, Throwable ex) {
            // "Crash!" marks reports from uncaught exceptions, as opposed to "Ass saved!" from
            // manual ones.
            this.writeCrashReport(thread, ex, "Crash!", true);
        }
    };
}
