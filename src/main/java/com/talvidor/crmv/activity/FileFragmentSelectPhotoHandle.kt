/*
 * Int callback that ignores its argument and passes OPEN_ALBUM, with an image-picking follow-up,
 * to applyWritePermission.
 */
package com.talvidor.crmv.activity

internal class FileFragmentSelectPhotoHandle(val activity: FieldEditActivity) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        activity.applyWritePermission(FieldEditActivity.OPEN_ALBUM, FileFragmentSelectPhotoHandlePick(this))
    }
}
