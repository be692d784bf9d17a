// Stand-in for zhangphil iosdialog's ActionSheetDialog: a bottom sheet with an optional title, a list of
// items and a cancel item, laid out in code; an item closes the sheet and tells its listener its index.
package zhangphil.iosdialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionSheetDialog {
    public enum SheetItemColor {
        Blue(Color.rgb(3, 122, 255));
        final int color;

        SheetItemColor(int color) { this.color = color; }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private final Context mContext;
    private Dialog mDialog;
    private TextView mTitle;
    private LinearLayout mItems;

    public ActionSheetDialog(Context context) {
        mContext = context;
    }

    public ActionSheetDialog builder() {
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        mTitle = item(null, Color.GRAY);
        mTitle.setVisibility(View.GONE);
        root.addView(mTitle);
        mItems = new LinearLayout(mContext);
        mItems.setOrientation(LinearLayout.VERTICAL);
        root.addView(mItems);
        TextView cancel = item("取消", Color.BLACK);
        cancel.setOnClickListener(v -> mDialog.dismiss());
        root.addView(cancel);
        mDialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Window w = mDialog.getWindow();
        if (w != null) w.setGravity(Gravity.BOTTOM);
        return this;
    }

    private TextView item(String text, int color) {
        TextView t = new TextView(mContext);
        int pad = (int) (14 * mContext.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(17);
        t.setTextColor(color);
        t.setText(text);
        return t;
    }

    public ActionSheetDialog setTitle(String title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /** Items are numbered from 0 in the order they are added. */
    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
        final int which = mItems.getChildCount();
        TextView t = item(text, (color != null ? color : SheetItemColor.Blue).color);
        t.setOnClickListener(v -> {
            mDialog.dismiss();
            if (listener != null) listener.onClick(which);
        });
        mItems.addView(t);
        return this;
    }

    public void show() {
        mDialog.show();
    }
}
