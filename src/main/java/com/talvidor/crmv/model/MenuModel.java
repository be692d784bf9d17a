/*
 * Plain data holder for one menu entry, extending JsonModel. It stores the entry's id, title, view
 * ids, rule, query settings and permission flags. Its operation ids and dictionary fields are kept
 * as JSON arrays.
 */
package com.talvidor.crmv.model;

import org.json.JSONArray;

public class MenuModel extends JsonModel {
	private int id;
	private String title;
	/**
	 * Kept as Object, so callers must check what type was stored before treating it as a flag.
	 */
	private Object isExcludeEmp;
	/**
	 * Starts as an empty array, so the getter returns non-null unless a setter passes null.
	 */
	private JSONArray operationIds = new JSONArray();
	/**
	 * Also starts empty. Its setter is named setDictFields while the getter is getDicFields.
	 */
	private JSONArray dicFields = new JSONArray();
    private String rule;
    private String mobileViewId;
	private String mobileViewView;

	private String perigonView;
	private String initConditions;
	/**
	 * Like isExcludeEmp and onlySearchOwner, this holds whatever Object was set, with no
	 * conversion to boolean.
	 */
	private Object isViewAllDeptData;
	private String empUpperAndLowerFields;
	private String fixedParams;
	private Object onlySearchOwner;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns Object, not boolean, despite the "is" prefix.
	 */
	public Object isExcludeEmp() {
		return isExcludeEmp;
	}

	public void setIsExcludeEmp(Object excludeEmp) {
		this.isExcludeEmp = excludeEmp;
	}

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getMobileViewId() {
        return mobileViewId;
    }

    public void setMobileViewId(String mobileViewId) {
        this.mobileViewId = mobileViewId;
    }

    public String getMobileViewView() {
		return mobileViewView;
	}

	public void setMobileViewView(String mobileViewView) {
		this.mobileViewView = mobileViewView;
	}

	public JSONArray getOperationIds() {
		return operationIds;
	}

	public void setOperationIds(JSONArray operationIds) {
		// Replaces the array reference, so later edits to the caller's array show through this
		// model.
		this.operationIds = operationIds; 
	}

	public JSONArray getDicFields() {
		return dicFields;
	}

	public void setDictFields(JSONArray dicFields) {
		this.dicFields = dicFields;
	}

	public String getPerigonView() {
		return perigonView;
	}

	public void setPerigonView(String perigonView) {
		this.perigonView = perigonView;
	}

	public String getInitConditions() {
		return initConditions;
	}

	public void setInitConditions(String initConditions) {
		this.initConditions = initConditions;
	}

	public Object getIsViewAllDeptData() {
		return isViewAllDeptData;
	}

	public void setIsViewAllDeptData(Object isViewAllDeptData) {
		this.isViewAllDeptData = isViewAllDeptData;
	}

	public String getEmpUpperAndLowerFields() {
		return empUpperAndLowerFields;
	}

	public void setEmpUpperAndLowerFields(String empUpperAndLowerFields) {
		this.empUpperAndLowerFields = empUpperAndLowerFields;
	}

	/**
	 * Returns the stored Object unchanged, or null if never set.
	 */
	public Object isOnlySearchOwner() {
		return onlySearchOwner;
	}

	public void setOnlySearchOwner(Object onlySearchOwner) {
		this.onlySearchOwner = onlySearchOwner;
	}

	public String getFixedParams() {
		return fixedParams;
	}

	public void setFixedParams(String fixedParams) {
		this.fixedParams = fixedParams;
	}
	
}
