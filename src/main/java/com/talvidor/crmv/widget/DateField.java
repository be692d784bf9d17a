/*
 * A form field that holds one date, lets the user pick it from a popup picker at the bottom of the
 * screen, checks the pick against configured range rules, and then feeds the shown date into
 * configured formulas whose results are written into other fields of the same form. The
 * constructor copies the JSON params and wires the listeners through init. OnDatePickerOk stores
 * the pick after each passing range rule and clears the text at the first failing one. setValue
 * updates the text and, for an editable field that is not empty, runs caculateDateField. That step
 * fetches any [[...]] coefficients over HTTP before caculateAndSetValueFinal evaluates the
 * finished text with a Rhino script engine. The flag field carries a failed range check from
 * OnDatePickerOk into validate.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.OnDatePickerOkListener;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class DateField extends BaseField implements OnDatePickerOkListener {

    /**
     * The date last stored by setValue, starting at construction time. getValue returns it only
     * while the text view shows something, so clearing the text empties the field without
     * resetting this.
     */
    private Date value = new Date();
    private DatePicker picker;
    private TextView valueField;
    private ImageView clear;
    private SimpleDateFormat dateFormat;

    /**
     * Set to true when the last picked date broke a range rule and to false when a rule accepted
     * it; validate rejects the field while it is true.
     */
    private boolean flag = false;
    private boolean isCurrentDate;
    private String pageType;
    /**
     * The view the picker pops up over; a touch-down on it closes an open picker.
     */
    private View parent;

    /**
     * Counts the formulas of one caculateDateField run that have finished, meaning all their
     * coefficient requests were answered or they had none. When it reaches the formula count, the
     * wait dialog is hidden. It is reset to 0 at the start of every run.
     */
    private int coefficientindex = 0;
    /**
     * Wait dialog shown while coefficient requests are pending; it is created once and reused
     * across runs.
     */
    private WaitDialog dialog;

    /**
     * Copies the JSON params into matching members via JsonUtil, then stores parent and the edit
     * mode before init. init reads the edit mode directly and uses parent in its click handler.
     */
    public DateField(FormActivity activity, JSONObject params, boolean isReadOnly, View parent, boolean isManyViewEdit) {
        super(activity, params, isReadOnly);
        JsonUtil.fromJson(params, this);
        this.parent = parent;
        this.isManyViewEdit = isManyViewEdit;

        init();
    }

    /**
     * The layout-inflation constructors only pass through to BaseField and skip init, so no
     * listeners, date format or picker get set up.
     */
    public DateField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DateField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void init() {

        // The dateFormat param uses single-letter tokens that are expanded into a SimpleDateFormat
        // pattern. A missing or unreadable param falls back to Global.DATEFORMAT.
        if (params.has("dateFormat")) {
            try {
                // Example: "Y-m-d H:i:s" becomes "yyyy-MM-dd HH:mm:ss". The order matters: "m"
                // turns into "MM" before "i" turns into "mm", otherwise the minute letters would
                // be rewritten as months.
                String format = params.getString("dateFormat").replace("Y", "yyyy").replace("m", "MM").replace("d", "dd")
                        .replace("H", "HH").replace("i", "mm").replace("s", "ss");
                dateFormat = new SimpleDateFormat(format);
            } catch (JSONException e) {
                e.printStackTrace();
                dateFormat = Global.DATEFORMAT;
            }
        } else {
            dateFormat = Global.DATEFORMAT;
        }

        // isCurrentDate makes an empty value show the current time while the form is adding a
        // record (see setValue).
        if (params.has("isCurrentDate")) {
            try {
                isCurrentDate = params.getBoolean("isCurrentDate");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (params.has("pageType")) {
            try {
                pageType = params.getString("pageType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        valueField = (TextView) findViewById(R.id.field_value);
        clear = (ImageView) findViewById(R.id.button_clear);
        // Clearing only hides and empties the text and restores the large label with its 12dp top
        // padding. The stored Date stays, but getValue reports empty because it checks the text.
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int px = Global.dip2px(activity, 12);
                labelView.setPadding(0, px, 0, 0);
                valueField.setText("");
                clear.setVisibility(View.GONE);
            }
        });
        // The text view cannot take focus, so taps reach the field's click listener and no
        // keyboard opens.
        getValueField().setFocusable(false);
        getValueField().setFocusableInTouchMode(false);

        final DateField field1 = this;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                valueField.performClick();
                if (!isReadOnly()) {
                    // The picker is created on the first tap and reused after that; it is seeded
                    // with the stored date, or with now if there is none.
                    if (picker == null) {
                        picker = new DatePicker(getContext(), field1, pageType);
                    }
                    if (value != null) {
                        picker.setValue(value);
                    } else {
                        picker.setValue(new Date());
                    }

                    // Each tap installs a fresh touch listener on parent that closes an open
                    // picker on touch-down. Returning false lets parent still handle the touch
                    // normally.
                    parent.setOnTouchListener(new OnTouchListener() {

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {

                            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                                if (picker != null && picker.isShowing()) {
                                    picker.dismiss();
                                }
                            }
                            return false;
                        }
                    });
                    picker.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                }
            }
        });
        // The select arrow is hidden for read-only fields, whose taps also open no picker.
        ImageView select = (ImageView) findViewById(R.id.select);
        if (isReadOnly()) {
            select.setVisibility(View.GONE);
        }
        // In multi-record edit mode an extra toggle button is shown only for optional fields;
        // required fields hide it.
        if (isManyViewEdit) {
            manyViewButton = (TextView) findViewById(R.id.field_item_button);
            if (required) {
                manyViewButton.setVisibility(View.GONE);
            } else {
                manyViewButton.setVisibility(View.VISIBLE);
            }

            // Each tap flips isManyViewButtonClicked. The button gets the selected style with
            // orange text when the flag turns on, and the plain style with black text when it
            // turns off.
            manyViewButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isManyViewButtonClicked) {
                        manyViewButton.setBackgroundResource(R.drawable.btn_select);
                        manyViewButton.setTextColor(Color.rgb(252, 134, 99));
                    } else {
                        manyViewButton.setBackgroundResource(R.drawable.btn_manager);
                        manyViewButton.setTextColor(Color.rgb(0, 0, 0));
                    }
                    isManyViewButtonClicked = isManyViewButtonClicked ? false : true;
                }
            });

        }

    }


    /**
     * With no range rules the picked date is stored directly. Otherwise each rule passes picked
     * minus reference time to compareTime. A rule with an unknown linkageType does nothing, so if
     * no rule passes the date is never stored. A rule missing linkageType or opt throws
     * JSONException, which is logged, and that rule is skipped.
     */
    @Override
    public void OnDatePickerOk(Date value) {
        JSONArray range = getRange();
        if (range != null) {
            for (int i = 0; i < range.length(); i++) {
                JSONObject obj = null;
                try {
                    obj = range.getJSONObject(i);
                    String linkageType = obj.getString("linkageType");
                    String opt = obj.getString("opt");
                    String valuetime;
                    Date date1;
                    long result;
                    switch (linkageType) {

                        case "currentDate":
                            // currentDate compares against the moment of the pick; for example,
                            // opt "ge" accepts a picked time not earlier than now and rejects a
                            // past one.
                            Date date = new Date(System.currentTimeMillis());
                            result = value.getTime() - date.getTime();
                            if (compareTime(opt, result)) {
                                flag = false;
                                setValue(value);
                            } else {
                                flag = true;
                                getValueField().setText("");
                                Toast.makeText(activity, "请输入正确的" + getLabel(), Toast.LENGTH_SHORT).show();
                                // Returning at the first failure skips all later rules, but any
                                // earlier passing rule has already stored the date.
                                return;
                            }
                            break;
                        case "fixDate":
                            valuetime = obj.getString("value");
                            // fixDate reads a fixed reference in yyyy-MM-dd HH:mm:ss. If the value
                            // fails to parse, the rule is skipped without storing or rejecting
                            // anything.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                date1 = sdf.parse(valuetime);
                                result = value.getTime() - date1.getTime();
                                if (compareTime(opt, result)) {
                                    flag = false;
                                    setValue(value);
                                } else {
                                    flag = true;
                                    getValueField().setText("");
                                    Toast.makeText(activity, "请输入正确的" + getLabel(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "dateField":
                            // dateField compares against another field on the form named by
                            // linkageField; the lookup result is cast to DateField.
                            String st = obj.getString("linkageField");
                            Map<String, BaseField> fieldMap = this.activity.getfield();
                            if (st != null) {
                                DateField dateField = (DateField) fieldMap.get(st);
                                if (dateField != null) {
                                    // An empty linked field returns "" from getValue, so there is
                                    // nothing to compare against and the pick is accepted.
                                    if (!(dateField.getValue(true) instanceof Date)) {
                                        flag = false;
                                        setValue(value);
                                        break;
                                    }
                                    Date linkedDate = (Date) dateField.getValue(true);
                                    result = value.getTime() - linkedDate.getTime();
                                    if (compareTime(opt, result)) {
                                        flag = false;
                                        setValue(value);
                                    } else {
                                        flag = true;
                                        getValueField().setText("");
                                        Toast.makeText(activity, "请输入正确的" + getLabel(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } else {
                                    // A linkageField that names no field on the form shows a
                                    // rule-error toast, but neither stores nor rejects the pick.
                                    Toast.makeText(activity, "日期规则错误", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(activity, "日期规则错误", Toast.LENGTH_SHORT).show();
                            }
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            setValue(value);
        }

    }


    @Override
    public void setReadOnly(boolean isReadOnly) {
        // Only records the flag; setValue reads it to decide on the clear button and the formula
        // run. Views already styled by init are not updated here.
        readOnly = isReadOnly;
    }

    @Override
    public int getRes() {
        return R.layout.widget_datefield;
    }

    @Override
    public void reset() {
        // Empties the text only; the clear button and the label layout are left as they are, and
        // getValue reports empty afterwards.
        getValueField().setText("");
    }

    @Override
    public Object getValue(boolean cover) {
        // Returns the stored Date while the text view shows something, else "". The cover argument
        // is not used, and validate relies on the "" case to detect an empty field.
        Object result;
        if (!ValueUtil.isEmpty(getValueField().getText().toString())) {
            result = value;
        } else {
            result = "";
        }
        return result;
    }

    @Override
    public void setValue(Object value) {
        // Accepts a Date, a UTC-format string, an Integer of epoch milliseconds, or an empty
        // value, and shows it with the shrunk label.
        if (ValueUtil.isEmpty(value)) {
            // On a form adding a new record, an empty value shows the current time when
            // isCurrentDate is set. Only the text changes here, not the stored Date.
            if (isCurrentDate && activity.isAdd) {
                long currentTime = System.currentTimeMillis();
                String time = dateFormat.format(new Date(currentTime));
                valueField.setVisibility(View.VISIBLE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                labelView.setPadding(0, 0, 0, 0);
                getValueField().setText(time);
            } else {
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int px = Global.dip2px(activity, 12);
                labelView.setPadding(0, px, 0, 0);
                getValueField().setText("");
            }
        }

        // A Date is stored as it is and shown through dateFormat. With a date-only pattern the
        // text drops the time, while the stored value keeps it.
        if (value instanceof Date) {
            this.value = (Date) value;
            valueField.setVisibility(View.VISIBLE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelView.setPadding(0, 0, 0, 0);
            getValueField().setText(dateFormat.format(this.value));
        } else if (value instanceof String && !ValueUtil.isEmpty((String) value)) {
            try {
                valueField.setVisibility(View.VISIBLE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                labelView.setPadding(0, 0, 0, 0);
                if (!ValueUtil.isEmpty((String) value)) {
                    // Strings are parsed with Global.UTCFORMAT, not with dateFormat. On a parse
                    // error the value view is already visible, but the text and the stored Date
                    // keep their previous contents.
                    this.value = Global.UTCFORMAT.parse((String) value);
                    getValueField().setText(dateFormat.format(this.value));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (value instanceof Integer) {
            valueField.setVisibility(View.VISIBLE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelView.setPadding(0, 0, 0, 0);
            CharSequence format = DateFormat.format("HH:mm:ss", (Integer) value);
            String time = format.toString();
            SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
            getValueField().setText(sDateFormat.format(new Date((Integer) value + 0)));
        }
        // The clear button and the formula run depend only on the visible text and readOnly, so a
        // read-only field never starts formulas from here.
        if (!ValueUtil.isEmpty(getValueField().getText()) && !readOnly) {
            clear.setVisibility(View.VISIBLE);
            String s = getValueField().getText().toString();
            caculateDateField(s);

        } else {
            clear.setVisibility(View.GONE);
        }
    }

    /**
     * Runs every formula in the formula param. Each parameter token in the formula text is
     * replaced by a number, [[...]] coefficient parts are fetched from the server, and the
     * finished expression goes to caculateAndSetValueFinal. Any exception, including a failure to
     * parse the displayed date or the JSON, ends the whole run and is only logged.
     */
    private void caculateDateField(String date) {
        try {
            // The date fed to formulas is parsed back from the displayed text, so it carries only
            // the precision of dateFormat; with yyyy-MM-dd, a pick at 15:30 counts as midnight of
            // that day.
            Date date1 = dateFormat.parse(date);
            long testValue = date1.getTime();
            coefficientindex = 0;
            if (params.has("formula")) {
                String formulaArray = params.getString("formula");
                ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
                // The engine is looked up by the name rhino through javax.script, and the same
                // instance evaluates every formula of this run.
                final ScriptEngine engine = scriptEngineManager.getEngineByName("rhino");
                final JSONArray formula = new JSONArray(formulaArray);
                if (formula.length() > 0) {
                    boolean isFirst = true;
                    for (int r = 0; r < formula.length(); r++) {
                        final JSONObject jsonObject = formula.getJSONObject(r);
                        String formula1 = jsonObject.getString("formula");
                        String formulaParams = jsonObject.getString("formulaParams");
                        // formulaParams is split into tokens by ValueUtil.splitString. Each token
                        // is replaced wherever it occurs as plain text in the formula.
                        final List<String> list = ValueUtil.splitString(formulaParams);
                        Map<String, BaseField> fieldMap = this.activity.getfield();

                        // formular2 holds the formula after the latest replacement and is copied
                        // back into formular1 each round. With an empty token list it stays "",
                        // and caculateAndSetValueFinal then evaluates nothing.
                        String formular2 = "";
                        String formular1 = formula1;
                        for (int k = 0; k < list.size(); k++) {
                            String s = list.get(k);
                            boolean isDetailField = s.contains("$");
                            // 如果是明细计算字段，则给此字段设置其累加值
                            if (isDetailField) {
                                Map<String, Double> detailNumerMap = this.activity.getDetailNumerMap();
                                if (detailNumerMap != null && detailNumerMap.containsKey(s)) {
                                    formular2 = formular1.replace(s, String.valueOf(detailNumerMap.get(s)));
                                } else {
                                    formular2 = formular1.replace(s, "0");
                                }
                            } else {
                                // A token containing "+" names a field once the "+" is removed.
                                // That field's value is added to any detail percent sum registered
                                // under the full token; for example, a value of 40 and a percent
                                // entry of 60 give "100.0". A sum of exactly 0 is written as "0".
                                boolean isPlus = s.contains("+");
                                if (isPlus) {
                                    Object value;
                                    String replace = s.replace("+", "");
                                    BaseField field = fieldMap.get(replace);
                                    // The field's own name takes testValue, the date parsed from
                                    // the text above, in epoch milliseconds.
                                    if (replace.equals(params.getString("name"))) {
                                        value = testValue;
                                    } else {
                                        if (field == null) {
                                            // A token naming no field on the form returns from the
                                            // method, which abandons this formula and all later
                                            // ones in the run.
                                            return;
                                        }
                                        value = field.getValue(true);
                                        // A DateField that is not empty enters formulas as epoch
                                        // milliseconds, so date differences come out in
                                        // milliseconds.
                                        if (!ValueUtil.isEmpty(value) && field instanceof DateField) {
                                            value = ((Date) field.getValue(true)).getTime();
                                        }

                                    }
                                    double result = 0;
                                    Map<String, Double> detailPercentValue = this.activity.getDetailPercentValue();
                                    if (detailPercentValue != null && detailPercentValue.containsKey(s)) {
                                        result = detailPercentValue.get(s);
                                    }
                                    if (!ValueUtil.isEmpty(value)) {
                                        result += Double.valueOf(value.toString());
                                    }
                                    if (result != 0) {
                                        formular2 = formular1.replace(s, String.valueOf(result));
                                    } else {
                                        formular2 = formular1.replace(s, "0");
                                    }
                                } else {
                                    Object value;
                                    BaseField field = fieldMap.get(s);
                                    // A plain token is replaced by the field's value as trimmed
                                    // text; the field's own name and other date fields again count
                                    // in milliseconds.
                                    if (s.equals(params.getString("name"))) {
                                        value = testValue;
                                    } else {
                                        if (field == null) {
                                            return;
                                        }
                                        value = field.getValue(true);
                                        if (!ValueUtil.isEmpty(value) && field instanceof DateField) {
                                            value = ((Date) field.getValue(true)).getTime();
                                        }
                                    }
                                    String valueText = String.valueOf(value);
                                    // An empty value text is substituted as 0 so the expression
                                    // stays complete.
                                    if (ValueUtil.isEmpty(valueText)) {
                                        formular2 = formular1.replace(s, "0");
                                    } else {
                                        formular2 = formular1.replace(s, String.valueOf(value).trim());
                                    }
                                }
                            }
                            formular1 = formular2;
                        }
                        // 如果公式中含有 [[...]] 系数，先请求系数值
                        if (formular2.contains("[[") && formular2.contains("]]")) {
                            String[] split = formular2.split("\\[\\[");
                            // valueTable maps piece positions to text. Key 0 holds the text before
                            // the first [[, key i holds the fetched coefficient, and key "VALUE"+i
                            // holds the text after that coefficient's ]].
                            final Hashtable<Object, Object> valueTable = new Hashtable<>();
                            valueTable.put(0, split[0]);
                            // integers gets one entry per answered request: its piece index on
                            // success, or 0 on error. Piece indexes start at 1, so a 0 entry means
                            // some request failed.
                            final Vector<Integer> integers = new Vector<>();
                            String url = Global.BASEURL + "coefficient/getCoefficientValue";
                            // The wait dialog is shown once per run, on the first formula that
                            // needs coefficients.
                            if (isFirst) {
                                if (dialog == null) {
                                    dialog = new WaitDialog(activity, "请稍后...");
                                }
                                activity.showWaitDialog(dialog);
                                isFirst = false;
                            }
                            for (int i = 1; i < split.length; i++) {
                                final String[] split1 = split[i].split("\\]\\]");
                                String replace = split1[0].replace("(", "").replace(")", "");
                                // This local params is the request object and hides the params
                                // field inside the loop.
                                CommonRequestParams params = new CommonRequestParams(url);
                                final int finalI = i;
                                params.addQueryStringParameter("searchParams", replace);

                                // Requests run asynchronously and may answer in any order. The
                                // callbacks share valueTable and integers, and whichever answer
                                // completes the count rebuilds the formula.
                                x.http().get(params, new Callback.CommonCallback<String>() {
                                    @Override
                                    public void onCancelled(CancelledException cex) {

                                    }

                                    @Override
                                    public void onError(Throwable error, boolean isOnCallback) {
                                        // A failed request still counts toward completion so the
                                        // dialog can be hidden, but its 0 entry stops the formula
                                        // from being evaluated.
                                        integers.add(0);
                                        if (integers.size() == split.length - 1) {
                                            coefficientindex++;
                                            if (coefficientindex == formula.length()) {
                                                activity.hideWaitDialog(dialog);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFinished() {

                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        try {
                                            integers.add(finalI);
                                            JSONObject json = new JSONObject(result);
                                            Object obj = json.get("value");
                                            valueTable.put(finalI, obj);
                                            // 保存 ]] 之后的内容
                                            if (split1.length > 1) {
                                                valueTable.put("VALUE" + finalI, split1[1]);
                                            }
                                            // 等所有请求都返回后再拼接公式
                                            if (integers.size() == split.length - 1) {
                                                coefficientindex++;
                                                if (coefficientindex == formula.length()) {
                                                    activity.hideWaitDialog(dialog);
                                                }
                                                StringBuilder sb = new StringBuilder();
                                                // Rebuilding walks indexes 0 to split.length-1; for
                                                // example, {0:"a*", 1:2.5, "VALUE1":"+1"} gives
                                                // "a*2.5+1".
                                                for (int m = 0; m < split.length; m++) {
                                                    Object piece = valueTable.get(m);
                                                    sb.append(piece);
                                                    // 拼接 ]] 之后的内容
                                                    if (valueTable.containsKey("VALUE" + m)) {
                                                        Object followingText = valueTable.get("VALUE" + m);
                                                        sb.append(followingText);
                                                    }
                                                }
                                                String string = sb.toString();
                                                // Evaluation happens only when no request failed;
                                                // otherwise that formula's targets keep their old
                                                // values.
                                                if (!integers.contains(0))
                                                    caculateAndSetValueFinal(engine, jsonObject, list, fieldMap, string);
                                            }

                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                });

                            }
                        } else {
                            // A formula without coefficients is evaluated at once and counted as
                            // finished. Only the request callbacks hide the dialog.
                            coefficientindex++;
                            caculateAndSetValueFinal(engine, jsonObject, list, fieldMap, formular2);
                        }
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getValueType() {
        return 4;
    }

    public TextView getValueField() {
        return valueField;
    }

    public void setValueField(TextView valueField) {
        this.valueField = valueField;
    }

    @Override
    public boolean validate() {
        // Fails with a message when the field is required and empty, and with a toast when the
        // last pick broke a range rule. Any exception inside is logged, and the field then counts
        // as valid.
        try {
            if (isRequired() && "".equals(getValue(true).toString())) {
                Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
                return false;
            } else if (flag) {
                Toast.makeText(activity, "请输入正确的" + getLabel(), Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * @param opt  比较方式（ge、gt、lt、le）
     * @param time 时间差（毫秒）
     * @return 时间差是否满足比较方式
     */
    public boolean compareTime(String opt, long time) {
        // time is the picked date minus the reference, in milliseconds. Example: a pick 1000 ms
        // after the reference passes ge and gt and fails lt and le, while an equal time (0) passes
        // only ge and le. Any other opt, including null, fails.
        if ("ge".equals(opt)) {
            if (time < 0) {
                return false;
            } else {
                return true;
            }
        } else if ("gt".equals(opt)) {
            if (time <= 0) {
                return false;
            } else {
                return true;
            }
        } else if ("lt".equals(opt)) {
            if (time >= 0) {
                return false;
            } else {
                return true;
            }
        } else if ("le".equals(opt)) {
            if (time > 0) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Evaluates the assembled expression and writes the result, as text, into each target listed
     * in the formula's formulaTargetField array. A target without isCapital, a failed evaluation
     * or a missing key is only logged, and processing of the remaining targets ends there.
     */
    private void caculateAndSetValueFinal(ScriptEngine engine, JSONObject jsonObject, List<String> list, Map<String, BaseField> fieldMap, String formular2) {
        try {
            Log.e("formular2", formular2);
            if (!formular2.equals("")) {
                Object eval = engine.eval(formular2);
                // The result is whatever the engine returns, turned into a trimmed string such as
                // "3.5".
                String result = String.valueOf(eval).trim();
                String formulaTargetField = jsonObject.getString("formulaTargetField");
                JSONArray formularTargetField = new JSONArray(formulaTargetField);
                for (int q = 0; q < formularTargetField.length(); q++) {
                    JSONObject target = formularTargetField.getJSONObject(q);
                    String targetFieldName = target.getString("formulaTargetField");
                    boolean isCapital = target.getBoolean("isCapital");
                    boolean isSum = false;
                    if (target.has("isSum")) {
                        isSum = target.getBoolean("isSum");
                    }
                    // An isSum target is also registered with the activity as a SumTargetBean,
                    // which requires afterSumTargetField to be present.
                    if (isSum) {
                        SumTargetBean bean = new SumTargetBean();
                        bean.setCapital(isCapital);
                        bean.setFormulaTargetField(targetFieldName);
                        bean.setAfterSumTargetField(target.getString("afterSumTargetField"));
                        activity.setFormula(bean);
                    }
                    BaseField field = fieldMap.get(targetFieldName);
                    // A target that exactly equals one of the formula's parameter tokens is not
                    // written, so a field never receives the result of a formula it feeds.
                    boolean isTarget = true;
                    // 判断传入公式目标字段是否存在于公式参数中
                    for (int j = 0; j < list.size(); j++) {
                        String s = list.get(j);
                        if (s.equals(targetFieldName)) {
                            isTarget = false;
                            break;
                        }
                    }
                    // A target name not found on the form is skipped.
                    if (field instanceof NumField) {
                        // 判断传入的公式目标字段是否存在与公式参数中,如果存在则不进行计算
                        if (isTarget) {
                            // A NumField target with a format gets the result through
                            // DecimalFormat; for example, format "0.00" turns "3.14159" into
                            // "3.14". A non-numeric result throws here and ends the loop.
                            String format = ((NumField) field).getFormat();
                            if (!TextUtils.isEmpty(format)) {
                                DecimalFormat dcmFmt = new DecimalFormat(format);
                                double d = Double.parseDouble(result);
                                field.setValue(dcmFmt.format(d));
                            } else {
                                field.setValue(result);
                            }
                        }
                    } else if (field != null) {
                        if (isTarget) {
                            // Other field types take the raw result. An exception from their
                            // setValue is logged, and the remaining targets still run.
                            try {
                                field.setValue(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
