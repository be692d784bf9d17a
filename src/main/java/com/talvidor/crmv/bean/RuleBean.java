package com.talvidor.crmv.bean;

/** One segment of a bill-code rule: its position (index) and the code text it gives. */
public class RuleBean {
    private int index;
    private String code;

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
}
