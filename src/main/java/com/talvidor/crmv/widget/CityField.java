/*
 * Lets a form pick a province and then a city from two spinners filled from string-array
 * resources. init wires the touch areas and, when the label names a province, fills the province
 * spinner. Picking a province in spinnerItemSelected loads that province's city array into the
 * second spinner and attaches a listener that records the chosen city. The chosen names are held
 * in province and city and read through getProvince and getCity, while getValue returns the
 * constant 1. For the city spinner to start at a given index, setCitySelection must be called
 * before the province changes, because the handler resets the index to 0 after using it.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.adapter.MyAdapter;
import com.talvidor.crmv.util.JsonUtil;

import org.json.JSONObject;

/**
 * 用于选择省份与城市
 */
public class CityField extends BaseField {

    /**
     * Name of the last selected province; it stays null until the province spinner reports a
     * selection.
     */
    private String province;
    private String city;
    /**
     * City index to apply on the next province change; it is set back to 0 once used.
     */
    private int citySelection = 0;
    public MySpinner valueField;
    public Spinner cityField;
    public MyAdapter provinceAdapter;
    /**
     * City names of the current province. provinces holds the province list.
     */
    public String[] stringArray;
    public String[] provinces;

    public CityField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CityField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public CityField(FormActivity activity, JSONObject params, boolean readOnly) {
        super(activity, params, readOnly);
        JsonUtil.fromJson(params, this);
        this.init();
    }

    @Override
    public int getRes() {
        return R.layout.widget_citypicker;
    }

