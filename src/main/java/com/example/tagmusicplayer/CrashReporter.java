/*
 * Installs a default uncaught-exception handler that writes the stack trace to one fixed file and
 * then passes the exception to whatever handler was installed before, so that handler still runs.
 * crashFilePath gives the location of that file.
 */
package com.example.tagmusicplayer;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Captures the most recent uncaught exception to a file in the app's files directory.
 */
public class CrashReporter {
    private static final String CRASH_FILE_NAME = "last_crash.txt";

    public static void install(Context context) {
        // The application context is kept because the handler lives for the whole process.
        Context appContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            writeCrash(appContext, throwable);
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }

    public static void writeCrash(Context context, Throwable throwable) {
        File crashFile = new File(context.getFilesDir(), CRASH_FILE_NAME);
        // Append is false, so each crash overwrites the last; write failures are ignored.
        try (PrintWriter writer = new PrintWriter(new FileWriter(crashFile, false))) {
            throwable.printStackTrace(writer);
        } catch (IOException ignored) {
        }
    }

    public static String crashFilePath(Context context) {
        // Returns the path whether or not a crash has been written.
        return new File(context.getFilesDir(), CRASH_FILE_NAME).getAbsolutePath();
    }
}
