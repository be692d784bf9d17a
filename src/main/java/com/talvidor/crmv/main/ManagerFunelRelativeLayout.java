/*
 * Shows a sales-chance funnel chart with a dropdown popup for picking the statistic scope and the
 * field to total. Construction inflates the views and the popup, wires the listeners, then fetches
 * the module's field list. That callback fills the field grid, sets obj to a default
 * group-by-phase query and requests the funnel. The popup grids only change the shared fields
 * meAndLower and obj, which the OK button sends together in a new funnel request. Each funnel
 * response refills counts in segment order, and tapping a segment opens a list filtered to that
 * segment's phase item id.
 */
package com.talvidor.crmv.main;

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
import com.talvidor.crmv.bean.FunnelBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.widget.FunnelTwoView;
import com.talvidor.crmv.widget.MyGridView;
import com.talvidor.crmv.widget.WaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ManagerFunelRelativeLayout extends RelativeLayout {
    /**
     * Scope flag sent as the string "true" or "false". The scope grid sets it: position 0 gives
     * true and any other position gives false. Segment taps also copy it into the list search.
     */
    private boolean meAndLower = true;
    private Context mContext;
    private View popView;
    private View divider;
    private FunnelTwoView funnelView;
    private TextView tv;
    private ImageView iv;
    private ImageView ivArrow;
    private PopupWindow mPopupWindow;
    private Button btnCancle;
    private Button btnOk;
    private MyGridView scopeGrid;
    private MyGridView fieldGrid;
    private ManagerGridAdapter scopeAdapter;
    private ManagerGridAdapter fieldAdapter;
    /**
     * Maps each field text shown in the field grid to the field name sent as statField. Only a
     * successful field-list response fills it.
     */
    private Map<String, String> map = new HashMap<>();
    /**
     * Field grid items in display order: the count entry first, then the server's field texts. A
     * grid position therefore indexes straight into this list.
     */
    private List<String> dataset = new ArrayList<>();
    /**
     * Scope grid options, in the order the scope listener relies on.
     */
    private List<String> data = new ArrayList<>();
    private static final String TITTLE = "tittle";

    public ManagerFunelRelativeLayout(Context context) {
        super(context);
    }

    public ManagerFunelRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManagerFunelRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Views must exist before listeners are attached, and fieldAdapter must exist before the
     * field-list callback notifies it.
     */
    public ManagerFunelRelativeLayout(Context context, String title) {
        super(context);
        mContext = context;
        initViews(title);
        initListener();
        if (dataset.size() == 0) {
            initData();

        }
        // obj is only assigned in callbacks and listeners, so at this point it is normally still
        // null and this call sends nothing. The first funnel request comes from the field-list
        // callback instead.
        initData(obj);
    }

    private void initViews(String title) {
        // Attaching to this makes the funnel layout this view's own content. popView stays
        // detached until the PopupWindow shows it.
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.layout_funnel, this);
        popView = LayoutInflater.from(mContext).inflate(R.layout.layout_pop, null, false);
        tv = (TextView) inflate.findViewById(R.id.fl_tv);
        TextView name = (TextView) inflate.findViewById(R.id.before_name);
        name.setText(title);
        divider = inflate.findViewById(R.id.manager_divider);
        ivArrow = (ImageView) inflate.findViewById(R.id.iv_arrow_funnel);
        funnelView = (FunnelTwoView) inflate.findViewById(R.id.funnelview2);
        mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // An empty bitmap drawable gives the window a non-null background, which PopupWindow
        // relies on for dismissal by outside touches.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // Reverts the grey arrow and grey text that the open-popup click listeners turn blue,
        // however the popup is closed.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
                tv.setTextColor(Color.rgb(128, 128, 128));
            }
        });

        scopeGrid = (MyGridView) popView.findViewById(R.id.pop_gridf);
        fieldGrid = (MyGridView) popView.findViewById(R.id.pop_grids);
        btnCancle = (Button) popView.findViewById(R.id.manager_cancle);
        btnOk = (Button) popView.findViewById(R.id.manager_ok);
        // Index 0 is the "self" option, which the scope listener maps to meAndLower = true. Any
        // other index maps to false.
        if (data.size() == 0) {
            data.add("自己");
            data.add("组内");
        }
        scopeAdapter = new ManagerGridAdapter(getContext(), data);
        // This adapter is created over the still-empty dataset. The field-list callbacks later
        // append to that same list and notify this adapter.
        fieldAdapter = new ManagerGridAdapter(getContext(), dataset);
        scopeGrid.setAdapter(scopeAdapter);
        fieldGrid.setAdapter(fieldAdapter);
    }

    private void initData() {
        // Asks for the sale_chance module's selectable fields. The response decides which totals
        // the field grid offers.
        String url = Global.BASEURL + "userField/moduleDoubleFieldList";
        CommonRequestParams requestParams = new CommonRequestParams(url);
        requestParams.addQueryStringParameter("moduleId", "sale_chance");
        WaitDialog waitDialog = WaitDialog.showProgressDialog(mContext, "加载中...", true, true);
        waitDialog.show();
        requestParams.setPriority(Priority.BG_TOP);
        x.http().get(requestParams, new Callback.CommonCallback<String>() {
            // Captured so both callbacks can dismiss the dialog that was shown before the request
            // went out.
            WaitDialog dialog=waitDialog;
            @Override
            public void onSuccess(String result) {
                try {
                    if (dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }
                    // Example: data [{"fieldName":"f1","fieldText":"T1"}] gives dataset
                    // ["商机数量","T1"] and map {"T1":"f1"}. A repeated fieldText adds a second grid
                    // item, but the map keeps only the last fieldName.
                    JSONObject objs = new JSONObject(result);
                    JSONArray data = objs.getJSONArray("data");
                    // The count entry is always index 0, ahead of the server fields. A parse error
                    // part way through keeps the entries already added and still sends the default funnel
                    // request.
                    dataset.add("商机数量");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        String fieldName = jsonObject.getString("fieldName");
                        String fieldText = jsonObject.getString("fieldText");
                        map.put(fieldText, fieldName);
                        dataset.add(fieldText);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // If parsing failed before the count entry was added, this still gives the
                    // grid its one fixed option.
                    if (dataset.isEmpty()) {
                        dataset.add("商机数量");
                    }
                }
                fieldAdapter.notifyDataSetChanged();
                // Same default as the count entry in the field grid: group by follow phase, with
                // no statType or statField.
                obj = new JSONObject();
                try {
                    obj.put("groupField", "followPhase");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                initData(obj);

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (dialog!=null&&dialog.isShowing()){
                    dialog.dismiss();
                }
                // With no server fields, the grid offers only the count entry, and the funnel
                // still loads with the default query.
                dataset.add("商机数量");
                fieldAdapter.setList(dataset);
                fieldAdapter.notifyDataSetChanged();
                fieldGrid.invalidate();
                obj = new JSONObject();
                try {
                    obj.put("groupField", "followPhase");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                initData(obj);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    ArrayList<FunnelBean> counts = new ArrayList<>();
    private JSONObject obj;

    /**
     * Requests funnel data for the current scope and the query in object, then redraws funnelView
     * and rebuilds counts. Every caller passes the field obj itself, so the guard on obj and the
     * reads from object see the same JSON. Only the keys present are sent, so the count query
     * omits statType and statField.
     */
    private void initData(JSONObject object) {
        String url = Global.BASEURL + "base/statisticFunnelRanking";
        RequestParams requestParams = new CommonRequestParams(url);
        requestParams.addBodyParameter("moduleId", "sale_chance");
        // Sent as text, taken at call time. Scope taps made since the last request take effect
        // here.
        requestParams.addBodyParameter("meAndLower", meAndLower + "");
        requestParams.setPriority(Priority.BG_TOP);

        if (obj != null) {
            if (object.has("statType")) {
                try {
                    requestParams.addBodyParameter("statType", object.getString("statType"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (object.has("statField")) {
                try {
                    requestParams.addBodyParameter("statField", object.getString("statField"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (object.has("groupField")) {
                try {
                    requestParams.addBodyParameter("groupField", object.getString("groupField"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            x.http().get(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        ArrayList<Integer> count = new ArrayList<>();
                        ArrayList<String> colors = new ArrayList<>();
                        counts.clear();
                        // Expects data.seriesObj as an array of items with value, realValue,
                        // itemId and name. The ints value and itemId feed the chart and the click
                        // filter.
                        JSONObject obj = new JSONObject(result);
                        if (obj.has("data")) {
                            JSONArray seriesObj = obj
                                    .getJSONObject("data").getJSONArray("seriesObj");
                            // count, colors and counts are filled in step, so index i refers to
                            // the same segment in all three.
                            for (int i = 0; i < seriesObj.length(); i++) {
                                FunnelBean bean = new FunnelBean();
                                JSONObject jsonObject = seriesObj.getJSONObject(i);
                                int value = jsonObject.getInt("value");
                                int realValue = jsonObject.getInt("realValue");

                                int itemId = jsonObject.getInt("itemId");
                                String name = jsonObject.getString("name");
                                bean.setValue(value);
                                bean.setRealValue(realValue);
                                bean.setItemId(String.valueOf(itemId));
                                bean.setName(name);
                                count.add(value);
                                counts.add(bean);
                                // Segment colour depends only on position. For example, i = 0
                                // gives "#C1232B", and from the ninth segment on each gets "#000".
                                colors.add("#" + getRandColorCode(i));
                            }
                        }
                        // If the response has no data key, the lists are empty and the funnel is
                        // redrawn with nothing.
                        funnelView.setData(count, colors, counts);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    private void initListener() {
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the popup below the divider and switches to the highlighted state that the
                // dismiss listener undoes.
                mPopupWindow.showAsDropDown(divider);
                ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                tv.setTextColor(Color.rgb(72, 177, 249));
            }
        });
        ivArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.showAsDropDown(divider);
                ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                tv.setTextColor(Color.rgb(72, 177, 249));
            }
        });
        // Opens the sale-chance list filtered to the tapped segment's follow phase, titled with
        // the segment's name.
        funnelView.setOnFunnelViewClickListener(new FunnelTwoView.FunnelViewClick() {
            @Override
            public void onViewClicked(int position) {
                // Guards against a position beyond the last parsed response, for example while
                // counts is empty.
                if (counts.size() > position) {
                    FunnelBean funnelBean = counts.get(position);
                    // itemId was stored from an int, so parsing it back yields the same number.
                    int itemId = Integer.parseInt(funnelBean.getItemId());

                    JSONArray jsonArray = new JSONArray();
                    JSONObject object = new JSONObject();
                    JSONObject initSearchValues = new JSONObject();
                    try {
                        object.put("searchFieldName", "followPhase");
                        object.put("searchFieldOperation", "ilike");
                        object.put("searchFieldValue", itemId);
                        object.put("dbType", "java.lang.Integer");
                        jsonArray.put(object);
                        // meAndLower is read at tap time. A scope tapped in the popup but not
                        // confirmed with OK already changes it here.
                        initSearchValues.put("onlySearchOwner", meAndLower);
                        initSearchValues.put("searchCondition", jsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = Global.createIntent("saleChance", "saleChancemlist", ListActivity.class, mContext);
                    // createIntent can return null, in which case the tap does nothing.
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", funnelBean.getName());
                        mContext.startActivity(intent);
                    }
                }
            }
        });

        scopeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only updates the flag and highlight. No request is sent until OK.
                if (position == 0) {
                    meAndLower = true;
                } else {
                    meAndLower = false;
                }
                scopeAdapter.setSelection(position);
                scopeAdapter.notifyDataSetChanged();
            }
        });
        fieldGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fieldAdapter.setSelection(position);
                fieldAdapter.notifyDataSetChanged();
                String fieldText = dataset.get(position);
                // The count entry only groups by phase. Any other field asks the server to sum its
                // mapped field name per phase.
                if (fieldText.equals("商机数量")) {
                    obj = new JSONObject();
                    try {
                        obj.put("groupField", "followPhase");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Every server field text was put into map together with its dataset entry, so
                    // this lookup finds a name for each non-count item.
                    String statField = map.get(fieldText);
                    try {
                        obj = new JSONObject();
                        obj.put("statType", "sum");
                        obj.put("groupField", "followPhase");
                        obj.put("statField", statField);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        btnCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without a request, but meAndLower and obj keep any changes tapped in the
                // grids.
                if (mPopupWindow.isShowing()) {
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                    }
                }
            }
        });
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies both the scope flag and the obj built by fieldGrid in one request. If fieldGrid
                // was never tapped, obj keeps the last value set by the field-list callback.
                initData(obj);
                if (mPopupWindow.isShowing()) {
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Returns the fixed six-digit hex colour for segment i. Example: i = 1 gives B5, C3 and 34, so
     * "B5C334". Each listed component is at least 16, so each gives two hex digits. Any i outside
     * 0..7, negatives included, keeps the three "0" defaults and returns "000".
     */
    public static String getRandColorCode(int i) {
        String r, g, b;
        r = "0";
        g = "0";
        b = "0";
        if (i == 0) {
            r = Integer.toHexString(193).toUpperCase();
            g = Integer.toHexString(35).toUpperCase();
            b = Integer.toHexString(43).toUpperCase();
        } else if (i == 1) {
            r = Integer.toHexString(181).toUpperCase();
            g = Integer.toHexString(195).toUpperCase();
            b = Integer.toHexString(52).toUpperCase();
        } else if (i == 2) {
            r = Integer.toHexString(252).toUpperCase();
            g = Integer.toHexString(206).toUpperCase();
            b = Integer.toHexString(16).toUpperCase();
        } else if (i == 3) {
            r = Integer.toHexString(232).toUpperCase();
            g = Integer.toHexString(124).toUpperCase();
            b = Integer.toHexString(37).toUpperCase();
        } else if (i == 4) {
            r = Integer.toHexString(39).toUpperCase();
            g = Integer.toHexString(114).toUpperCase();
            b = Integer.toHexString(123).toUpperCase();
        } else if (i == 5) {
            r = Integer.toHexString(254).toUpperCase();
            g = Integer.toHexString(132).toUpperCase();
            b = Integer.toHexString(99).toUpperCase();
        } else if (i == 6) {
            r = Integer.toHexString(155).toUpperCase();
            g = Integer.toHexString(202).toUpperCase();
            b = Integer.toHexString(99).toUpperCase();
        } else if (i == 7) {
            r = Integer.toHexString(250).toUpperCase();
            g = Integer.toHexString(216).toUpperCase();
            b = Integer.toHexString(96).toUpperCase();
        }
        return r + g + b;
    }
}