    private void init() {
        // valueField holds provinces and cityField holds cities; both ids come from the layout
        // returned by getRes.
        valueField = (MySpinner) findViewById(R.id.field_value);
        cityField = (Spinner) findViewById(R.id.field_value2);
        RelativeLayout provinceTouchArea = (RelativeLayout) findViewById(R.id.hhh);
        RelativeLayout cityTouchArea = (RelativeLayout) findViewById(R.id.hhh1);
        // On finger-up, a touch on the surrounding area opens the list; returning true consumes
        // every event, so in read-only mode these areas react to nothing.
        provinceTouchArea.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!CityField.this.isReadOnly()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        valueField.performClick();
                    }
                }
                return true;
            }
        });
        cityTouchArea.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!CityField.this.isReadOnly()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        cityField.performClick();
                    }
                }
                return true;
            }
        });
        // The spinners are filled only when the label is one of these four province labels; any
        // other label leaves both spinners without adapters.
        if (labelView.getText().toString().equals("省份") || labelView.getText().toString().equals("*省份") ||
                labelView.getText().toString().equals("*省") || labelView.getText().toString().equals("省")) {
            TextView cityView = (TextView) findViewById(R.id.field_label2);
            // A leading "*" on the province label also marks the city label, with a span that
            // turns its first character red.
            if (labelView.getText().toString().equals("*省份")) {
                String s = "*城市";
                SpannableString ss = new SpannableString(s);
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                cityView.setText(ss);
            } else if (labelView.getText().toString().equals("*省")) {
                String s = "*城市";
                SpannableString ss = new SpannableString(s);
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                cityView.setText(ss);
            }
            provinces = getResources().getStringArray(R.array.province);
            provinceAdapter = new MyAdapter(getContext(), provinces, valueField);
            valueField.setAdapter(provinceAdapter);
            valueField.setOnItemSelectedListener(new spinnerItemSelected());
            // Item 0 is the starting province; the listener set on the previous line is what loads
            // the cities for each province.
            valueField.setSelection(0, true);
        }
        setReadOnly(this.isReadOnly());
        ImageView select = (ImageView) findViewById(R.id.select);
        ImageView select1 = (ImageView) findViewById(R.id.select1);
        // The arrow icons are hidden only here, from the flag given at construction; later
        // setReadOnly calls neither show nor hide them.
        if (isReadOnly()) {
            select.setVisibility(GONE);
            select1.setVisibility(GONE);
        }
    }

    @Override
    public void reset() {
        getValueField();
    }

    /**
     * @return the valueField
     */
    public MySpinner getValueField() {
        return valueField;
    }

    /**
     * @param valueField the valueField to set
     */
    public void setValueField(MySpinner valueField) {
        this.valueField = valueField;
    }

    @Override
    public Object getValue(boolean all) {
        // Always 1, whatever is selected; the chosen names are read through getProvince and
        // getCity.
        return 1;
    }

    @Override
    public void setValue(Object obj) {
        // An Integer is taken as a position in the province list; values of any other type are
        // ignored.
        if (obj instanceof Integer) {
            this.getValueField().setSelection((int) obj);
        }
    }

    @Override
    public int getValueType() {
        return 2;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // The null checks let this run before init has found the spinners, as with the two Context
        // constructors; the readOnly flag is stored only when at least one spinner exists.
        if (this.getValueField() != null) {
            // Focus is always turned off; only the enabled state follows readOnly, and a disabled
            // spinner ignores clicks, including the performClick calls from the touch areas.
            this.getValueField().setFocusable(false);
            this.getValueField().setFocusableInTouchMode(false);
            this.readOnly = readOnly;
            if (readOnly)
                this.getValueField().setEnabled(false);
            else
                this.getValueField().setEnabled(true);
        }
        if (this.cityField != null) {
            this.cityField.setFocusable(false);
            this.cityField.setFocusableInTouchMode(false);
            this.readOnly = readOnly;
            if (readOnly)
                this.cityField.setEnabled(false);
            else
                this.cityField.setEnabled(true);
        }
    }

    @Override
    public boolean validate() {
        boolean success = true;
        if (this.isRequired()) {
            try {
                // Compares the string form of getValue with the empty string; any exception is
                // printed and the field still counts as valid.
                if ("".equals(getValue(true).toString())) {

                    Global.showMessage(this.getLabel()
                            + getContext().getString(R.string.donotbeempty));
                    success = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Province selection handler: maps the chosen province name to its city array resource and
     * rebuilds the city spinner with a new adapter and listener.
     */
    class spinnerItemSelected implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            Spinner spinner = (Spinner) adapterView;
            String pro = (String) spinner.getItemAtPosition(position);
            setprovince(pro);
            // Read before the reset below, so a preset city index applies to this province change
            // only.
            int selectCity = CityField.this.getCitySelection();
            //如果改变省份之后会重新获取省份中的城市地址
            if (pro.equals("北京")) {
                stringArray = getResources().getStringArray(R.array.北京);
            } else if (pro.equals("天津")) {
                stringArray = getResources().getStringArray(R.array.天津);
            } else if (pro.equals("河北")) {
                stringArray = getResources().getStringArray(R.array.河北);
            } else if (pro.equals("山西")) {
                stringArray = getResources().getStringArray(R.array.山西);
            } else if (pro.equals("内蒙古")) {
                stringArray = getResources().getStringArray(R.array.内蒙古);
            } else if (pro.equals("辽宁")) {
                stringArray = getResources().getStringArray(R.array.辽宁);
            } else if (pro.equals("吉林")) {
                stringArray = getResources().getStringArray(R.array.吉林);
            } else if (pro.equals("黑龙江")) {
                stringArray = getResources().getStringArray(R.array.黑龙江);
            } else if (pro.equals("上海")) {
                stringArray = getResources().getStringArray(R.array.上海);
            } else if (pro.equals("江苏")) {
                stringArray = getResources().getStringArray(R.array.江苏);
            } else if (pro.equals("浙江")) {
                stringArray = getResources().getStringArray(R.array.浙江);
            } else if (pro.equals("安徽")) {
                stringArray = getResources().getStringArray(R.array.安徽);
            } else if (pro.equals("福建")) {
                stringArray = getResources().getStringArray(R.array.福建);
            } else if (pro.equals("江西")) {
                stringArray = getResources().getStringArray(R.array.江西);
            } else if (pro.equals("山东")) {
                stringArray = getResources().getStringArray(R.array.山东);
            } else if (pro.equals("河南")) {
                stringArray = getResources().getStringArray(R.array.河南);
            } else if (pro.equals("湖北")) {
                stringArray = getResources().getStringArray(R.array.湖北);
            } else if (pro.equals("湖南")) {
                stringArray = getResources().getStringArray(R.array.湖南);
            } else if (pro.equals("广东")) {
                stringArray = getResources().getStringArray(R.array.广东);
            } else if (pro.equals("广西")) {
                stringArray = getResources().getStringArray(R.array.广西);
            } else if (pro.equals("海南")) {
                stringArray = getResources().getStringArray(R.array.海南);
            } else if (pro.equals("重庆")) {
                stringArray = getResources().getStringArray(R.array.重庆);
            } else if (pro.equals("四川")) {
                stringArray = getResources().getStringArray(R.array.四川);
            } else if (pro.equals("贵州")) {
                stringArray = getResources().getStringArray(R.array.贵州);
            } else if (pro.equals("云南")) {
                stringArray = getResources().getStringArray(R.array.云南);
            } else if (pro.equals("西藏")) {
                stringArray = getResources().getStringArray(R.array.西藏);
            } else if (pro.equals("陕西")) {
                stringArray = getResources().getStringArray(R.array.陕西);
            } else if (pro.equals("甘肃")) {
                stringArray = getResources().getStringArray(R.array.甘肃);
            } else if (pro.equals("青海")) {
                stringArray = getResources().getStringArray(R.array.青海);
            } else if (pro.equals("宁夏")) {
                stringArray = getResources().getStringArray(R.array.宁夏);
            } else if (pro.equals("新疆")) {
                stringArray = getResources().getStringArray(R.array.新疆);
            } else if (pro.equals("台湾")) {
                stringArray = getResources().getStringArray(R.array.台湾);
            } else if (pro.equals("香港")) {
                stringArray = getResources().getStringArray(R.array.香港);
            } else if (pro.equals("澳门")) {
                stringArray = getResources().getStringArray(R.array.澳门);
            } else {
                // A name with no matching branch above falls back to the def array.
                stringArray = getResources().getStringArray(R.array.def);
            }
            //设置城市下拉菜单的数据源
            final MyAdapter cityadapter = new MyAdapter(CityField.this.getContext(), stringArray, CityField.this.cityField);
            //设置下拉列表的数据源
            CityField.this.cityField.setAdapter(cityadapter);
            //在城市下拉菜单中设置默认选项
            CityField.this.cityField.setSelection(selectCity);
            // Example: after setCitySelection(3), the next province change selects city index 3
            // and then stores 0, so the change after that starts at the first city.
            CityField.this.setCitySelection(0);
            //设置下拉列表响应事件
            CityField.this.cityField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override

                public void onItemSelected(AdapterView<?> parent, View itemView,

                                           int itemPosition, long itemId) {
                    // Records the chosen city name; this listener is replaced on each province
                    // change, and city keeps its old value until the new spinner reports a
                    // selection.
                    Spinner spinner = (Spinner) parent;
                    //获取选取的城市值
                    String cit = (String) spinner.getItemAtPosition(itemPosition);
                    //根据需求设置城市值
                    setcity(cit);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    /**
     * The lower-case setters are the ones the selection handlers call; they only store the name.
     */
    public void setprovince(String province) {
        this.province = province;
    }

    public void setcity(String city) {
        this.city = city;
    }

    public void setCitySelection(int selection) {
        this.citySelection = selection;
    }

    public int getCitySelection() {
        return citySelection;
    }
}
