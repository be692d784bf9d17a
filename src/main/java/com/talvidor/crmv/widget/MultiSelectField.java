/*
 * A form field for picking several options, shown as the comma-joined labels of the choices in a
 * TextView and submitted as the matching comma-joined input values. The options come either from
 * params through ValueUtil.getItems or, with isSubmitItemArray, from an HTTP GET whose response
 * fills the list later. setValue turns input values into labels, and getValue turns the shown
 * labels back into input values. Both depend on the same list. Tapping the field opens
 * MultiListActivity for result code 14 with the options, the current text and the label.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.MultiListActivity;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.model.MultiSelectionModel;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class MultiSelectField extends BaseField {

    private TextView valueField;

    /**
     * Read by setValue, getValue and the picker launch; getList exposes this same list.
     */
    private List<MultiSelectionModel> list = new ArrayList<>();;

    /**
     * The last argument to setValue, empty ones included, kept so it can be applied again after
     * the options load.
     */
    private Object pendingValue;

    public MultiSelectField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultiSelectField(FormActivity activity, JSONObject json, boolean isReadOnly, boolean isSubmitItemArray) {
        super(activity, json, isReadOnly);
        JsonUtil.fromJson(json, this);
        // Must be set before init, which reads it to choose the option source.
        this.isSubmitItemArray = isSubmitItemArray;
        init();
    }

    @Override
    public int getRes() {
        return R.layout.widget_multiselectfield;
    }

    private void init() {
        valueField = (TextView) findViewById(R.id.field_value);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch; only the release on an editable field becomes a click on
                // the text, so a read-only field ignores taps.
                if (!isReadOnly() && event.getAction() == MotionEvent.ACTION_UP) {
                    valueField.performClick();
                }

                return true;
            }
        });

        // With isSubmitItemArray the options load asynchronously. Until the response arrives, or
        // if it fails, the list is empty, so setValue maps nothing and getValue returns "". The
        // last value set is mapped again when the options arrive.
        if (!isSubmitItemArray) {
            list = ValueUtil.getItems(getParams());
        } else {
            CommonRequestParams requestParams = new CommonRequestParams(Global.BASEURL + "customer/searchTransferObj");
            x.http().get(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONArray data = jsonObject.getJSONArray("data");
                        // Each element becomes a MultiSelectionModel appended to the list; a
                        // JSONException partway keeps the entries parsed so far.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject model = data.getJSONObject(i);
                            MultiSelectionModel multiSelectionModel = (MultiSelectionModel) JsonUtil.fromJson(model, MultiSelectionModel.class);
                            list.add(multiSelectionModel);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (pendingValue != null) {
                        setValue(pendingValue);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }

        valueField.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // Records which field started the picker before launching it.
                activity.toSetField = MultiSelectField.this;
                Intent intent = new Intent(activity, MultiListActivity.class);
                // The picker receives the displayed labels, not input values.
                String s = getValueField().getText().toString();
                intent.putExtra("list", (Serializable) list);
                intent.putExtra("data", s);
                intent.putExtra("name", getLabel());

                activity.startActivityForResult(intent, 14);
            }
        });
        // Applies the enabled state now that valueField exists; the select icon below is hidden
        // only for a field that is read-only at init.
        setReadOnly(isReadOnly());

        ImageView select = (ImageView) findViewById(R.id.select);
        if (isReadOnly()) {
            select.setVisibility(GONE);
        }
    }

    @Override
    public void reset() {
        getValueField();
    }

    public TextView getValueField() {
        return valueField;
    }

    public void setValueField(TextView valueField) {
        this.valueField = valueField;
    }

    @Override
    public Object getValue(boolean isSubmit) {
        // Example: with options Red (input value 1) and Blue (input value 2), text Blue,Red gives
        // 2,1; labels with no match are dropped, and empty text gives an empty string unless some
        // option has an empty label.
        String s[] = getValueField().getText().toString().split(",");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < s.length; i++) {
            String value = s[i];
            for (int j = 0; j < list.size(); j++) {
                MultiSelectionModel MultiSelection = list.get(j);
                String boxValue = MultiSelection.getBoxLabel();
                if (boxValue.equals(value)) {
                    String boxLabel = MultiSelection.getInputValue();
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(boxLabel);
                }
            }
        }

        return builder.toString();
    }

    public String getValueText() {
        return getValueField().getText().toString();
    }

    @Override
    public void setValue(Object v) {
        pendingValue = v;
        if (ValueUtil.isEmpty(v)) {
            // An empty value shows defValue as raw text only when the view id contains madd in any
            // letter case; getValue later treats that text as labels, so it submits only what
            // matches option labels.
            if (params.has("defValue") && activity.getViewId().toLowerCase().contains("madd")) {
                try {
                    valueField.setVisibility(VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    labelView.setPadding(0, 0, 0, 0);
                    getValueField().setText(params.getString("defValue"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Otherwise the value row is hidden and the label is enlarged to 16sp with 12dp of
                // top padding.
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int top = Global.dip2px(activity, 12);

                labelView.setPadding(0, top, 0, 0);
                getValueField().setText("");
            }
            return;
        }
        if (v != null) {
            StringBuffer buffer = new StringBuffer();
            // Non-empty values that are not Strings leave the view untouched.
            if (v instanceof String) {
                // Ids are looked up in input order, so 2,1 with the options above shows Blue,Red;
                // ids not in the list are dropped, and before the options load the text ends up
                // empty.
                String s[] = ((String) v).split(",");

                for (int i = 0; i < s.length; i++) {
                    String selectedId = s[i];
                    for (int j = 0; j < list.size(); j++) {
                        MultiSelectionModel model = list.get(j);
                        String id = model.getInputValue();

                        if (id.equals(selectedId)) {

                            if (buffer.length() > 0) {
                                buffer.append(",");
                            }
                            buffer.append(model.getBoxLabel());
                        }
                    }
                }
                valueField.setVisibility(View.VISIBLE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                labelView.setPadding(0, 0, 0, 0);

                getValueField().setText(buffer.toString());
            }
        }
    }

    @Override
    public int getValueType() {
        return 1;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Before valueField exists the call does nothing, not even storing the flag.
        if (getValueField() != null) {
            // Never focusable, so the text cannot be typed into and changes only through code.
            getValueField().setFocusable(false);
            getValueField().setFocusableInTouchMode(false);
            this.readOnly = readOnly;
            if (readOnly) {
                getValueField().setEnabled(false);
            } else {
                getValueField().setEnabled(true);
            }
        }
    }

    @Override
    public boolean validate() {
        boolean result = true;
        if (isRequired()) {
            // Uses the mapped value, so text whose labels match no option, such as while options
            // are still loading, counts as empty.
            if ("".equals(getValue(true).toString())) {
                Global.showMessage(getLabel()
                        + getContext().getString(R.string.donotbeempty));
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns the live list, so changes made by callers affect label mapping here.
     */
    public List<MultiSelectionModel> getList() {
        return list;
    }
}
