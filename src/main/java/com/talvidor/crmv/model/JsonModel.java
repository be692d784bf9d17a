package com.talvidor.crmv.model;

import org.json.JSONObject;

/** Base of the models JsonUtil fills from JSON; keeps the JSON they were made from. */
public class JsonModel {
    private JSONObject params;

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }
}
