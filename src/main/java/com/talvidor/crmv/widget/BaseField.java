/*
 * Abstract base view for one form field built from a JSON description. The FormActivity
 * constructor stores the activity, params and read-only flag, lets JsonUtil.fromJson apply params
 * to the object, then has initView inflate the subclass layout and set up the shared label and
 * clear button. Subclasses supply the layout, value access, reset, validation and read-only
 * handling. The base holds field metadata such as linkage lists, formula, range and shield flags
 * behind plain accessors.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.bean.SelectBean;
import com.talvidor.crmv.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有表单字段的基类
 */
public abstract class BaseField extends LinearLayout implements View.OnClickListener {

	protected FormActivity activity;

	protected JSONObject params;

	protected boolean readOnly;


    private String fieldName;
    private String id;//字段id

    public boolean isManyViewButtonClicked = false;//判断是否是被多级联动字段引用
    /**
     * Codes returned by getValueType to tell callers what kind of value getValue yields;
     * BigatedField, for one, reports VALUETYPEOFSTRING.
     */
    public static final int VALUETYPEOFSTRING = 1;
    public static final int VALUETYPEOFINTEGER = 2;
    public static final int VALUETYPEOFFLOAT = 3;
    public static final int VALUETYPEOFDATE = 4;
    public static final int VALUETYPEOFJSONOBJECT = 5;
    public static final int VALUETYPEOFJSONARRAY = 6;

    /**
     * 字段名
     */
    protected String name;

    /**
     * 字段标签
     */
    protected String label;

    protected TextView labelView;

    /**
     * 清空
     */
    protected Button clearBtn;

    /**
     * By default a field submits its value and is optional until a setter changes this.
     */
    protected boolean submitValue = true;

    protected boolean required = false;

    protected boolean isFillShield = false;

    private boolean initHidden = false;

    public BaseField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Order matters here: initView reads label, required and initHidden, so anything
     * JsonUtil.fromJson copies from params must be set before it runs. initView and getRes run
     * inside this constructor, before any subclass field initializer, so subclass overrides called
     * here must not rely on subclass state.
     */
    public BaseField(FormActivity activity, JSONObject params,
                     boolean readOnly) {
        super(activity);
        this.activity = activity;
        this.params = params;
        this.readOnly = readOnly;
        JsonUtil.fromJson(params, this);
        initView();
    }

    /**
     * Layout resource that initView inflates into this view. It is called from the base
     * constructor, so it should return a constant. The layout may contain R.id.field_label and
     * R.id.field_clear, and both are optional.
     */
    public abstract int getRes();

    /**
     * 获取值
     */
    public abstract Object getValue(boolean isJsonForSubmit);

    public abstract int getValueType();

    public abstract void setValue(Object value);

    /**
     * 设置值，不触发计算公式计算
     *
     * @param value
     */
    public void setValueWithoutCalculate(Object value) {

    }

    ;

    /**
     * 重置
     */
    public abstract void reset();

    /**
     * 校验
     */
    public abstract boolean validate();

    /**
     * 设置是否只读
     *
     * @param isReadOnly
     */
    public abstract void setReadOnly(boolean isReadOnly);

