/*
 * A LinearLayout that carries three public string-keyed maps, two of BaseField and one of String,
 * for other code to fill and read. It adds nothing beyond the three standard view constructors.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class FieldSet extends LinearLayout {

    public Map<String, BaseField> fields = new HashMap<String, BaseField>();

    public Map<String, String> initName = new HashMap<String, String>();

    public Map<String, BaseField> photo = new HashMap<>();


    public FieldSet(Context context) {
        super(context);
    }

    public FieldSet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldSet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
