package com.talvidor.crmv.helper

import android.os.Handler
import android.os.Looper

object Utils {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Runs block on the main thread: at once when already there, else posted. */
    fun runInMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
