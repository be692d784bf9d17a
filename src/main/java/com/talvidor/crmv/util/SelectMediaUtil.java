package com.talvidor.crmv.util;

/**
 * Held by FieldEditActivity, which calls none of its members.
 */
public class SelectMediaUtil {
}
