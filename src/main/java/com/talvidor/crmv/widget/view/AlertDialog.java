package com.talvidor.crmv.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talvidor.crmv.R;

/**
 * A confirm window with a title, a message and up to two buttons:
 * {@code new AlertDialog(context).builder().setTitle(..).setMsg(..).setPositiveButton(text, listener).show()}.
 * A button runs its listener and closes the window.
 */
public class AlertDialog {
    private final Context context;
    private Dialog dialog;
    private TextView titleView;
    private TextView msgView;
    private TextView negativeView;
    private TextView positiveView;
    private View buttonLine;
    private boolean hasPositive;
    private boolean hasNegative;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_alert_dialog, null);
        titleView = (TextView) view.findViewById(R.id.alert_title_text_view);
        msgView = (TextView) view.findViewById(R.id.alert_msg_text_view);
        negativeView = (TextView) view.findViewById(R.id.alert_negative_text_view);
        positiveView = (TextView) view.findViewById(R.id.alert_positive_text_view);
        buttonLine = view.findViewById(R.id.alert_button_line);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return this;
    }

    public AlertDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        msgView.setText(msg);
        return this;
    }

    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        hasPositive = true;
        bindButton(positiveView, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        hasNegative = true;
        bindButton(negativeView, text, listener);
        return this;
    }

    private void bindButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(v);
                dialog.dismiss();
            }
        });
    }

    /**
     * Without any button set, a single "确定" closes the window.
     */
    public void show() {
        if (!hasPositive && !hasNegative) setPositiveButton("确定", null);
        buttonLine.setVisibility(hasPositive && hasNegative ? View.VISIBLE : View.GONE);
        dialog.show();
    }
}
