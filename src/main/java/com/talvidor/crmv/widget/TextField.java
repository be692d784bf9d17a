/*
 * A form text field that shows one value and, when tapped, routes editing to whichever handler its
 * params select. The handlers are phone dial or edit, barcode scan, manual bill-code prefix,
 * courier lookup, serial-number picker, express-company popup, or a plain edit screen; each is
 * started for a result after the field marks itself as the activity's toSetField. For fields named
 * "decode" on add views, init builds bill-number parts from rule entries, asks the server for a
 * prefix and serial number, and setRuleValue joins them into the value. Every setValue reruns
 * configured formulas: parameter names become field, detail or sum values, bracketed coefficient
 * markers are resolved by server requests, and the script engine's result is written into target
 * fields, while detailUpdate recomputes the same formulas for the other detail rows. validate
 * checks emptiness, character classes, lengths, a server uniqueness check that resubmits the form
 * itself, and conditional required rules.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.activity.CaptureActivity;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.EditActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.KuaiDiActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.adapter.ExpressAdapter;
import com.talvidor.crmv.bean.RuleBean;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.util.CompareUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

import zhangphil.iosdialog.widget.ActionSheetDialog;
import zhangphil.iosdialog.widget.AlertDialog;

/**
 * 文字输入框
 */
public class TextField extends BaseField {

    /**
     * When true and the field is editable, a tap offers scanning (request code 17) or editing
     * (request code 15) instead of going straight to the edit screen.
     */
    private boolean isBarcode;//是否扫描条码

    /**
     * A value of -1 means no limit; validate enforces both, and init also installs maxLength as an
     * input length filter.
     */
    private int minLength = -1;
    private int maxLength = -1;

    /**
     * Name of another form field whose value must be non-empty before the courier screen opens; it
     * is read together with isCourierNumber.
     */
    private String expressCompanyField;
    private boolean isExpressCompany = false;
    private boolean isKuaiDi;//是否寄件编号
    private boolean isPhone;//是否电话
    private boolean isShield;                        //是否脱敏
    /**
     * Bound in init from the layout; every value read and write in this class goes through this
     * view.
     */
    private TextView valueField;
    /**
     * Read from params; "email" and "url" change the keyboard input type, and the raw string is
     * also passed on to the edit screen.
     */
    private String inputFormat;
    /**
     * When set, a failed uniqueness check on an add view asks the user whether to replace the
     * existing record, and confirming submits to BASEURL plus updateUrl.
     */
    private boolean repeatUpdate; //重复时是否提示替换已有数据
    private String updateUrl;
    /**
     * Both default to -1; only their getters and setters use them here.
     */
    private double maxValue = -1;
    private double minValue = -1;
    /**
     * When true, validate runs a server uniqueness check before it lets the form submit.
     */
    private boolean unique = false;
    private boolean isManualPrefixCode = false;//是手工输入前缀
    private boolean isManualCode = false;//是否手工输入编码
    /**
     * Returned by getValue instead of the visible text while isShield is on; setS1 is the only
     * method here that stores it.
     */
    private String shieldedValue;

    /**
     * True only when params name is "decode"; it gates bill-number generation and the two
     * manual-code tap branches.
     */
    private boolean isDecode = false;
    /**
     * Both are filled from the bill-code response; prefixCode can also be replaced through
     * setPrefixCode.
     */
    private String serialNum;
    private String prefixCode;
    private String multistageCode;
    /**
     * One wait dialog shared by the bill-code request in init and the coefficient requests in
     * numberCaculate.
     */
    private WaitDialog dialog;
    /**
     * One RuleBean per rule entry, in the rule array's order; setRuleValue concatenates their
     * codes in that same order.
     */
    private List<RuleBean> list = new ArrayList<RuleBean>();
    /**
     * Counts formulas finished during one numberCaculate call, compared with the formula count to
     * decide when the wait dialog is hidden.
     */
    private int coefficientindex = 0;

