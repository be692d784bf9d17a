/*
 * Captures finger-drawn strokes as a signature. The stroke in progress lives in mPath and is drawn
 * live. On ACTION_UP it is painted into the off-screen bitmap mCacheBitmap, which onSizeChanged
 * sizes to the view. onDraw paints that bitmap and then the live path. The first touch wipes the
 * bitmap once, clear() wipes it on demand, and the bitmap can be exported as PNG bytes or written
 * to a file. The lateinit canvas and bitmap exist only after the first onSizeChanged, so touches,
 * drawing, clear and export all depend on layout having happened.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.talvidor.crmv.helper.ExternalStorageHelper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class GGSignatureView : View {
    private val mGesturePaint = Paint()
    private val mTextPaint = Paint()
    /**
     * mX and mY hold the last touch point, which becomes the start of the next curve segment in
     * touchMove.
     */
    private var mX: Float = 0.toFloat()
    private var mY: Float = 0.toFloat()
    /**
     * This stays false until the first ACTION_DOWN, which wipes the cache once and sets it to
     * true. Because the property is public, a caller can set it back to false to get another wipe
     * on the next touch.
     */
    var hintTextIsClear: Boolean = false
    private val mPath = Path()
    /**
     * Accessing either lateinit field before onSizeChanged throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mCacheCanvas: Canvas
    private lateinit var mCacheBitmap: Bitmap

    constructor(context: Context) : super(context) {
        mGesturePaint.isAntiAlias = true
        mGesturePaint.style = Paint.Style.STROKE
        mGesturePaint.strokeWidth = 10f
        mGesturePaint.color = Color.BLACK

        mTextPaint.isAntiAlias = true
        mTextPaint.textSize = 120f
        mTextPaint.color = Color.parseColor("#cccccc")
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mGesturePaint.isAntiAlias = true
        mGesturePaint.style = Paint.Style.STROKE
        mGesturePaint.strokeWidth = 10f
        mGesturePaint.color = Color.BLACK

        mTextPaint.isAntiAlias = true
        mTextPaint.textSize = 120f
        mTextPaint.color = Color.parseColor("#cccccc")
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mGesturePaint.isAntiAlias = true
        mGesturePaint.style = Paint.Style.STROKE
        mGesturePaint.strokeWidth = 10f
        mGesturePaint.color = Color.BLACK

        mTextPaint.isAntiAlias = true
        mTextPaint.textSize = 120f
        mTextPaint.color = Color.parseColor("#cccccc")
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A fresh bitmap is made on every size change, so strokes drawn before a resize are not
        // carried over. ARGB_8888 keeps the background transparent.
        mCacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        mCacheCanvas = Canvas(mCacheBitmap)
        mCacheCanvas.drawColor(Color.TRANSPARENT)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event matches no branch but still reaches invalidate. Returning true claims the
        // gesture, so MOVE and UP events keep arriving after DOWN.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDown(event)
            }
            MotionEvent.ACTION_MOVE -> {
                touchMove(event)
            }
            MotionEvent.ACTION_UP -> {
                // The finished stroke is committed to the bitmap, and the path is then reset so
                // onDraw does not paint it a second time over the committed copy.
                mCacheCanvas.drawPath(mPath, mGesturePaint)
                mPath.reset()
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The bitmap is drawn first and the live path on top, so the stroke being drawn appears
        // above earlier ones.
        canvas?.drawBitmap(mCacheBitmap, 0f, 0f, mGesturePaint)
        canvas?.drawPath(mPath, mGesturePaint)
    }

    private fun touchDown(event: MotionEvent?) {
        if (!this.hintTextIsClear) {
            this.clear()
            hintTextIsClear = true
        }
        // Any leftover path from a gesture that ended without ACTION_UP is dropped here.
        mPath.reset()

        val x = event?.x ?: 0f
        val y = event?.y ?: 0f

        mX = x
        mY = y
        mPath.moveTo(x, y)
    }

    private fun touchMove(event: MotionEvent?) {
        val x = event?.x ?: 0f
        val y = event?.y ?: 0f

        val previousX = mX
        val previousY = mY

        // The control point equals the segment's start, so each segment is a straight line to (x,
        // y). For example, after a DOWN at (10,10), a move to (20,15) adds a line from (10,10) to
        // (20,15).
        mPath.quadTo(previousX, previousY, x, y)

        mX = x
        mY = y
    }

    public fun clear() {
        // CLEAR mode sets every pixel to fully transparent. The live mPath is left untouched.
        mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        invalidate()
    }

    public fun getBitMap(): Bitmap {
        // This returns the view's own cache bitmap, not a copy, so later strokes or clear() change
        // it, and it excludes any stroke still in progress.
        return this.mCacheBitmap
    }

    public fun getBitmapFile(): File?{
        // After an IOException there is no whole image, so null is returned.
        var file = ExternalStorageHelper.createPhotoPath(context)
        val fos = FileOutputStream(file)
        try {
            // use closes the stream even when write throws, before the catch returns null.
            fos.use {
                // needRecycle is false because this is the live cache bitmap that onDraw keeps
                // drawing.
                fos.write(bmpToByteArray(getBitMap(), false))
                fos.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
       return file
    }

    /**
     * 将bitmap转成bytearray
     * @param needRecycle true：转换后回收bmp
     */
    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        // PNG is lossless and ignores the quality value, and it keeps the transparent background
        // of the signature.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) {
            bmp.recycle()
        }

        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }
}
