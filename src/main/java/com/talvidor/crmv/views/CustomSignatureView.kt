/*
 * A handwritten-signature panel: it inflates its layout into itself and wires a clear button that
 * wipes the drawing, a confirm button that saves the drawing to a file, and a top blank area that
 * hides the panel without a result. On confirm the saved image gets a white background and its
 * path is handed to the callback set by bindSubmitSignature, then the panel hides. showFullScreen
 * repositions the operation bar and the drawing area, and must run after construction because it
 * reads their layout params.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.LanguagesHelper
import java.io.File

/**
 *
 * 自定义手写签名视图
 */
class CustomSignatureView: RelativeLayout {
    //手写画板
    private var handWriteView:GGSignatureView? = null
    //绘图操作面板
    private var operationView:RelativeLayout? = null
    //绘图画板
    private var hauban:RelativeLayout? = null

    //生成手写文件成功回调
    private var submitSignatureHandle:((String)->Unit)?=null
    //构造函数
    constructor(context: Context): super(context) {
        initLayout(context)
    }

    //构造函数
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initLayout(context)
    }

    //初始化视图
    private fun initLayout(context: Context) {
        //将xml布局加载到当前的ViewGroup中
        LayoutInflater.from(context).inflate(
            R.layout.custom_signature_view,
                this)

        //绑定视图成员变量
        handWriteView = findViewById<GGSignatureView>(R.id.hand_write_view)

        // Both panels are looked up once here; showFullScreen reads operationView but looks the
        // drawing area up again by id.
        operationView = findViewById<RelativeLayout>(R.id.operationView)
        hauban = findViewById<RelativeLayout>(R.id.huabanView)
        //清空按钮点击事件
        findViewById<View>(R.id.clear_text_view)?.let {
            if (it is TextView) it else null
        }?.let {
            it.text = LanguagesHelper.operationClear
            it.setOnClickListener(object : OnClickListener{
                override fun onClick(v: View?) {
                    handWriteView?.clear()
                }
            })
        }
        //确认按钮点击事件
        findViewById<View>(R.id.confirm_text_view)?.let {
            if (it is TextView) it else null
        }?.let {
            //设置文字
            it.text = LanguagesHelper.operationConfirm

            it.setOnClickListener(object : OnClickListener{
                override fun onClick(v: View?) {
                    // A signature that could not be saved is not handed on; the view stays open.
                    // A white background is drawn into the image before it is handed on.
                    val bitmapFile: File = handWriteView?.getBitmapFile()
                            ?: return Global.showMessage(LanguagesHelper.errorOperationFailure)
                    FileHelper.drawWhiteBgToImage(bitmapFile)
                    // The callback receives the file path wrapped in a JSON-style array, so a file
                    // /a/s.png arrives as [{"localPath":"/a/s.png"}].
                    submitSignatureHandle?.invoke("[{\"localPath\":\""+bitmapFile+"\"}]")
                    visibility = View.GONE
                }
            })
        }
        //空白区域点击事件
        findViewById<View>(R.id.top_space_view)?.let {
            if (it is View) it else  null
        }?.let {
            it.setOnClickListener(object : OnClickListener{
                override fun onClick(v: View?) {
                    // Hides without calling the submit callback, so the caller gets no signal that
                    // nothing was signed.
                    visibility = View.GONE
                }
            })
        }
    }

    //设置为全屏模式
    fun showFullScreen() {
        operationView?.layoutParams?.let{
            // New RelativeLayout.LayoutParams keep only width and height, so any alignment rules
            // from the XML are dropped and the bar sits at the margins given here; if the bar has
            // no layout params, a NullPointerException is thrown.
            operationView?.layoutParams = RelativeLayout.LayoutParams(it.width, it.height).apply {
                leftMargin = 0f.pxi
                topMargin = 40f.pxi
            }
        } ?: throw  NullPointerException()

        findViewById<RelativeLayout>(R.id.huabanView)?.layoutParams?.let{
            // The drawing area keeps its width but fills the parent's height, starting 80 dp down,
            // below the bar placed at 40 dp.
            findViewById<RelativeLayout>(R.id.huabanView)?.layoutParams = RelativeLayout.LayoutParams(it.width, RelativeLayout.LayoutParams.MATCH_PARENT).apply {
                leftMargin = 0f.pxi
                topMargin = 80f.pxi
                bottomMargin = 0f.pxi
            }
        }?:throw  NullPointerException()
    }
    //系统获取签名文件成功回调
    fun bindSubmitSignature(handle: (String)->Unit) {
        submitSignatureHandle = handle
    }

    //转换dp为px单位，并取整数
    private val Float.pxi:Int
        get() = DeviceHelper.getPixel(context, this)
}
