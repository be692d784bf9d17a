/*
 * Builds a work menu screen: a banner slideshow on top and, below it, one OrderLinear block per
 * menu group, taken from the shared Global.MenuData_work array. onCreateView injects the layout
 * and the annotated views, then onActivityCreated runs initView, which sets up the banner from
 * Global.WorkImage and lays out the menu. If the shared menu is still empty on the first onResume,
 * refreshData posts a request for it, stores the answer back into Global.MenuData_work and builds
 * the blocks then. The menu field, the isFirst flag and the wait dialog are shared between these
 * lifecycle steps and the network callbacks.
 */
package com.talvidor.crmv.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.WebViewActivity;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.ImageSlideshow;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.view.OrderLinear;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_order)
public class OrderFragment extends Fragment {
    /**
     * Container that the group blocks are appended to, in the order initData adds them.
     */
    @ViewInject(R.id.order_content)
    private LinearLayout content;
    @ViewInject(R.id.is_gallery)
    private ImageSlideshow imageSlideshow;

    /**
     * Menu entries the fragment works from; it starts empty so onResume can tell that data is
     * still missing, and is replaced by the shared array in initView and in refreshData.
     */
    private JSONArray menu = new JSONArray();
    /**
     * Stays true until the first load request is sent, so onResume asks the server at most once
     * per fragment instance.
     */
    private boolean isFirst = true;
    /**
     * Wait dialog of the current load; it stays null when no context was attached when the request
     * was made.
     */
    private WaitDialog dialog;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return x.view().inject(this, inflater, container);
    }

    /**
     * 初始化显示
     */
    private void initView() {
        // Takes the shared array itself, not a copy; when it is still empty no menu blocks are
        // added until refreshData replaces it.
        menu = Global.MenuData_work;
        // 头部滚动图片初始化
        initHeadImage();

        // Any failure while grouping, such as a JSONException or a non-numeric order value, is
        // only printed, and blocks already added stay on screen.
        try {
            initData(menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化列表显示
     */
    private void initData(JSONArray data) throws JSONException {
        // 获得服务端返回数据的种类
        int length = data.length();

        // 识别是否为正常的数据
        if (length > 0) {
            // 有g1 g2
            HashMap<String, JSONArray> map = new HashMap<>();
            // keyMap maps each group's order number to its name; only the first entry of a name
            // records its number, so a later entry with another number for the same name does not
            // move the group.
            HashMap<Integer, String> keyMap = new HashMap<>();
            // 无g1 g2
            JSONArray defeault = new JSONArray();
            // 进行分组处理，将弄进入的JSONArray以不同组为标签，存入不同的JSONArray对象
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = data.getJSONObject(i);

                // 获得JSONObject的key值，如果有对组内进行细分的group1，说明为特殊组
                if (jsonObject.has("group1")) {
                    // A group1 value such as "2,Sales" files the entry under the name "Sales" with
                    // order 2; a value without a comma, or one that splits into more than two
                    // parts like "a,b,c", goes to the ungrouped block.
                    Object group = jsonObject.get("group1");
                    // 判断标签是否正确，group1的格式是“num,string”,分别代表左order值,右组名
                    if (group != null) {
                        if (group.toString().contains(",")) {
                            String[] split = ((String) group).split(",");
                            String num;
                            String key;
                            // Exactly two parts are needed: the left is the order number and the
                            // right is the group name.
                            if (split != null & split.length == 2) {
                                num = split[0];
                                key = split[1];
                            } else {
                                defeault.put(jsonObject);
                                continue;
                            }

                            // 将同标签名的替换加入，并重新加入集合中
                            if (map.containsKey(key)) {
                                JSONArray object = map.get(key);
                                object.put(jsonObject);
                                map.put(key, object);
                            } else {
                                JSONArray array = new JSONArray();
                                array.put(jsonObject);
                                map.put(key, array);
                                // parseInt throws NumberFormatException when the left part is not
                                // a number, which stops the grouping.
                                keyMap.put(Integer.parseInt(num), key);
                            }
                        } else {
                            defeault.put(jsonObject);
                            continue;
                        }
                    } else {
                        defeault.put(jsonObject);
                        continue;
                    }
                } else if (jsonObject.has("group")) {
                    // 获得JSONObject的key值，如果有group为正常组
                    Object group = jsonObject.get("group");
                    // 将之前实例化好的有g1 g2对象的集合 与相同 g 0对象信息的 集合合并
                    if (map.containsKey(group.toString())) {
                        // A plain group value is both name and order: group "3" is keyed as name
                        // "3" with order 3, so it merges with any group1 entries whose right part
                        // is "3".
                        JSONArray array = map.get(group.toString());
                        array.put(jsonObject);
                        map.put(group.toString(), array);
                    } else {
                        JSONArray array = new JSONArray();
                        array.put(jsonObject);
                        map.put(group.toString(), array);
                        // If two different names get the same order number, the later put replaces
                        // the earlier name in keyMap, and the earlier group's array is then never
                        // reached by the loop below.
                        keyMap.put(Integer.parseInt(group.toString()), group.toString());
                    }
                } else {
                    // 无标签统一另组
                    defeault.put(jsonObject);
                    continue;
                }
            }

            // Order numbers are collected and sorted as integers, so orders 10, 2 and 5 lay out
            // groups in the sequence 2, 5, 10 whatever their input order.
            Iterator<Integer> iterator = keyMap.keySet().iterator();
            ArrayList<Integer> keyArray = new ArrayList<>();
            while (iterator.hasNext()) {
                Integer next = iterator.next();
                keyArray.add(next);
            }

            Collections.sort(keyArray);

            // Each group is added once, in ascending order; a name with no or an empty array is
            // skipped.
            for (int i = 0; i < keyArray.size(); i++) {
                Integer integer = keyArray.get(i);
                String s = keyMap.get(integer);

                // 进入分组标签区域
                JSONArray array = map.get(s);
                if (array != null && array.length() > 0) {
                    OrderLinear orderLinear = new OrderLinear(getActivity(), array, s);
                    content.addView(orderLinear);
                }
            }

            // 根据模块组别生成控件
            // 查明是否有非组别模块
            if (defeault.length() > 0) {
                // Ungrouped entries go last, in one block created with a null name.
                OrderLinear orderLinear = new OrderLinear(getActivity(), defeault, null);
                // When there are no groups at all, the block's rvHead is hidden and defeault is
                // set on its adapter.
                if (map.isEmpty()) {
                    orderLinear.rvHead.setVisibility(View.GONE);
                    orderLinear.adapter.setData(defeault);
                }
                content.addView(orderLinear);
            }
        }
    }

    /**
     * 初始化banner显示
     */
    private void initHeadImage() {
        // 判断有没有获取到头部滚动图片的数据
        if (!Global.WorkImage.has("image1") && !Global.WorkImage.has("image2") && !Global.WorkImage.has("image3") && !Global.WorkImage.has("image4")) {
            // None of image1 to image4 is present, so four bundled images are shown and the
            // listener below ignores taps.
            imageSlideshow.addImageId(R.mipmap.order_temp01);
            imageSlideshow.addImageId(R.mipmap.order_temp02);
            imageSlideshow.addImageId(R.mipmap.order_temp03);
            imageSlideshow.addImageId(R.mipmap.order_temp04);
            imageSlideshow.setOnItemClickListener(new ImageSlideshow.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                }
            });
        } else {
            // Each key present among image1 to image4 adds the filePath of its object, in that
            // order; a key whose object lacks filePath is printed and skipped.
            if (Global.WorkImage.has("image1")) {
                try {
                    imageSlideshow.addImageUrl(Global.WorkImage.getJSONObject("image1").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (Global.WorkImage.has("image2")) {
                try {
                    imageSlideshow.addImageUrl(Global.WorkImage.getJSONObject("image2").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (Global.WorkImage.has("image3")) {
                try {
                    imageSlideshow.addImageUrl(Global.WorkImage.getJSONObject("image3").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (Global.WorkImage.has("image4")) {
                try {
                    imageSlideshow.addImageUrl(Global.WorkImage.getJSONObject("image4").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            imageSlideshow.setOnItemClickListener(new ImageSlideshow.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Positions 0 to 3 are looked up as image1 to image4 and open that entry's url
                    // in WebViewActivity; a position whose key is absent starts nothing.
                    switch (position) {
                        case 0:

                            if (Global.WorkImage.has("image1")) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                // If url is missing the exception is only printed and the activity
                                // still starts, without a url extra.
                                try {
                                    intent.putExtra("url", Global.WorkImage.getJSONObject("image1").getString("url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                            }

                            break;

                        case 1:

                            if (Global.WorkImage.has("image2")) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                try {
                                    intent.putExtra("url", Global.WorkImage.getJSONObject("image2").getString("url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                            }

                            break;

                        case 2:

                            if (Global.WorkImage.has("image3")) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                try {
                                    intent.putExtra("url", Global.WorkImage.getJSONObject("image3").getString("url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                            }

                            break;

                        case 3:

                            if (Global.WorkImage.has("image4")) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                try {
                                    intent.putExtra("url", Global.WorkImage.getJSONObject("image4").getString("url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                            }

                            break;
                    }
                }
            });
        }
        // Dot spacing, dot size and delay are set after the images and the listener, and commit is
        // the last call made on the slideshow.
        imageSlideshow.setDotSpace(12);
        imageSlideshow.setDotSize(12);
        imageSlideshow.setDelay(3000);
        imageSlideshow.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the menu was still empty after initView and only on the first resume;
        // isFirst is cleared whatever the request's outcome, so later resumes never retry.
        if (menu.length() <= 0 && isFirst) {
            refreshData();
            isFirst = false;
        }
    }

    /**
     * 重新刷新fragment的数据
     */
    private void refreshData() {
        // The dialog is created only while a context is attached. That is why the callbacks check
        // it for null.
        if (getContext() != null) {
            dialog = new WaitDialog(getContext(), "正在加载...");
            dialog.show();
        }
        // Posts to the URL UrlUtil resolves for "menuWork"; onSuccess expects the body to be a
        // JSON array.
        CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("menuWork"));
        x.http().post(rp, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // The parsed array replaces the shared one before any view work, so other
                    // readers of Global.MenuData_work get it even when this fragment has no
                    // activity left.
                    Global.MenuData_work = new JSONArray(result);
                    menu = Global.MenuData_work;
                    // The views are built here because initView already ran with the empty menu;
                    // a fragment left before the answer has no activity to build them in.
                    if (getActivity() != null) {
                        initData(menu);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure the dialog is closed and the menu stays empty, with no message shown.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            // onCancelled and onFinished do nothing, so after a cancel the dialog stays open until
            // onDestroy dismisses it.
            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the slideshow's resources before the fragment goes away, and closes a wait
        // dialog still open while its window exists.
        imageSlideshow.releaseResource();
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
