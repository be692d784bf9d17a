package com.talvidor.crmv;

/**
 * Holds this app's custom permission name as a constant string.
 */
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.talvidor.crmv.permission.JPUSH_MESSAGE";
    }
}
