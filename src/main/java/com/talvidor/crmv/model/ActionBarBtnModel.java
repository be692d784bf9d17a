/*
 * Mutable holder for one action-bar button. The constructor sets its operation, label text, int
 * resource value and click callback. Setters later add display flags and the module and view ids
 * that the button is tied to and jumps to.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.listener.ActionBarBtnCallback;

public class ActionBarBtnModel {
	private String operation;
	private String text;
	private int res;
	private ActionBarBtnCallback callback;

    private String module;//模块
    private String viewId;//按钮显示界面

    /**
     * Defaults to 0 until setShowAsAction is called.
     */
    private int showAsAction = 0;
    /**
     * Defaults to false; the getter is isShowAways.
     */
    private boolean showAways = false;
    private boolean isHidden = false;

    private String MobileModuleId;//按钮对应moduelService跳转名称
    private String mobileVw;//按钮对应moduelService跳转的viewId

    /**
     * Only these four values are set here; module, viewId, MobileModuleId and mobileVw stay null
     * until their setters run.
     */
    public ActionBarBtnModel(String operation, String text, int res,
			ActionBarBtnCallback callback) {
		super();
		this.operation = operation;
		this.text = text;
		this.res = res;
		this.callback = callback;
	}

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getRes() {
		return res;
	}

	public void setRes(int res) {
		this.res = res;
	}

	public ActionBarBtnCallback getCallback() {
		return callback;
	}

	public void setCallback(ActionBarBtnCallback callback) {
		this.callback = callback;
	}

    public int getShowAsAction() {
        return showAsAction;
    }

    public void setShowAsAction(int showAsAction) {
        this.showAsAction = showAsAction;
    }

    public boolean isShowAways() {
        return showAways;
    }

    public void setShowAways(boolean showAways) {
        this.showAways = showAways;
    }

    public boolean isHidden() {
        return isHidden;
    }

    /**
     * Setter is named setIsHidden while the getter is isHidden.
     */
    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public String getMobileModuleId() {
        return MobileModuleId;
    }

    /**
     * Writes the capitalised field MobileModuleId.
     */
    public void setMobileModuleId(String mobileModuleId) {
        this.MobileModuleId = mobileModuleId;
    }

    public String getMobileVw() {
        return mobileVw;
    }

    public void setMobileVw(String mobileVw) {
        this.mobileVw = mobileVw;
    }
}
