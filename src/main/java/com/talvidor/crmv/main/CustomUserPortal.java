/*
 * Shows a titled grid of portal entries loaded from the customUserPortal/fetchCustomUserPortalInfo
 * endpoint, with a dropdown popup for picking one of eight time ranges and, on statistics cards
 * with isEnableDeptSearch set, a department. The five-argument constructor runs initViews,
 * initData and initListener in that order, because the later steps use the views, adapters and
 * hasDept flag that initViews sets up. The grid's tag holds the committed time-range index 0–7.
 * The first load and the OK button write that tag, and tapping an entry reads it to open a list
 * screen. Department names and ids are kept in two parallel lists filled depth-first from a server
 * tree.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.adapter.CustomPortalAdapter;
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
 * Only the five-argument constructor inflates the layout and wires listeners; the three framework
 * constructors just call super and leave every view field null.
 */
public class CustomUserPortal extends RelativeLayout {
    private TextView rightSelect_title;
    /**
     * Time-range labels in a fixed order; index i here is the same index that initData, the entry
     * click handler and btnOk map to and from the statDate codes, so YESTERDAY is 0 and THIS_YEAR
     * is 7.
     */
    private List<String> mPopupWindowData = new ArrayList<>();
    private PopupWindow mPopupWindow;
    private MyGridView timeRangeGridView;
    private ManagerGridAdapter timeRangeAdapter;
    private Button btnOk, btnCancle;
    private Context mContext;
    private MyGridView deptGridView;
    private ManagerGridAdapter deptAdapter;
    private View rightSelect_divider;
    private ImageView rightSelect_ivArrow;
    private MyGridView customPortalGrid;

    private CustomPortalAdapter customPortalAdapter;

    private int clickMonthPosition;
    /**
     * Array from the "data" key of the latest portal response, null until the first one parses; a
     * tapped grid position indexes into it to read that entry's mid and detailId.
     */
    private JSONArray customPortalData;
    /**
     * Department names, with their ids in deptTypeData at the same index, so position i in the
     * department grid maps to deptTypeData.get(i).
     */
    private List<String> mPopupWindowDeptData = new ArrayList<>();
    private List<Integer> deptTypeData = new ArrayList<>();
    /**
     * Department id sent as deptId on refresh; it starts at 0, becomes the tree root id when the
     * tree loads and follows department taps, so with departments off the refresh sends "0".
     */
    private int deptIdType;
    /**
     * Told through success() when the first portal request ends, whether the response parsed,
     * failed to parse or errored; refreshes started from the OK button never call it.
     */
    private internetCallBack callBack;
    /**
     * Index 0–7 into mPopupWindowData of the range picked in the popup; it changes on each tap in
     * the time grid, before OK, while the grid tag changes only when OK is pressed.
     */
    private int selectMonthPosition;
    /**
     * Read from the config object's isEnableDeptSearch; together with isStat it decides whether
     * the department section is shown and the tree is fetched.
     */
    private boolean hasDept;
    private boolean isStat;

    public CustomUserPortal(Context context) {
        super(context);
    }

    public CustomUserPortal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomUserPortal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * object is the portal config, read for isEnableDeptSearch, userPortal and statDate; isStat
     * picks the header icon and, with hasDept, enables the department picker.
     */
    public CustomUserPortal(Context context, boolean isStat, String title, JSONObject object, internetCallBack callBack) {
        super(context);
        this.mContext = context;
        this.callBack = callBack;
        this.isStat = isStat;
        initViews(object, title);
        initData(object);
        initListener(object);
    }

