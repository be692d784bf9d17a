package com.talvidor.crmv.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talvidor.crmv.R;

/**
 * A small window with a spinner and an optional message, shown while a request runs.
 */
public class WaitDialog extends Dialog {

    /**
     * An empty message shows the spinner alone. The dialog is not shown yet.
     */
    public WaitDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wait_dialog);
        TextView messageView = (TextView) findViewById(R.id.wait_dialog_message_text_view);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        setCanceledOnTouchOutside(false);
    }

    public static WaitDialog showProgressDialog(Context context, String message) {
        return showProgressDialog(context, message, true, false);
    }

    public static WaitDialog showProgressDialog(Context context, String message, boolean cancelable, boolean canceledOnTouchOutside) {
        WaitDialog dialog = new WaitDialog(context, message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
        return dialog;
    }
}
