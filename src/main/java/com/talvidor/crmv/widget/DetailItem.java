/*
 * A list row that shows one detail record. The module and view names select a ViewModel, and the
 * first three entries of its fieldset fill the name, title and number labels from the JSON record.
 * Values become text through ValueUtil.dataTransformToString, and an empty one leaves its label
 * invisible but still taking space. The delete button is hidden for read-only rows; no click
 * handler is set here, and the button is exposed as a public field.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailItem extends RelativeLayout {

    public Button deleteBtn;
    private JSONObject value;
    private boolean isReadOnly;
    private ModuleModel module;
    private ViewModel viewSet;

    /**
     * isReadOnly must be set before init, because init decides the delete button's visibility from
     * it. The view is looked up by its lowercased name, and an unknown module leaves viewSet null.
     */
    public DetailItem(Context context, String moduleName, String viewName, boolean isReadOnly) {
        super(context);
        this.isReadOnly = isReadOnly;
        init();
        module = (ModuleModel) ModuleUtil.getModuleMap().get(moduleName);
        if (module != null) {
            viewSet = (ViewModel) module.getView().get(viewName.toLowerCase());
        }

    }


    /**
     * These constructors neither inflate the layout nor load a view, so setValue on such a row
     * only shows the view error message.
     */
    public DetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.detailitem, this);
        deleteBtn = (Button) findViewById(R.id.detail_delete);
        if (deleteBtn != null && isReadOnly) {
            deleteBtn.setVisibility(GONE);
        } else if (deleteBtn != null) {
            deleteBtn.setVisibility(VISIBLE);
        }

    }

    public JSONObject getValue() {
        return value;
    }

    /**
     * Stores the record and fills at most three labels: entry 0 goes to name, 1 to title and 2 to
     * num. Example: a fieldset of two entries fills name and title and leaves num as inflated.
     */
    public void setValue(JSONObject value) {
        this.value = value;
        TextView title = (TextView) findViewById(R.id.detail_title);
        TextView num = (TextView) findViewById(R.id.detail_num_label);
        TextView name = (TextView) findViewById(R.id.detail_name);
        if (viewSet == null) {
            Global.showMessage("视图错误");
        } else {
            JSONArray fieldset = viewSet.getFieldset();
            if (fieldset.length() > 0) {
                if (fieldset.length() >= 3) {
                    for (int i = 0; i < 3; i++) {
                        if (i == 0) {
                            initFields(value, name, fieldset, i);
                        } else if (i == 1) {
                            initFields(value, title, fieldset, i);
                        } else if (i == 2) {
                            initFields(value, num, fieldset, i);
                        }
                    }
                } else {
                    for (int i = 0; i < fieldset.length(); i++) {
                        if (i == 0) {
                            initFields(value, name, fieldset, i);
                        } else if (i == 1) {
                            initFields(value, title, fieldset, i);
                        } else if (i == 2) {
                            initFields(value, num, fieldset, i);
                        }
                    }
                }

            }
        }


    }

    /**
     * Fills one label from fieldset entry i. Non-empty text makes the label visible, while null or
     * empty text makes it INVISIBLE so the row keeps its space. A malformed entry is logged, and
     * the label is left untouched.
     */
    private void initFields(JSONObject value, TextView title, JSONArray fieldset, int i) {
        try {
            JSONObject params = fieldset.getJSONObject(i);
            Object object = ValueUtil.dataTransformToString(value, params);
            if (object != null) {
                String text = String.valueOf(object);
                if (!ValueUtil.isEmpty(text)) {
                    title.setText(text);
                    title.setVisibility(VISIBLE);
                } else {
                    title.setVisibility(INVISIBLE);
                }

            } else {
                title.setVisibility(INVISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
