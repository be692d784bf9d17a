/*
 * Builds the work tab from a server-supplied portal layout. onCreateView inflates the layout,
 * keeps its content container and calls initData. initData posts one request, and its success
 * handler walks the returned "data" array, adding one module view per recognised "xtype" in array
 * order. A single progress dialog is shared by every module view. The first view to report success
 * through its internetCallBack dismisses it, and it is dismissed at once if no view was added.
 * Request errors and cancellation are ignored.
 */
package com.talvidor.crmv.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.widget.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

/**
 * Read by x.view().inject, which inflates fragment_work for this fragment.
 */
@ContentView(R.layout.fragment_work)
public class WorkFragment extends Fragment {

    /**
     * Target for every module view; initData only appends to it, so it must be assigned before the
     * response arrives.
     */
    private LinearLayout content;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // xUtils inflates the layout named by @ContentView and returns its root view.
        View v = x.view().inject(this, inflater, container);
        this.content = (LinearLayout) v.findViewById(R.id.content);
        // Must follow the content lookup, because the success handler calls content.addView.
        initData();
        return v;
    }

    private void initData() {
        CommonRequestParams rp = new CommonRequestParams(Global.BASEURL
                + "userPortal/mobileShowPortal");
        // Sets the xUtils task priority for this request to BG_TOP.
        rp.setPriority(Priority.BG_TOP);
        x.http().post(rp, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A reply without a "data" array throws here, before the dialog is created.
                    // The catch then just logs it, and the screen stays empty with no spinner.
                    JSONObject object = new JSONObject(result);
                    JSONArray data = object.getJSONArray("data");
                    boolean hasModule=false;//有没有加载模块
                    // The same dialog instance is captured by every callback below. Later
                    // successes find it no longer showing and do nothing, so it is dismissed at
                    // most once.
                    final WaitDialog dialog = WaitDialog.showProgressDialog(getActivity(), "加载中...", true, true);
                    dialog.show();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        // A missing "xtype" or "title" throws and ends the loop. Views already
                        // added stay in place, but the hasModule check below is skipped, so the
                        // dialog closes only if an added view reports success.
                        String xtype = jsonObject.getString("xtype");
                        String title = jsonObject.getString("title");

                        // Example: entries with xtype "agency" then "monthStat" add a TodayTodo
                        // and then a ThisMonthStat, in that order. An xtype not matched by any
                        // branch adds nothing and leaves hasModule unchanged.
                        if (xtype.equals("agency")) {
                            TodayTodo todayTodo = new TodayTodo(getContext(), title,new internetCallBack(){
                                @Override
                                public void success() {
                                    //隐藏转圈
                                    if(dialog!=null&&dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                            content.addView(todayTodo);
                            hasModule=true;
                        } else if (xtype.equals("workBrief")) {
                            WorkBrief workBrief = new WorkBrief(getContext(), title,new internetCallBack(){
                                @Override
                                public void success() {
                                    //隐藏转圈
                                    if(dialog!=null&&dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                            content.addView(workBrief);
                            hasModule=true;
                        } else if (xtype.equals("monthStat")) {
                            ThisMonthStat thisMonthStat = new ThisMonthStat(getContext(), title,new internetCallBack(){
                                @Override
                                public void success() {
                                    //隐藏转圈
                                    if(dialog!=null&&dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                            content.addView(thisMonthStat);
                            hasModule=true;
                        } else if (xtype.equals("aimPerformance") || xtype.equals("saleChanceRankingChart") || xtype.equals("sale_trend_view")) {
                            // 目标完成率、销售机会排行、订单数趋势：不显示
                            continue;
                        } else if (xtype.equals("customUserPortalAgency")) {
                            // Both custom portal xtypes build CustomUserPortal from the whole
                            // entry object; only the boolean differs, false here and true for
                            // "customUserPortalStat".
                            CustomUserPortal customUserPortal = new CustomUserPortal(getContext(), false, title,jsonObject,new internetCallBack(){
                                @Override
                                public void success() {
                                    //隐藏转圈
                                    if(dialog!=null&&dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                            content.addView(customUserPortal);
                            hasModule=true;
                        } else if (xtype.equals("customUserPortalStat")) {
                            CustomUserPortal customUserPortal = new CustomUserPortal(getContext(), true, title,jsonObject,new internetCallBack(){
                                @Override
                                public void success() {
                                    //隐藏转圈
                                    if(dialog!=null&&dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                            content.addView(customUserPortal);
                            hasModule=true;
                        }
                    }
                    // No view received a callback in this case, so nothing else would ever close
                    // the dialog.
                    if(!hasModule){//如果没有加载模块加载取消转圈
                        //隐藏转圈
                        if(dialog!=null&&dialog.isShowing()){
                            dialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    // Parse failures are only printed; the user sees no message.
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
