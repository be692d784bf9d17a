package com.talvidor.crmv.model;

import java.util.List;

/**
 * A cascading rule of a select field: when the source picks linkageValueId, the target gets the
 * options valueRange ([[value, text], …]) and the default defValue.
 */
public class LinkageMode {
    private int linkageValueId;
    private String defValue;
    private List<List<String>> valueRange;

    public int getLinkageValueId() { return linkageValueId; }
    public void setLinkageValueId(int linkageValueId) { this.linkageValueId = linkageValueId; }
    public String getDefValue() { return defValue; }
    public void setDefValue(String defValue) { this.defValue = defValue; }
    public List<List<String>> getValueRange() { return valueRange; }
    public void setValueRange(List<List<String>> valueRange) { this.valueRange = valueRange; }
}
