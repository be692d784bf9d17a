/*
 * Shows one form field as a drop-down. Its options come from a cached dictionary in
 * Global.OPTIONS, from Global.ExpressCompany, or from the field's own JSON params, and each
 * selection rewrites other fields of the same FormActivity. A selection drives these steps in
 * order: drop-downs linked through setLinkField, child drop-downs filtered by parent id, code
 * segments in the TextField rule lists, the hide, read-only and show rules from getLinkage, and
 * last the formulas evaluated by a Rhino script engine, some of whose operands are fetched over
 * HTTP. Two option lists are kept: list backs the spinner, and tempStore is the full set used to
 * restore list or to filter children. setValue maps a value to a spinner position and records it
 * for later linkage passes.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.adapter.SelectAdapter;
import com.talvidor.crmv.bean.RuleBean;
import com.talvidor.crmv.bean.SelectBean;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.model.LinkageMode;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.util.CompareUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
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

/**
 * Spinner positions index into list, so every read of the selection (getValue, getValueText, the
 * listener) assumes list holds what the adapter shows, in the same order.
 */
public class SelectField extends BaseField {
    private AppCompatSpinner valueField;
    /**
     * Options the spinner currently offers. After init hands this instance to the adapter, setData
     * clears and refills it rather than assigning a new list.
     */
    private List<SelectionModel> list = new ArrayList<SelectionModel>();
    /**
     * Fields hidden by mode 1 on an earlier selection. The next selection makes them visible again
     * before the new rules apply.
     */
    private List<BaseField> hideField = new ArrayList<BaseField>();
    /**
     * Fields shown by mode 3 on an earlier selection. The next selection hides them again before
     * the new rules apply.
     */
    private List<BaseField> seeField = new ArrayList<BaseField>();
    /**
     * Full option set kept aside: setData(true, …) copies it back into list, and a parent
     * drop-down filters it by pid to build this field's options.
     */
    private List<SelectionModel> tempStore = new ArrayList<SelectionModel>();
    /**
     * Linkage modes added by setLinkField; every one of them acts on the drop-down named by
     * linkName.
     */
    private List<LinkageMode> listLink = new ArrayList<LinkageMode>();
    private SelectAdapter selectAdapter;
    private String linkName;
    /**
     * Last numeric value given to setValue, or the default value. A parent reads it to keep this
     * field's choice after rebuilding its options. It starts at 0.
     */
    private int selectValue = 0;
    /**
     * Value text recorded by setValue when an option does not match it. A parent uses it to find
     * the child's intended choice while the child still sits at position 0.
     */
    private String selectionValue;
    /**
     * Count of formula entries finished in the current selectCaculate run; it is compared with the
     * entry count to hide the wait dialog.
     */
    private int coefficientindex = 0;
    /**
     * Created the first time a coefficient lookup needs it and reused by later calculations.
     */
    private WaitDialog dialog;
    private String pid;

    public SelectField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SelectField(FormActivity activity, JSONObject jso, boolean readOnly, boolean isManyViewEdit) {
        super(activity, jso, readOnly);
        JsonUtil.fromJson(jso, this);
        this.isManyViewEdit = isManyViewEdit;
        // init runs last because it reads the params, readOnly and isManyViewEdit state set just
        // above.
        init();
    }

    @Override
    public int getRes() {
        return R.layout.widget_selectfield;
    }

