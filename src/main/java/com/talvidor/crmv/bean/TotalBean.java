/*
 * Plain data holder for one module entry: display title and record count, module id, initial
 * values, extra parameters, rule, the list, mobile and child view ids, and a JSONArray of
 * operation ids. Values are stored and returned through paired accessors with no checks or
 * conversion.
 */
package com.talvidor.crmv.bean;

import org.json.JSONArray;

public class TotalBean {

    private String title;
    /**
     * Shown in parentheses after the title by TotalGridAdapter.
     */
    private int num;
    /**
     * TotalGridAdapter lowercases this id to pick a cell icon, so it must be non-null for any
     * entry placed in that grid.
     */
    private String moduleId;// 模块ID
    private String initValues;// 初始化值
    private String extraParams;// 额外参数
    private String rule;// 初始化规则

    private String listViewId;// 模块初始化列表视图
    private String mobileViewId;// 移动端视图

    private String childPerigonViewId;// 子视图

    private String operationId;// 操作编号
    /**
     * The getter returns the stored JSONArray itself, so changes made through it are seen by every
     * holder of this bean.
     */
    private JSONArray operationIds;// 操作编号列表
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public int getNum() {
        return num;
    }
    public void setNum(int num) {
        this.num = num;
    }
    public String getModuleId() {
        return moduleId;
    }
    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setInitValues(String initValues) {
        this.initValues = initValues;
    }
    public String getInitValues() {
        return initValues;
    }

    public void setExtraParams(String extraParams) {
        this.extraParams = extraParams;
    }
    public String getExtraParams() {
        return extraParams;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }
    public String getRule() {
        return rule;
    }

    public String getListViewId() {
        return listViewId;
    }

    public void setListViewId(String listViewId) {
        this.listViewId = listViewId;
    }

    public String getMobileViewId() {
        return mobileViewId;
    }

    public void setMobileViewId(String mobileViewId) {
        this.mobileViewId = mobileViewId;
    }

    public String getChildPerigonViewId() {
        return childPerigonViewId;
    }

    public void setChildPerigonViewId(String childPerigonViewId) {
        this.childPerigonViewId = childPerigonViewId;
    }

    public JSONArray getOperationIds() {
        return operationIds;
    }

    public void setOperationIds(JSONArray operationIds) {
        this.operationIds = operationIds;
    }
}
