package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/** The province spinner of the city field. */
public class MySpinner extends Spinner {
    public MySpinner(Context context) {
        super(context);
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
