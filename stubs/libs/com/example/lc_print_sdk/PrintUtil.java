// Stand-in for the LC print SDK's PrintUtil (the PDA's printer service): there is no printer here.
// Print calls are collected into the pending job; start() drops it and reports to the listener that no
// printer is there: onPrintCallback(NO_PRINTER).
package com.example.lc_print_sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PrintUtil {
    public interface PrinterBinderListener {
        void onPrintCallback(int code);

        void onVersion(String version);
    }

    public static final int NO_PRINTER = -1;
    private static PrintUtil instance;
    private static PrinterBinderListener listener;
    private static final List<Object> job = new ArrayList<>();
    private static boolean markEnabled;
    private static int unwindPaperLen;
    private float lineSpacing = 1f;

    public static synchronized PrintUtil getInstance(Context context) {
        if (instance == null) instance = new PrintUtil();
        return instance;
    }

    public void setLineSpacing(float spacing) {
        lineSpacing = spacing;
    }

    public static void setPrintEventListener(PrinterBinderListener l) {
        listener = l;
    }

    public static void printEnableMark(boolean enable) {
        markEnabled = enable;
    }

    public static void setUnwindPaperLen(int len) {
        unwindPaperLen = len;
    }

    public static void printText(int align, int size, boolean bold, boolean underline, String text) {
        job.add(text);
    }

    public static void printLine(int lines) {
        for (int i = 0; i < lines; i++) job.add("\n");
    }

    public static void printBitmap(Bitmap bitmap) {
        job.add(bitmap);
    }

    public static void printBitmap(int align, Bitmap bitmap) {
        job.add(bitmap);
    }

    public static void start() {
        job.clear();
        if (listener != null) listener.onPrintCallback(NO_PRINTER);
    }
}
