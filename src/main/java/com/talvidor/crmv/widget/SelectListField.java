/*
 * A form field that holds a JSON record picked from another module's list screen and shows one of
 * its text values. The constructor reads its settings from the field JSON and then calls init,
 * which wires the clear button, the tap handler and the optional multi-view toggle. Tapping an
 * editable field runs toSelect, which gathers search values and conditions into extras and starts
 * the list screen for a result. Read-only taps run toShowDetail instead. setValue stores the
 * record, picks the label text and sets the clear button, and getValue gives the record or, on
 * submit, its id.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.util.CompareUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectListField extends BaseField {
	private TextView valueField;
	/**
	 * Holds the selected record; null when nothing is selected, and cleared by the clear button
	 * and by reset.
	 */
	private JSONObject value;
	private String target;
	/**
	 * Built up across calls to toSelect and never cleared there, so keys put by one selection stay
	 * for the next one.
	 */
	private JSONObject initSearchValues;
	/**
	 * Two-item array of a parameter name and the linked selector's record, built in toSelect when
	 * the linked field is also a SelectListField.
	 */
	private JSONArray JsonObjectInit;
	private ImageView clear;
	private final String KEY_ID = "id";
	private final String KEY_NAME = "name";
	private final String KEY_SUBJECT = "subject";
	private final String KEY_TEXT = "text";
	private String extraCondition;
	private String module;
	private String viewId;
	private boolean defaultFillVal = false;
	private boolean isExcludeEmp = false;

	public SelectListField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectListField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SelectListField(FormActivity activity, JSONObject json,
			boolean readOnly, boolean isManyViewEdit) {
		super(activity, json, readOnly);
		JsonUtil.fromJson(json, this);
		if(params.has("moduleId")){
			try {
				module = params.getString("moduleId");
				//解决sys模块转module
				module = Global.transformModule(module);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(params.has("viewId")){
			try {
				viewId = params.getString("viewId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if( params.has("defaultFillVal")){
			try {
				defaultFillVal = params.getBoolean("defaultFillVal");				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if( params.has("isExcludeEmp")){
			try {
				isExcludeEmp = params.getBoolean("isExcludeEmp");				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Runs after moduleId is read, so a target such as "customerSelectList" replaces any
		// moduleId with "customer".
		if (target != null && target.endsWith("SelectList"))
			module = target.substring(0, target.length() - "SelectList".length());
		// 检测是否明细多视图编辑
		this.isManyViewEdit = isManyViewEdit;
		// init looks up child views, so it must run after the base constructor has inflated the
		// layout from getRes.
		init();
	}

	private void init() {
		valueField = (TextView) this.findViewById(R.id.field_value);
		clear = (ImageView) this.findViewById(R.id.button_clear);
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same collapsed look that setValue uses for an empty value: value hidden, label
				// at 16sp with 12dp top padding.
				valueField.setVisibility(View.GONE);
				labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				int px = Global.dip2px(activity, 12);
				labelView.setPadding(0, px, 0, 0);
				valueField.setText("");
				value = null;
				clear.setVisibility(View.GONE);
				
				/*重新设置支持fittlerName 根据清除联动的字段 相关联的其它弹出框选择框。*/
				Map<String, BaseField> fields = activity.fieldset.fields;
				JSONObject params = getParams();
				// Clears sibling fields by name prefix. For the name "customer.name" the prefix is
				// "customer", so a field named "customer.phone" is emptied, but this field is
				// skipped by the equals check.
				if(params.has("name")){
					String name = null;
					try {
						name = getParams().getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String fieldParent = null;
					String[] splits = name.split("\\.");
					if(splits.length>0){
						fieldParent = splits[0];
					}else{
						fieldParent = name;
					}
					Iterator<Entry<String, BaseField>> it = fields.entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, BaseField> next = it.next();
						BaseField baseField = next.getValue();
						String fieldName = baseField.getName();
						//如果字段名包含他的主模块名并且不是自身，自动清空
						if(fieldParent!=null&&fieldName.contains(fieldParent)&&!name.equals(fieldName)){
							baseField.setValue("");
						}
					}
				}
				//清除initName属性关联的值
				Map<String, String> initName = activity.fieldset.initName;
				// Each initName entry maps a field key to a dotted source. When this field's name
				// contains the source's first segment, that keyed field is emptied.
				if(initName.size()>0){
					Iterator<Entry<String, String>> it = initName.entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, String> next = it.next();
						String key = next.getKey();
						String valueInit = next.getValue();
						BaseField baseField = activity.fieldset.fields.get(key);
						String[] splits = valueInit.split("\\.");
						String baojie = splits[0];
						if(baseField!=null){
							if(getName().contains(baojie)){
								baseField.setValue("");
							}
						}	
					}
				}
				//清除搜索关联条件关联的值.
				if(params.has("linkageCondition")){
					try {
						JSONArray linkageCondition = params.getJSONArray("linkageCondition");
						for (int i = 0; i < linkageCondition.length(); i++) {
							JSONObject  obj = linkageCondition.getJSONObject(i);
							String linkageFieldName = obj.getString("linkageFieldName");
							BaseField baseField = activity.fieldset.fields.get(linkageFieldName);
							if(baseField!=null){
								baseField.setValue("");
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
			
				//改变选择暗带明细的值
				if(params.has("pullDetail")){
					try{
						String details = params.getString("pullDetail");
						JSONArray _details = new JSONArray(details);
						for(int i=0;i<_details.length();i++){
							JSONObject obj = _details.getJSONObject(i);
							String detailName = obj.getString("targetDetail");
							BaseField detailField = activity.getfield().get(detailName);
							if(detailField instanceof DetailField){
								((DetailField)detailField).resetData();
							}
						}
					
					}catch(JSONException e){
						e.printStackTrace();;
					}
				}
				
			}
		});
		// No tap handler is set at all when the field starts read-only. A later setReadOnly(true)
		// still reaches toShowDetail through isReadOnly.
		if (!readOnly) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isReadOnly()) {
						toSelect();
					} else {
						toShowDetail();
					}

				}
			});
		}

		// Only stores the flag; the select icon below is hidden based on it.
		setReadOnly(readOnly);

		ImageView select = (ImageView) this.findViewById(R.id.select);
		if (isReadOnly())
			select.setVisibility(View.GONE);

		// 判断该弹出选择框是否是明细多视图编辑
		if (isManyViewEdit) {
			manyViewButton = (TextView) this.findViewById(R.id.field_item_button);
			// 判断该组件是否为必填项,必填项不用显示包含删除按钮
			if (required)
				manyViewButton.setVisibility(View.GONE);
			else
				manyViewButton.setVisibility(View.VISIBLE); // 显示包含控件
			manyViewButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles between the highlighted and normal look and flips
					// isManyViewButtonClicked, which the base class keeps.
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

	private void toShowDetail() {
		Intent intent = null;
		// Needs a module plus either a viewId or a target. The form opens on the module's "MView"
		// view with the selected record as data. Nothing happens when no intent is made or no
		// value is set.
		if (((module != null && (!"".equals(module))) && (viewId != null && (!"".equals(viewId)))) || ((module != null && (!"".equals(module))) && (target != null && (!"".equals(target))))) {
			intent = Global.createIntent(module, module + "MView",
					FormActivity.class, activity);
			if (intent != null) {
				if (value != null) {
					intent.putExtra("data", value.toString()); // 把实体得到，供详情查询使用
					intent.putExtra("refresh", true);

					activity.startActivity(intent);
				}
			}
		} else
			Toast.makeText(activity, "目标未配置", Toast.LENGTH_SHORT).show();
	}

	private void toSelect() {
		Intent intent = null;

		// Uses the same config check as toShowDetail. viewId wins over target when both are
		// present.
		if (((module != null && (!"".equals(module))) && (viewId != null && (!"".equals(viewId)))) || ((module != null && (!"".equals(module))) && (target != null && (!"".equals(target))))) {
			/*把正在编辑的field对象作为一个属性供以后使用*/
			activity.toSetField = this;
			if (!TextUtils.isEmpty(viewId)) {
				intent = Global.createIntent(module, viewId, SelectListActivity.class, activity);
			} else {
				intent = Global.createIntent(module, target, SelectListActivity.class, activity);
			}

			// 判断是否含有fittlerName 如果有 则默认查询设置 并且绑定fieldName
			if (getParamName() != null) {
				try {
					String paramName = getParamName();
					Iterator<Entry<String, BaseField>> it = activity.getfield().entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, BaseField> next = it.next();
						String fieldName = next.getKey();
						BaseField baseField = next.getValue();
						// This branch repeats on every pass of the loop, but it puts the same key
						// and value each time.
						if (paramName.contains(":")) {
							String[] split2 = paramName.split(":");
							String realFieldName = split2[1];
							JSONObject data = activity.getData();//如果是编辑原始数据不为空
							if (data != null) {
								if (data.has(realFieldName)) {
									if (initSearchValues == null) {
										initSearchValues = new JSONObject();
									}
									Object object = data.get(realFieldName);
									initSearchValues.put(split2[0], object);

								}
							}

						} else if (fieldName.contains(paramName)) {
							// 只有包含字段的 父级字段名才进行关联
							if (baseField != null) {
								String fieldId = baseField.getFieldId();
								if (fieldId != null) {
									if (initSearchValues == null) {
										initSearchValues = new JSONObject();
									}
									String[] split = paramName.split("\\.");
									if (split.length > 0) {
										initSearchValues.put(split[0], fieldId);
									} else {
										initSearchValues.put(paramName, fieldId);
									}
								}
								/*
								 * 如果是弹出选择框，把参数名和该字段的值传递过去。
								 * */
								if (baseField instanceof SelectListField) {
									JSONObject JsonInit = new JSONObject();
									// With isSubmit false, the linked selector returns its whole
									// record. A non-JSON value falls back to an empty object.
									Object fieldValue = baseField.getValue(false);
									if (fieldValue instanceof JSONObject) {
										JsonInit = (JSONObject) fieldValue;
									}
									JsonObjectInit = new JSONArray();
									JsonObjectInit.put(paramName);
									JsonObjectInit.put(JsonInit);
								}

							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			//判断是否包含不取默认字段并且设置为不取默认字段
			if(isExcludeEmp){
				try{
					if (initSearchValues== null) {
						initSearchValues = new JSONObject();
					}
					initSearchValues.put("isExcludeEmp", true);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			
			// Every path above already tried createIntent, so this retry uses the same arguments
			// only when viewId was chosen. If it is still null, the user is told the view is not
			// configured.
			if (intent == null) {
				intent = Global.createIntent(module, viewId, SelectListActivity.class, activity);
				if (intent == null) {
					Toast.makeText(activity, getLabel() + "视图未配置", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			if (initSearchValues != null) {
				intent.putExtra("initSearchValues", initSearchValues.toString());
			}
			//添加选择框的前置条件。
			if (!ValueUtil.isEmpty(extraCondition)) {
				try {
					JSONArray extraConditionJsonArray = new JSONArray(extraCondition);
					JSONArray JsonArrray = new JSONArray();
					for (int i = 0; i < extraConditionJsonArray.length(); i++) {
						JSONObject extraConditionJSonObject = extraConditionJsonArray.getJSONObject(i);
						JSONObject JsonObject = new JSONObject();
						String fieldName = extraConditionJSonObject.getString("fieldName");
						String fieldNameText = extraConditionJSonObject.getString("fieldNameText");
						String operator = extraConditionJSonObject.getString("operator");
						String operatorText = extraConditionJSonObject.getString("operatorText");
						String userFieldValue = extraConditionJSonObject.getString("userFieldValue");
						String userFieldTextValue = extraConditionJSonObject.getString("userFieldTextValue");
						String dbType = extraConditionJSonObject.getString("dbType");
						String startDate = extraConditionJSonObject.getString("startDate");
						String endDate = extraConditionJSonObject.getString("endDate");
						JsonObject.put("searchFieldName", fieldName);
						JsonObject.put("fieldNameText", fieldNameText);
						JsonObject.put("searchFieldOperation", operator );
						JsonObject.put("operatorText", operatorText);
						JsonObject.put("searchFieldValue", userFieldValue);
						JsonObject.put("userFieldTextValue", userFieldTextValue);
						JsonObject.put("dbType", dbType);
						JsonObject.put("startDateFieldValue", startDate);
						JsonObject.put("endDateFieldValue", endDate);
						JsonArrray.put(JsonObject);
					}
					intent.putExtra("searchConditionExtra", JsonArrray.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			if (JsonObjectInit != null) {
				intent.putExtra("JsonObjectInit", JsonObjectInit.toString());
				intent.putExtra("isSelectListField", true);
			}
			// Request code 3 starts the list screen; the chosen record comes back through the
			// activity's result handling.
			activity.startActivityForResult(intent, 3);
		} else {
			Toast.makeText(activity, getLabel() + "视图未配置", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void setReadOnly(boolean isReadOnly) {
		this.readOnly = isReadOnly;
	}

	@Override
	public int getRes() {
		return R.layout.widget_selectlistfield;
	}

	@Override
	public void reset() {
		// Only the text and the record are cleared. The label layout and clear button keep their
		// state, unlike the setValue path.
		valueField.setText("");
		this.value = null;
	}

	@Override
	public Object getValue(boolean isSubmit) {
		// On submit, a missing record gives "" and a record gives its "id" string. For display,
		// the record itself is returned, which may be null. A record without "id" also gives "".
		if (value == null&& isSubmit) {
			return "";
		}
		try {
			return isSubmit ? value.getString(KEY_ID) : value;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public String getValueText(){
		return valueField.getText().toString();
	}

	@Override
	public void setValue(Object value) {
		// An empty value with a "defValue" param on an add form shows the default text. The record
		// stays null, so submit still sends "".
		if (ValueUtil.isEmpty(value)) {
			this.value = null;
			//如果包含默认带出
			if (params.has("defValue")&& activity.isAdd) {
				try {
					valueField.setVisibility(View.VISIBLE);
					labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					labelView.setPadding(0, 0, 0, 0);
					if(isFillShield){
						valueField.setText("******");
					}else{
						valueField.setText(params.getString("defValue"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				valueField.setVisibility(View.GONE);
				labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				int px = Global.dip2px(activity, 12);
				labelView.setPadding(0, px, 0, 0);
				valueField.setText("");
			}
		} else if (value instanceof JSONObject) {
			this.value = (JSONObject) value;
			try {
				/*优先取ID关联的name值，如果不为空，取之，如果为空，默认取name属性。*/
				String[] splitName = this.getName().split("\\.");
				if (splitName.length >= 2
						&& this.value.has(splitName[1])
						&& !ValueUtil.isEmpty(this.value.getString(splitName[1]))) {
					valueField.setVisibility(View.VISIBLE);
					labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					labelView.setPadding(0, 0, 0, 0);
					// isFillShield masks every shown text as asterisks, but the stored record is
					// unchanged.
					if(isFillShield){
						valueField.setText("******");
					}else{
						valueField.setText(this.value.getString(splitName[1]));
					}
				} else if (this.value.has(KEY_NAME)
						&& !ValueUtil.isEmpty(this.value.getString(KEY_NAME))) {
					valueField.setVisibility(View.VISIBLE);
					labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					labelView.setPadding(0, 0, 0, 0);
					if(isFillShield){
						valueField.setText("******");
					}else{
						valueField.setText(this.value.getString(KEY_NAME));
					}
				}
				//判断关联的subject 字段。
				else if (this.value.has(KEY_SUBJECT)
						&& !ValueUtil.isEmpty(this.value.getString(KEY_SUBJECT))) {
					valueField.setVisibility(View.VISIBLE);
					labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					labelView.setPadding(0, 0, 0, 0);
					if(isFillShield){
						valueField.setText("******");
					}else{
						valueField.setText(this.value.getString(KEY_SUBJECT));
					}
				} else if (this.value.has(KEY_TEXT)
						&& !ValueUtil.isEmpty(this.value.getString(KEY_TEXT))) {
					valueField.setVisibility(View.VISIBLE);
					labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					labelView.setPadding(0, 0, 0, 0);
					if(isFillShield){
						valueField.setText("******");
					}else{
						valueField.setText(this.value.getString(KEY_TEXT));
					}
				} else {
					valueField.setVisibility(View.GONE);
					labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					int px = Global.dip2px(activity, 12);
					labelView.setPadding(0, px, 0, 0);
					valueField.setText("");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (value instanceof String) {
			valueField.setVisibility(View.VISIBLE);
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			labelView.setPadding(0, 0, 0, 0);
			if(isFillShield){
				valueField.setText("******");
			}else{
				valueField.setText((String) value);
			}
		}
		// The clear button is shown only when some text is displayed and the field is editable.
		// This includes the default text and masked text.
		if(ValueUtil.isEmpty(valueField.getText())||readOnly){
			clear.setVisibility(View.GONE);
		}else{
			clear.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getValueType() {
		return 5;
	}

	@Override
	public boolean validate() {
		// A required empty field shows the message and then falls through to the final return
		// false. The bitianCondition rules are checked only when that first test passes.
		if (this.isRequired() && "".equals(getValue(true).toString()) ) {
			Global.showMessage(getLabel()
					+ this.getContext().getString(R.string.donotbeempty));
		}else if( params.has("bitianCondition")){
			try {
				String bitianCondition = params.getString("bitianCondition");
				JSONArray jsonArray = new JSONArray(bitianCondition);
				CompareUtils compareUtils = CompareUtils.getInstance();
				// Each rule is checked by CompareUtils against the activity. The first rule that
				// holds while the value is empty fails validation. A JSON error stops the checks
				// and the field counts as valid.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);	
					boolean requiredCondition = compareUtils.isRequiredCondition(jsonObject, activity);
					if(requiredCondition){
						//判断如果前置条件都符合的情况下并且必填项为空，判断前置条件是否成功。
						if(ValueUtil.isEmpty(getValue(true).toString())){
							Global.showMessage(getLabel()
									+ this.getContext().getString(R.string.donotbeempty));
							return false;
						}		
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		} else
			return true;
		return false;
	}

	public String getTarget() {
		return this.target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Replaces the search values that toSelect adds to and then sends as the "initSearchValues"
	 * extra.
	 */
	public void setInitSearchValues(JSONObject initSearchValues) {
		this.initSearchValues = initSearchValues;
	}
	
	public boolean getDefaultFillVal(){
		return defaultFillVal;
	}

	/**
	 * Expected to be a JSON array string in the format read by toSelect. An empty value sends no
	 * extra conditions.
	 */
	public void setExtraCondition(String extraCondition) {
		this.extraCondition = extraCondition;
	}

	public String getMoudle() {
		return module;
	}
	
	public boolean getIsExcludeEmp(){
		return isExcludeEmp;
	}

}
