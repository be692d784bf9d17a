package com.talvidor.crmv.bean;

/** One row of the roll call: customer name, remark and attendance state name. */
public class RollCallBean {
    private String label;
    private String commentName;
    private String lableStateName;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getCommentName() { return commentName; }
    public void setCommentName(String commentName) { this.commentName = commentName; }
    public String getLableStateName() { return lableStateName; }
    public void setLableStateName(String lableStateName) { this.lableStateName = lableStateName; }
}
