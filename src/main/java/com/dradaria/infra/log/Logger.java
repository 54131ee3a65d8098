/*
 * Every public level method funnels into one private log method. It filters by level, builds the
 * text once, and sends it to the Android log and then to the file logger if one is set. Both the
 * level and the file logger are static, so they apply to every caller in the process.
 */
package com.dradaria.infra.log;

import android.util.Log;

/**
 * Writes log lines to the Android log and, once one is set, to a {@link FileLogger}.
 * The message is a format string only when arguments are given.
 */
public class Logger {

    private static final String TAG = Logger.class.getSimpleName();

    private static LogLevel minimumLevel = LogLevel.DEBUG;
    private static FileLogger fileLogger;

    private Logger() {
    }

    public static void setFileLogger(FileLogger logger) {
        fileLogger = logger;
    }

    public static FileLogger getFileLogger() {
        return fileLogger;
    }

    public static boolean isLoggable(LogLevel level) {
        // Enum comparison follows declaration order: with a minimum of WARN, WARN and ERROR pass
        // while DEBUG and INFO do not.
        return level.compareTo(minimumLevel) >= 0;
    }

    public static void debug(String tag, String message, Object... args) {
        log(LogLevel.DEBUG, tag, null, message, args);
    }

    public static void info(String tag, String message, Object... args) {
        log(LogLevel.INFO, tag, null, message, args);
    }

    public static void warn(String tag, String message, Object... args) {
        log(LogLevel.WARN, tag, null, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        log(LogLevel.ERROR, tag, null, message, args);
    }

    public static void errorWithCause(String tag, Throwable cause, String message, Object... args) {
        log(LogLevel.ERROR, tag, cause, message, args);
    }

    private static void log(LogLevel level, String tag, Throwable cause, String message, Object... args) {
        if (!isLoggable(level)) {
            return;
        }
        // With no arguments the message is used as is, so a literal % is logged unchanged. With
        // arguments it must be a valid format string, or String.format throws.
        String text = args.length == 0 ? message : String.format(message, args);
        if (cause != null) {
            // The stack trace becomes part of the text, so the file copy carries it as well.
            text = text + "\n" + Log.getStackTraceString(cause);
        }
        switch (level) {
            case DEBUG:
                Log.d(tag, text);
                break;
            case INFO:
                Log.i(tag, text);
                break;
            case WARN:
                Log.w(tag, text);
                break;
            // Reached only by ERROR, the one level without a case of its own.
            default:
                Log.e(tag, text);
                break;
        }
        // Read once into a local, so a setFileLogger call from another thread cannot change the
        // field between the null check and the call.
        FileLogger logger = fileLogger;
        if (logger != null) {
            logger.log(level, tag, text);
        }
    }
}