    /**
     * Builds the option lists, then wires the adapter and the selection listener, and finally
     * applies read-only styling and the optional edit button. The option source depends on params:
     * isCacheClient with dataDictId first, else isExpressCompany, else the field's own options.
     */
    private void init() {
        valueField = (AppCompatSpinner) findViewById(R.id.field_value);
        // The listener returns true in every case, so this field consumes its own touches. When
        // the field is editable, lifting a finger anywhere on it opens the drop-down.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isReadOnly()) {
                    //点击时展开下拉列表
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        valueField.performClick();
                    }
                }
                return true;
            }
        });

        // With both keys present and isCacheClient true, options come from the Global.OPTIONS
        // entry whose dataDictId matches. list and tempStore receive the same model objects, so
        // renaming the first entry below changes both lists.
        if (params.has("isCacheClient") && params.has("dataDictId")) {
            try {
                final boolean isCacheClient = params.getBoolean("isCacheClient");
                final int dataDictId1 = params.getInt("dataDictId");
                if (isCacheClient) {
                    final JSONArray jsonArray = Global.OPTIONS;
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.has("dataDictId")) {
                            int dataDictId = jsonObject.getInt("dataDictId");
                            if (dataDictId == dataDictId1) {
                                if (jsonObject.has("data")) {
                                    JSONArray selections = jsonObject.getJSONArray("data");
                                    for (int j = 0; j < selections.length(); j++) {
                                        SelectionModel selectionModel = (SelectionModel) JsonUtil.fromJson(selections.getJSONObject(j), SelectionModel.class);
                                        list.add(selectionModel);
                                        tempStore.add(selectionModel);
                                    }
                                }
                                // Stops at the first matching dictionary entry even if it has no
                                // data, which leaves both lists empty.
                                break;
                            }
                        }
                    }
                    // A first option with empty text is treated as the placeholder and given the
                    // prompt text.
                    if (list.size() > 0 && list.get(0).getText().isEmpty()) {
                        list.get(0).setText("请选择");
                    }
                } else {
                    // Without client caching, tempStore falls back to the plain options when
                    // getTempStore yields none, so a parent still has entries to filter.
                    tempStore = ValueUtil.getTempStore(getParams());
                    if (tempStore.size() < 1) {
                        tempStore = ValueUtil.getOptions(getParams());
                    }
                    list = ValueUtil.getOptions(getParams());
                    if (list.size() > 0 && list.get(0).getText().isEmpty())
                        list.get(0).setText("请选择");
                }
            } catch (JSONException e) {
                // A missing or malformed flag or dataDictId lands here, keeping whatever options
                // were read before the failure.
                e.printStackTrace();
            }

        } else if (params.has("isExpressCompany")) {
            // The express list starts with an explicit prompt whose value is empty. tempStore
            // stays empty on this path, so setData(true, …) on such a field leaves it with no
            // options.
            SelectionModel selectionModel = new SelectionModel();
            selectionModel.setText("请选择");
            selectionModel.setValue("");
            list.add(selectionModel);
            list.addAll(Global.ExpressCompany);
        } else {
            tempStore = ValueUtil.getTempStore(getParams());
            if (tempStore.size() < 1) {
                tempStore = ValueUtil.getOptions(getParams());
            }
            list = ValueUtil.getOptions(getParams());
            if (list.size() > 0 && list.get(0).getText().isEmpty())
                list.get(0).setText("请选择");
        }
        // The adapter is created only after list holds its final instance, because later updates
        // change that instance in place.
        selectAdapter = new SelectAdapter(getContext(), list, getValueField());
        getValueField().setAdapter(selectAdapter);

        // Runs on each selection and updates other fields in a fixed order: linked drop-downs,
        // children, rule codes, visibility, then formulas. The order matters; for example,
        // enabling every field has to come before the mode 2 rules so that a read-only state left
        // by the previous selection is lifted.
        getValueField().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //级联选择判断
                List<SelectBean> linkage = getLinkage();
                SelectionModel selectedOption = list.get(position);
                String value = selectedOption.getValue();
                Log.e(getLabel(), value);
                // Linked drop-downs are updated only when this field is editable or the form is
                // adding a record.
                if (!readOnly || activity.isAdd) {
                    if (listLink.size() > 0) {
                        for (int i = 0; i < listLink.size(); i++) {
                            LinkageMode linkageMode = listLink.get(i);
                            int linkageValueId = linkageMode.getLinkageValueId();
                            Log.e("ceshi0000", linkageValueId + "");
                            String defValue = linkageMode.getDefValue();
                            // Each valueRange entry is a pair with the value first and the display
                            // text second.
                            List<List<String>> valueRange = linkageMode.getValueRange();
                            List<SelectionModel> data = null;
                            int size = valueRange.size();
                            data = new ArrayList<SelectionModel>();
                            SelectionModel placeholder = new SelectionModel();
                            placeholder.setText("");
                            placeholder.setValue("");
                            // A placeholder with empty text heads the new options, and setData
                            // later gives it the prompt text. Example: valueRange
                            // [["3","S"],["4","L"]] gives the options placeholder, S=3 and L=4.
                            data.add(placeholder);
                            for (int j = 0; j < size; j++) {
                                List<String> strings = valueRange.get(j);
                                SelectionModel selectionModel = new SelectionModel();
                                selectionModel.setText(strings.get(1));
                                selectionModel.setValue(strings.get(0));
                                data.add(selectionModel);
                            }
                            // Every mode targets the one field named by linkName, which each
                            // setLinkField call overwrites; the cast expects that field to be a
                            // SelectField.
                            Map<String, BaseField> fields = activity.fieldset.fields;
                            //联动的目标下拉框
                            SelectField selectField = (SelectField) fields.get(linkName);
                            //当前选中的
                            if (value.equals(String.valueOf(linkageValueId))) {
                                Log.e("ceshi11", "11");
                                // The target's previous numeric choice, read before setData
                                // replaces its options.
                                int selectValue = selectField.getSelectValue();
                                //判断用户是否选择默认值
                                if (!ValueUtil.isEmpty(defValue)) {
                                    // A non-zero default selects that value, while a default of
                                    // "0" clears the target. Either way the loop ends here, so
                                    // later modes are not applied.
                                    int parsedDefault = Integer.parseInt(defValue);
                                    if (parsedDefault != 0) {
                                        selectField.setData(false, data);
                                        selectField.setValue(defValue);
                                        break;
                                    } else {
                                        selectField.setData(false, data);
                                        selectField.setValue(null);
                                        break;
                                    }

                                } else {
                                    // With no default, the previous choice is kept if its value
                                    // appears among the new options; otherwise the target is
                                    // cleared. Example: a previous 4 with options 3 and 4
                                    // re-selects 4, but a previous 7 clears the target.
                                    selectField.setData(false, data);
                                    boolean hasEq = false;
                                    List<SelectionModel> newOptions = selectField.getListData();
                                    for (int j = 0; j < newOptions.size(); j++) {
                                        SelectionModel listModel = newOptions.get(j);
                                        String optionValue = listModel.getValue();
                                        if (optionValue.equals(String.valueOf(selectValue))) {
                                            Log.e("nnnnn", j + "");
                                            selectField.setValue(selectValue);
                                            hasEq = true;
                                            break;
                                        }
                                    }
                                    if (!hasEq)
                                        selectField.setValue(null);
                                    break;
                                }
                            } else {
                                // A mode whose trigger value is not selected restores the target's
                                // full option set and clears it. The loop goes on, so a later
                                // matching mode can still override this.
                                selectField.setData(true, null);
                                selectField.setValue(null);
                            }
                        }
                    }

                    // Child filtering runs only when this field itself is editable. The linkage
                    // pass above also runs when a record is being added.
                    if (!isReadOnly()) {
                        //选择子下拉
                        if (params.has("childFieldNames")) {
                            try {
                                JSONArray childFieldNames = params.getJSONArray("childFieldNames");
                                Map<String, BaseField> fields = activity.fieldset.fields;
                                for (int j = 0; j < childFieldNames.length(); j++) {
                                    String childFieldName = childFieldNames.getString(j);
                                    BaseField sonFiled = fields.get(childFieldName);
                                    if (sonFiled instanceof SelectField) {
                                        // The child's new options are a prompt naming this field,
                                        // followed by every entry of the child's tempStore whose
                                        // pid equals the selected value. Example: selecting "10"
                                        // with child entries of pid 10, 10 and 11 gives the prompt
                                        // plus the first two.
                                        List<SelectionModel> dataList = new ArrayList<SelectionModel>();
                                        SelectionModel initSelection = new SelectionModel();
                                        initSelection.setText("请先选择" + getLabel());
                                        initSelection.setValue("");
                                        dataList.add(initSelection);
                                        //首先以集合的形式，添加数据
                                        List<SelectionModel> childTempData = ((SelectField) sonFiled).getTempData();
                                        for (int k = 0; k < childTempData.size(); k++) {
                                            SelectionModel selectionModel = childTempData.get(k);
                                            String pid = selectionModel.getPid();
                                            if (!ValueUtil.isEmpty(pid) && !ValueUtil.isEmpty(value) && pid.equals(value)) {
                                                dataList.add(selectionModel);
                                            }
                                        }
                                        List<SelectionModel> listData = ((SelectField) sonFiled).getListData();
                                        // key holds the text of the child's current choice. It
                                        // must be read before setData below, because listData is
                                        // the same list that setData refills.
                                        String key = "";
                                        //获取子下拉当前选中的文本
                                        final Spinner valueField = ((SelectField) sonFiled).getValueField();
                                        if (valueField != null) {
                                            int selectedItemPosition = valueField.getSelectedItemPosition();
                                            // When the child is at position 0 and has a pending
                                            // selectionValue, its intended choice is looked up by
                                            // value in the new options instead of by position.
                                            if (selectedItemPosition == 0 && !ValueUtil.isEmpty(((SelectField) sonFiled).getSelectionValue())) {
                                                for (int k = 0; k < dataList.size(); k++) {
                                                    SelectionModel selectionModel = dataList.get(k);
                                                    if (selectionModel.getValue().equals(((SelectField) sonFiled).getSelectionValue())) {
                                                        key = selectionModel.getText();
                                                        break;
                                                    }
                                                }
                                            } else {
                                                if (listData != null && listData.size() > selectedItemPosition) {
                                                    SelectionModel selectionModel = listData.get(selectedItemPosition);
                                                    if (selectionModel != null)
                                                        key = selectionModel.getText();
                                                }
                                            }
                                        }
                                        ((SelectField) sonFiled).setData(false, dataList);
                                        // The child's choice is restored by matching option text,
                                        // not value, so an option with the same name under the new
                                        // parent stays selected. With no match the child is
                                        // cleared.
                                        boolean isHace = false;
                                        for (int k = 0; k < dataList.size(); k++) {
                                            SelectionModel selectionModel = dataList.get(k);
                                            String text = selectionModel.getText();
                                            if (text.equals(key)) {
                                                String val = selectionModel.getValue();
                                                sonFiled.setValue(val);
                                                isHace = true;
                                                break;
                                            }
                                        }
                                        if (!isHace) {
                                            sonFiled.setValue(null);
                                        }
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                //编号生成
                Map<String, BaseField> fieldMap = activity.getfield();
                Iterator<Map.Entry<String, BaseField>> iterator = fieldMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    BaseField field = iterator.next().getValue();
                    //将所有字段都默认可选择
                    field.setEnabled(true);
                    if (field instanceof TextField) {
                        //判断是否需要编号
                        if (params.has("encodes")) {
                            try {
                                int index = params.getInt("index");
                                int multistageLength = params.getInt("multistageLength");
                                if (((TextField) field).getRuleList() != null && ((TextField) field).getRuleList().size() > index - 1) {
                                    RuleBean ruleBean = ((TextField) field).getRuleList().get(index - 1);
                                    JSONObject encodes = params.getJSONObject("encodes");
                                    // encodes is keyed by spinner position as a string. A missing
                                    // key throws, and only the current field is skipped.
                                    String string = encodes.getString(String.valueOf(position));
                                    int length = string.length();
                                    // An empty code leaves the rule list as it was.
                                    if (length > 0) {
                                        try {
                                            if (length < multistageLength) {
                                                StringBuilder sb = new StringBuilder();
                                                for (int j = 0; j < multistageLength - length; j++) {
                                                    sb.append("0");
                                                }
                                                sb.append(string);
                                                ruleBean.setCode(sb.toString());
                                            } else
                                                ruleBean.setCode(string);
                                            // Builds a new rule list in which each rule whose own
                                            // index equals the params index is replaced by the
                                            // updated rule, then passes it to setRuleValue.
                                            List<RuleBean> ruleList = ((TextField) field).getRuleList();
                                            List<RuleBean> temp = new ArrayList<RuleBean>();
                                            for (int j = 0; j < ruleList.size(); j++) {
                                                RuleBean rule = ruleList.get(j);
                                                int ruleIndex = rule.getIndex();
                                                if (index == ruleIndex) {
                                                    temp.add(ruleBean);
                                                } else {
                                                    temp.add(rule);
                                                }
                                            }
                                            ((TextField) field).setRuleValue(temp);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

                //根据下拉选择框判断
                //判断之前是否隐藏
                if (hideField.size() > 0) {
                    for (int i = 0; i < hideField.size(); i++) {
                        BaseField baseField = hideField.get(i);
                        //取消隐藏
                        baseField.setIsSee(true);
                        baseField.setVisibility(View.VISIBLE);
                    }
                }

                //之前设为可见的字段重新隐藏
                if (seeField.size() > 0) {
                    for (int i = 0; i < seeField.size(); i++) {
                        BaseField baseField = seeField.get(i);
                        //取消可见
                        baseField.setVisibility(View.GONE);
                    }
                }

                // Each linkage rule whose value equals the selection acts on the named field if
                // the form has it: mode 1 hides it, 2 disables it and 3 shows it. Modes 1 and 3
                // skip fields marked as initially hidden, and only these two modes are recorded so
                // the next selection can undo them.
                for (int i = 0; i < linkage.size(); i++) {
                    String linkageValue = linkage.get(i).getValue();
                    //如果当前选中的值，和有影响的值相同
                    if (value.equals(linkageValue)) {
                        //获取要判断的模式 1隐藏，2只读，3可见
                        int mode = linkage.get(i).getMode();
                        //获取要控制的字段name
                        String linkageField = linkage.get(i).getLinkageField();
                        if (fieldMap.containsKey(linkageField)) {
                            //如果是隐藏起来
                            if (1 == mode) {
                                BaseField baseField = fieldMap.get(linkageField);
                                //没有设置初始化为隐藏
                                if (!baseField.getInitHidden()) {
                                    //标记为不可见
                                    baseField.setIsSee(false);
                                    //设置为隐藏
                                    baseField.setVisibility(View.GONE);
                                    //将当前字段添加到集合中
                                    hideField.add(baseField);
                                }
                            }
                            //如果是只读
                            else if (2 == mode) {
                                fieldMap.get(linkageField).setEnabled(false);
                            }
                            //可见
                            else if (3 == mode) {
                                BaseField baseField = fieldMap.get(linkageField);
                                //没有设置初始化为隐藏
                                if (!baseField.getInitHidden()) {
                                    //往界面设置显示
                                    baseField.setVisibility(View.VISIBLE);
                                    //将当前字段添加到集合中
                                    seeField.add(baseField);
                                }
                            }
                        }
                    }

                }
                // Formulas run only for a non-empty selection and only when params has formula and
                // a true jisuan flag. A missing jisuan throws and is caught.
                if (!ValueUtil.isEmpty(value)) {
                    //下拉框调用计算公式
                    if (params.has("formula")) {
                        try {
                            if (params.getBoolean("jisuan")) {
                                selectCaculate(value);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // Read-only fields lose the arrow and spinner clicks; together with the touch listener,
        // this keeps the list closed.
        setReadOnly(readOnly);
        //向下键是否可见
        ImageView select = (ImageView) findViewById(R.id.select);
        if (this.isReadOnly()) {
            select.setVisibility(GONE);
            valueField.setClickable(false);
        }

        //增加编辑按钮
        if (isManyViewEdit) {
            manyViewButton = (TextView) findViewById(R.id.field_item_button);
            if (required) {
                manyViewButton.setVisibility(View.GONE);
            } else {
                manyViewButton.setVisibility(View.VISIBLE);
            }
            //改变加编辑按钮的状态
            this.manyViewButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isManyViewButtonClicked) {
                        manyViewButton.setBackgroundResource(R.drawable.btn_select);
                        manyViewButton.setTextColor(Color.rgb(252, 134, 99));
                    } else {
                        manyViewButton.setBackgroundResource(R.drawable.btn_manager);
                        manyViewButton.setTextColor(Color.rgb(0, 0, 0));
                    }
                    isManyViewButtonClicked = !isManyViewButtonClicked;
                }
            });
        }
    }

    /**
     * Evaluates each entry of the JSON array held as text in params formula. Every operand named
     * in formulaParams is replaced in the expression text by its value, and the expression is then
     * evaluated either at once or after the coefficient lookups marked [[…]] return. stringExtra
     * is the newly selected value, used for this field's own operand, and coefficientindex is
     * reset on each call.
     */
    private void selectCaculate(String stringExtra) {
        try {
            coefficientindex = 0;
            String string = params.getString("formula");
            // One engine instance serves every entry and every callback of this call.
            final ScriptEngine engine = new ScriptEngineManager().getEngineByName("rhino");
            JSONArray jsonArray1 = new JSONArray(string);
            boolean first = true;
            if (jsonArray1.length() > 0) {
                for (int k = 0; k < jsonArray1.length(); k++) {
                    final JSONObject jsonObject = jsonArray1.getJSONObject(k);
                    //拿到公式
                    String formular = jsonObject.getString("formula");
                    //拿到公式的字段
                    String formulaParams = jsonObject.getString("formulaParams");
                    // Operand names. Each substitution is applied to the previous result, so
                    // formular gathers all replacements and formular2 ends as the full expression.
                    // With no operands, formular2 stays empty, so the entry is counted but nothing
                    // is evaluated.
                    List<String> list = ValueUtil.splitString(formulaParams);
                    Map<String, BaseField> fieldMap = activity.getfield();
                    String formular2 = "";
                    for (int i = 0; i < list.size(); i++) {
                        String key = list.get(i);
                        //明细加减乘除
                        if (key.contains("$")) {
                            Map<String, Double> detailNumerMap = activity.getDetailNumerMap();
                            if (detailNumerMap != null && detailNumerMap.containsKey(key)) {
                                formular2 = formular.replace(key, String.valueOf(detailNumerMap.get(key)));
                            } else {

                                formular2 = formular.replace(key, "0");
                            }
                        }
                        //明细占比
                        else if (key.contains("+")) {
                            // Keys containing + name a field, with the + removed, whose numeric
                            // value is added to the detail percentage stored under the full key.
                            // Example: a stored 0.3 and a field value of "2" give 2.3. A value
                            // that is not a number adds nothing.
                            String s = key.replace("+", "");
                            BaseField baseField = fieldMap.get(s);
                            Object value;
                            if (s.equals(params.getString("name"))) {
                                value = stringExtra;
                            } else if (baseField == null) {
                                // A referenced field missing from the form ends the whole
                                // calculation, so this entry and all later entries are skipped.
                                return;
                            } else {
                                value = baseField.getValue(true);
                            }
                            double v = 0;
                            Map<String, Double> detailPercentValue = activity.getDetailPercentValue();
                            if (detailPercentValue != null && detailPercentValue.containsKey(key)) {
                                v = detailPercentValue.get(key);
                            }
                            if (!ValueUtil.isEmpty(value)) {
                                try {
                                    v += Double.valueOf(value.toString());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (v != 0)
                                formular2 = formular.replace(key, String.valueOf(v));
                            else {
                                formular2 = formular.replace(key, "0");
                            }
                        }

                        //非明细
                        else {
                            BaseField baseField = fieldMap.get(key);
                            Object value;
                            if (key.equals(params.getString("name"))) {
                                value = stringExtra;
                            } else if (baseField == null) {
                                // As above, a missing field aborts every remaining entry.
                                return;
                            } else {
                                value = baseField.getValue(true);
                            }
                            // Plain keys use the field's value: an empty value becomes 0, and any
                            // other value goes through toScriptOperand.
                            if (ValueUtil.isEmpty(String.valueOf(value))) {
                                formular2 = formular.replace(key, "0");
                            } else {
                                formular2 = formular.replace(key, toScriptOperand(String.valueOf(value).trim()));
                            }
                        }
                        formular = formular2;
                    }
                    Log.e("formula2", formular2);

                    // Text between [[ and ]] is a coefficient query. Example: "3*[[(p)]]+1" splits
                    // into "3*" and "(p)]]+1"; the query p is sent, and a returned value of 2
                    // rebuilds "3*2+1".
                    if (formular2.contains("[[") && formular2.contains("]]")) {//请求系数接口
                        final String[] split = formular2.split("\\[\\[");
                        // valueTable holds piece 0 (the text before the first [[), each returned
                        // value under its index, and the text after each ]] under VALUE plus that
                        // index. integers records which requests have finished, with 0 marking a
                        // failure.
                        final Hashtable<Object, Object> valueTable = new Hashtable<>();
                        valueTable.put(0, split[0]);
                        final Vector<Integer> integers = new Vector<>();
                        String url = Global.BASEURL + "coefficient/getCoefficientValue";
                        //加载效果
                        if(first){
                            if(dialog==null)
                                dialog = new WaitDialog(activity, "请稍后...");
                            activity.showWaitDialog(dialog);
                            first = false;
                        }
                        for (int j = 1; j < split.length; j++) {
                            final String[] split1 = split[j].split("\\]\\]");
                            //过滤掉括号
                            String searchParams = split1[0].replace("(", "").replace(")", "");
                            CommonRequestParams params = new CommonRequestParams(url);
                            // n captures this piece's index for the asynchronous callback.
                            final int n = j;
                            params.addQueryStringParameter("searchParams", searchParams);
                            x.http().get(params, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        //请求结果，获得的系数值
                                        integers.add(n);
                                        JSONObject jsonObject1 = new JSONObject(result);
                                        Object qty = jsonObject1.get("value");
                                        valueTable.put(n, qty);
                                        if (split1.length > 1) {
                                            valueTable.put("VALUE" + n, split1[1]);
                                        }
                                        Log.e("size", integers.size() + "");
                                        // Only the callback that completes the last outstanding
                                        // request assembles the expression, joining the pieces in
                                        // index order whatever order the responses arrived in.
                                        if (integers.size() == split.length - 1) {
                                            StringBuilder sb = new StringBuilder(); //最终的计算表达式
                                            coefficientindex++;
                                            // coefficientindex counts formula entries that are
                                            // done, whether evaluated directly or after all their
                                            // coefficient requests returned. The wait dialog is
                                            // hidden once it equals the number of entries.
                                            if (coefficientindex == jsonArray1.length()) {
                                                activity.hideWaitDialog(dialog);
                                            }
                                            for (int n1 = 0; n1 < split.length; n1++) {
                                                Object piece = valueTable.get(n1);
                                                sb.append(piece);
                                                if (valueTable.containsKey("VALUE" + n1)) {
                                                    Object followingText = valueTable.get("VALUE" + n1);
                                                    sb.append(followingText);
                                                }
                                            }

                                            // If any request failed, this entry is not evaluated.
                                            if (!integers.contains(0))
                                                caculateAndSetValueFinal(engine, jsonObject, list, fieldMap, sb.toString());
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    // A failure still counts toward completion, so the entry is
                                    // marked finished and the dialog can be hidden.
                                    integers.add(0);
                                    if (integers.size() == split.length - 1) {
                                        coefficientindex++;
                                        if (coefficientindex == jsonArray1.length()) {
                                            activity.hideWaitDialog(dialog);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    } else {//直接计算赋值
                        // Entries without coefficients are counted and evaluated synchronously.
                        coefficientindex++;
                        caculateAndSetValueFinal(engine, jsonObject, list, fieldMap, formular2);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON problem stops the remaining entries; requests already sent still complete.
            e.printStackTrace();
        }

    }

    private static String toScriptOperand(String text) {
        try {
            Double.parseDouble(text);
            return text;
        } catch (NumberFormatException e) {
            StringBuilder sb = new StringBuilder("\"");
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"' || c == '\\' || c < 0x20 || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        }
    }

    /**
     * Evaluates the assembled expression and writes its trimmed string result into each target
     * listed in formulaTargetField, a JSON array held as text. Targets flagged isSum are also
     * registered with the activity as a SumTargetBean. A target that is itself a formula operand
     * is not written, and an empty expression does nothing.
     */
    private void caculateAndSetValueFinal(final ScriptEngine engine, JSONObject jsonObject, List<String> list, Map<String, BaseField> fieldMap, String formular2) {
        try {
            boolean flag;//设置目标字段的值标识
            Log.e("formular2", formular2);
            if (!formular2.equals("")) {
                Object eval = engine.eval(formular2);
                String result = String.valueOf(eval).trim();
                //设置目标值
                String targetFieldsJson = jsonObject.getString("formulaTargetField");
                JSONArray targetFields = new JSONArray(targetFieldsJson);
                for (int l = 0; l < targetFields.length(); l++) {
                    flag = true;
                    JSONObject target = targetFields.getJSONObject(l);
                    String targetFieldName = target.getString("formulaTargetField");
                    boolean isCapital = target.getBoolean("isCapital");
                    boolean isSum = false;
                    if (target.has("isSum")) {
                        isSum = target.getBoolean("isSum");
                    }
                    if (isSum) {
                        SumTargetBean sumTargetBean = new SumTargetBean();
                        sumTargetBean.setCapital(isCapital);
                        sumTargetBean.setFormulaTargetField(targetFieldName);
                        String afterSumTargetField = target.getString("afterSumTargetField");
                        sumTargetBean.setAfterSumTargetField(afterSumTargetField);
                        activity.setFormula(sumTargetBean);
                    }

                    //目标字段本身是公式参数时不赋值
                    BaseField baseField = fieldMap.get(targetFieldName);
                    for (int i1 = 0; i1 < list.size(); i1++) {
                        String s = list.get(i1);
                        if (s.equals(targetFieldName)) {
                            flag = false;
                            break;
                        }
                    }
                    // NumField targets that have a format get the result reformatted through
                    // DecimalFormat. Example: format #,##0.00 and result 1234.5 give 1,234.50. A
                    // result that does not parse as a double throws to the outer catch, which
                    // skips the remaining targets.
                    if (baseField instanceof NumField) {
                        if (flag) {
                            //获格式
                            String format = ((NumField) baseField).getFormat();
                            if (!TextUtils.isEmpty(format)) {
                                DecimalFormat dcmFmt = new DecimalFormat(format);
                                double v = Double.parseDouble(result);
                                baseField.setValue(dcmFmt.format(v));
                            } else baseField.setValue(result);
                        }
                    } else {
                        // Other targets are written as text; a failure here skips only that
                        // target.
                        if (baseField != null && flag) {
                            try {
                                baseField.setValue(result);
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

    @Override
    public void reset() {
        getValueField();
    }

    public Spinner getValueField() {
        return valueField;
    }

    public void setValueField(AppCompatSpinner valueField) {
        this.valueField = valueField;
    }

    /**
     * Returns the value of the option at the spinner position, or null when there are no options.
     */
    @Override
    public Object getValue(boolean taskTriggrt) {
        String value = null;
        if (list.size() == 0)
            return value;
        int position = getValueField().getSelectedItemPosition();
        SelectionModel selectionModel = list.get(position);
        if (selectionModel != null) {
            value = selectionModel.getValue();
        }
        return value;
    }

    /**
     * 获取展示的text值
     */
    public String getValueText() {
        // Like getValue, but returns the option's display text, or an empty string when the entry
        // is null.
        String text = null;
        if (list.size() == 0)
            return text;
        int position = getValueField().getSelectedItemPosition();
        SelectionModel selectionModel = list.get(position);
        if (selectionModel == null)
            text = "";
        else
            text = selectionModel.getText();
        return text;
    }

    /**
     * Maps a value to a spinner position by comparing it, as a string, with each option's value.
     * Changing the position through setSelection is reported to the item-selected listener, so
     * setting a value can cascade into linked and child fields.
     */
    @Override
    public void setValue(Object value) {
        // An empty value selects the defValue from params when a record is being added; otherwise
        // it selects position 0.
        if (ValueUtil.isEmpty(value)) {
            //获取默认值
            if (params.has("defValue") && activity.isAdd) {
                try {
                    int defValue = params.getInt("defValue");
                    for (int i = 0; i < list.size(); i++) {
                        SelectionModel selectionModel = list.get(i);
                        if (selectionModel.getValue().equals(String.valueOf(defValue)))
                            getValueField().setSelection(i);
                    }
                    setSelectValue(defValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                getValueField().setSelection(0);
        } else {
            // For an Integer, each matching option is selected in turn, so the last match wins.
            // Each non-matching option records the value in selectionValue, and selectValue then
            // takes the value.
            if ((value instanceof Integer)) {
                try {
                    for (int i = 0; i < list.size(); i++) {
                        SelectionModel selectionModel = list.get(i);
                        if (selectionModel.getValue().equals(String.valueOf(value)))
                            getValueField().setSelection(i);
                        else setSelectionValue(String.valueOf(value));
                    }
                    int selectionVal = (int) value;
                    setSelectValue(selectionVal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ((value instanceof String)) {
                // Strings follow the same steps, but selectValue changes only when the text is
                // numeric.
                try {
                    for (int i = 0; i < list.size(); i++) {
                        SelectionModel selectionModel = list.get(i);
                        if (selectionModel.getValue().equals(value.toString()))
                            getValueField().setSelection(i);
                        else setSelectionValue(value.toString());
                    }
                    if (ValueUtil.isNumber(value)) {
                        int i = Integer.parseInt((String) value);
                        setSelectValue(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getValueType() {
        return 2;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Fails when the field is required and empty, or when any condition in bitianCondition, as
     * judged by CompareUtils, makes it required and the value is empty. The first failure shows a
     * message and returns false.
     */
    @Override
    public boolean validate() {
        // 必填权限检测
        if (this.isRequired()
                && (this.getValue(true) == null || "".equals(this.getValue(true).toString()))) {
            Global.showMessage(getLabel() + this.getContext().getString(R.string.donotbeempty));
            return false;
        }
        if (params.has("bitianCondition")) {
            try {
                String bitianCondition = params.getString("bitianCondition");
                JSONArray jsonArray = new JSONArray(bitianCondition);
                CompareUtils instance = CompareUtils.getInstance();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    boolean conditionRequired = instance.isRequiredCondition(jsonObject, activity);
                    if (conditionRequired) {
                        if (ValueUtil.isEmpty(this.getValue(true).toString())) {
                            Global.showMessage(getLabel() + this.getContext().getString(R.string.donotbeempty));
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

    /**
     * Adds a linkage mode and sets the target name. The name is shared, so the last call decides
     * the target for every mode already added.
     */
    public void setLinkField(String name, LinkageMode linkField) {
        this.listLink.add(linkField);
        this.linkName = name;
    }



    /**
     * With isInit true, the full tempStore is restored; with false, the given options are shown,
     * and data must then be non-null. The list is refilled in place, a first option with empty
     * text gets the prompt text, and the adapter is notified.
     */
    public void setData(boolean isInit, List<SelectionModel> data) {
        if (isInit) {
            list.clear();
            list.addAll(tempStore);
            if (list.size() > 0 && list.get(0).getText().isEmpty())
                list.get(0).setText("请选择");
            selectAdapter.notifyDataSetChanged();
        } else {
            list.clear();
            list.addAll(data);
            if (list.size() > 0 && list.get(0).getText().isEmpty())
                list.get(0).setText("请选择");
            selectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the live option list, so changing it changes what the spinner offers.
     */
    public List<SelectionModel> getListData() {
        return list;
    }

    /**
     * Returns the live full option store, which parent drop-downs filter by pid.
     */
    public List<SelectionModel> getTempData() {
        return tempStore;
    }

    public void setSelectionValue(String selectionValue) {
        this.selectionValue = selectionValue;
    }

    public String getSelectionValue() {
        return selectionValue;
    }

    public void setSelectValue(int selectValue) {
        this.selectValue = selectValue;
    }

    public int getSelectValue() {
        return selectValue;
    }

}
