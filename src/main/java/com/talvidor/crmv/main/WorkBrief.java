/*
 * Shows a titled grid of work-brief report rows fetched from the "report/workBrief" endpoint, plus
 * a dropdown popup for choosing one of eight reporting periods. The four-argument constructor
 * builds the views, starts the first fetch for THIS_MONTH and then wires the listeners, in that
 * order. Two indices drive the popup: clickPosition is the item picked while the popup is open,
 * and selectPosition is the period last confirmed with OK, which is also copied into the grid's
 * tag. Confirming reloads the grid for that period, and tapping a grid row opens a list screen for
 * the row's module, filtered by the confirmed period.
 */
package com.talvidor.crmv.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.adapter.GridAdapterBrief;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

/**
 * Inflates its layout directly into itself, so a constructed instance can be added to a parent as
 * one view.
 */
public class WorkBrief extends RelativeLayout {

    /**
     * Main report grid with one cell per entry of workBriefData; its tag holds the confirmed
     * period index that is read when a cell is tapped.
     */
    private MyGridView workBriefGrid;
    /**
     * Popup content, inflated without a parent and passed to workBriefPopupWindow as its content
     * view.
     */
    private View workBriefPopView;
    private GridAdapterBrief workBriefAdapter;
    /**
     * The title and arrow both open the popup, and both change colour or icon while it is open.
     */
    private TextView workBrief_rightSelect_title;
    private ImageView workBrief_rightSelect_ivArrow;
    /**
     * Anchor the popup drops down below.
     */
    private View workBrief_rightSelect_divider;
    private PopupWindow workBriefPopupWindow;
    /**
     * The "data" array from the last successful response; unset until the first load succeeds, and
     * each later response replaces it whole.
     */
    private JSONArray workBriefData;
    private MyGridView workBriefPopupWindow_gridView;
    /**
     * Adapter that highlights one popup item via setSelection.
     */
    private ManagerGridAdapter workBriefPopupWindow_adapter;
    /**
     * Eight period labels whose order matches cases 0 to 7 in both period switches; filled only
     * while empty, so entries are never added twice.
     */
    private List<String> workBriefPopupWindow_data = new ArrayList<String>();
    private Button workBriefPopupWindow_btnCancle;
    private Button workBriefPopupWindow_btnOk;
    private Context mContext;
    /**
     * Index tapped in the popup but not yet confirmed; reset to selectPosition each time the popup
     * opens and read by the OK handler.
     */
    private int clickPosition = 0;
    /**
     * Confirmed period index; starts at 4, matching the grid's initial tag and the THIS_MONTH
     * condition sent by initData.
     */
    private int selectPosition = 4;
    /**
     * Told by initData when the first load has finished or was not needed.
     */
    private internetCallBack callBack;

    /**
     * Only calls super. The layout, data load and listeners are set up only by the constructor
     * that takes a title and a callback, so an instance built here or through the two attribute
     * constructors has no child views and its fields stay unset.
     */
    public WorkBrief(Context context) {
        super(context);
    }

