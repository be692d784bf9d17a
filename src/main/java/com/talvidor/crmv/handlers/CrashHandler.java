package com.talvidor.crmv.handlers;

import android.content.Context;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception (crash_*.txt) or of an ANR (anr_*.txt) to the
 * crash folder. A crash is then handed on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler, ANRWatchDog.ANRListener {
    private final Context context;
    private final File crashPath;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context, File crashPath) {
        this.context = context;
        this.crashPath = crashPath;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        save("crash", ex);
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
    }

    @Override
    public void onAppNotResponding(ANRError error) {
        save("anr", error);
    }

    private void save(String kind, Throwable ex) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        crashPath.mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(crashPath, kind + "_" + time + ".txt")))) {
            writer.println(context.getPackageName() + " " + time);
            ex.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
