package com.talvidor.crmv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapView;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.DetailField;
import com.talvidor.crmv.widget.FieldSet;
import com.talvidor.crmv.widget.WaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * The form screen as the legacy Java form code sees it (widget/*Field, JsonUtil, CompareUtils, InitCustom);
 * FormActivity extends it. It reads the extras the legacy code opens the form with (module, viewId, data,
 * submiturl, isadd, isCard, isdetail, detaildata, detailindex, detailNumberMap, detailpercentvalue, owner)
 * and holds the legacy fields by name.
 */
public abstract class BaseFormActivity extends Activity {
    /** The field that takes the next activity result (set by a field before it starts a picker). */
    public BaseField toSetField;
    public FieldSet fieldset;
    public List<String> fieldName = new ArrayList<>();
    public List<MapView> maps = new ArrayList<>();
    public boolean isAdd, isdatamodify;
    /** A field's name → the detail field whose rows use it ("$" formula parameters). */
    public Map<String, String> fieldInFrom;
    public int scrollY;
    private JSONObject data;
    private String submitUrl;
    /** The detail rows' shares worked out by a field's formula. */
    private JSONArray arrayDetailShare;
    private final List<SumTargetBean> formula = new ArrayList<>();
    private final Map<String, List<BaseField>> hideField = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fieldset = new FieldSet(this);
        isAdd = getIntent().getBooleanExtra("isadd", false);
        submitUrl = getIntent().getStringExtra("submiturl");
        try {
            if (getIntent().getStringExtra("data") != null) data = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Map<String, BaseField> getfield() { return fieldset.fields; }

    public JSONObject getData() { return data; }

    public void setData(JSONObject data) { this.data = data; }

    public String getModule() { return getIntent().getStringExtra("module"); }

    public String getViewId() { return getIntent().getStringExtra("viewId") == null ? "" : getIntent().getStringExtra("viewId"); }

    public ViewModel getViewSet() {
        ModuleModel module = ModuleUtil.getModuleMap().get(getModule());
        return module == null ? null : module.getView().get(getViewId().toLowerCase());
    }

    public boolean isCard() { return getIntent().getBooleanExtra("isCard", false); }

    public boolean getIsDetail() { return getIntent().getBooleanExtra("isdetail", false); }

    /** The owner chosen in the parent form, for a detail row's pickers. */
    public String getOwnerInFrom() { return getIntent().getStringExtra("owner"); }

    public String getDetailDataArray() { return getIntent().getStringExtra("detaildata"); }

    public int getDetailIndex() { return getIntent().getIntExtra("detailindex", -1); }

    @SuppressWarnings("unchecked")
    public Map<String, Double> getDetailNumerMap() { return (Map<String, Double>) getIntent().getSerializableExtra("detailNumberMap"); }

    @SuppressWarnings("unchecked")
    public Map<String, Double> getDetailPercentValue() { return (Map<String, Double>) getIntent().getSerializableExtra("detailpercentvalue"); }

    /** The fields hidden under each splitter, by the splitter's title. */
    public Map<String, List<BaseField>> getHideField() { return hideField; }

    public List<SumTargetBean> getFormula() { return formula; }

    public void setFormula(SumTargetBean bean) { formula.add(bean); }

    public void setArrayDetailShare(JSONArray arrayDetailShare) { this.arrayDetailShare = arrayDetailShare; }

    public void setFieldInFrom(Map<String, String> fieldInFrom) { this.fieldInFrom = fieldInFrom; }

    public void setSubmitUrl(String submitUrl) { this.submitUrl = submitUrl; }

    public void showWaitDialog(WaitDialog dialog) { dialog.show(); }

    public void hideWaitDialog(WaitDialog dialog) { if (dialog != null && dialog.isShowing()) dialog.dismiss(); }

    public void scrollTo(int y) {
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (root != null) root.scrollTo(0, y);
    }

    public void refresh() { recreate(); }

    /** Runs again the formulas of the fields whose formula names this field. */
    public void calculate(BaseField field) {
        for (BaseField f : getfield().values())
            if (f != field && f.getFormula() != null && f.getFormula().toString().contains(field.getName()))
                f.setValue(f.getValue(false));
    }

    /** Puts the sum of the detail rows' afterSumTargetField into the form field formulaTargetField (two decimals for money). */
    public void calculate(DetailField detail, String afterSumTargetField, String formulaTargetField, boolean isCapital) {
        double sum = 0;
        for (int i = 0; i < detail.getDetails().length(); i++)
            sum += detail.getDetails().optJSONObject(i) == null ? 0 : detail.getDetails().optJSONObject(i).optDouble(afterSumTargetField, 0);
        BaseField target = getfield().get(formulaTargetField);
        if (target != null) target.setValueWithoutCalculate(isCapital ? String.format("%.2f", sum) : String.valueOf(sum));
    }

    /** Checks every field, then posts their values (with the record id when editing) and closes the form. */
    public void submit() {
        for (BaseField field : getfield().values())
            if (!field.validate()) return;
        boolean edit = data != null && data.has("id");
        CommonRequestParams params = new CommonRequestParams(submitUrl != null ? submitUrl
                : edit ? UrlUtil.getEditSubmitUrl(getModule()) : UrlUtil.getAddSubmitUrl(getModule()));
        params.addBodyParameter("moduleId", ModuleUtil.transformModule(getModule()));
        if (edit) params.addBodyParameter("id", data.optString("id"));
        for (BaseField field : getfield().values()) {
            Object value = field.getValue(true);
            if (field.isSubmitValue() && value != null) params.addBodyParameter(field.getName(), String.valueOf(value));
        }
        x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {
            @Override public void onSuccess(JSONObject json, int id, String str) { setResult(RESULT_OK); finish(); }
            @Override public void onError(int id, String string) { }
            @Override public void onCancelled(Callback.CancelledException cex) { }
            @Override public void onFinished() { }
        }, 0));
    }
}
