/*
 * Follow-up callback that calls openCamera on the activity held by its parent handle.
 */
package com.talvidor.crmv.activity

internal class FileFragmentPhotographHandleCamera(val handle: FileFragmentPhotographHandle) : () -> Unit {
    override fun invoke() {
        handle.activity.openCamera()
    }
}
