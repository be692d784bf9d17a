package com.talvidor.crmv.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.talvidor.crmv.R;
import com.talvidor.crmv.listener.OnDatePickerOkListener;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A bottom popup with a date wheel and, unless the field type names no time (e.g. "datefield"),
 * a 24-hour time wheel. Confirm closes it and hands the chosen date to the listener.
 */
public class DatePicker extends PopupWindow {

    private final android.widget.DatePicker datePicker;
    private final TimePicker timePicker;

    public DatePicker(Context context, final OnDatePickerOkListener listener, String type) {
        super(LayoutInflater.from(context).inflate(R.layout.widget_date_picker, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = getContentView();
        datePicker = (android.widget.DatePicker) view.findViewById(R.id.date_picker);
        timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        if (type != null && !type.toLowerCase().contains("time")) {
            timePicker.setVisibility(View.GONE);
        }
        view.findViewById(R.id.confirm_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                boolean time = timePicker.getVisibility() == View.VISIBLE;
                listener.OnDatePickerOk(new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        time ? timePicker.getCurrentHour() : 0, time ? timePicker.getCurrentMinute() : 0).getTime());
            }
        });
    }

    public void setValue(Date value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }
}
