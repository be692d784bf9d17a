/*
 * Aggregates one module's metadata: field definitions, fuzzy-search fields, operations, views,
 * dictionary fields, menus and an optional nested detail module. Most maps start empty and are
 * returned live, so callers that read them can also fill or change them in place. fields and view
 * are HashMaps with no iteration order. mohu, operation, dictFields and menu are LinkedHashMaps
 * that keep insertion order. The remaining Object-typed settings store whatever value was set.
 */
package com.talvidor.crmv.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends JsonModel; the nested detail module has the same type, so it can nest recursively.
 */
public class ModuleModel extends JsonModel {
	private String id;
	//模块的字段数据，field : {}
	private Map<String, JSONObject> fields = new HashMap<String, JSONObject>();
	//模块的模糊搜索，field : {}-fieldname; alias, mobile
	private Map<String, JSONArray> mohu = new LinkedHashMap<String, JSONArray>();
	//模块的操作数据
	private Map<String, OperationModel> operation = new LinkedHashMap<String, OperationModel>();
	//模块的视图数据, view =  {view : {viewId : {}}}
	private Map<String, ViewModel> view = new HashMap<String, ViewModel>();
	//明细模块
	private ModuleModel detailModule;
	//字段字典数据
	private Map<String, JSONObject> dictFields = new LinkedHashMap<String, JSONObject>();
	//模块的菜单数据, field : {}
	private Map<String, MenuModel> menu = new LinkedHashMap<String, MenuModel>();
	
	/**
	 * Unlike the maps, these scalar settings start as null.
	 */
	private String initConditions;
	
	private Object isExcludeEmp;
	
	private Object isViewAllDeptData;
	
	/**
	 * Object here, whereas MenuModel stores the setting of the same name as a String.
	 */
	private Object empUpperAndLowerFields;
	/** 数据权限：是否仅限查询自己的数据 */
	private Object onlySearchOwner;
	
	/** 是否支持历史循环， true false  */
	private Object isHistoryVerses;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Returns the live map, not a copy; changes made through it alter this model.
	 */
	public Map<String, JSONArray> getMohu() {
		return mohu;
	}
	/**
	 * Replaces the map outright, so any ordering now depends on the map type the caller passes.
	 */
	public void setMohu(Map<String, JSONArray> mohu) {
		this.mohu = mohu;
	}
	public Map<String, JSONObject> getFields() {
		return fields;
	}
	public void setFields(Map<String, JSONObject> fields) {
		this.fields = fields;
	}
	public Map<String, OperationModel> getOperation() {
		return operation;
	}
	public void setOperation(Map<String, OperationModel> operation) {
		this.operation = operation;
	}
	public Map<String, ViewModel> getView() {
		return view;
	}
	public void setView(Map<String, ViewModel> view) {
		this.view = view;
	}
	/**
	 * Null until setDetailModule is called.
	 */
	public ModuleModel getDetailModule() {
		return detailModule;
	}
	public void setDetailModule(ModuleModel detailModule) {
		this.detailModule = detailModule;
	}
	public Map<String, JSONObject> getDictFields() {
		return dictFields;
	}
	public void setDictFields(Map<String, JSONObject> dictFields) {
		this.dictFields = dictFields;
	}
	public void setMenu(Map<String, MenuModel> menu) {
		this.menu = menu;
	}
	public Map<String, MenuModel> getMenu(){
		return menu;
	}
	public void setInitConditions(String initConditions) {
		this.initConditions = initConditions;
	}
	public String getInitConditions() {
		return initConditions;
	}
	public void setIsExcludeEmp(Object isExcludeEmp) {
		this.isExcludeEmp = isExcludeEmp;
	}
	/**
	 * Returns Object despite the "is" prefix, as do isViewAllDeptData and isOnlySearchOwner.
	 */
	public Object isExcludeEmp() {
		return isExcludeEmp;
	}
	public void setIsViewAllDeptData(Object isViewAllDeptData) {
		this.isViewAllDeptData = isViewAllDeptData;
	}
	public Object isViewAllDeptData() {
		return isViewAllDeptData;
	}
	public void setEmpUpperAndLowerFields(Object empUpperAndLowerFields) {
		this.empUpperAndLowerFields = empUpperAndLowerFields;
	}
	public Object getEmpUpperAndLowerFields() {
		return empUpperAndLowerFields;
	}
	public void setOnlySearchOwner(Object onlySearchOwner) {
		this.onlySearchOwner = onlySearchOwner;
	}
	public Object isOnlySearchOwner() {
		return onlySearchOwner;
	}
	public Object getIsHistoryVerses() {
		return isHistoryVerses;
	}
	public void setIsHistoryVerses(Object isHistoryVerses) {
		this.isHistoryVerses = isHistoryVerses;
	}
}
