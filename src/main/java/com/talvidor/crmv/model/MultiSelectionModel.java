package com.talvidor.crmv.model;

import java.io.Serializable;

/** One option of a multi-select field ({boxLabel, inputValue}); passed to MultiListActivity in the intent. */
public class MultiSelectionModel extends JsonModel implements Serializable {
    private String boxLabel;
    private String inputValue;

    public String getBoxLabel() { return boxLabel; }
    public void setBoxLabel(String boxLabel) { this.boxLabel = boxLabel; }
    public String getInputValue() { return inputValue; }
    public void setInputValue(String inputValue) { this.inputValue = inputValue; }
}
