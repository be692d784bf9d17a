/*
 * Shows a boolean form field as a Switch inside a clickable row, and reads and writes its checked
 * state as the field value. The constructor passes the JSON description to JsonUtil.fromJson and
 * then runs init, which wires the row click and sets focus and clickability from the read-only
 * flag; setReadOnly applies the same settings again later.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONObject;

public class ToggleField extends BaseField {
    
    private Switch valueField;

    public ToggleField(FormActivity activity, JSONObject params, boolean readOnly) {
        super(activity, params, readOnly);
        JsonUtil.fromJson(params, this);
        init();
    }

    public ToggleField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getRes() {
        return R.layout.widget_togglefield;
    }

    private void init() {
        valueField = (Switch) findViewById(R.id.field_value);

        // Tapping the row flips the switch, but only while the field is editable.
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isReadOnly())
                    valueField.setChecked(!valueField.isChecked());
            }
        });

        if (isReadOnly()) {
            getValueField().setFocusable(false);
            getValueField().setFocusableInTouchMode(false);
            // Clearing clickable also blocks direct taps on the Switch itself in read-only mode.
            getValueField().setClickable(false);
        } else {
            getValueField().setFocusable(true);
            getValueField().setFocusableInTouchMode(true);
            getValueField().setClickable(true);
        }
    }

    @Override
    public void reset() {
        getValueField().setChecked(false);
    }

    public Switch getValueField() {
        return valueField;
    }

    public void setValueField(Switch valueField) {
        this.valueField = valueField;
    }

    @Override
    public Object getValue(boolean isSubmit) {
        // Returns a Boolean taken from the checked state, so it is never null.
        return getValueField().isChecked();
    }

    @Override
    public void setValue(Object value) {
        // Booleans are used as given, and strings go through Boolean.parseBoolean, so "TRUE"
        // checks the switch while any other text such as "1" unchecks it. Other non-empty types
        // leave the state unchanged, and an empty value unchecks the switch.
        if (!ValueUtil.isEmpty(value)) {
            if (value instanceof Boolean) {
                getValueField().setChecked((Boolean) value);
            } else if (value instanceof String) {
                getValueField().setChecked(Boolean.parseBoolean(value.toString()));
            }
        } else {
            getValueField().setChecked(false);
        }
    }

    @Override
    public int getValueType() {
        return 1;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if (isReadOnly()) {
            getValueField().setFocusable(false);
            getValueField().setFocusableInTouchMode(false);
            getValueField().setClickable(false);
        } else {
            getValueField().setFocusable(true);
            getValueField().setFocusableInTouchMode(true);
            getValueField().setClickable(true);
        }
    }

    @Override
    public boolean validate() {
        if (isRequired() && "".equals(getValue(true).toString())) {
            Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
        } else {
            return true;
        }
        return false;
    }

}
