// Stand-in for Android-PickerView's TimePickerView: a dialog with a NumberPicker per shown field
// (year, month, day, hour, minute, second), cancel and confirm; confirm hands the chosen date to the listener.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int[][] RANGES = {{1900, 2100}, {1, 12}, {1, 31}, {0, 23}, {0, 59}, {0, 59}};
    private final TimePickerBuilder mBuilder;
    private final Calendar mCalendar;
    private final NumberPicker[] mPickers = new NumberPicker[6];
    private final Dialog mDialog;
    private final LinearLayout mContainer;

    public TimePickerView(TimePickerBuilder builder) {
        mBuilder = builder;
        mCalendar = Calendar.getInstance(); // the wheels start at the given date's fields (in its zone) and are read back in the device's zone
        if (builder.date != null) for (int field : FIELDS) mCalendar.set(field, builder.date.get(field));
        mDialog = new Dialog(builder.context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContainer = new LinearLayout(builder.context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(builder.context);
        Button cancel = new Button(builder.context), ok = new Button(builder.context);
        cancel.setText("取消");
        ok.setText("确定");
        bar.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mContainer.addView(bar);
        LinearLayout wheels = new LinearLayout(builder.context);
        wheels.setGravity(Gravity.CENTER);
        for (int i = 0; i < 6; i++) {
            NumberPicker p = mPickers[i] = new NumberPicker(builder.context);
            p.setMinValue(RANGES[i][0]);
            p.setMaxValue(RANGES[i][1]);
            p.setValue(mCalendar.get(FIELDS[i]) + (i == 1 ? 1 : 0));
            if (i < builder.type.length && builder.type[i]) wheels.addView(p);
            p.setOnValueChangedListener((picker, oldVal, newVal) -> {
                readPickers();
                if (mBuilder.changeListener != null) mBuilder.changeListener.onTimeSelectChanged(mCalendar.getTime());
            });
        }
        mPickers[2].setMaxValue(mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        mContainer.addView(wheels);
        FrameLayout root = new FrameLayout(builder.context);
        root.addView(mContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mDialog.setContentView(root);
        cancel.setOnClickListener(v -> {
            if (mBuilder.cancelListener != null) mBuilder.cancelListener.onClick(v);
            mDialog.dismiss();
        });
        ok.setOnClickListener(v -> {
            readPickers();
            mDialog.dismiss();
            if (mBuilder.selectListener != null) mBuilder.selectListener.onTimeSelect(mCalendar.getTime(), v);
        });
    }

    /** Copies the wheels into the calendar (hidden wheels keep the start date's value), keeping the day within the month. */
    private void readPickers() {
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 6; i++) if (i != 2) mCalendar.set(FIELDS[i], mPickers[i].getValue() - (i == 1 ? 1 : 0));
        int max = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mPickers[2].setMaxValue(max);
        mCalendar.set(Calendar.DAY_OF_MONTH, Math.min(mPickers[2].getValue(), max));
    }

    public Dialog getDialog() { return mDialog; }

    public ViewGroup getDialogContainerLayout() { return mContainer; }

    public void show() { mDialog.show(); }
}
