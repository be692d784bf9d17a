package com.talvidor.crmv.bean;

/** A linkage of a select field: when it takes value, linkageField is handled in the given mode. */
public class SelectBean {
    private String value;
    private int mode;
    private String linkageField;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public String getLinkageField() { return linkageField; }
    public void setLinkageField(String linkageField) { this.linkageField = linkageField; }
}
