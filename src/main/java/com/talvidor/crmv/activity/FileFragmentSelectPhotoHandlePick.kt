/*
 * Follow-up callback that launches a content picker for images with multiple selection allowed.
 * The result returns to the activity under REQUEST_CODE_ALBUM_MULTI_SELECT.
 */
package com.talvidor.crmv.activity

import android.content.Intent

internal class FileFragmentSelectPhotoHandlePick(val handle: FileFragmentSelectPhotoHandle) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        handle.activity.startActivityForResult(intent, FieldEditActivity.REQUEST_CODE_ALBUM_MULTI_SELECT)
    }

}
