/*
 * Renders one form field as an EditText whose hint, input mode and length filter come from its
 * JSON description, with the xtype choosing between password, number and multi-line text. The
 * constructor passes the JSON to JsonUtil.fromJson and then runs init, so init reads limits such
 * as maxLength only after that call. A TextWatcher keeps the clear button in step with the text
 * and, for number fields, asks the owning FormActivity to recalculate; setValueWithoutCalculate
 * mutes that path. validate checks required, numeric range, length and, when unique, a server
 * lookup whose outcome is cached in uniqueResult and which calls submit again on success.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class TextAreField extends BaseField {

    private EditText valueField;
    /**
     * Set by init from the xtype; outside init only 1 (number) changes behaviour, turning on the
     * range checks and recalculation.
     */
    private int type = 0;// 0:default 1:Number 2:TextArea/Text 3:Password
    /**
     * For all four bounds, -1 means no limit, and the checks in init and validate skip a bound
     * while it holds -1.
     */
    private double maxValue = -1;
    private double minValue = -1;
    private int minLength = -1;
    private int maxLength = -1;
    /**
     * When true, validate asks the server whether the value already exists before it passes.
     */
    private boolean unique = false;

    public TextAreField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextAreField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextAreField(FormActivity activity, JSONObject params, boolean readOnly) {
        super(activity, params, readOnly);
        JsonUtil.fromJson(params, this);
        init();
    }

    @Override
    public int getRes() {
        return R.layout.widget_textarefield;
    }

    private void init() {
        // Tapping anywhere on the field row focuses the EditText and toggles the soft keyboard,
        // but only while the field is editable.
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isReadOnly()) {
                    valueField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        valueField = (EditText) findViewById(R.id.field_value);
        try {
            // A missing xtype throws here, before the placeholder is read, so such a field gets no
            // hint and no special input type and keeps type 0.
            String xtype = params.getString("xtype");
            if (params.has("placeholder")) {
                String placeholder = params.getString("placeholder");
                valueField.setHint(placeholder);
            }
            // Matching ignores case; an unknown xtype leaves type 0 and the layout's own input
            // settings.
            if ("passwordfield".equals(xtype.toLowerCase())) {
                type = 3;
                valueField.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD|EditorInfo.TYPE_CLASS_TEXT);
            } else if ("numberfield".equals(xtype.toLowerCase())) {
                type = 1;
                valueField.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                // DigitsKeyListener(false, true) accepts digits and a decimal point but no sign
                // character.
                valueField.setKeyListener(new DigitsKeyListener(false, true));
            } else if ("textareafield".equals(xtype.toLowerCase()) || "textfield".equals(xtype.toLowerCase())) {
                type = 2;
                valueField.setSingleLine(false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // LengthFilter truncates typed or pasted input at maxLength characters.
        if (maxLength != -1) {
            InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
            valueField.setFilters(filters);
        }

        valueField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // show the clear button only for editable, non-empty text
                if (!isReadOnly() && !s.toString().equals("")) {
                    getClearBtn().setVisibility(VISIBLE);
                } else {
                    getClearBtn().setVisibility(INVISIBLE);
                }

                // Only number fields feed the form calculation, and calculateEnable lets
                // setValueWithoutCalculate suppress it while it writes text.
                if (!isReadOnly() && type == 1 && calculateEnable) {
                    activity.calculate(TextAreField.this);
                }
            }
        });

        // Read-only fields cannot take focus, so the keyboard does not open for them.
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
    public Object getValue(boolean isSubmit) {
        // Always a string, possibly empty; isSubmit does not change the result.
        return getValueField().getText().toString();
    }

    @Override
    public void setValue(Object value) {
        // An empty value falls back to defValue only while the form is adding a record; otherwise
        // the text is cleared. Each setText fires the TextWatcher, so a number field recalculates
        // here.
        if (ValueUtil.isEmpty(value)) {
            if (params.has("defValue") && activity.isAdd) {
                try {
                    valueField.setText(params.getString("defValue"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                valueField.setText("");
            }
        }
        if (!ValueUtil.isEmpty(value)) {
            getValueField().setText(value.toString());
        }
    }

    @Override
    public void setValueWithoutCalculate(Object value) {
        // The TextWatcher runs synchronously inside setText, so clearing calculateEnable around
        // the write keeps it from calling activity.calculate; the flag is set back to true
        // afterwards.
        calculateEnable = false;
        if (!ValueUtil.isEmpty(value)) {
            getValueField().setText(value.toString());
        } else {
            getValueField().setText("");
        }
        calculateEnable = true;
    }

    @Override
    public int getValueType() {
        return 1;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // Leaving read-only mode shows the clear button again only if there is text.
        if (readOnly) {
            getValueField().setFocusable(false);
            getValueField().setFocusableInTouchMode(false);
            getClearBtn().setVisibility(INVISIBLE);
        } else {
            getValueField().setFocusable(true);
            getValueField().setFocusableInTouchMode(true);
            if (!getValueField().getText().toString().equals("")) {
                getClearBtn().setVisibility(VISIBLE);
            }
        }

    }

    @Override
    public boolean validate() {
        // r stays false on every failure path and while a uniqueness request is pending; only the
        // final else sets it true.
        boolean r = false;
        if (isRequired() && "".equals(getValue(true).toString())) {
            Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
        } else {
            // An empty optional value skips the number range checks.
            if (type == 1 && maxValue != -1d && !"".equals(getValue(true).toString())) {
                try {
                    // For example, with maxValue 100 the text "150" parses to 150.0, fails here
                    // and returns false after the message; text that cannot be parsed returns
                    // false with the number-format message.
                    double value = Double.parseDouble(getValue(true).toString());
                    if (value > maxValue) {
                        Global.showMessage(getLabel() + getContext().getString(R.string.morethanmaxvalue) + maxValue);
                        return r;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Global.showMessage(getContext().getString(R.string.NumberFormatException));
                    return r;
                }
            }
            if (type == 1 && minValue != -1d && !"".equals(getValue(true).toString())) {
                try {
                    double value = Double.parseDouble(getValue(true).toString());
                    if (value < minValue) {
                        Global.showMessage(getLabel() + getContext().getString(R.string.lessthanminvalue) + minValue);
                        return r;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Global.showMessage(getContext().getString(R.string.NumberFormatException));
                    return r;
                }
            }
            // The length and uniqueness checks form one else-if chain, so only the first failing
            // rule shows a message.
            if (minLength != -1 && getValue(true).toString().length() < minLength) {
                Global.showMessage(getLabel() + getContext().getString(R.string.lessthanminlength) + minLength);
            } else if (maxLength != -1 && getValue(true).toString().length() > maxLength) {
                Global.showMessage(getLabel() + getContext().getString(R.string.morethanmaxlength) + maxLength);
            } else if (unique && uniqueResult == 2) {
                Global.showMessage(getLabel() + getContext().getString(R.string.isexist));
            } else if (unique && uniqueResult == 0) {
                // ask the server whether the value is taken; submit again once it is confirmed unique
                CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("uniqueVerify"));
                rp.addQueryStringParameter("fieldName", getName());
                rp.addQueryStringParameter("value", getValue(true).toString());
                rp.addQueryStringParameter("moduleId", ModuleUtil.transformModule(activity.getModule()));
                try {
                    // When the form data carries an id, it is sent along with the field name,
                    // value and module.
                    if (activity.getData() != null && activity.getData().has("id")) {
                        rp.addQueryStringParameter("id", activity.getData().getString("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The request is asynchronous, so validate returns false now; the error path marks
                // the value taken, and the success path marks it unique so a later validate passes
                // this step, then calls activity.submit.
                x.http().post(rp, new CommonHttpCallback(new HttpCallbackListener() {

                    @Override
                    public void onError(int resultCode, String msg) {
                        // Any request error, not only a duplicate, is treated as the value already
                        // existing.
                        uniqueResult = 2;
                        Global.showMessage(getLabel() + getContext().getString(R.string.isexist));
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onSuccess(JSONObject data, int total, String msg) {
                        uniqueResult = 1;
                        activity.submit();
                    }

                }, 0));
            } else {
                r = true;
            }
        }
        return r;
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

    /**
     * Changing type after init affects the range checks and recalculation but not the input type
     * already applied to the EditText.
     */
    public void setType(int type) {
        this.type = type;
    }


}
