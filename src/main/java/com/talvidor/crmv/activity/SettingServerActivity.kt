/*
 * Lets the user set the server address the app talks to, either by typing one or by picking one
 * from a saved history. A candidate is checked with a POST to its "login/check" path while a wait
 * dialog shows. Only a successful check stores the address in UrlHelper and the shared
 * preferences, moves it to the head of the history, returns RESULT_OK and closes the screen. The
 * history panel shows only while the address field has focus, and its height follows the number of
 * saved entries.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.WbwyApp
import com.talvidor.crmv.adapter.SettingServerHistoryListAdapter
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ListenerKeyboardConstraintLayout
import com.talvidor.crmv.widget.WaitDialog
import kotlin.math.min

class SettingServerActivity : Activity() {

    private var rootLayout: ListenerKeyboardConstraintLayout? = null

    private var titleView: CustomTitleView? = null

    private var serverEditText: EditText? = null

    private var deleteImageView: ImageView? = null

    private var confirmTextView: TextView? = null

    private var historyLayout: LinearLayout? = null

    private var historyListView: ListView? = null

    private var clearHistoryTextView: TextView? = null

    /**
     * In-memory copy of the saved history; click positions index into it, so it must match the
     * list the adapter was given.
     */
    private var historyServerList: List<String> = emptyList()

    private val titleViewBackHandle: () -> Unit = { onBackPressed() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_server)
        initInjectViews()
        initEnterData()
        initRootLayout()
        initTitleView()
        initServerEditText()
        initConfirmTextView()
        initHistoryLayout()
    }

    private fun initInjectViews() {
        rootLayout = findViewById<View>(R.id.root_layout) as? ListenerKeyboardConstraintLayout
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        serverEditText = findViewById<View>(R.id.server_edit_text) as? EditText
        deleteImageView = findViewById<View>(R.id.delete_image_view) as? ImageView
        confirmTextView = findViewById<View>(R.id.confirm_text_view) as? TextView
        historyLayout = findViewById<View>(R.id.history_layout) as? LinearLayout
        historyListView = findViewById<View>(R.id.history_list_view) as? ListView
        clearHistoryTextView = findViewById<View>(R.id.clear_history_text_view) as? TextView
    }

    private fun initEnterData() {

    }

    private fun initRootLayout() {
        rootLayout?.setOnKeyboardListener(object : ListenerKeyboardConstraintLayout.OnKeyboardListener {
            override fun popUpKeyboard() {

            }

            // Clearing focus here triggers the focus listener, which hides the history panel and
            // the soft keyboard.
            override fun pickUpKeyboard() {
                serverEditText?.clearFocus()
            }
        })
    }

    private fun initTitleView() {
        titleView?.setTitle("设置服务器")
        titleView?.bindBack(titleViewBackHandle)
    }

    private fun initServerEditText() {
        serverEditText?.setText(UrlHelper.serviceAddress)
        serverEditText?.setOnFocusChangeListener { v, hasFocus ->
            historyLayout?.visibility = if (hasFocus) View.VISIBLE else View.GONE
            if (hasFocus) return@setOnFocusChangeListener
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(v.windowToken, 0)
        }
        // Any editor action, whatever its id, ends editing by clearing focus and is reported as
        // handled.
        serverEditText?.setOnEditorActionListener { _, _, _ ->
            serverEditText?.clearFocus()
            true
        }
        deleteImageView?.setOnClickListener {
            serverEditText?.setText("")
        }
    }

    private fun initConfirmTextView() {
        confirmTextView?.setOnClickListener {
            val server = serverEditText?.text.toString()
            if (server.isEmpty()) {
                Global.showMessage("服务器不可用!")
                return@setOnClickListener
            }
            // Only typed text goes through polishingAddress; history entries reach validateServer
            // as stored.
            validateServer(UrlHelper.polishingAddress(server))
        }
    }

    private fun initHistoryLayout() {
        historyServerList = SharedPreferencesHelper.getHistoryServer(this) ?: emptyList()
        refreshHistoryListView()
        historyListView?.setOnItemClickListener { _, _, position, _ ->
            if (historyServerList.size <= position) return@setOnItemClickListener
            validateServer(historyServerList[position])
        }
        clearHistoryTextView?.setOnClickListener {
            // Clears both the in-memory list and the stored one, then redraws so the list
            // collapses to zero height.
            historyServerList = emptyList()
            SharedPreferencesHelper.putHistoryServer(this, emptyList())
            refreshHistoryListView()
        }
    }

    private fun refreshHistoryListView() {
        // 40 dp per row, capped at 200 dp: 3 entries give 120 dp, and 5 or more give 200 dp.
        val heightDp = min(historyServerList.size * 40, 200).toFloat()
        val layoutParams = historyListView?.layoutParams
        layoutParams?.height = DeviceHelper.getPixel(this, heightDp)
        historyListView?.layoutParams = layoutParams
        historyListView?.adapter = SettingServerHistoryListAdapter(this, historyServerList)
    }

    private fun validateServer(serverAddress: String) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // The path is appended directly, so the resulting URL is well formed only if the address
        // ends with a slash.
        HttpRequestHelper.requestOfPost("${serverAddress}login/check", null) { success, data ->
            waitDialog.dismiss()
            if (success) {
                UrlHelper.serviceAddress = serverAddress
                // Addresses containing this host text also set the app-wide isZHLD flag; nothing
                // here sets it back to false.
                if (serverAddress.contains("partner.example"))
                    WbwyApp.getInstance().isZHLD = true
                SharedPreferencesHelper.putServiceAddress(this, serverAddress)
                val mutableHistoryServerList = historyServerList.toMutableList()
                // Removing an existing copy before inserting at index 0 keeps entries unique and
                // moves a reused address to the front: validating b turns [a, b, c] into [b, a,
                // c].
                if (mutableHistoryServerList.contains(serverAddress))
                    mutableHistoryServerList.remove(serverAddress)
                mutableHistoryServerList.add(0, serverAddress)
                SharedPreferencesHelper.putHistoryServer(this, mutableHistoryServerList)
                setResult(Activity.RESULT_OK)
                finish()
                return@requestOfPost
            }
            // On failure the screen stays open, shows the response's "msg" and stores nothing.
            Global.showMessage(data.parseString("msg"))
        }
    }

}
