/*
 * Holds the settings for a computed field: whether the value is a monetary amount, the name of the
 * field that follows in the calculation, and the operator symbol applied between them. It is
 * Serializable, so instances can be written and restored with Java serialization.
 */
package com.talvidor.crmv.bean;

import java.io.Serializable;

/**
 * 计算目标值
 */
public class SumTargetBean implements Serializable {
    private boolean isCapital;// 字段跳转是否是金额类型
    private String afterSumTargetField;// 字段跳转后面参加运算的字段

    public boolean isCapital() {
        return isCapital;
    }

    public void setCapital(boolean capital) {
        isCapital = capital;
    }

    public String getAfterSumTargetField() {
        return afterSumTargetField;
    }

    public void setAfterSumTargetField(String afterSumTargetField) {
        this.afterSumTargetField = afterSumTargetField;
    }

    public String getFormulaTargetField() {
        return formulaTargetField;
    }

    public void setFormulaTargetField(String formulaTargetField) {
        this.formulaTargetField = formulaTargetField;
    }

    private String formulaTargetField;// 字段跳转的运算符号


}
