/*
 * Multi-line text form field backed by an EditText. init makes a tap on the whole field focus the
 * editor and toggle the keyboard, and it applies placeholder and maxLength from params. It also
 * adds a watcher that shows or hides the clear button and, for type 1, asks the activity to
 * recalculate. Values are plain strings, and validate checks only the required rule.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 长文本字段类
 */
public class BigatedField extends BaseField {

    public BigatedField(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public BigatedField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * JsonUtil.fromJson runs a second time because this class's field initializers (type,
     * maxValue, minValue, minLength, maxLength, unique) execute after the base constructor and
     * would overwrite whatever the first call assigned. init then needs those values, maxLength in
     * particular.
     */
    public BigatedField(FormActivity activity, JSONObject params,
                        boolean readOnly) {
        super(activity, params, readOnly);
        JsonUtil.fromJson(params, this);
        init();
    }

    @Override
    public int getRes() {
        return R.layout.widget_bigatefield;
    }

    // 取值
    private EditText valueField;
    // 类型，为1时输入变化触发计算公式
    private int type = 0;

    // 字段的最大值
    private double maxValue = -1;
    // 字段的最小值
    private double minValue = -1;
    // 字段的最小长度
    private int minLength = -1;
    // 字段的最大长度
    private int maxLength = -1;

    private boolean unique = false;

    /**
     * Must run after the base constructor, since findViewById needs the layout that initView
     * inflated.
     */
    private void init() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isReadOnly()) {
                    valueField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        valueField = (EditText) findViewById(R.id.field_value);
        if (params.has("placeholder")) {
            try {
                String hint = params.getString("placeholder");
                valueField.setHint(hint);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // -1 means no length limit; otherwise a LengthFilter stops input past maxLength
        // characters, so a maxLength of 200 caps both typing and pasting at 200.
        if (maxLength != -1) {
            // 类似于maxlength，输入最大长度限制
            InputFilter[] filters = new InputFilter[]{
                    new InputFilter.LengthFilter(maxLength)
            };
            valueField.setFilters(filters);
        }
        valueField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the field is editable and non-empty, and this
                // also runs for setText calls made from code.
                if (!isReadOnly() && !s.toString().equals("")) {
                    getClearBtn().setVisibility(VISIBLE);
                } else {
                    getClearBtn().setVisibility(INVISIBLE);
                }
                // Read-only fields never recalculate; editable type 1 fields do unless
                // setValueWithoutCalculate has cleared calculateEnable.
                if (isReadOnly())
                    return;
                if (BigatedField.this.type == 1 && calculateEnable) {
                    activity.calculate(BigatedField.this);
                }
            }
        });

        // Focusability is set from the read-only flag as it stands after construction, and
        // setReadOnly updates it later.
        if (isReadOnly()) {
            getValueField().setFocusable(false);
            getValueField().setFocusableInTouchMode(false);
        } else {
            getValueField().setFocusable(true);
            getValueField().setFocusableInTouchMode(true);
        }
    }

    @Override
    public void reset() {
        getValueField().setText("");
    }

    public EditText getValueField() {
        return valueField;
    }

    public void setValueField(EditText valueField) {
        this.valueField = valueField;
    }

    @Override
    public Object getValue(boolean isJsonForSubmit) {
        // An empty editor gives an empty string rather than null, and isJsonForSubmit does not
        // change the result.
        return ValueUtil.isEmpty(getValueField().getText()) ? ""
                : getValueField().getText().toString();
    }

    @Override
    public void setValue(Object value) {
        if (ValueUtil.isEmpty(value)) {
            // An empty value falls back to the defValue in params only when the activity's view
            // id, lower-cased, contains madd; otherwise the text is cleared.
            if (params.has("defValue") & activity.getViewId().toLowerCase().contains("madd")) {
                try {
                    getValueField().setText(params.getString("defValue"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                getValueField().setText("");
            }
        } else {
            getValueField().setText(value.toString());
        }
    }

    @Override
    public void setValueWithoutCalculate(Object value) {
        // Clearing calculateEnable makes afterTextChanged skip activity.calculate for this
        // setText. It is then set back to true, not to its earlier value. Unlike setValue, empty
        // input never uses defValue.
        calculateEnable = false;
        if (!ValueUtil.isEmpty(value))
            getValueField().setText(value.toString());
        else
            getValueField().setText("");
        calculateEnable = true;
    }

    @Override
    public int getValueType() {
        return VALUETYPEOFSTRING;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // Making the editor unfocusable blocks typing, and hiding the clear button stops a reset
        // through it; turning read-only off shows the button again only when text is present.
        if (readOnly) {
            getValueField().setFocusable(false);
            getValueField().setFocusableInTouchMode(false);
            getClearBtn().setVisibility(INVISIBLE);
        } else {
            getValueField().setFocusable(true);
            getValueField().setFocusableInTouchMode(true);
            if (!getValueField().getText().toString().equals(""))
                getClearBtn().setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean validate() {
        if (!isRequired()) {
            return true;
        }
        // Only the required rule is checked: an empty string from getValue shows the label
        // followed by the donotbeempty message and fails.
        if (required && "".equals(getValue(true).toString())) {
            Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
            return false;
        }
        return true;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
