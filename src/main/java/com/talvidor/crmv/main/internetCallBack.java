package com.talvidor.crmv.main;

/** Told by a portal card when its data has been shown (or failed), so the shared wait dialog can close. */
public interface internetCallBack {
    void success();
}
