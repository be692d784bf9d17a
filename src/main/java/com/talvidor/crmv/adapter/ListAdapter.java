/*
 * Binds a JSONArray of records to list rows in one of two modes. With no custom layout id
 * (listItem is -1), each row uses the common layout, whose child views are cached in a ViewHolder.
 * Up to five fieldSet entries of the ViewModel become the title, type, date, extra date and extra
 * type texts, a per-position Boolean list drives the checkbox, and the module name picks the logo.
 * With a layout id, each row is inflated fresh and handed with its JSONObject to a SetListItem
 * callback for binding. setmView, setVisisble and setCheckBoxData change what the next getView
 * call draws.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends BaseAdapter {

    private static final String TAG = "ListAdapter";

    private Context context;

    private LayoutInflater layoutInflater;
    private ViewModel mViewModel;
    /**
     * Read from the ViewModel only by the six-argument constructor. A value of "5" makes the extra
     * row visible when a common row is first inflated; with the four-argument constructor it stays
     * null.
     */
    private String viewStyle;
    /**
     * When true, the checkbox column of every common-layout row is shown; otherwise it is removed
     * from layout. Custom layouts ignore it.
     */
    private boolean isVisisble;

    /**
     * Layout resource id for custom rows; -1 selects the built-in common layout and the ViewHolder
     * path in getView.
     */
    private int listItem = -1;
    /**
     * Binder for each custom row. getView calls it without a null check, so it must be set
     * whenever listItem is not -1.
     */
    private SetListItem setListItem = null;

    private ModuleModel mModuleModel;
    private boolean hasCustom = true;

    /**
     * Checked state per row position. An index with no entry leaves the checkbox as it was on the
     * recycled view.
     */
    private List<Boolean> checkBoxData = new ArrayList<>();

    /**
     * Public and replaceable by callers; getCount treats null as an empty list.
     */
    public JSONArray list;

    /**
     * This form keeps listItem at -1, so rows always use the common layout. It never reads the
     * view style, so viewStyle stays null.
     */
    public ListAdapter(JSONArray list, ViewModel viewModel, ModuleModel moduleModel, Context context) {
        this.list = list;
        this.context = context;
        this.mViewModel = viewModel;
        this.mModuleModel = moduleModel;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Passing a layout id other than -1 together with a binder switches rows to the custom path.
     * The view style is copied once here, so a later setmView does not refresh it.
     */
    public ListAdapter(JSONArray list, ViewModel viewModel, ModuleModel moduleModel, Context context,
            int listItem, SetListItem setListItem) {
        this.list = list;
        this.context = context;
        this.mViewModel = viewModel;
        this.mModuleModel = moduleModel;
        this.listItem = listItem;
        this.setListItem = setListItem;
        layoutInflater = LayoutInflater.from(context);
        if (mViewModel != null) {
            viewStyle = mViewModel.getViewStyle();
        }

    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return list == null ? 0 : list.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw element at the position, or null when the JSONArray throws for that
        // index.
        Object item = null;
        try {
            item = list.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes to list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // object stays null when the position does not hold a JSONObject, and binding below still
        // runs with it.
        JSONObject object = null;
        try {
            object = list.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Common-layout path: views are recycled through the ViewHolder stored as the view's tag.
        if (listItem == -1) {
            ViewHolder holder;
            if (convertView == null) {
                // The child lookups happen once per inflated view; recycled views reuse the holder
                // from the tag.
                holder = new ViewHolder();

                convertView = layoutInflater.inflate(R.layout.listitem_common, null);
                holder.title = (TextView) convertView.findViewById(R.id.listitem_title);
                holder.type = (TextView) convertView.findViewById(R.id.listitem_type);
                holder.extraType = (TextView) convertView.findViewById(R.id.extra_type);
                holder.date = (TextView) convertView.findViewById(R.id.listitem_date);
                holder.extraDate = (TextView) convertView.findViewById(R.id.extra_date);
                holder.extraLinear = (LinearLayout) convertView.findViewById(R.id.extra_linear);
                // This check runs only at inflation, so it sets only the initial state of the
                // extra row. The my_task_wf branch below can still hide it per row.
                if (!ValueUtil.isEmpty(viewStyle) && viewStyle.equals("5")) {
                    holder.extraLinear.setVisibility(View.VISIBLE);
                }
                holder.logo = (ImageView) convertView.findViewById(R.id.listitem_logo);
                holder.linear = (LinearLayout) convertView.findViewById(R.id.listitem_linear_checkbox);
                holder.box = (CheckBox) convertView.findViewById(R.id.listitem_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Visibility is set on every bind because a recycled row keeps the visibility of the
            // row it last showed.
            if (isVisisble) {
                holder.linear.setVisibility(View.VISIBLE);
            } else {
                holder.linear.setVisibility(View.GONE);
            }
            // The size guard keeps a shorter or empty checkBoxData list from throwing.
            if (checkBoxData.size() > position) {
                holder.box.setChecked(checkBoxData.get(position));
            }

            // With no ViewModel, only the checkbox column is bound, and the texts and logo keep
            // whatever the view had.
            if (mViewModel != null) {
                // The module name, after Global.transformModule, selects both the binding branch
                // below and the logo.
                String module = Global.transformModule(mViewModel.getModule());

                try {
                    JSONArray fieldSet = mViewModel.getFieldset();

                    // In these two modules each fieldSet entry is passed directly as the field
                    // descriptor, while other modules look the descriptor up in the ModuleModel by
                    // name.
                    if (module.equals("my_task_wf") || module.equals("comment")) {
                        // Slot rule: a configured field with an empty value is made INVISIBLE,
                        // keeping its space, while a missing slot is made GONE. For example, a
                        // fieldSet of length 2 fills title and type and collapses date.
                        if (fieldSet != null && fieldSet.length() > 0) {
                            String itemTitle = ValueUtil.dataTransformToStringD(object, fieldSet.getJSONObject(0));

                            if (ValueUtil.isEmpty(itemTitle)) {
                                holder.title.setVisibility(View.INVISIBLE);
                            } else {
                                holder.title.setVisibility(View.VISIBLE);
                                holder.title.setText(itemTitle);
                            }
                        } else {
                            holder.title.setVisibility(View.GONE);
                        }

                        if (fieldSet != null && fieldSet.length() > 1) {
                            String itemType = ValueUtil.dataTransformToStringD(object, fieldSet.getJSONObject(1));

                            if (ValueUtil.isEmpty(itemType)) {
                                holder.type.setVisibility(View.INVISIBLE);
                            } else {
                                holder.type.setVisibility(View.VISIBLE);
                                holder.type.setText(itemType);
                            }
                        } else {
                            holder.type.setVisibility(View.GONE);
                        }

                        if (fieldSet != null && fieldSet.length() > 2) {
                            String itemDate = ValueUtil.dataTransformToStringD(object, fieldSet.getJSONObject(2));

                            if (ValueUtil.isEmpty(itemDate)) {
                                holder.date.setVisibility(View.INVISIBLE);
                            } else {
                                holder.date.setVisibility(View.VISIBLE);
                                holder.date.setText(itemDate);
                            }
                        } else {
                            holder.date.setVisibility(View.GONE);
                        }

                        // Only my_task_wf uses the fourth entry. For comment, the extra date and
                        // extra row stay as set at inflation or by a previous bind.
                        if (module.equals("my_task_wf")) {
                            if (fieldSet != null && fieldSet.length() > 3) {
                                // The extra row is shown first and hidden again if the value turns
                                // out empty, so an empty fourth value hides the whole row, not
                                // just the date.
                                holder.extraLinear.setVisibility(View.VISIBLE);
                                String itemExtraDate = ValueUtil.dataTransformToStringD(object, fieldSet.getJSONObject(3));
                                if (ValueUtil.isEmpty(itemExtraDate)) {
                                    holder.extraDate.setVisibility(View.GONE);
                                    holder.extraLinear.setVisibility(View.GONE);
                                } else {
                                    holder.extraDate.setVisibility(View.VISIBLE);
                                    holder.extraLinear.setVisibility(View.VISIBLE);
                                    holder.extraDate.setText(itemExtraDate.trim());
                                    // The trimmed extra date takes the full width with weight 1
                                    // and wraps to at most two lines.
                                    holder.extraDate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                                    holder.extraDate.setMaxLines(2);
                                }
                            } else {
                                holder.extraLinear.setVisibility(View.GONE);
                            }
                        }


                    } else {
                        // Other modules resolve each fieldSet entry's "name", lowercased, through
                        // the ModuleModel's field map before formatting the record value; an entry
                        // named "Subject" looks up "subject".
                        String itemTitle;
                        if (fieldSet != null && fieldSet.length() > 0) {
                            // getString throws JSONException when an entry has no "name", which
                            // skips every remaining slot and the logo for this row.
                            itemTitle = ValueUtil.dataTransformToStringD(object,
                                    mModuleModel.getFields().get(fieldSet.getJSONObject(0).getString("name").toLowerCase()));
                            if (ValueUtil.isEmpty(itemTitle)) {
                                holder.title.setVisibility(View.INVISIBLE);
                            } else {
                                holder.title.setVisibility(View.VISIBLE);
                                holder.title.setText(itemTitle);
                            }
                        } else if (mViewModel.getTitleField() != null) {
                            itemTitle = ValueUtil.dataTransformToStringD(object,
                                    mModuleModel.getFields().get(mViewModel.getTitleField().toLowerCase()));
                            if (ValueUtil.isEmpty(itemTitle)) {
                                holder.title.setVisibility(View.INVISIBLE);
                            } else {
                                holder.title.setVisibility(View.VISIBLE);
                                holder.title.setText(itemTitle);
                            }
                        } else {
                            holder.title.setVisibility(View.GONE);
                        }

                        if (fieldSet != null && fieldSet.length() > 1) {
                            String itemType = ValueUtil.dataTransformToStringD(object,
                                    mModuleModel.getFields().get(fieldSet.getJSONObject(1).getString("name").toLowerCase()));
                            if (ValueUtil.isEmpty(itemType)) {
                                holder.type.setVisibility(View.INVISIBLE);
                            } else {
                                holder.type.setVisibility(View.VISIBLE);
                                holder.type.setText(itemType);
                            }
                        } else {
                            holder.type.setVisibility(View.GONE);
                        }

                        if (fieldSet != null && fieldSet.length() > 2) {
                            String itemDate = ValueUtil.dataTransformToStringD(object,
                                    mModuleModel.getFields().get(fieldSet.getJSONObject(2).getString("name").toLowerCase()));
                            if (ValueUtil.isEmpty(itemDate)) {
                                holder.date.setVisibility(View.INVISIBLE);
                            } else {
                                holder.date.setVisibility(View.VISIBLE);
                                holder.date.setText(itemDate);
                            }
                        } else {
                            holder.date.setVisibility(View.GONE);
                        }

                        // Entries four and five map to extra date and extra type. Here an empty
                        // value collapses the view with GONE rather than INVISIBLE, and
                        // extraLinear itself is not touched.
                        if (fieldSet != null && fieldSet.length() > 3) {
                            String itemExtraDate = ValueUtil.dataTransformToStringD(object,
                                    mModuleModel.getFields().get(fieldSet.getJSONObject(3).getString("name").toLowerCase()));
                            if (ValueUtil.isEmpty(itemExtraDate)) {
                                holder.extraDate.setVisibility(View.GONE);
                            } else {
                                holder.extraDate.setVisibility(View.VISIBLE);
                                holder.extraDate.setText(itemExtraDate);
                            }
                        } else {
                            holder.extraDate.setVisibility(View.GONE);
                        }

                        if (fieldSet != null && fieldSet.length() > 4) {
                            String itemExtraType = ValueUtil.dataTransformToStringD(object,
                                    mModuleModel.getFields().get(fieldSet.getJSONObject(4).getString("name").toLowerCase()));
                            if (ValueUtil.isEmpty(itemExtraType)) {
                                holder.extraType.setVisibility(View.GONE);
                            } else {
                                holder.extraType.setVisibility(View.VISIBLE);
                                holder.extraType.setText(itemExtraType);
                            }
                        } else {
                            holder.extraType.setVisibility(View.GONE);
                        }
                    }

                    // Set the logo by module
                    if ("device_archive".equals(module)) {
                        // The logo is chosen on every bind because a recycled row keeps the
                        // background of the module it last showed.
                        holder.logo.setBackgroundResource(R.mipmap.order_device_archive);
                    } else if ("my_pick".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_my_pick);
                    } else if ("install_task".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_install_task);
                    } else if ("repair_task".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_repair_task);
                    } else if ("maintain_task".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_maintain_task);
                    } else if ("outsite_record".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_outside_record);
                    } else if ("customer_appraise".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_appraise);
                    } else if ("scan".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_scan);
                    } else if ("customer".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_customer);
                    } else if ("customer_follow".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_follow);
                    } else if ("contact".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_contact);
                    } else if ("install_order".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_install_order);
                    } else if ("remaintain_order".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_remaintain_order);
                    } else if ("finance_income".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_finance_income);
                    } else if ("contract_order".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_contract_order);
                    } else if ("sale_chance".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_sale_chance);
                    } else if ("sale_chance_follow".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_sale_chance_follow);
                    } else if ("scan_card".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_scan_card);
                    } else if ("customer_check".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_check);
                    } else if ("call".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_call);
                    } else if ("my_task_wf".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_my_task_wf);
                    } else if ("customer_serve".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_serve);
                    } else if ("customer_revisit".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_revisit);
                    } else if ("chance_task".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_chance_task);
                    } else if ("chance_task_feedback".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_chance_task_feedback);
                    } else if ("out_storage".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_out_storage);
                    } else if ("project".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_project);
                    } else if ("project_follow".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_project_follow);
                    } else if ("project_task".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_project_task);
                    } else if ("project_task_feedback".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_project_task_feedback);
                    } else if ("course_detail".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_course_detail);
                    } else if ("contract_order_follow".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_contract_order_follow);
                    } else if ("sale_chance_share".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_sale_chance_share);
                    } else if ("customer_share".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_share);
                    } else if ("product".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_work_product);
                    } else if ("customer_complaints".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_complian);
                    } else if ("customer_serve_feed_back".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_server_feedback);
                    } else if ("knowledge".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.support_knowledge);
                    } else if ("bulletin".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.support_bulletin);
                    } else if ("employee".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.support_employee);
                    } else if ("leave_apply".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.support_leave_apply);
                    } else if ("goout_apply".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.support_goout_apply);
                    } else if ("business_trip_apply".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.support_business_trip_apply);
                    } else if ("overtime_apply".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.support_overtime_apply);
                    } else if ("fare_claims".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.support_fare_claims);
                    } else if ("attendance_data".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.support_attendance_data);
                    } else if ("plan_summary".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.support_plan_summary);
                    } else if ("delivery".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_delivery);
                    } else if ("invoice".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_invoice);
                    } else if ("contract_order_income".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_contract_order_income);
                    } else if ("agree_ment".equals(module)) {
                        holder.logo.setBackgroundResource(R.mipmap.order_agree_ment);
                    } else {
                        // Any module name not matched above gets the default icon, so every common
                        // row bound with a ViewModel ends with a logo unless a JSONException
                        // stopped binding first.
                        holder.logo.setBackgroundResource(R.mipmap.order_default_module);
                    }
                } catch (JSONException e) {
                    // A JSONException abandons the rest of this row's binding, leaving later slots
                    // and the logo as the recycled view had them.
                    e.printStackTrace();
                }
            }
        } else {
            // Custom path: a new view is inflated on every call and convertView is not reused, so
            // the binder always starts from the layout's initial state.
            convertView = layoutInflater.inflate(listItem, null);
            try {
                // The binder fills the view from the row object. The tag is then set to that same
                // JSONObject, so code holding the view can read the record back from it.
                setListItem.setListItem(context, convertView, list.getJSONObject(position), mViewModel, mModuleModel);
                convertView.setTag(list.getJSONObject(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    /**
     * Callback contract for custom rows: it receives the freshly inflated view, the row's
     * JSONObject and the current view and module models, and must bind everything the layout
     * shows.
     */
    public static interface SetListItem {
        public void setListItem(Context context, View view, JSONObject data, ViewModel mView, ModuleModel mModule);
    }

    /**
     * Cached child views of the common layout, stored as the row view's tag.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView type;
        public TextView date;
        public TextView extraType;
        public TextView extraDate;
        public LinearLayout extraLinear;
        public ImageView logo;
        public LinearLayout linear;
        public CheckBox box;
    }

    /**
     * Replaces the list by reference; index i holds the checked state of row i. The change appears
     * only when rows are next bound.
     */
    public void setCheckBoxData(List<Boolean> checkBoxData) {
        this.checkBoxData = checkBoxData;
    }

    public boolean isHasCustom() {
        return hasCustom;
    }

    public void setHasCustom(boolean hasCustom) {
        this.hasCustom = hasCustom;
    }

    /**
     * Swaps the models used by the next bind; viewStyle is not recomputed from the new ViewModel.
     */
    public void setmView(ViewModel mViewModel, ModuleModel mModuleModel) {
        this.mViewModel = mViewModel;
        this.mModuleModel = mModuleModel;
    }

    /**
     * Affects only common-layout rows and takes effect on their next bind.
     */
    public void setVisisble(boolean isVisisble) {
        this.isVisisble = isVisisble;
    }

}
