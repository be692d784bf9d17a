package com.talvidor.crmv.model;

/** One option of a select field: the value sent, the text shown, and its parent option's value (cascading selects). */
public class SelectionModel extends JsonModel {
    private String value;
    private String text;
    private String pid;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
}