    public TextField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public TextField(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * isManyViewEdit is assigned before init runs because init reads it to set up the many-view
     * button.
     */
    public TextField(final FormActivity activity, final JSONObject params, final boolean readOnly, final boolean isManyViewEdit) {
        super(activity, params, readOnly);
        JsonUtil.fromJson(params, this);
        this.isManyViewEdit = isManyViewEdit;

        init();
    }

    @Override
    public int getRes() {
        return R.layout.widget_textfield;
    }

    private void init() {
        // An xtype of "hiddenfield", in any letter case, hides the whole field; the rest of init
        // still runs, so it keeps its value and listeners.
        if (params.has("xtype")) {
            try {
                if (params.getString("xtype").toLowerCase().equals("hiddenfield")) {
                    setVisibility(GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        valueField = (TextView) findViewById(R.id.field_value);
        // Both shield flags are read once here; the click handler captures isFillShield and passes
        // both flags to the edit screen.
        final boolean isFillShield = getIsFillShield();
        isShield = getIsShield();//模块是否开启了脱敏功能
        try {
            //是否有提示语
            if (params.has("placeholder")) {
                String placeholder = params.getString("placeholder");
                // The placeholder only sets the hint; it never becomes the value.
                valueField.setHint(placeholder);
            }
            //是否是电话号码
            if (params.has("isPhone")) {
                isPhone = params.getBoolean("isPhone");
            }
            //是否是条码
            if (params.has("isBarcode")) {
                isBarcode = params.getBoolean("isBarcode");
            }
            //是否是寄件编号
            if (params.has("isCourierNumber")) {
                isKuaiDi = params.getBoolean("isCourierNumber");
                // A courier-number field must also name expressCompanyField; getString throws when
                // it is absent, which skips everything after it in this try block.
                expressCompanyField=params.getString("expressCompanyField");
            }

            if (params.has("isExpressCompany")) {
                isExpressCompany = params.getBoolean("isExpressCompany");
            }
            //输入格式
            if (params.has("inputFormat")) {
                inputFormat = params.getString("inputFormat");
                // "isFax" deliberately matches but leaves the input type unchanged.
                if (inputFormat.equals("isFax")) {
                }
                else if (inputFormat.equals("email")) {
                    valueField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                }
                else if (inputFormat.equals("url")) {
                    valueField.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
                }
            }
            if (params.has("isManualCode")) {
                isManualCode = params.getBoolean("isManualCode");
            }
            if (params.has("isManualPrefixCode")) {
                isManualPrefixCode = params.getBoolean("isManualPrefixCode");
            }
            if (params.has("name")) {
                String name = params.getString("name");
                // Any other name sets isDecode to false; without a name it keeps its false
                // default.
                if ("decode".equals(name)) {
                    isDecode = true;
                } else {
                    isDecode = false;
                }
            }
            if (params.has("repeatUpdate")) {
                repeatUpdate = params.getBoolean("repeatUpdate");
                // updateUrl is read together with repeatUpdate; if it is absent the throw ends
                // this try block.
                updateUrl = params.getString("updateUrl");
            }
            // A bill number is built only when the activity is not modifying existing data, rules
            // exist, the field is the decode field, and the view id ends with "madd" in any case
            // or the activity is adding.
            if (!activity.isdatamodify && params.has("rule")) {
                if (isDecode) {
                    if (activity.getViewId().toLowerCase().endsWith("MAdd".toLowerCase()) || activity.isAdd) {
                        JSONArray rule = params.getJSONArray("rule");
                        list = new ArrayList<RuleBean>();
                        // Each rule entry yields one RuleBean whose code depends on the entry's
                        // code value: -1 is a date part, -2 the employee code, -3 the department
                        // code, and anything else a code mapped from another field's data.
                        for (int i = 0; i < rule.length(); i++) {
                            RuleBean ruleBean = new RuleBean();
                            JSONObject jsonObject = rule.getJSONObject(i);
                            int index = jsonObject.getInt("index");
                            ruleBean.setIndex(index);
                            int code = jsonObject.getInt("code");
                            int length = jsonObject.getInt("length");
                            int codingType = jsonObject.getInt("codingType");
                            // A missing yearLength key makes get throw; an empty value falls back
                            // to 1.
                            Object yearLength1 = jsonObject.get("yearLength");
                            int yearLength = 1;
                            if (!ValueUtil.isEmpty(yearLength1)) {
                                yearLength = (Integer) yearLength1;
                            }
                            String employeeEncode = null;
                            String deptEncode = null;
                            // The globally stored employee and department codes take priority; the
                            // rule's own values are used only when the global ones are empty.
                            if(!ValueUtil.isEmpty(Global.EMPLOYEE_ENCODE)) {
                                employeeEncode=Global.EMPLOYEE_ENCODE;
                            }else if(jsonObject.has("employeeEncode")){
                                employeeEncode = jsonObject.getString("employeeEncode");
                            }

                            if(!ValueUtil.isEmpty(Global.EMPLOYEE_DEPTENCODE)) {
                                deptEncode = Global.EMPLOYEE_DEPTENCODE;
                            }else if(jsonObject.has("deptEncode")){
                                deptEncode = jsonObject.getString("deptEncode");
                            }
                            switch (code) {
                                case -1:
                                    // yearLength 1 keeps two year digits, 2 keeps four, and any
                                    // other value stays at the default of four.
                                    int yearCount = 4;
                                    switch (yearLength) {
                                        case 1:
                                            yearCount = 2;
                                            break;
                                        case 2:
                                            yearCount = 4;
                                            break;
                                    }
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                    long time = System.currentTimeMillis();
                                    Date currDate = new Date(time);
                                    String format = formatter.format(currDate);
                                    // The formatted date splits into year, month and day; the
                                    // two-digit form keeps only the last two characters of the
                                    // year.
                                    String[] split = format.split("-");
                                    String billYear = split[0];
                                    if (yearCount == 2) {
                                        billYear = billYear.substring(split[0].length() - 2, split[0].length());
                                    }
                                    // codingType 1 uses the year alone, 2 appends the two-digit
                                    // month, 3 appends month and day; other types leave the code
                                    // unset.
                                    switch (codingType) {
                                        case 1://年编码
                                            ruleBean.setCode(billYear);
                                            break;
                                        case 2://年月编码
                                            ruleBean.setCode(billYear + split[1]);
                                            break;
                                        case 3://年月日编码
                                            ruleBean.setCode(billYear + split[1] + split[2]);
                                            break;
                                    }
                                    break;
                                case -2:
                                    // Left-pads with zeros up to the rule length: with length 5 an
                                    // employee code "57" becomes "00057", while a code already 5
                                    // or more characters long is kept whole.
                                    if (employeeEncode != null) {
                                        int length1 = employeeEncode.length();
                                        try {
                                            if (length1 < length) {
                                                StringBuilder builder = new StringBuilder();
                                                for (int padIndex = 0; padIndex < length - length1; padIndex++) {
                                                    builder.append("0");
                                                }
                                                builder.append(employeeEncode);
                                                ruleBean.setCode(builder.toString());
                                            } else {
                                                ruleBean.setCode(employeeEncode);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case -3:
                                    // Same zero padding as the employee case, applied to the
                                    // department code; without a department code this rule's code
                                    // stays unset.
                                    if (deptEncode != null) {
                                        int length1 = deptEncode.length();
                                        try {
                                            if (length1 < length) {
                                                StringBuilder builder = new StringBuilder();
                                                for (int padIndex = 0; padIndex < length - length1; padIndex++) {
                                                    builder.append("0");
                                                }
                                                builder.append(deptEncode);
                                                ruleBean.setCode(builder.toString());
                                            } else {
                                                ruleBean.setCode(deptEncode);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                default:
                                    // Scans every field definition that has an "encodes" map. That
                                    // field's current data value is looked up in the map and
                                    // padded to multistageLength, so "7" with length 3 becomes
                                    // "007". When several fields qualify, the last one processed
                                    // sets the code.
                                    JSONArray array = activity.getViewSet().getFieldset();
                                    for (int j = 0; j < array.length(); j++) {
                                        JSONObject jsonObject1 = array.getJSONObject(j);
                                        String key = jsonObject1.getString("name");
                                        boolean has = jsonObject1.has("encodes");
                                        try {
                                            if (has) {
                                                int multistageLength = jsonObject1.getInt("multistageLength");
                                                JSONObject encodes = jsonObject1.getJSONObject("encodes");
                                                if (activity.getData().has(key)) {
                                                    // A data value with no entry in encodes makes
                                                    // getString throw; the catch skips only this field
                                                    // and the scan goes on.
                                                    String string = encodes.getString(activity.getData().get(key).toString());
                                                    int length1 = string.length();
                                                    // An empty mapped code leaves the RuleBean's code as
                                                    // it was.
                                                    if (length1>0) {
                                                        if (length1 < multistageLength) {
                                                            StringBuilder builder = new StringBuilder();
                                                            for (int padIndex = 0; padIndex < multistageLength - length1; padIndex++) {
                                                                builder.append("0");
                                                            }
                                                            builder.append(string);
                                                            ruleBean.setCode(builder.toString());
                                                        } else {
                                                            ruleBean.setCode(string);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                            }
                            // Beans are added even when no code was set, so the list keeps one
                            // entry per rule.
                            list.add(ruleBean);
                        }
                        // The request sends the converted module id and the non-empty rule codes
                        // joined in order; the response supplies prefixCode and serialNum.
                        CommonRequestParams rp = new CommonRequestParams(Global.BASEURL + "billCode/getBillCodeByModuleId");
                        rp.addQueryStringParameter("moduleId", Global.transformModule(activity.getModule()));
                        StringBuilder builder = new StringBuilder();
                        for (int j = 0; j < list.size(); j++) {
                            String code = list.get(j).getCode();
                            if (!TextUtils.isEmpty(code)) {
                                builder.append(code);
                            }
                        }
                        rp.addQueryStringParameter("code",builder.toString());
                        // The progress dialog blocks the form until the request succeeds or fails,
                        // and both paths dismiss it.
                        dialog = WaitDialog.showProgressDialog(activity, "加载中...", false, false);
                        dialog.show();
                        x.http().get(rp, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    dialog.dismiss();
                                    JSONObject jsonObject = new JSONObject(result);
                                    if(jsonObject.has("serialNum")){
                                        serialNum = jsonObject.getString("serialNum");
                                    }
                                    if(jsonObject.has("prefixCode")){
                                        prefixCode = jsonObject.getString("prefixCode");
                                    }
                                    // Runs only after both response values are stored, so the
                                    // assembled number includes them; a key absent from the
                                    // response leaves that part null and setRuleValue omits it.
                                    setRuleValue(list);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                // On failure the dialog closes and the value stays as it was, with
                                // no number assembled.
                                dialog.dismiss();
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The length filter limits what can be typed in this view; validate separately rejects
        // values longer than maxLength.
        if (maxLength != -1) {
            InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
            valueField.setFilters(filters);
        }
        //脱敏输入
        if (isFillShield) {
            // A fill-shield field takes numeric input with masked characters.
            getValueField().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        if(isFillShield&&isShield){
            getValueField().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        // Branches are tried in this order and the first matching flag decides the tap: phone,
        // barcode, manual prefix, manual code, courier number, serial-number list, express
        // company, then the plain edit screen.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPhone) {
                    // A read-only phone with a number offers a call, an editable one opens the
                    // edit screen, and a read-only empty one does nothing.
                    if (isReadOnly() && !ValueUtil.isEmpty(getValueField().getText())) {
                        new ActionSheetDialog(activity).builder().setTitle("确定要拨打电话？").setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("拨打电话", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.CALL");
                                // The call intent dials the current visible text as a tel URI.
                                intent.setData(Uri.parse("tel:" + getValueField().getText()));
                                activity.startActivity(intent);
                            }
                        }).show();

                    } else if (!isReadOnly()) {
                        // toSetField is pointed at this field just before each activity is started
                        // for a result.
                        activity.toSetField = TextField.this;
                        Intent intent = new Intent(activity,
                                EditActivity.class);
                        // The edit screen receives the current text, the label, both shield flags
                        // and inputFormat; request code 15 is shared by every edit path in this
                        // listener.
                        intent.putExtra("content", getValueField().getText().toString());
                        intent.putExtra("tittle", label);
                        intent.putExtra("isSheld", isShield);
                        intent.putExtra("isFillShield", isFillShield);
                        intent.putExtra("inputFormat", inputFormat);
                        activity.startActivityForResult(intent, 15);
                    }
                } else if (isBarcode) {
                    // Read-only barcode fields ignore taps.
                    if (!isReadOnly()) {
                        new ActionSheetDialog(activity).builder().setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("扫描条码", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                activity.toSetField = TextField.this;
                                Intent openCameraIntent = new Intent(activity, CaptureActivity.class);
                                activity.startActivityForResult(openCameraIntent, 17);
                            }
                        }).addSheetItem("编辑条码", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                activity.toSetField = TextField.this;
                                Intent intent = new Intent(activity,
                                        EditActivity.class);
                                intent.putExtra("content", getValueField().getText().toString());
                                intent.putExtra("tittle", label);
                                intent.putExtra("isSheld", isShield);
                                intent.putExtra("isFillShield", isFillShield);
                                intent.putExtra("inputFormat", inputFormat);
                                activity.startActivityForResult(intent, 15);
                            }
                        }).show();

                    }
                } else if (isManualPrefixCode && isDecode) {
                    // The manual prefix editor opens on add views regardless of readOnly, seeded
                    // with the current prefixCode, under request code 18; this view-id check is
                    // case-sensitive, unlike the one in init.
                    if (activity.getViewId().endsWith("MAdd") || activity.isAdd) {
                        activity.toSetField = TextField.this;
                        Intent intent = new Intent(activity,
                                EditActivity.class);
                        intent.putExtra("content", prefixCode);
                        intent.putExtra("tittle", "请输入手工前缀");
                        activity.startActivityForResult(intent, 18);
                    }
                } else if (isManualCode && isDecode) {
                    // Manual-code decode fields open the ordinary edit screen with the current
                    // number when editable.
                    if (!isReadOnly()) {
                        activity.toSetField = TextField.this;
                        Intent intent = new Intent(activity,
                                EditActivity.class);
                        intent.putExtra("content", getValueField().getText().toString());
                        intent.putExtra("tittle", label);
                        intent.putExtra("isSheld", isShield);
                        intent.putExtra("isFillShield", isFillShield);
                        intent.putExtra("inputFormat", inputFormat);
                        activity.startActivityForResult(intent, 15);
                    }
                }  else if(isKuaiDi){
                    // toSetField is set before the company check, so it stays pointed here even
                    // when the early return below opens nothing.
                    activity.toSetField = TextField.this;
                    BaseField baseField = activity.getfield().get(expressCompanyField);
                    // The company field named by expressCompanyField must hold a value; if it is
                    // empty the tap stops here.
                    String expressCompanyValue =baseField.getValue(true).toString();
                    if (ValueUtil.isEmpty(expressCompanyValue)) {
                        return;
                    }
                    Intent intent = new Intent(activity,
                            KuaiDiActivity.class);
                    // The courier screen receives this field's value, the company value and the
                    // read-only flag, under request code 26.
                    intent.putExtra("CourierNumber", getValue(true).toString());
                    intent.putExtra("expressCompanyField", expressCompanyValue);
                    intent.putExtra("readOnly", isReadOnly());
                    activity.startActivityForResult(intent, 26);
                }else if(isSelectList()){
                    // The picker is seeded with the owner id and the product name; each absent one
                    // shows a message and stops before anything opens.
                    if(!isReadOnly()){
                        //传初始化条件【所有者+产品】
                        String id = activity.getOwnerInFrom();
                        JSONObject initSearchValues = new JSONObject();
                        if (ValueUtil.isEmpty(id)) {
                            Global.showMessage("请先选择上级表单中的所有者");
                        }else {
                            try {
                                initSearchValues.put("picker",id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String  product = activity.getfield().get("newParts.name").getValue(true).toString();
                            if(ValueUtil.isEmpty(product)){
                                Global.showMessage("请先选择产品");
                            }else{
                                try {
                                    initSearchValues.put("product",product);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // createIntent may give null, in which case no picker starts.
                                Intent intent = Global.createIntent("serialNo",
                                        "serialNoMList",
                                        SelectListActivity.class, activity);
                                if (intent != null) {
                                    intent.putExtra("initSearchValues",initSearchValues.toString());
                                    intent.putExtra("text_select", true);
                                    activity.toSetField = TextField.this;
                                    activity.startActivityForResult(intent, 15);
                                }
                            }
                        }
                    }
                }else if(isExpressCompany){
                    // The popup is half the screen width and lists Global.ExpressCompany; tapping
                    // a row writes that entry's value through setValue, which also reruns
                    // formulas, then closes the popup.
                    View popWindowView = LayoutInflater.from(activity).inflate(R.layout.layout_express_pop, null, false);
                    ListView listView = (ListView) popWindowView.findViewById(R.id.express_pop_lv);
                    ExpressAdapter adapter = new ExpressAdapter(activity, Global.ExpressCompany);
                    listView.setAdapter(adapter);
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    int width = wm.getDefaultDisplay().getWidth();
                    final PopupWindow popupWindow = new PopupWindow(popWindowView, width / 2,
                            ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(activity,  R.drawable.spinner_drawable));
                    popupWindow.setFocusable(true);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The adapter was built from this same list, so the clicked position
                            // indexes the same entry.
                            SelectionModel expressCompanyBean = Global.ExpressCompany.get(position);
                            setValue(expressCompanyBean.getValue());
                            popupWindow.dismiss();
                        }
                    });

                    popupWindow.update();
                    popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }else {
                    if (!isReadOnly()) {
                        activity.toSetField = TextField.this;
                        Intent intent = new Intent(activity,
                                EditActivity.class);
                        intent.putExtra("content", getValueField().getText().toString());
                        intent.putExtra("tittle", label);
                        intent.putExtra("isSheld", isShield);
                        intent.putExtra("isFillShield", isFillShield);
                        intent.putExtra("inputFormat", inputFormat);
                        activity.startActivityForResult(intent, 15);
                    }
                }
            }
        });

        ImageView select = (ImageView) this.findViewById(R.id.select);
        // setReadOnly only stores the flag; hiding the select icon here is what shows read-only
        // state on screen.
        setReadOnly(readOnly);
        if (isReadOnly()) {
            select.setVisibility(View.GONE);
        }
        // In many-view edit mode required fields hide the toggle button; others show it, and each
        // tap switches it between the selected and normal styles.
        if (isManyViewEdit) {
            manyViewButton = (TextView) this.findViewById(R.id.field_item_button);
            if (required) {
                manyViewButton.setVisibility(View.GONE);
            } else {
                manyViewButton.setVisibility(View.VISIBLE);
            }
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
                    // The flag flips after styling, so the style shown always matches the new flag
                    // value.
                    isManyViewButtonClicked = !isManyViewButtonClicked;
                }
            });
        }
    }

    @Override
    public void reset() {
        // Clears only the visible text; shieldedValue is untouched and no formulas run.
        getValueField().setText("");
    }

    public TextView getValueField() {
        return valueField;
    }

    public void setValueField(TextView valueField) {
        this.valueField = valueField;
    }

    @Override
    public Object getValue(boolean isSubmit) {
        // With shielding on, the result is shieldedValue, not the visible text, so validate's
        // required and length checks also use it.
        return isShield ? shieldedValue : getValueField().getText().toString();
    }

    @Override
    public void setValue(Object value) {
        // Empty values fall back to params defValue only on add views; otherwise the value view is
        // hidden and the label grows to 16sp with 12dp top padding. Any shown value uses a 14sp
        // label with no padding.
        if (ValueUtil.isEmpty(value)) {
            if (params.has("defValue")&&activity.isAdd) {
                try {
                    valueField.setVisibility(VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    labelView.setPadding(0, 0, 0, 0);
                    getValueField().setText(params.getString("defValue"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                valueField.setVisibility(GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // Twelve density-independent pixels are converted to pixels for the label's top
                // padding.
                int dp12 = Global.dip2px(activity, 12);
                labelView.setPadding(0, dp12, 0, 0);
                getValueField().setText("");
            }
        } else if (value instanceof JSONObject) {
            if (((JSONObject) value).has("id")) {
                try {
                    valueField.setVisibility(VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    labelView.setPadding(0, 0, 0, 0);
                    getValueField().setText(((JSONObject) value).get("id").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                valueField.setVisibility(GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int dp12 = Global.dip2px(activity, 12);
                labelView.setPadding(0, dp12, 0, 0);
                getValueField().setText("");
            }
        } else {
            valueField.setVisibility(VISIBLE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelView.setPadding(0, 0, 0, 0);
            getValueField().setText(value.toString());
        }

        // Formulas rerun only for a non-empty value, using the value passed in for this field's
        // own name; detailUpdate runs after every call, empty or not.
        if (params.has("formula")) {
            if (!ValueUtil.isEmpty(value)) {
                numberCaculate(String.valueOf(value));
            }
        }
        detailUpdate();

    }

    @Override
    public void setValueWithoutCalculate(Object value) {
        // calculateEnable is false only while the text is written and set back to true afterwards.
        // Unlike setValue, this leaves visibility and label styling untouched and runs no
        // formulas.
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
    public void setReadOnly(boolean paramBoolean) {
        // Only the flag changes; no view is updated here.
        this.readOnly = paramBoolean;
    }

    @Override
    public boolean validate() {
        // validate stops at the first failing check and shows its message; the order is required,
        // character class, minimum and maximum length, uniqueness, then bitianCondition rules.
        if (this.isRequired()
                && "".equals(this.getValue(true).toString())) {
            Global.showMessage(this.getLabel() + this.getContext().getString(R.string.donotbeempty));
            return false;
        }
        // Character classes are checked against the visible text: 1 digits only, 2 letters only, 3
        // letters or digits, and any other type no check. Because isMatches tests each character,
        // an empty value passes every class.
        int regexType = this.getRegexType();
        String value =getValueField().getText().toString();
        switch (regexType) {
            case 0://任意字符

                break;
            case 1://数字
                Pattern pl = Pattern.compile("[0-9]*");
                if(isMatches(value, pl) != true){
                    Toast.makeText(activity,this.getLabel()+"请不要输入数字以外的其他符号",Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 2://字母
                Pattern pl2 = Pattern.compile("[a-zA-Z]");
                if(isMatches(value, pl2) != true){
                    Toast.makeText(activity,this.getLabel()+"请不要输入字母以外的其他符号",Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 3://数字+字母
                Pattern pl3 = Pattern.compile("[A-Za-z0-9]");
                if(isMatches(value, pl3) != true){
                    Toast.makeText(activity,this.getLabel()+"请输入数字或者字母",Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            default:

                break;
        }

        // Length limits use getValue, so with shielding on they measure shieldedValue rather than
        // the visible text.
        if (minLength != -1
                && this.getValue(true).toString().length() < minLength) {
            Global.showMessage(this.getLabel()
                    + this.getContext().getString(R.string.lessthanminlength)
                    + minLength);
            return false;
        }
        if (maxLength != -1
                && this.getValue(true).toString().length() > maxLength) {
            Global.showMessage(this.getLabel()
                    + this.getContext().getString(R.string.morethanmaxlength)
                    + maxLength);
            return false;
        }
        // uniqueResult works as a small state: 0 not yet checked, 1 passed, 2 duplicate or failed.
        // In state 0 a request is sent and validate returns false; the callback sets the state and
        // calls activity.submit, which runs validation again.
        if (unique && uniqueResult == 0) {
            CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("uniqueVerify"));
            rp.addQueryStringParameter("fieldName", this.getName());
            // With both getValue and the visible text empty, the check is skipped and the form is
            // resubmitted at once; otherwise the value sent prefers getValue and falls back to the
            // text.
            if (ValueUtil.isEmpty(this.getValue(true))) {
                if (ValueUtil.isEmpty(getValueField().getText().toString())) {
                    uniqueResult = 1;
                    activity.submit();
                    return false;
                }else {
                    rp.addQueryStringParameter("value", getValueField().getText().toString());
                }
            } else {
                rp.addQueryStringParameter("value", this.getValue(true).toString());
            }
            rp.addQueryStringParameter("moduleId", ModuleUtil.transformModule(activity.getModule()));
            try {
                // The current record's id is sent with the check whenever the form data carries
                // one.
                if (activity.getData() != null && activity.getData().has("id")) {
                    rp.addQueryStringParameter("id", activity.getData().getString("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            x.http().get(rp, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        final JSONObject json = new JSONObject(result);
                        // A true success flag marks the check passed and resubmits.
                        if (json.has("success") && json.getBoolean("success")) {
                            uniqueResult = 1;
                            activity.submit();
                        } else {
                            // On an add view with repeatUpdate, the user is asked whether to
                            // replace. Confirming switches the submit URL, copies the existing id
                            // from the response into the form data, marks the check passed and
                            // resubmits; cancelling leaves the state at 2.
                            if (repeatUpdate && activity.isAdd) {
                                uniqueResult = 2;
                                final String submitUrl = Global.BASEURL + updateUrl;
                                new AlertDialog(activity).builder()
                                        .setMsg(getLabel() + getContext().getString(R.string.isexist) + ",是否确认替换？")
                                        .setNegativeButton("取消",new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        })
                                .setPositiveButton("确定", new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (json.has("id")) {
                                            try {
                                                // Nothing happens on confirm if the response carries
                                                // no id.
                                                int id = json.getInt("id");
                                                activity.setSubmitUrl(submitUrl);
                                                JSONObject data = activity.getData();
                                                data.put("id",id);
                                                activity.setData(data);
                                                uniqueResult = 1;
                                                activity.submit();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }).show();
                            } else {
                                // Without replacement the duplicate message is shown, and the
                                // state stays 2 until the next validate call.
                                uniqueResult = 2;
                                Global.showMessage(getLabel() + getContext().getString(R.string.isexist));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A failed request is treated like a duplicate: the next validate call shows
                    // the duplicate message and resets the state to 0.
                    uniqueResult = 2;
                    Global.showMessage(getLabel() + "验证失败，请重试");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
            // Always false on this path; the real outcome arrives in the callbacks.
            return false;
        } else if (unique && uniqueResult == 2) {
            // State 2 is consumed: the message is shown and the state returns to 0, so the next
            // attempt checks again.
            uniqueResult = 0;
            Global.showMessage(getLabel() + getContext().getString(R.string.isexist));
            return false;
        }
        // Each bitianCondition entry is tested by CompareUtils against the activity; when any
        // entry holds, an empty value fails as required.
        if(params.has("bitianCondition")) {
            try {
                String bitianCondition = params.getString("bitianCondition");
                JSONArray array = new JSONArray(bitianCondition);
                CompareUtils instance = CompareUtils.getInstance();
                for(int i=0;i<array.length();i++){
                    JSONObject jsonObject = array.getJSONObject(i);
                    if(instance.isRequiredCondition(jsonObject,activity)){
                        if(ValueUtil.isEmpty(getValue(true).toString())){
                            Global.showMessage(this.getLabel()
                                    + this.getContext().getString(R.string.donotbeempty));
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    //逐个字符检查是否符合规则
    private boolean isMatches(String str,Pattern pattern){
        // Each character is matched alone against the pattern, so a one-character class such as
        // [a-zA-Z] tests the whole string; "ab1" fails on its third character, and an empty string
        // returns true.
        boolean res =true;
        int length =str.length();
        for(int i=0;i<length;i++){
            char c = str.charAt(i);
            Matcher ml = pattern.matcher(c+"");
            if(!ml.matches()){
                res =false;
                break;
            }
        }
        return res;
    }
    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * Stores the value that getValue returns while shielding is on.
     */
    public void setS1(String shieldedValue) {
        this.shieldedValue = shieldedValue;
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

    public List<RuleBean> getRuleList() {
        // Returns the same list instance that init filled and setRuleValue reads.
        return list;
    }

    public void setRuleValue(List<RuleBean> list) {
        // The value is assembled only for decode fields without manual coding on add views:
        // prefixCode, then each non-empty rule code in list order, then serialNum. With prefix
        // "AB", codes "24" and "05" and serial "0012", the result is "AB24050012".
        if (isDecode) {
            if (!isManualCode) {
                if (activity.getViewId().toLowerCase().endsWith("MAdd".toLowerCase()) || activity.isAdd) {
                    StringBuilder builder = new StringBuilder();
                    if (!isManualCode && prefixCode != null) {
                        builder.append(prefixCode);
                    }
                    for (int i = 0; i < list.size(); i++) {
                        RuleBean ruleBean = list.get(i);
                        String code = ruleBean.getCode();
                        if (!TextUtils.isEmpty(code)) {
                            builder.append(code);
                        }
                    }
                    if (!isManualCode && serialNum != null) {
                        builder.append(serialNum);
                    }
                    // setValue also reruns formulas and the detail update for the assembled
                    // number.
                    setValue(builder.toString());
                }
            }
        }
    }

    public void setPrefixCode(String prefixCode){
        this.prefixCode = prefixCode;
    }
    public boolean getIsDecode(){
        return isDecode;
    }

    public String getPrefixCode() {
        return this.prefixCode;
    }
    public String getSerialNum(){
        return this.serialNum;
    }

    public String getMultistageCode() {
        return multistageCode;
    }
    //选择序列号的字段
    public boolean isSelectList(){
        // True only on a detail view for the field named "newPartSerialNo" when the work menu has
        // an entry with moduleId "employee_storage"; a menu entry that fails to parse is skipped.
        if(activity.getIsDetail()&&name.equals("newPartSerialNo")){
            for(int i=0;i<Global.MenuData_work.length();i++){
                try {
                    if(Global.MenuData_work.getJSONObject(i).getString("moduleId").equals("employee_storage")){
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
       return false;
    }

    /**
     * 计算函数
     */
    private void numberCaculate(String stringExtra) {
        try {
            // Reset so that only completions from this call decide when the wait dialog is hidden.
            coefficientindex = 0;
            String formulaArray = params.getString("formula");
            // A fresh script engine is obtained on every call and shared by all formulas and
            // callbacks of this call.
            final ScriptEngine engine = new ScriptEngineManager().getEngineByName("rhino");
            final JSONArray formula = new JSONArray(formulaArray);
            final String url = Global.BASEURL + "coefficient/getCoefficientValue";
            // Each entry carries "formula" text, "formulaParams" naming the inputs, split by
            // ValueUtil.splitString, and "formulaTargetField" listing where results go.
            if (formula.length() > 0) {
                boolean isFirst = true;
                for (int i = 0; i < formula.length(); i++) {
                    String formula2;
                    final JSONObject jsonObject = formula.getJSONObject(i);
                    String formula1 = jsonObject.getString("formula");  //getString(String name): 返回一个 JSONObject中name对应的字符串
                    String formulaParams = jsonObject.getString("formulaParams");
                    final List<String> list = ValueUtil.splitString(formulaParams);
                    final Map<String, BaseField> fieldMap = activity.getfield();
                    // formula2 starts empty, and each parameter replaces every occurrence of its
                    // name in the running text, in list order; with no parameters it stays empty
                    // and nothing is computed.
                    formula2 = "";
                    /**
                     * 对formular进行处理
                     */
                    for (int j = 0; j < list.size(); j++) {
                        String fieldName = list.get(j);
                        //明细字段
                        if (fieldName.contains("$")) {
                            // Names containing "$" come from the activity's detail number map;
                            // names absent from it become 0.
                            Map<String, Double> detailNumerMap = activity.getDetailNumerMap();
                            if (detailNumerMap != null && detailNumerMap.containsKey(fieldName)) {
                                formula2 = formula1.replace(fieldName, String.valueOf(detailNumerMap.get(fieldName)));
                            } else {
                                formula2 = formula1.replace(fieldName, "0");
                            }
                        }
                        //如果包含+号，前面代表字段，后面代表合计
                        else if (fieldName.contains("+")) {
                            // For a "+" name, the field named without the "+" supplies a value
                            // that is added to the detail percent total stored under the full
                            // name, so a stored 30 and a field value 12 give 42.0. If that field
                            // does not exist, the whole calculation stops.
                            String replace = fieldName.replace("+", "");
                            BaseField baseField = fieldMap.get(replace);
                            Object value;
                            if (replace.equals(params.getString("name"))) {
                                value = stringExtra;
                            } else {
                                if (baseField==null){
                                    return;
                                }
                                value = baseField.getValue(true);
                            }
                            double dataPercent = 0;
                            Map<String, Double> detailPercentValue = activity.getDetailPercentValue();
                            if (detailPercentValue != null && detailPercentValue.containsKey(fieldName)) {
                                dataPercent = detailPercentValue.get(fieldName);
                            }
                            if (!ValueUtil.isEmpty(value)) {
                                try {
                                    // A non-numeric value leaves dataPercent at the stored total.
                                    dataPercent = dataPercent + Double.valueOf(value.toString());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (dataPercent != 0) {
                                formula2 = formula1.replace(fieldName, String.valueOf(dataPercent));
                            } else {
                                formula2 = formula1.replace(fieldName, "0");
                            }
                        } else {
                            // Plain names take the passed value for this field's own name or
                            // another field's current value, inserted through formulaOperand so
                            // numbers stay numeric and text becomes a string literal.
                            BaseField baseField = fieldMap.get(fieldName);
                            Object value = null;
                            if (fieldName.equals(params.getString("name"))) {
                                value = stringExtra;
                            } else {
                                if (baseField!=null){
                                    value = baseField.getValue(true);
                                }
                            }
                            if (!ValueUtil.isEmpty(String.valueOf(value))) {
                                formula2 = formula1.replace(fieldName, formulaOperand(String.valueOf(value).trim()));
                            } else {
                                formula2 = formula1.replace(fieldName, "0");
                            }
                        }
                        formula1 = formula2;
                    }
                    if (formula2.contains("[[") && formula2.contains("]]")) {
                        // The text is split at each "[[": piece 0 is the text before the first
                        // marker, and each later piece is split at "]]" into the marker body and
                        // the text after it. For "a*0.2[[(p:X)]]+b*200[[(q:Y)]]" the bodies "p:X"
                        // and "q:Y" are requested separately, and "+b*200" is kept to follow the
                        // first answer.
                        String[] split = formula2.split("\\[\\[");
                        final Vector<Integer> integers = new Vector<>();
                        final Hashtable<Object, Object> valueTable = new Hashtable<>();
                        valueTable.put(0, split[0]);

                        // The wait dialog is shown once per call, on the first formula with
                        // markers; the shared dialog is created only if none exists yet.
                        if (isFirst) {
                            if (dialog==null){
                                dialog =  new WaitDialog(activity,"请稍后...");
                            }
                            activity.showWaitDialog(dialog);
                            isFirst = false;
                        }

                        // One request per marker. Answers may arrive in any order, so each is
                        // stored under its marker's index and its trailing text under "VALUE" plus
                        // that index.
                        for (int n = 1; n < split.length; n++) {
                            String[] split1 = split[n].split("\\]\\]");
                            String replace = split1[0].replace("(", "").replace(")", "");
                            CommonRequestParams requestParams = new CommonRequestParams(url);
                            final int finalN = n;
                            final String[] finalSplit = split;
                            final String[] finalSplit1 = split1;
                            requestParams.addQueryStringParameter("searchParams", replace);
                            x.http().get(requestParams, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        // integers gains one entry per finished request;
                                        // finalSplit.length - 1 is the marker count, so equal
                                        // sizes mean every request for this formula has answered.
                                        integers.add(finalN);
                                        JSONObject jsonObject1 = new JSONObject(result);
                                        Object value = jsonObject1.get("value");
                                        valueTable.put(finalN, value);
                                        if (finalSplit1.length > 1) {
                                            valueTable.put("VALUE" + finalN, finalSplit1[1]);
                                        }
                                        if (integers.size() == (finalSplit.length - 1)) {
                                            coefficientindex++;//该公式的系数全部返回
                                            // coefficientindex counts finished formulas, including
                                            // those without markers. The wait dialog is hidden only
                                            // when that count reaches the total number of
                                            // formulas.
                                            if (coefficientindex == formula.length()) {
                                                activity.hideWaitDialog(dialog);
                                            }
                                            StringBuilder builder = new StringBuilder();
                                            //例：borchure.newPartChargeFee*0.2[[(ff:国家)]]+borchure.isOuterValue*200[[(ff*100:城市)]]
                                            for (int m = 0; m < finalSplit.length; m++) {
                                                Object piece = valueTable.get(m);
                                                builder.append(piece);
                                                if (valueTable.containsKey("VALUE" + m)) {
                                                    Object followingText = valueTable.get("VALUE" + m);
                                                    builder.append(followingText);
                                                }
                                            }
                                            // A piece whose request failed leaves the formula uncomputed.
                                            if (!integers.contains(0))
                                                caculateAndSetValueFinal(engine, jsonObject, list, fieldMap, builder.toString());
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    // An error still adds an entry, so it counts toward the
                                    // awaited total.
                                    integers.add(0);
                                    // The same completion test runs here, so a formula whose last
                                    // response is an error still counts as finished and can hide
                                    // the dialog.
                                    if (integers.size() == (finalSplit.length - 1)) {
                                        coefficientindex++;
                                        if (coefficientindex == formula.length()) {
                                            activity.hideWaitDialog(dialog);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    } else {
                        //将计算结果设置到相应的字段
                        coefficientindex++;
                        // Formulas without markers finish at once and are counted immediately.
                        caculateAndSetValueFinal(engine, jsonObject, list, fieldMap, formula2);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算明细列表
     * {"0":{"$_bht.desTotalNumber":47500,"$_bht.desPrice":19,"$_bht.Price":20,"$_bht.totalNumber":50000},
     * "1":{"$_bht.desTotalNumber":95000,"$_bht.desPrice":19,"$_bht.Price":20,"$_bht.totalNumber":100000},
     * "2":{"$_bht.desTotalNumber":142500,"$_bht.desPrice":19,"$_bht.Price":20,"$_bht.totalNumber":150000},
     * "3":{"$_bht.desTotalNumber":190000,"$_bht.desPrice":19,"$_bht.Price":20,"$_bht.totalNumber":200000}}
     */
    private void detailUpdate() {
        // For every detail row except the one at detailIndex, this field's formulas are rerun with
        // the row's own values for plain names, the detail maps for "$" and "+" names, and this
        // field's unsubmitted value for its own name. Results are written into the row under each
        // target name, and all rows, recomputed or not, go to setArrayDetailShare in their
        // original order.
        String detailDataArray = activity.getDetailDataArray();
        final Map<String, Double> detailNumerMap = activity.getDetailNumerMap();
        int detailIndex = activity.getDetailIndex();
        final Map<String, Double> detailPercentValue = activity.getDetailPercentValue();
        final Object stringExtra = getValue(false);
        JSONArray formula = getFormula();
        // A separate script engine is used for the row recalculations.
        final ScriptEngine engine = new ScriptEngineManager().getEngineByName("rhino");
        // Nothing happens unless both the detail data and the detail number map exist.
        if (detailDataArray != null && detailNumerMap != null) {
            try {
                JSONArray array = new JSONArray(detailDataArray);
                JSONArray arrayDetailShare = new JSONArray();
                for (int n = 0; n < array.length(); n++) {
                    JSONObject row = array.getJSONObject(n);
                    // The row being edited is passed through unchanged.
                    if (n != detailIndex) {
                        for (int k = 0; k < formula.length(); k++) {
                            final JSONObject jsonObject = formula.getJSONObject(k);
                            String formula1 = jsonObject.getString("formula");
                            String formulaParams = jsonObject.getString("formulaParams");
                            List<String> list = ValueUtil.splitString(formulaParams);
                            Map<String, BaseField> fieldMap = activity.getfield();
                            String formula2 = "";
                            for (int j = 0; j < list.size(); j++) {
                                String fieldName = list.get(j);
                                //明细字段
                                if (fieldName.contains("$")) {
                                    if (detailNumerMap.containsKey(fieldName)) {
                                        formula2 = formula1.replace(fieldName, String.valueOf(detailNumerMap.get(fieldName)));
                                    } else {
                                        formula2 = formula1.replace(fieldName, "0");
                                    }
                                } else if (fieldName.contains("+")) {
                                    //如果包含+号，前面代表字段，后面代表合计
                                    String replace = fieldName.replace("+", "");
                                    BaseField baseField = fieldMap.get(replace);
                                    Object value;
                                    if (replace.equals(getParams().getString("name"))) {
                                        value = stringExtra;
                                    } else {
                                        if (baseField==null){
                                            // If the field for a "+" name does not exist, the
                                            // whole update stops before setArrayDetailShare is
                                            // called.
                                            return;
                                        }
                                        value = baseField.getValue(true);
                                    }
                                    double dataPercent = 0;
                                    if (detailPercentValue != null && detailPercentValue.containsKey(fieldName)) {
                                        dataPercent = detailPercentValue.get(fieldName);
                                    }
                                    if (!ValueUtil.isEmpty(value))
                                        dataPercent = dataPercent + Double.valueOf(value.toString());
                                    if (dataPercent != 0) {
                                        formula2 = formula1.replace(fieldName, String.valueOf(dataPercent));
                                    } else {
                                        formula2 = formula1.replace(fieldName, "0");
                                    }
                                } else {
                                    // Plain names read from the row itself; a name the row lacks
                                    // counts as 0.
                                    if (!row.has(fieldName)) {
                                        formula2 = formula1.replace(fieldName, "0");
                                    } else {
                                        Object value = row.get(fieldName);
                                        if (!ValueUtil.isEmpty(String.valueOf(value))) {
                                            formula2 = formula1.replace(fieldName, formulaOperand(String.valueOf(value).trim()));
                                        } else {
                                            formula2 = formula1.replace(fieldName, "0");
                                        }
                                    }
                                }
                                formula1 = formula2;
                            }
                            try {
                                if (!formula2.equals("")) {
                                    // Each result is stored as the engine's output turned into a
                                    // trimmed string; a failing evaluation skips only that formula
                                    // for this row.
                                    Object eval = engine.eval(formula2);
                                    String evaluate = String.valueOf(eval).trim();
                                    String formulaTargetField = jsonObject.getString("formulaTargetField");
                                    // formulaTargetField holds JSON array text whose entries each
                                    // name one target field.
                                    JSONArray targetFields = new JSONArray(formulaTargetField);
                                    for (int l = 0; l < targetFields.length(); l++) {
                                        JSONObject target = targetFields.getJSONObject(l);
                                        String targetFieldName = target.getString("formulaTargetField");
                                        row.put(targetFieldName, evaluate);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    arrayDetailShare.put(row);
                }
                // The rebuilt array replaces the activity's shared detail rows.
                activity.setArrayDetailShare(arrayDetailShare);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 数值原样代入公式，其他文本作为字符串字面量代入
     */
    private static String formulaOperand(String text) {
        try {
            // Numeric text is inserted as it is, and anything else as a quoted, escaped string
            // literal: "12.5" stays 12.5, while abc becomes "abc" with quotes.
            Double.parseDouble(text);
            return text;
        } catch (NumberFormatException e) {
            return JSONObject.quote(text);
        }
    }

    private void caculateAndSetValueFinal(ScriptEngine engine, JSONObject jsonObject, List<String> list, Map<String, BaseField> fieldMap, String formula2) {
        try {
            Log.e("formular2", formula2);
            // An empty formula is skipped; otherwise the engine evaluates it once, and the trimmed
            // result goes to each target listed in formulaTargetField.
            if (!formula2.equals("")) {
                Object eval = engine.eval(formula2);
                String evaluate = String.valueOf(eval).trim();
                String formulaTargetField = jsonObject.getString("formulaTargetField");
                JSONArray array = new JSONArray(formulaTargetField);
                for (int n = 0; n < array.length(); n++) {
                    boolean valueFlag = true;
                    JSONObject target = array.getJSONObject(n);
                    String targetFieldName = target.getString("formulaTargetField");
                    // isCapital is read for every target and must be present; if it is absent, the
                    // throw reaches the outer catch and skips this target and all later ones.
                    boolean isCapital = target.getBoolean("isCapital");
                    boolean isSum = false;
                    if (target.has("isSum")) {
                        isSum = target.getBoolean("isSum");
                    }
                    // Targets with isSum are also registered with the activity as a SumTargetBean
                    // carrying isCapital and afterSumTargetField.
                    if (isSum) {//开启合计
                        SumTargetBean bean = new SumTargetBean();
                        bean.setCapital(isCapital);
                        bean.setFormulaTargetField(targetFieldName);
                        bean.setAfterSumTargetField(target.getString("afterSumTargetField"));
                        activity.setFormula(bean);
                    }
                    BaseField baseField = fieldMap.get(targetFieldName);
                    // A target that is also one of the formula's own parameters is left unchanged.
                    for (int j = 0; j < list.size(); j++) {
                        String s = list.get(j);
                        if (s.equals(targetFieldName)) {
                            valueFlag = false;
                            break;
                        }
                    }
                    if (baseField instanceof NumField) {
                        if (valueFlag) {
                            // NumField targets with a format get the result through DecimalFormat,
                            // so format "0.00" turns 3.14159 into "3.14"; without a format the raw
                            // result is set.
                            String format = ((NumField) baseField).getFormat();
                            if (!TextUtils.isEmpty(format)) {
                                DecimalFormat dcmFmt = new DecimalFormat(format);
                                double v = Double.parseDouble(evaluate);
                                baseField.setValue(dcmFmt.format(v));
                            } else {
                                baseField.setValue(evaluate);
                            }
                        }
                    } else {
                        // Other targets are set only when they exist; a TextField target reruns
                        // its own formulas and detail update through setValue.
                        if (baseField != null && valueFlag) {
                            try {
                                baseField.setValue(evaluate);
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
