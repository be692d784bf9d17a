// Stand-in for zhangphil iosdialog's AlertDialog: a dialog with title, message and up to two buttons,
// laid out in code; a button runs its listener and closes the dialog.
package zhangphil.iosdialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertDialog {
    private final Context mContext;
    private Dialog mDialog;
    private TextView mTitle, mMsg;
    private LinearLayout mButtons;

    public AlertDialog(Context context) {
        mContext = context;
    }

    public AlertDialog builder() {
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        mTitle = new TextView(mContext);
        mTitle.setTextSize(18);
        mMsg = new TextView(mContext);
        mMsg.setTextSize(16);
        for (TextView t : new TextView[]{mTitle, mMsg}) {
            t.setGravity(Gravity.CENTER);
            t.setVisibility(View.GONE);
            root.addView(t);
        }
        mButtons = new LinearLayout(mContext);
        root.addView(mButtons);
        mDialog.setContentView(root);
        return this;
    }

    public AlertDialog setTitle(String title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        mMsg.setText(msg);
        mMsg.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    /** The negative button sits left of the positive one. */
    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        return addButton(text, listener, 0);
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        return addButton(text, listener, mButtons.getChildCount());
    }

    private AlertDialog addButton(String text, final View.OnClickListener listener, int index) {
        Button b = new Button(mContext);
        b.setText(text);
        b.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
            mDialog.dismiss();
        });
        mButtons.addView(b, index, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return this;
    }

    public void show() {
        mDialog.show();
    }
}
