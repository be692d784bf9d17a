/*
 * Section header for a form. It shows a title set through setValue, and tapping its arrow toggles
 * the fields that activity.getHideField() groups under that title between shown and hidden, while
 * rotating the arrow. Lookup is by the shown title text, so the title must match the key used
 * there. The field carries no value of its own and takes no part in reset.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.util.ValueUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 隐藏字段
 */
public class SplitterField extends BaseField {
    private TextView splitterTitter;
    /**
     * Public so code outside this class can reach the arrow; it is rotated -180 when the section
     * is expanded and back to 0 when collapsed.
     */
    public ImageView splitterArrow;
    /**
     * True means the next tap expands. It starts true, so the first tap shows the grouped fields.
     */
    private boolean isSelect = true;


    public SplitterField(Context context, AttributeSet rest) {
        super(context, rest);

    }

    public SplitterField(Context context, AttributeSet rest, int defStyle) {
        super(context, rest, defStyle);
    }

    public SplitterField(FormActivity activity, JSONObject params, boolean readonly) {
        super(activity, params, readonly);
        init();
    }

    private void init() {
        splitterTitter = (TextView) findViewById(R.id.splitter_titter);
        splitterArrow = (ImageView) findViewById(R.id.splitter_arrow);
        splitterArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (splitterTitter.getText() != null) {
                    String splitterTitter = SplitterField.this.splitterTitter.getText().toString();
                    Map<String, List<BaseField>> hideField = activity.getHideField();
                    List<BaseField> baseFields = hideField.get(splitterTitter);
                    // An unknown title returns before isSelect is flipped, so the toggle state
                    // stays as it was.
                    if (baseFields == null) return;
                    for (int i = 0; i < baseFields.size(); i++) {
                        BaseField baseField = baseFields.get(i);
                        if (isSelect) {
                            //动画
                            //隐藏域保持隐藏
                            String xtype = null;
                            try {
                                xtype = baseField.params.getString("xtype");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Fields with xtype hiddenfield stay hidden when expanding. A missing
                            // xtype key is treated as a normal field and shown. Collapsing hides
                            // every field in the group.
                            if (xtype != null) {
                                if (!xtype.equals("hiddenfield")) {
                                    baseField.setVisibility(View.VISIBLE);
                                }
                            } else {
                                baseField.setVisibility(View.VISIBLE);
                            }
                            ViewCompat.animate(SplitterField.this.splitterArrow).setDuration(300)
                                    .rotation(-180).start();


                        } else {
                            baseField.setVisibility(GONE);
                            ViewCompat.animate(SplitterField.this.splitterArrow).setDuration(300)
                                    .rotation(0).start();
                        }

                    }
                }
                isSelect = !isSelect;
            }
        });

    }

    @Override
    public void setReadOnly(boolean readonly) {
        this.readOnly = readonly;

    }

    @Override
    public int getRes() {
        return R.layout.widget_splitterfield;
    }

    @Override
    public void reset() {

    }

    @Override
    public Object getValue(boolean isSubmit) {
        return null;
    }

    /**
     * null is ignored and keeps the previous title. An empty value shows a fixed fallback title,
     * which is then the key used to find the group.
     */
    @Override
    public void setValue(Object value) {
        if (value != null) {
            if (ValueUtil.isEmpty(value)) {
                splitterTitter.setText("其它");
            } else {
                splitterTitter.setText(value.toString());
            }
        }

    }

    @Override
    public int getValueType() {
        return 0;
    }

    @Override
    public boolean validate() {
        // Always returns false, whatever the field's state.
        return false;
    }
}