    /**
     * Builds the header, the portal grid and the popup with its time grid and optional department
     * grid; initData and initListener rely on the fields it fills.
     */
    private void initViews(JSONObject object, String title) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_main_custome_portal, this);
        TextView todayTodoTittle = (TextView) view.findViewById(R.id.title_tv);
        ImageView imageView = (ImageView) view.findViewById(R.id.title_image);
        if (isStat) {
            imageView.setImageResource(R.mipmap.custom_stat);
        } else {
            imageView.setImageResource(R.mipmap.custom_todo);
        }
        todayTodoTittle.setText(title);
        customPortalGrid = (MyGridView) view.findViewById(R.id.main_grid);
        // customPortalData is still null here; the adapter receives the real array through setList
        // once a response arrives.
        customPortalAdapter = new CustomPortalAdapter(mContext, customPortalData);
        customPortalGrid.setAdapter(customPortalAdapter);
        // hasDept must be set before the department branch below and before initData, which both
        // test it; a missing key leaves it false.
        try {
            if (object.has("isEnableDeptSearch")) {
                hasDept = object.getBoolean("isEnableDeptSearch");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The popup content is inflated with no parent and is reached only through mPopupWindow,
        // so its buttons and grids are looked up on thisMonthStatPopView, not on view.
        View thisMonthStatPopView = LayoutInflater.from(mContext).inflate(R.layout.layout_pop, null, false);
        rightSelect_title = (TextView) view.findViewById(R.id.month_fl_tv);
        rightSelect_ivArrow = (ImageView) view.findViewById(R.id.month_iv_arrow_funnel);
        rightSelect_divider = view.findViewById(R.id.manager_divider_month);

        //创建一个PopuWidow对象
        mPopupWindow = new PopupWindow(thisMonthStatPopView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

        // 设置PopupWindow是否能响应触摸事件
        mPopupWindow.setTouchable(true);
        // 设置PopupWindow是否能获取焦点
        mPopupWindow.setFocusable(true);
        // 设置PopupWindow是否能响应外部点击事件,传递true或者false，如果希望点击外部的时候自动关闭popwindow，那么设置成true
        mPopupWindow.setOutsideTouchable(true);
        // 设置一个透明的背景，不然无法在外部取消
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

        // Any dismissal, from OK, cancel or an outside touch, returns the arrow and title to the
        // gray closed look that the open handlers changed.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
                rightSelect_title.setTextColor(Color.rgb(128, 128, 128));
            }
        });
        btnCancle = (Button) thisMonthStatPopView.findViewById(R.id.manager_cancle);
        btnOk = (Button) thisMonthStatPopView.findViewById(R.id.manager_ok);
        LinearLayout deptLinear = (LinearLayout) thisMonthStatPopView
                .findViewById(R.id.dept_linear);
        View divider = thisMonthStatPopView
                .findViewById(R.id.divider_f);
        // The list is new for each instance, so this fills it once at construction; the guard
        // keeps the labels from doubling if the block ran again.
        if (mPopupWindowData.size() == 0) {
            mPopupWindowData.add("昨天");
            mPopupWindowData.add("今天");
            mPopupWindowData.add("上周");
            mPopupWindowData.add("本周");
            mPopupWindowData.add("上月");
            mPopupWindowData.add("本月");
            mPopupWindowData.add("去年");
            mPopupWindowData.add("今年");
        }
        timeRangeGridView = (MyGridView) thisMonthStatPopView.findViewById(R.id.pop_gridf);
        timeRangeAdapter = new ManagerGridAdapter(getContext(), mPopupWindowData);
        timeRangeGridView.setAdapter(timeRangeAdapter);

        // 设置部门
        if (hasDept && isStat) {
            // The department grid is bound to mPopupWindowDeptData while it is still empty; the
            // list fills when the tree request in initData returns.
            deptGridView = (MyGridView) thisMonthStatPopView.findViewById(R.id.pop_grids);
            deptAdapter = new ManagerGridAdapter(getContext(), mPopupWindowDeptData);
            deptGridView.setAdapter(deptAdapter);

            ((TextView) thisMonthStatPopView
                    .findViewById(R.id.pop_grids_title)).setText("部门");
        } else {
            // Without departments the department row and its divider are hidden, and deptGridView
            // and deptAdapter stay null, which initListener checks before wiring the department
            // grid.
            deptLinear.setVisibility(GONE);
            divider.setVisibility(GONE);
        }
    }

    /**
     * Called from the constructor while customPortalData is still null, so the portal request goes
     * out there; the department tree request is posted independently afterwards, and the two
     * responses may arrive in either order.
     */
    private void initData(JSONObject object) {
        if (customPortalData == null || customPortalData.length() == 0) {
            CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("customUserPortal/fetchCustomUserPortalInfo"));
            try {
                if (object.has("userPortal")) {
                    String id = object.getString("userPortal");
                    rp.addQueryStringParameter("userPortal", id);
                }
                if (object.has("statDate")) {
                    String statDate = object.getString("statDate");

                    // Maps the server's statDate code to the label index, e.g. "LAST_MONTH" gives
                    // 4, the fifth label; a code not listed leaves selectMonthPosition at 0 on
                    // first load, though the raw code is still sent.
                    switch (statDate) {
                        case "YESTERDAY":
                            selectMonthPosition = 0;
                            break;
                        case "TODAY":
                            selectMonthPosition = 1;
                            break;
                        case "LAST_WEEK":
                            selectMonthPosition = 2;
                            break;
                        case "THIS_WEEK":
                            selectMonthPosition = 3;
                            break;
                        case "LAST_MONTH":
                            selectMonthPosition = 4;
                            break;
                        case "THIS_MONTH":
                            selectMonthPosition = 5;
                            break;
                        case "LAST_YEAR":
                            selectMonthPosition = 6;
                            break;
                        case "THIS_YEAR":
                            selectMonthPosition = 7;
                            break;
                    }

                    // Saving the index on the grid makes later entry taps reuse this range; when
                    // statDate is absent the tag stays null and taps send no range.
                    customPortalGrid.setTag(selectMonthPosition);
                    rp.addQueryStringParameter("statDate", statDate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            x.http().post(rp, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A response without a "data" array throws here and skips the adapter
                        // update, leaving the grid as it was.
                        customPortalData = json.getJSONArray("data");
                        customPortalAdapter.setList(customPortalData);
                        customPortalAdapter.notifyDataSetChanged();
                        customPortalGrid.invalidate();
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
                    // The caller is notified on error as well, so it is not left waiting. A JSON
                    // failure in onSuccess notifies it too.
                    if (callBack != null) {
                        callBack.success();
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        } else {
            // Reached only when data is already loaded; no request is made and the caller is
            // notified at once.
            callBack.success();
        }

        // hasDept was read in initViews, so this test matches whether the department grid and
        // adapter were created.
        if (hasDept && isStat) {// 获取部门树
            // This URL is built from Global.BASEURL directly rather than through UrlUtil.getUrl
            // like the portal requests, and it is posted with Priority.BG_TOP.
            CommonRequestParams deptParams = new CommonRequestParams(Global.BASEURL + "dept/getCurrAndSubDeptsTree");
            deptParams.setPriority(Priority.BG_TOP);
            x.http().post(deptParams, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    // Both lists are cleared and refilled in place rather than reassigned, so the
                    // list object handed to deptAdapter in initViews stays the same one.
                    mPopupWindowDeptData.clear();
                    deptTypeData.clear();
                    try {
                        JSONArray deptData = new JSONArray(result);
                        // Only the first element of the top-level array is used as the root; its
                        // name and id go first, so grid position 0 is the root and deptIdType
                        // defaults to its id.
                        mPopupWindowDeptData.add(deptData.getJSONObject(0).getString("text"));
                        deptTypeData.add(deptData.getJSONObject(0).getInt("id"));
                        deptIdType = deptData.getJSONObject(0).getInt("id");
                        dealWithData(deptData.getJSONObject(0));
                        deptAdapter.notifyDataSetChanged();
                        deptGridView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });

        }
    }

    /**
     * Appends each child's name and id to the parallel lists, then recurses into that child before
     * the next sibling, giving a depth-first preorder. For root A(1) with children B(2), which has
     * child D(4), and C(3), the names end as A, B, D, C and the ids as 1, 2, 4, 3.
     */
    private void dealWithData(JSONObject deptNode) {
        if (deptNode.has("children")) {
            JSONArray data;
            try {
                data = deptNode.getJSONArray("children");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jsonObject = data.getJSONObject(i);
                    String name = jsonObject.getString("text");
                    int id = jsonObject.getInt("id");

                    mPopupWindowDeptData.add(name);
                    deptTypeData.add(id);
                    dealWithData(jsonObject);
                }
            } catch (JSONException e) {
                // A bad child stops the loop for its remaining siblings at this level, but entries
                // already added stay and the caller's loop goes on.
                e.printStackTrace();
            }
        }

    }

    /**
     * object is captured as final so the OK handler can read userPortal again for each refresh.
     */
    private void initListener(final JSONObject object) {
        // The title and the arrow open the popup the same way: it drops below rightSelect_divider,
        // the arrow and title turn blue, and the time grid highlights the stored
        // selectMonthPosition.
        rightSelect_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.showAsDropDown(rightSelect_divider);
                rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
                if (timeRangeAdapter != null) {
                    timeRangeAdapter.setSelection(getSelectMonthPosition());
                }
                setSelectMonthPosition(selectMonthPosition);
            }
        });
        rightSelect_ivArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.showAsDropDown(rightSelect_divider);
                rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
                if (timeRangeAdapter != null) {
                    timeRangeAdapter.setSelection(getSelectMonthPosition());
                }
                setSelectMonthPosition(selectMonthPosition);
            }
        });
        if (timeRangeGridView != null) {
            timeRangeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // Tapping a cell only highlights it and stores the index; nothing is fetched
                    // until OK is pressed.
                    timeRangeAdapter.setSelection(position);
                    timeRangeAdapter.notifyDataSetChanged();
                    setSelectMonthPosition(position);
                }
            });
        }
        if (deptGridView != null) {
            deptGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {
                    deptAdapter.setSelection(position);
                    deptAdapter.notifyDataSetChanged();
                    // The position maps to the id at the same index, which holds because both
                    // lists are filled together in the same order.
                    deptIdType = deptTypeData.get(position);
                }
            });
        }
        // Opens the list screen for the tapped entry, passing the committed range and the entry's
        // detailId as a JSON string in initSearchValues.
        customPortalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                JSONObject initSearchValues = new JSONObject();
                // 未设置时间范围时不带statDate
                Object monthTag = customPortalGrid.getTag();
                // The tag is the Integer set by initData or OK; a null tag maps to -1, which no
                // case below matches.
                int clickMonthType = monthTag != null ? (Integer) monthTag : -1;
                // The inverse of the mapping in initData, e.g. tag 3 becomes "THIS_WEEK".
                switch (clickMonthType) {
                    case 1:
                        try {
                            initSearchValues.put("statDate", "TODAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 0:
                        try {
                            initSearchValues.put("statDate", "YESTERDAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            initSearchValues.put("statDate", "LAST_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            initSearchValues.put("statDate", "THIS_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            initSearchValues.put("statDate", "LAST_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            initSearchValues.put("statDate", "THIS_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        try {
                            initSearchValues.put("statDate", "LAST_YEAR");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        try {
                            initSearchValues.put("statDate", "THIS_YEAR");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                try {
                    // A missing mid or detailId throws JSONException and the tap then does
                    // nothing.
                    String module = customPortalData.getJSONObject(position).getString("mid");
                    String detailId = customPortalData.getJSONObject(position).getString("detailId");

                    initSearchValues.put("userPortalDetailId", detailId);
                    // Global.transformModule(module) supplies the first argument and, with "mlist"
                    // appended, the second; when createIntent returns null the tap is dropped.
                    Intent intent = Global.createIntent(Global.transformModule(module),
                            Global.transformModule(module) + "mlist", ListActivity.class,
                            mContext);
                    if (intent == null) {
                        return;
                    }
                    intent.putExtra("initSearchValues", initSearchValues.toString());
                    intent.putExtra("customPortal", true);
                    mContext.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow.isShowing() && mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
            }
        });
        // Commits the popup choice: closes it, stores the range on the grid tag, and posts a fresh
        // portal request with userPortal, statDate and deptId while a progress dialog shows.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow.isShowing() && mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                int selectMonthPost = getSelectMonthPosition();// 日期位数

                // Later entry taps read this tag, so they use the range just committed even before
                // the refresh returns.
                customPortalGrid.setTag(selectMonthPost);
                CommonRequestParams refreshParams = new CommonRequestParams(UrlUtil.getUrl("customUserPortal/fetchCustomUserPortalInfo"));
                if (object.has("userPortal")) {
                    try {
                        String id = object.getString("userPortal");
                        refreshParams.addQueryStringParameter("userPortal", id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Same index-to-code mapping as the entry click; an index outside 0–7 sends no
                // statDate.
                switch (selectMonthPost) {
                    case 0:
                        refreshParams.addQueryStringParameter("statDate", "YESTERDAY");
                        break;
                    case 1:
                        refreshParams.addQueryStringParameter("statDate", "TODAY");
                        break;
                    case 2:
                        refreshParams.addQueryStringParameter("statDate", "LAST_WEEK");
                        break;
                    case 3:
                        refreshParams.addQueryStringParameter("statDate", "THIS_WEEK");
                        break;
                    case 4:
                        refreshParams.addQueryStringParameter("statDate", "LAST_MONTH");
                        break;
                    case 5:
                        refreshParams.addQueryStringParameter("statDate", "THIS_MONTH");
                        break;
                    case 6:
                        refreshParams.addQueryStringParameter("statDate", "LAST_YEAR");
                        break;
                    case 7:
                        refreshParams.addQueryStringParameter("statDate", "THIS_YEAR");
                        break;
                }
                // Concatenating with "" turns the id into text, e.g. 12 becomes "12"; it is sent
                // even when the department picker is off.
                refreshParams.addQueryStringParameter("deptId", deptIdType + "");

                // The dialog is closed on success and on error. A JSON failure in onSuccess closes
                // it too.
                final ProgressDialog pd = new ProgressDialog(mContext);
                // Shown before the post so it covers the whole request; the response replaces
                // customPortalData and the adapter list as the first load does, but callBack is
                // not told.
                pd.setMessage("正在刷新");
                pd.show();
                x.http().post(refreshParams, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            customPortalData = json.getJSONArray("data");
                            customPortalAdapter.setList(customPortalData);
                            customPortalAdapter.notifyDataSetChanged();
                            customPortalGrid.invalidate();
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

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
            }
        });
    }

    /**
     * Returns the index last tapped in the time grid or set at first load, which can differ from
     * the committed grid tag when the popup was closed without OK.
     */
    public int getSelectMonthPosition() {
        return selectMonthPosition;
    }

    /**
     * Stores the value without a range check; values outside 0–7 make both statDate switches add
     * nothing.
     */
    public void setSelectMonthPosition(int selectPosition) {
        selectMonthPosition = selectPosition;
    }
}