    public WorkBrief(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkBrief(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * mContext and callBack are assigned before the init calls because all three read them.
     * initViews must run first, since initData's response handler and initListener use the grid,
     * adapters and buttons it creates.
     */
    public WorkBrief(Context context, String title, internetCallBack callBack) {
        super(context);
        mContext = context;
        this.callBack = callBack;
        initViews(title);
        initData();
        initListener();
    }

    /**
     * Inflates the layout and creates the main grid adapter, the popup, the popup grid and the
     * popup's two buttons, without attaching any listeners.
     */
    private void initViews(String title) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_main_workbrief, this);

        TextView workBriefTittle = (TextView) view.findViewById(R.id.main_tittle);
        workBriefTittle.setText(title);
        workBriefGrid = (MyGridView) view.findViewById(R.id.main_grid2);
        // The adapter is created before any data exists, because workBriefData is still unset at
        // this point; the loaded array is handed over later through setList.
        workBriefAdapter = new GridAdapterBrief(mContext, workBriefData);
        workBriefGrid.setAdapter(workBriefAdapter);

        workBriefPopView = LayoutInflater.from(mContext).inflate(R.layout.layout_mygird, null, false);
        workBrief_rightSelect_title = (TextView) view.findViewById(R.id.fl_tv);
        workBrief_rightSelect_ivArrow = (ImageView) view.findViewById(R.id.iv_arrow_funnel);
        workBrief_rightSelect_divider = view.findViewById(R.id.manager_divider);
        // Seeds the tag with 4, so a grid tap before any OK press filters by the same month period
        // that initData requests.
        workBriefGrid.setTag(4);
        // The final true makes the popup focusable, and WRAP_CONTENT lets its height fit the
        // period grid and buttons.
        workBriefPopupWindow = new PopupWindow(workBriefPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        workBriefPopupWindow.setTouchable(true);
        workBriefPopupWindow.setFocusable(true);
        workBriefPopupWindow.setOutsideTouchable(true);
        // An empty bitmap drawable gives the popup a non-null but invisible background; on older
        // platform versions a PopupWindow needs a background before outside touches dismiss it.
        workBriefPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // Runs on every dismissal (Cancel, OK, an outside tap or back) and restores the grey arrow
        // and title colour that the open handlers turned blue.
        workBriefPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                workBrief_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
                workBrief_rightSelect_title.setTextColor(Color.rgb(128, 128, 128));
            }
        });

        if (workBriefPopupWindow_data.size() == 0) {
            workBriefPopupWindow_data.add("今日");
            workBriefPopupWindow_data.add("昨日");
            workBriefPopupWindow_data.add("本周");
            workBriefPopupWindow_data.add("上周");
            workBriefPopupWindow_data.add("本月");
            workBriefPopupWindow_data.add("上月");
            workBriefPopupWindow_data.add("今年");
            workBriefPopupWindow_data.add("去年");
        }
        workBriefPopupWindow_gridView = (MyGridView) workBriefPopView.findViewById(R.id.pop_grids);
        // Adapter over the shared label list, so its positions 0 to 7 are the period indices used
        // everywhere else.
        workBriefPopupWindow_adapter = new ManagerGridAdapter(getContext(), workBriefPopupWindow_data);
        workBriefPopupWindow_gridView.setAdapter(workBriefPopupWindow_adapter);

        workBriefPopupWindow_btnCancle = (Button) workBriefPopView.findViewById(R.id.manager_cancle);
        workBriefPopupWindow_btnOk = (Button) workBriefPopView.findViewById(R.id.manager_ok);
    }

    /**
     * Fetches only while nothing is loaded; otherwise it reports completion at once. The request
     * is a POST whose searchCondition query parameter is a one-element JSON array holding a
     * dateCreated condition with the value THIS_MONTH.
     */
    private void initData() {
        if (workBriefData == null || workBriefData.length() == 0) {
            final CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("report/workBrief"));
            // Only this first load sets a priority; the refresh sent from the OK button does not.
            rp.setPriority(Priority.BG_TOP);
            JSONObject initSearchValues = new JSONObject();
            try {
                initSearchValues.put("searchFieldName", "dateCreated");
                initSearchValues.put("searchFieldOperation", "ilike");
                initSearchValues.put("searchFieldValue", "THIS_MONTH");
                initSearchValues.put("dbType", "java.util.Date");
                JSONArray searchCondition = new JSONArray();
                searchCondition.put(initSearchValues);
                // The parameter is the array's string form, for example
                // [{"searchFieldName":"dateCreated","searchFieldOperation":"ilike","searchFieldValue":"THIS_MONTH","dbType":"java.util.Date"}].
                rp.addQueryStringParameter("searchCondition", searchCondition.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            x.http().post(rp, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        workBriefData = json.getJSONArray("data");
                        workBriefAdapter.setList(workBriefData);
                        workBriefAdapter.notifyDataSetChanged();
                        workBriefGrid.invalidate();
                        if (callBack != null) {
                            callBack.success();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callBack != null) {
                            callBack.success();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // The callback fires on network error too, so the caller is told loading
                    // finished, not that it succeeded. A response that fails JSON parsing in
                    // onSuccess fires it as well.
                    if (callBack != null) {
                        callBack.success();
                    }
                }

                // Cancellation and onFinished do nothing, so a cancelled first load never reaches
                // callBack.
                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } else {
            // Data is already present, so completion is reported without sending a request.
            callBack.success();
        }
    }

    /**
     * Wires the two popup triggers, the popup grid, the main grid and the popup's Cancel and OK
     * buttons. All of them depend on the fields set by initViews.
     */
    private void initListener() {
        // Shows the popup under the divider, turns the arrow and title blue, and highlights the
        // confirmed period so the popup opens on the current choice.
        workBrief_rightSelect_title.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                workBriefPopupWindow.showAsDropDown(workBrief_rightSelect_divider);
                workBrief_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                workBrief_rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
                workBriefPopupWindow_adapter.setSelection(getSelectPosition());

                // Opening the popup resets the pending pick to the committed selection, so
                // pressing OK without tapping an item applies the highlighted selectPosition.
                setPosition(getSelectPosition());
            }
        });

        // Same steps as the title handler, so tapping either view opens the popup in the same
        // state.
        workBrief_rightSelect_ivArrow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                workBriefPopupWindow.showAsDropDown(workBrief_rightSelect_divider);
                workBrief_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                workBrief_rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
                workBriefPopupWindow_adapter.setSelection(getSelectPosition());

                setPosition(getSelectPosition());
            }
        });

        // A tap only highlights the item and records it in clickPosition; nothing is fetched until
        // OK. For example, tapping index 6 sets clickPosition to 6, and if Cancel follows,
        // selectPosition stays unchanged and the next open resets clickPosition.
        workBriefPopupWindow_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                workBriefPopupWindow_adapter.setSelection(position);
                // Redraws the popup grid so the new highlight shows at once.
                workBriefPopupWindow_adapter.notifyDataSetChanged();
                setPosition(position);
            }
        });

        // Builds a date condition from the grid's tag, reads the tapped row's moduleId and opens
        // ListActivity for that module with the condition as the "searchCondition" extra and
        // "mainFragment" set to true.
        workBriefGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // These fields are the same for every period; the switch below adds
                // searchFieldValue.
                JSONObject initSearchValues = new JSONObject();
                try {
                    initSearchValues.put("searchFieldName", "dateCreated");
                    initSearchValues.put("searchFieldOperation", "ilike");
                    initSearchValues.put("dbType", "java.util.Date");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // the grid's tag holds the period selected in the popup
                switch ((Integer) workBriefGrid.getTag()) {
                    case 0:
                        try {
                            initSearchValues.put("searchFieldValue", "TODAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            initSearchValues.put("searchFieldValue", "LAST_TODAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            initSearchValues.put("searchFieldValue", "THIS_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            initSearchValues.put("searchFieldValue", "LAST_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            initSearchValues.put("searchFieldValue", "THIS_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            initSearchValues.put("searchFieldValue", "LAST_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        try {
                            initSearchValues.put("searchFieldValue", "THIS_YEAR");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        try {
                            initSearchValues.put("searchFieldValue", "LAST_YEAR");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                try {
                    // The tapped position indexes workBriefData directly. If there is no such row
                    // or the row lacks moduleId, a JSONException is thrown and caught below, and
                    // no screen opens.
                    String module = workBriefData.getJSONObject(position).getString("moduleId");
                    Intent intent;
                    // Known module ids are mapped to explicit createIntent names, and any other id
                    // goes through transformModule in the last branch. In every branch, a null
                    // intent means nothing is started.
                    if ("customer".equals(module)) {
                        intent = Global.createIntent("customer", "customermlist", ListActivity.class, mContext);

                        if (intent != null) {
                            // For most modules the extra is the single condition object as a
                            // string, not an array.
                            intent.putExtra("searchCondition", initSearchValues.toString());
                            intent.putExtra("mainFragment", true);
                            mContext.startActivity(intent);
                        }
                    } else if ("customer_follow".equals(module)) {
                        intent = Global.createIntent("customerFollow", "customerfollowmlist", ListActivity.class, mContext);

                        if (intent != null) {
                            intent.putExtra("searchCondition", initSearchValues.toString());
                            intent.putExtra("mainFragment", true);
                            mContext.startActivity(intent);
                        }
                    } else if ("sale_chance".equals(module)) {
                        intent = Global.createIntent("saleChance", "saleChancemlist", ListActivity.class, mContext);

                        if (intent != null) {
                            intent.putExtra("searchCondition", initSearchValues.toString());
                            intent.putExtra("mainFragment", true);
                            mContext.startActivity(intent);
                        }
                    } else if ("sale_chance_follow".equals(module)) {
                        intent = Global.createIntent("saleChanceFollow", "saleChanceFollowmlist", ListActivity.class, mContext);

                        if (intent != null) {
                            intent.putExtra("searchCondition", initSearchValues.toString());
                            intent.putExtra("mainFragment", true);
                            mContext.startActivity(intent);
                        }
                    } else if ("contract_order".equals(module)) {
                        intent = Global.createIntent("contractOrder", "contractordermlist", ListActivity.class, mContext);

                        if (intent != null) {
                            intent.putExtra("searchCondition", initSearchValues.toString());
                            intent.putExtra("mainFragment", true);
                            mContext.startActivity(intent);
                        }
                    } else if ("finance_income".equals(module)) {
                        // Unlike the other branches, the extra is a wrapper object whose
                        // "searchCondition" key holds an array: the date condition, then
                        // financeType equal to "1", then chargeState equal to "2".
                        intent = Global.createIntent("financeIncome", "financeincomemlist", ListActivity.class, mContext);

                        if (intent != null) {
                            // An Integer-typed equality condition with the value passed as the
                            // string "1".
                            JSONObject financeTypeCondition = new JSONObject();
                            financeTypeCondition.put("searchFieldName", "financeType");
                            financeTypeCondition.put("searchFieldOperation", "eq");
                            financeTypeCondition.put("searchFieldValue", "1");
                            financeTypeCondition.put("dbType", "java.lang.Integer");

                            JSONObject chargeStateCondition = new JSONObject();
                            chargeStateCondition.put("searchFieldName", "chargeState");
                            chargeStateCondition.put("searchFieldOperation", "eq");
                            chargeStateCondition.put("searchFieldValue", "2");
                            chargeStateCondition.put("dbType", "java.lang.Integer");

                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(initSearchValues);
                            jsonArray.put(financeTypeCondition);
                            jsonArray.put(chargeStateCondition);

                            JSONObject conditionWrapper = new JSONObject();
                            // Gives the extra the shape {"searchCondition":[date, financeType,
                            // chargeState]}.
                            conditionWrapper.put("searchCondition", jsonArray);

                            intent.putExtra("searchCondition", conditionWrapper.toString());
                            intent.putExtra("mainFragment", true);
                            mContext.startActivity(intent);
                        }
                    } else if ("install_order".equals(module)) {
                        intent = Global.createIntent("installOrder", "installordermlist", ListActivity.class, mContext);

                        if (intent != null) {
                            intent.putExtra("searchCondition", initSearchValues.toString());
                            intent.putExtra("mainFragment", true);
                            mContext.startActivity(intent);
                        }
                    } else if ("remaintain_order".equals(module)) {
                        intent = Global.createIntent("remaintainOrder", "remaintainordermlist", ListActivity.class, mContext);

                        if (intent != null) {
                            intent.putExtra("searchCondition", initSearchValues.toString());
                            intent.putExtra("mainFragment", true);
                            mContext.startActivity(intent);
                        }
                    } else if ("finance_expense".equals(module)) {
                        // Built exactly like the finance_income branch except that financeType is
                        // "2"; chargeState is "2" in both branches.
                        intent = Global.createIntent("financeExpense", "financeexpensemlist", ListActivity.class, mContext);

                        if (intent != null) {
                            JSONObject financeTypeCondition = new JSONObject();
                            financeTypeCondition.put("searchFieldName", "financeType");
                            financeTypeCondition.put("searchFieldOperation", "eq");
                            financeTypeCondition.put("searchFieldValue", "2");
                            financeTypeCondition.put("dbType", "java.lang.Integer");

                            JSONObject chargeStateCondition = new JSONObject();
                            chargeStateCondition.put("searchFieldName", "chargeState");
                            chargeStateCondition.put("searchFieldOperation", "eq");
                            chargeStateCondition.put("searchFieldValue", "2");
                            chargeStateCondition.put("dbType", "java.lang.Integer");

                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(initSearchValues);
                            jsonArray.put(financeTypeCondition);
                            jsonArray.put(chargeStateCondition);

                            JSONObject conditionWrapper = new JSONObject();
                            conditionWrapper.put("searchCondition", jsonArray);

                            intent.putExtra("searchCondition", conditionWrapper.toString());
                            intent.putExtra("mainFragment", true);
                            mContext.startActivity(intent);
                        }
                    } else {
                        // Both names come from transformModule: if it returns X, the list name
                        // passed is X followed by "mlist".
                        intent = Global.createIntent(Global.transformModule(module),
                                Global.transformModule(module) + "mlist", ListActivity.class, mContext);

                        if (intent != null) {
                            intent.putExtra("searchCondition", initSearchValues.toString());
                            intent.putExtra("mainFragment", true);
                            mContext.startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    // A bad row or a failed put in a finance branch lands here, and no activity is
                    // started.
                    e.printStackTrace();
                }
            }
        });

        // Only closes the popup. selectPosition and the grid tag keep the last confirmed period,
        // and the stale clickPosition is overwritten the next time the popup opens.
        workBriefPopupWindow_btnCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (workBriefPopupWindow.isShowing() && workBriefPopupWindow != null) {
                    workBriefPopupWindow.dismiss();
                }
            }
        });

        // Closes the popup, commits clickPosition as the confirmed period and the grid tag, then
        // fetches the report again for that period while a progress dialog is shown.
        workBriefPopupWindow_btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (workBriefPopupWindow.isShowing() && workBriefPopupWindow != null) {
                    workBriefPopupWindow.dismiss();
                }
                final int selectedItemPosition = getPosition();
                // Committing here means the next popup opens with this index highlighted.
                setSelectPosition(selectedItemPosition);

                final CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("report/workBrief"));
                JSONObject initSearchValues = new JSONObject();

                // The tag changes before the request is sent, so grid taps use the new period even
                // while the refresh is pending or if it fails.
                workBriefGrid.setTag(selectedItemPosition);
                try {
                    initSearchValues.put("searchFieldName", "dateCreated");
                    initSearchValues.put("searchFieldOperation", "ilike");
                    initSearchValues.put("dbType", "java.util.Date");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Uses the same index-to-value mapping as the grid tap switch; for example,
                // confirming index 7 sends LAST_YEAR.
                switch (selectedItemPosition) {
                    case 0:
                        try {
                            initSearchValues.put("searchFieldValue", "TODAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            initSearchValues.put("searchFieldValue", "LAST_TODAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            initSearchValues.put("searchFieldValue", "THIS_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            initSearchValues.put("searchFieldValue", "LAST_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            initSearchValues.put("searchFieldValue", "THIS_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            initSearchValues.put("searchFieldValue", "LAST_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        try {
                            initSearchValues.put("searchFieldValue", "THIS_YEAR");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        try {
                            initSearchValues.put("searchFieldValue", "LAST_YEAR");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }

                JSONArray searchCondition = new JSONArray();
                searchCondition.put(initSearchValues);
                // Same one-element array shape as the first load, with no priority set.
                rp.addQueryStringParameter("searchCondition", searchCondition.toString());
                // Shown until the response arrives; it is closed on both paths of onSuccess and in
                // onError.
                final ProgressDialog pd = new ProgressDialog(mContext);
                pd.setMessage("正在刷新");
                pd.show();
                // callBack is not notified on refreshes; only the first load reports to it.
                x.http().post(rp, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // On a parse failure the dialog still closes, and the grid keeps the
                        // previous rows while its tag already holds the new period.
                        try {
                            JSONObject json = new JSONObject(result);
                            workBriefData = json.getJSONArray("data");
                            workBriefAdapter.setList(workBriefData);
                            workBriefAdapter.notifyDataSetChanged();
                            workBriefGrid.invalidate();
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    }

                    // The pd null check always passes, since pd is a final local assigned before
                    // the request.
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    }

                    // Like the first load, cancellation and onFinished do nothing here.
                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        });
    }

    /**
     * Stores the pending popup pick. Because it is public, a caller can also change what the next
     * OK press commits.
     */
    public void setPosition(int position) {
        clickPosition = position;
    }

    public int getPosition() {
        return clickPosition;
    }

    /**
     * Changes only the confirmed index. It does not update the grid tag or trigger a fetch; only
     * the OK handler does all three.
     */
    public void setSelectPosition(int position) {
        selectPosition = position;
    }

    public int getSelectPosition() {
        return selectPosition;
    }
}
