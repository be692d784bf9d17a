package com.talvidor.crmv.bean;

/** One stage of the funnel chart: name, percentage of the first stage, real value and item id. */
public class FunnelBean {
    private String name;
    private int value;
    private int realValue;
    private String itemId;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }
    public int getRealValue() { return realValue; }
    public void setRealValue(int realValue) { this.realValue = realValue; }
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
}
