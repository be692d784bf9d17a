/*
 * Describes one module operation (button), including its type, target ids, submit path, confirm
 * text and several behaviour flags. It implements Serializable, but userOptConditions is a
 * JSONArray and is marked transient. The private writeObject and readObject methods therefore
 * carry it as a JSON string written after the default fields. getSubmitUrl prefixes the stored
 * path with Global.BASEURL on each call.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.Global;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class OperationModel extends JsonModel implements Serializable {
	private String id;
	private String module;
	private String moduleId;//按钮所在moduelService的名称
    private String mobileVw;//按钮所在moduelService的viewId
	private String text;
	private String iconCls;
	private String optType;
	private String optRecords;
    /**
     * Holds a path relative to Global.BASEURL; the base is added only in the getter.
     */
    private String submitUrl;
	private String initConditions;
	private boolean enableMobile;
    private String confirmText;
    private String updateField;
    private boolean autodisabled;
	/**
	 * Transient, so default serialization skips it; writeObject and readObject carry it as a
	 * string.
	 */
	private transient JSONArray userOptConditions = new JSONArray();
	private boolean hasCondition;
	private boolean isCustom;
	private boolean auto;
	private boolean showWin;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public boolean isHasCondition() {
		return hasCondition;
	}
	public void setHasCondition(boolean hasCondition) {
		this.hasCondition = hasCondition;
	}
	public JSONArray getUserOptConditions() {
		return userOptConditions;
	}
	public void setUserOptConditions(JSONArray userOptConditions) {
		this.userOptConditions = userOptConditions;
	}
	/**
	 * Getter uses the "get" prefix although the field is boolean.
	 */
	public boolean getEnableMobile() {
		return enableMobile;
	}
	public void setEnableMobile(boolean enableMobile) {
		this.enableMobile = enableMobile;
	}
	public String getOptType() {
		return optType;
	}
	public void setOptType(String optType) {
		this.optType = optType;
	}
	public String getIconCls() {
		return iconCls;
	}
	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}
    public String getMobileVw() {
        return mobileVw;
    }

    public void setMobileVw(String mobileVw) {
        this.mobileVw = mobileVw;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getSubmitUrl() {
        // Example: after setSubmitUrl("x/save") this returns Global.BASEURL + "x/save". A
        // never-set path yields Global.BASEURL + "null" from string concatenation. A full URL
        // passed to the setter gets the base prepended again.
        return (Global.BASEURL + submitUrl);
    }

    public void setSubmitUrl(String submitUrl) {
        this.submitUrl = submitUrl;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public String getUpdateField() {
        return updateField;
    }

    public void setUpdateField(String updateField) {
        this.updateField = updateField;
    }

    public String getInitConditions() {
        return initConditions;
    }

    public void setInitConditions(String initConditions) {
        this.initConditions = initConditions;
    }

    public String getOptRecords() {
        return optRecords;
    }

    public void setOptRecords(String optRecords) {
        this.optRecords = optRecords;
    }

    public boolean isAutodisabled() {
        return autodisabled;
    }

    public void setAutodisabled(boolean autodisabled) {
        this.autodisabled = autodisabled;
    }

    public boolean isCustom() {
		return isCustom;
	}
	/**
	 * Setter is setIsCustom and the getter is isCustom, both for the field isCustom.
	 */
	public void setIsCustom(boolean custom) {
		isCustom = custom;
	}
	public boolean isAuto() {
		return auto;
	}
	public void setAuto(boolean auto) {
		this.auto = auto;
	}
	public boolean isShowWin() {
		return showWin;
	}
	public void setShowWin(boolean showWin) {
		this.showWin = showWin;
	}
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default fields go first; readObject must read in the same order.
		out.defaultWriteObject();
		// A null array is written as null, so it comes back as null rather than an empty array.
		out.writeObject(userOptConditions == null ? null : userOptConditions.toString());
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reads the value written after the default fields by writeObject.
		String conditions = (String) in.readObject();
		try {
			userOptConditions = conditions == null ? null : new JSONArray(conditions);
		} catch (JSONException e) {
			// Text that does not parse as a JSON array fails deserialization with
			// InvalidObjectException carrying the parser message.
			throw new InvalidObjectException(e.getMessage());
		}
	}
}
