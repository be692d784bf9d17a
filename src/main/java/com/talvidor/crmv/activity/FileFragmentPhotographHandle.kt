/*
 * Passes FieldEditActivity.OPEN_CAMERA and a camera-opening follow-up callback to the activity's
 * applyWritePermission.
 */
package com.talvidor.crmv.activity

internal class FileFragmentPhotographHandle(val activity: FieldEditActivity) : () -> Unit {
    override fun invoke() {
        activity.applyWritePermission(FieldEditActivity.OPEN_CAMERA, FileFragmentPhotographHandleCamera(this))
    }
}