    /**
     * Inflates getRes() into this LinearLayout and wires the shared pieces; each lookup copes with
     * a layout that lacks the view.
     */
    public void initView() {
        LayoutInflater.from(getContext()).inflate(getRes(), this);
        labelView = (TextView) findViewById(R.id.field_label);
        clearBtn = (Button) findViewById(R.id.field_clear);
        if (clearBtn != null) {
            // The clear button starts hidden, and subclasses such as BigatedField show it once the
            // field holds editable text.
            clearBtn.setVisibility(View.INVISIBLE);
        }
        if (clearBtn != null) {
            clearBtn.setOnClickListener(this);
        }
        if (label != null && labelView != null) {
            if (isRequired()) {
                // A required field's label gets a leading asterisk, and the span over index 0 to 1
                // styles only that star, so label Name becomes *Name with a styled asterisk.
                String requiredLabel = "*" + label;
                SpannableString spannableString = new SpannableString(requiredLabel);
                spannableString.setSpan(new TextAppearanceSpan(activity, R.style.basefield_style), 0, 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                labelView.setText(spannableString, TextView.BufferType.SPANNABLE);

            } else {
                String plainLabel = "" + label;
                labelView.setText(plainLabel);
            }
        }
        if (params.has("isCoverRecordVal")) {
            try {
                // A value that is not a boolean is logged and leaves isCoverRecordVal at false.
                isCoverRecordVal = params.getBoolean("isCoverRecordVal");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Fields flagged initHidden are still built but set to GONE, so they take no layout space
        // until made visible.
        if (initHidden)
            setVisibility(GONE);

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public TextView getLabelView() {
        return labelView;
    }

    public void setLabelView(TextView labelView) {
        this.labelView = labelView;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Button getClearBtn() {
        return clearBtn;
    }

    public void setClearBtn(Button clearBtn) {
        this.clearBtn = clearBtn;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.field_clear:
                // Clearing acts only while the button is visible, then hides it; reset() is the
                // subclass hook that empties the value.
                if (v.getVisibility() == VISIBLE) {
                    reset();
                    v.setVisibility(INVISIBLE);
                }
                break;
            default:

                break;
        }

    }

    public boolean isSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(boolean submitValue) {
        this.submitValue = submitValue;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    private int regexType = 0;

    public void setRegexType(int regexType) {
        this.regexType = regexType;
    }

    public int getRegexType() {
        return regexType;
    }

    //联动
    private List<SelectBean> list = new ArrayList<>();

    /**
     * Stores the caller's list reference as given; the default is an empty list, which stays in
     * place unless a null is passed.
     */
    public void setLinkage(List<SelectBean> list) {
        this.list = list;
    }

    public List<SelectBean> getLinkage() {
        return list;
    }
    // 为空，不发送到服务端select
    private boolean isShield = false;

    public void setIsFillShield(boolean isFillShield) {
        this.isFillShield = isFillShield;
    }

    public boolean getIsFillShield() {
        return this.isFillShield;
    }

    public void setIsShield(boolean isShield) {
        this.isShield = isShield;
    }

    public boolean getIsShield() {
        return this.isShield;
    }

    //设置子表隐藏字段的范围
    private JSONArray range;

    public void setRange(JSONArray array) {
        this.range = array;
    }

    public JSONArray getRange() {
        return this.range;
    }


    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {

        return fieldName;
    }

    public boolean getInitHidden() {
        return initHidden;
    }

    public void setInitHidden(boolean initHidden) {
        this.initHidden = initHidden;
    }


    /**
     * Subclasses check this before triggering the activity's calculation; BigatedField turns it
     * off around setValueWithoutCalculate so filling values from code does not recalculate.
     */
    public boolean calculateEnable = true;//是计算公式计算行为是否执行

    //paramName 作用是唯一获取字段的key
    protected String paramName;

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    public void setFieldId(String id) {
        this.id = id;
    }

    /**
     * 获取字段field_id  用来作数据判断使用
     */
    public String getFieldId() {
        return this.id;
    }

    /**
     * Backs setIsSee and getIsSee, and stays true until setIsSee is called.
     */
    private boolean hidden = true;

    public void setIsSee(boolean hidden) {
        this.hidden = hidden;
    }

    public void setFormula(JSONArray formula) {
        this.formula = formula;
    }

    public JSONArray getFormula() {
        return formula;
    }

    private JSONArray formula = new JSONArray();

    /**
     * 判断当前字段的值是否需要覆盖
     */
    public boolean isCoverRecordVal = false;

    public boolean getIsSee() {
        return this.hidden;
    }

    protected int uniqueResult = 0;

    public void setUniqueResult(int units) {
        this.uniqueResult = units;
    }
    public boolean isManyViewEdit;
    private String detailShareField;

    public void setDetailShareField(String detailShareField) {
        this.detailShareField = detailShareField;
    }

    public String getDetailShareField() {
        return detailShareField;
    }

    public TextView manyViewButton;
    public boolean isSubmitItemArray;
}
