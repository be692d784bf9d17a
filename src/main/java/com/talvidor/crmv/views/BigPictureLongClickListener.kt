package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import com.talvidor.crmv.Global
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.LanguagesHelper
import java.io.FileOutputStream

/** Long press on a big picture: offers to save the shown image into the app's photo folder. */
open class BigPictureImageLongClickListener(private val bigPictureView: ShowBigPictureView, private val context: Context = bigPictureView.context) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        val drawable = (v as? ImageView)?.drawable ?: return false
        val sheet = ActionSheetDialog2(context)
        sheet.addAction(LanguagesHelper.operationSave) {
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val bounds = drawable.copyBounds()
            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
            drawable.draw(Canvas(bitmap))
            drawable.bounds = bounds
            val file = ExternalStorageHelper.createPhotoPath(context)
            val isSaved = try {
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            } catch (e: Exception) {
                false
            }
            Global.showMessage(if (isSaved) "图片已保存：" + file.absolutePath else "图片保存失败")
        }
        sheet.show()
        return true
    }
}

/** The same for the single photo view. */
class BigPictureLongClickListener(bigPictureView: ShowBigPictureView, context: Context) : BigPictureImageLongClickListener(bigPictureView, context)
