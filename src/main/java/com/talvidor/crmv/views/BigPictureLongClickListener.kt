package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import android.view.View
import com.talvidor.crmv.Global
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.helper.LanguagesHelper

/** Long press on a picture of the big-picture viewer offers to save the picture as shown to the gallery. */
class BigPictureImageLongClickListener(private val pictureView: ShowBigPictureView) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        if (v == null || v.width == 0 || v.height == 0) return false
        ActionSheetDialog2(pictureView.context).apply {
            addAction(LanguagesHelper.operationSave) {
                val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                val uri = MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "IMG_${System.currentTimeMillis()}", pictureView.photoUrl)
                Global.showMessage(if (uri != null) LanguagesHelper.hintOperationSuccess else LanguagesHelper.errorOperationFailure)
            }
            addCancle(LanguagesHelper.remindCancel)
            show()
        }
        return true
    }
}

/** The same for the single picture (photoView) of the viewer. */
class BigPictureLongClickListener(pictureView: ShowBigPictureView, context: Context) : View.OnLongClickListener by BigPictureImageLongClickListener(pictureView)
