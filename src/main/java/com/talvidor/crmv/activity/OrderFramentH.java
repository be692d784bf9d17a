/*
 * Shows the work menu as four collapsible grids of shortcut tiles under an image slideshow, and
 * opens the list or tool screen that a tapped tile stands for. Menu JSON comes from
 * Global.MenuData_work, or, on the first resume with an empty menu, from a menuWork POST whose
 * parsed result is stored back there. initData sorts entries into before, during, after and other
 * groups by their group1 or group fields, then handlerRefresh hands each group's display array to
 * its adapter. The ISSHINKWORK preference decides whether groups start trimmed to four tiles. Tile
 * taps dispatch on moduleId in onItemClick, and QR scan results return through onActivityResult.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.activity.CaptureActivity;
import com.intsig.openapilib.OpenApi;
import com.intsig.openapilib.OpenApiParams;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.OrderMenuAdapter;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ClickTools;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.ImageSlideshow;
import com.talvidor.crmv.widget.MyGridView;
import com.talvidor.crmv.widget.WaitDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_order_high)
public class OrderFramentH extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Request code for the ZXing CaptureActivity started from the scan tile; it is the request
     * code that onActivityResult acts on.
     */
    public static final int RC_SCAN = 0x01;
    /**
     * Request code handed to the card-recognition call in the scan_card branch of onItemClick.
     */
    public static final int RC_SCANCARD = 0x02;

    /**
     * Page scroll container; the Handler scrolls it to the top or bottom after the after or other
     * group is toggled.
     */
    @ViewInject(R.id.scrollview)
    private ScrollView mScrollView;
    /**
     * One grid per group, each backed by its own OrderMenuAdapter; onItemClick reads the tapped
     * entry back from the adapter of whichever grid fired, so the four grids share one item
     * listener.
     */
    @ViewInject(R.id.gridview_befroe)
    private MyGridView gridBefore;
    @ViewInject(R.id.gridview_during)
    private MyGridView gridDuring;
    @ViewInject(R.id.gridview_after)
    private MyGridView gridAfter;
    @ViewInject(R.id.gridview_other)
    private MyGridView gridOther;

    /**
     * Expand/collapse icons, one per group; initData shows one only when its group holds more than
     * four entries and shrink mode is on, and handClick flips its image between the add and delete
     * mipmaps.
     */
    @ViewInject(R.id.click_before)
    private ImageView ivBefore;
    @ViewInject(R.id.click_during)
    private ImageView ivDuring;
    @ViewInject(R.id.click_after)
    private ImageView ivAfter;
    @ViewInject(R.id.click_other)
    private ImageView ivOther;

    /**
     * Group sections; initData makes one visible once its group has received at least one entry.
     */
    @ViewInject(R.id.lv_order_before)
    private LinearLayout linearBefore;
    @ViewInject(R.id.lv_order_during)
    private LinearLayout linearDuring;
    @ViewInject(R.id.lv_order_after)
    private LinearLayout linearAfter;
    @ViewInject(R.id.lv_order_other)
    private LinearLayout linearOther;

    /**
     * Group headers, set to the title part of a group1 value such as 2,Title when such a value was
     * parsed for that group.
     */
    @ViewInject(R.id.before_name)
    private TextView beforeName;
    @ViewInject(R.id.during_name)
    private TextView duringName;
    @ViewInject(R.id.after_name)
    private TextView afterName;
    @ViewInject(R.id.other_name)
    private TextView otherName;

    /**
     * Made visible by initData when the before, during or after group is non-empty; a non-empty
     * other group alone does not change it.
     */
    @ViewInject(R.id.order_other_rv)
    private RelativeLayout otherRv;

    /**
     * Banner slideshow, filled and committed in initView and released in onDestroy.
     */
    @ViewInject(R.id.is_gallery)
    private ImageSlideshow imageSlideshow;

    /**
     * Created in initView with the display arrays as they stand at that moment, then given fresh
     * data through setData in handlerRefresh and onClick.
     */
    private OrderMenuAdapter adapterBefore;
    private OrderMenuAdapter adapterDuring;
    private OrderMenuAdapter adapterAfter;
    private OrderMenuAdapter adapterOther;//其它

    /**
     * Starts empty so onResume can tell that no menu has arrived yet; initView replaces it with
     * Global.MenuData_work and a successful request replaces it again with the parsed response.
     */
    private JSONArray menu = new JSONArray();//所有菜单
    /**
     * Each group keeps two arrays: the ...All array holding every entry routed there, and the
     * displayed array, which is either that same array object or a new array of its first four
     * entries built by removeData.
     */
    private JSONArray dataBeforeAll;
    private JSONArray dataBefore;
    private JSONArray dataDuringAll;
    private JSONArray dataDuring;
    private JSONArray dataAfterAll;
    private JSONArray dataAfter;
    private JSONArray dataOtherAll;
    private JSONArray dataOther;
    /**
     * True means the next tap on that group's icon expands it to the full array; each tap flips
     * the flag. All four start true without reading the shrink preference.
     */
    private boolean selectBefore = true;
    private boolean selectDuring = true;
    private boolean selectAfter = true;
    private boolean selectOther = true;

    /**
     * Message what 0 scrolls the page to the top and what 1 to the bottom; any other value does
     * nothing. The scroll is posted again as a Runnable, so it runs on a later turn of the main
     * looper, after work already queued there such as the relayout of a grid whose data was just
     * replaced.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    });
                    break;
                case 1:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                    break;
            }
        }

    }

            ;

    /**
     * Group titles parsed from group1 strings; within one group the last matching entry wins. They
     * stay null when entries use only the numeric group field, and initData does not reset them
     * between calls.
     */
    private String dataBeforeName = null;
    private String dataDuringName = null;
    private String dataAfterName = null;
    private String dataOtherName = null;

    /**
     * Makes the fallback network load in onResume happen at most once per fragment instance.
     */
    private boolean isFirst = true;

    /**
     * Wait dialog shown while the menuWork request is running; created only when the fragment has
     * a Context at that moment.
     */
    private WaitDialog dialog;

    /**
     * Runs after onCreateView, so the injected views exist when initView and initListeners use
     * them. The superclass sees the saved bundle first, and only then is the entry under the
     * fragments key removed from it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Key of the saved entry removed from the incoming bundle when a bundle is present.
            String FRAGMENTS_TAG = "Android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
        initView();
        initListeners();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return x.view().inject(this, inflater, container);
    }

    /**
     * Requests the menu only when none is held and only on the first resume, so an empty or failed
     * response is not retried on later resumes. When Global.MenuData_work already had entries,
     * initView has copied them into menu and nothing is requested here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (menu.length() <= 0) {
            if (isFirst) {
                refreshData();
                isFirst = false;
            }
        }
    }

    /**
     * POSTs to the menuWork URL, stores the parsed array in Global.MenuData_work, where initView
     * and the my_pick branch of onItemClick read it, and reruns initData to rebuild every group
     * from the new array.
     */
    private void refreshData() {
        // Skipped when the fragment has no Context, in which case no dialog is shown for this
        // request.
        if (this.getContext() != null) {
            dialog = new WaitDialog(getContext(), "正在加载...");
            dialog.show();
        }
        CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("menuWork"));
        x.http().post(rp, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    dialog.dismiss();
                    // A response that is not a JSON array throws here after the dialog is
                    // dismissed; the exception is logged and both the global and the local menu
                    // stay unchanged.
                    Global.MenuData_work = new JSONArray(result);
                    menu = Global.MenuData_work;
                    initData(menu);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Null check because the dialog is only created when a Context was available at
                // request time.
                if (dialog != null)
                    dialog.dismiss();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Binds the four adapters, builds the groups from whatever menu is already global, and fills
     * the slideshow from Global.WorkImage, either with bundled placeholders or with the configured
     * images.
     */
    private void initView() {

        // When this array is empty, initData below does nothing and onResume fetches the menu from
        // the server instead.
        menu = Global.MenuData_work;

        // On a fresh instance the display arrays are still null at this point; handlerRefresh
        // later supplies the real arrays through setData.
        adapterBefore = new OrderMenuAdapter(getContext(), dataBefore);
        gridBefore.setAdapter(adapterBefore);
        adapterDuring = new OrderMenuAdapter(getContext(), dataDuring);
        gridDuring.setAdapter(adapterDuring);
        adapterAfter = new OrderMenuAdapter(getContext(), dataAfter);
        gridAfter.setAdapter(adapterAfter);
        adapterOther = new OrderMenuAdapter(getContext(), dataOther);
        gridOther.setAdapter(adapterOther);

        // Must follow adapter creation, because initData ends in handlerRefresh, which calls
        // setData on all four adapters.
        initData(menu);

        // When none of the four image keys exists, four bundled placeholder images are shown and
        // taps on them do nothing; otherwise only the keys that are present are added.
        if (!Global.WorkImage.has("image1") && !Global.WorkImage.has("image2") && !Global.WorkImage.has("image3") && !Global.WorkImage.has("image4")) {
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
            // Each present key adds one slide from its filePath field, in key order; an entry that
            // lacks filePath or is not an object is logged and adds no slide.
            if (Global.WorkImage.has("image1"))
                try {
                    imageSlideshow.addImageUrl(Global.WorkImage.getJSONObject("image1").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            if (Global.WorkImage.has("image2"))
                try {
                    imageSlideshow.addImageUrl(Global.WorkImage.getJSONObject("image2").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            if (Global.WorkImage.has("image3"))
                try {
                    imageSlideshow.addImageUrl(Global.WorkImage.getJSONObject("image3").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            if (Global.WorkImage.has("image4"))
                try {
                    imageSlideshow.addImageUrl(Global.WorkImage.getJSONObject("image4").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            // Slide position n looks up key image(n+1) and, only if that key exists, opens
            // WebViewActivity with the key's url field. If url cannot be read, the exception is
            // logged and the activity still starts without the url extra.
            imageSlideshow.setOnItemClickListener(new ImageSlideshow.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    switch (position) {
                        case 0:
                            if (Global.WorkImage.has("image1")) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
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
                        default:
                            break;

                    }
                }
            });

        }
        // Dot spacing, dot size and a 3000 ms delay are set, and commit is called last, after
        // every image and setting has been given.
        imageSlideshow.setDotSpace(12);
        imageSlideshow.setDotSize(12);
        imageSlideshow.setDelay(3000);
        imageSlideshow.commit();

    }


    /**
     * The fragment itself handles both the four toggle icons through onClick and taps in all four
     * grids through onItemClick.
     */
    private void initListeners() {
        ivBefore.setOnClickListener(this);
        ivDuring.setOnClickListener(this);
        ivAfter.setOnClickListener(this);
        ivOther.setOnClickListener(this);
        gridBefore.setOnItemClickListener(this);
        gridDuring.setOnItemClickListener(this);
        gridAfter.setOnItemClickListener(this);
        gridOther.setOnItemClickListener(this);
    }

    /**
     * Routes each menu entry into one of four groups, reveals the non-empty sections, then picks
     * full or trimmed display arrays from the shrink preference. group1 is checked before group. A
     * group1 string such as 2,Title puts the entry in during and sets its title; a group1 that is
     * not a string, has no comma, or splits into other than two parts goes to other. When the
     * first part does not start with a digit, the entry is added to no group.
     */
    private void initData(JSONArray data) {
        int length = data.length();

        // New arrays on every call, so rerunning after the network load rebuilds the groups
        // instead of appending to the old ones.
        dataBeforeAll = new JSONArray();
        dataDuringAll = new JSONArray();
        dataAfterAll = new JSONArray();
        dataOtherAll = new JSONArray();

        // An empty menu leaves every section, icon and adapter as it was.
        if (length > 0) {

            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonObject = data.getJSONObject(i);
                    if (jsonObject.has("group1")) {
                        Object group = jsonObject.get("group1");
                        if (group == null) {
                            dataOtherAll.put(jsonObject);
                        } else {
                            if (group instanceof String) {
                                // A group1 string without a comma carries no group number and is
                                // sent to other.
                                if (!((String) group).contains(",")) {
                                    dataOtherAll.put(jsonObject);
                                } else {
                                    // Example: 3,Title splits into 3 and Title, so the entry joins
                                    // the after group and afterName becomes Title; 3,a,b splits
                                    // into three parts and goes to other.
                                    String[] split = ((String) group).split(",");
                                    if (split.length == 2) {
                                        String groupNumber = split[0];
                                        String groupName = split[1];
                                        // Only the first character is tested before parsing;
                                        // entries failing the test are added to no group and give
                                        // no title.
                                        if (isNumber(groupNumber)) {
                                            // Numbers other than 1, 2 and 3 send the entry to
                                            // other and also set the other section's title.
                                            switch (Integer.valueOf(groupNumber)) {
                                                case 1:
                                                    dataBeforeAll.put(jsonObject);
                                                    dataBeforeName = groupName;
                                                    break;
                                                case 2:
                                                    dataDuringAll.put(jsonObject);
                                                    dataDuringName = groupName;
                                                    break;
                                                case 3:
                                                    dataAfterAll.put(jsonObject);
                                                    dataAfterName = groupName;
                                                    break;
                                                default:
                                                    dataOtherAll.put(jsonObject);
                                                    dataOtherName = groupName;
                                                    break;
                                            }
                                        }
                                    } else {
                                        dataOtherAll.put(jsonObject);
                                    }
                                }
                            } else {
                                dataOtherAll.put(jsonObject);
                            }
                        }
                    } else if (jsonObject.has("group")) {
                        Object group = jsonObject.get("group");
                        if (group instanceof Integer) {
                            switch ((Integer) group) {
                                case 1:
                                    dataBeforeAll.put(jsonObject);
                                    break;
                                case 2:
                                    dataDuringAll.put(jsonObject);
                                    break;
                                case 3:
                                    dataAfterAll.put(jsonObject);
                                    break;
                                default:
                                    dataOtherAll.put(jsonObject);
                                    break;
                            }
                        } else {
                            dataOtherAll.put(jsonObject);
                        }
                    } else {
                        dataOtherAll.put(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Each of the first three groups that has entries also reveals otherRv; a header is
            // replaced only when a group1 title was parsed for that group.
            if (dataBeforeAll.length() != 0) {
                linearBefore.setVisibility(View.VISIBLE);
                otherRv.setVisibility(View.VISIBLE);
                if (dataBeforeName != null)
                    beforeName.setText(dataBeforeName);
            }
            if (dataDuringAll.length() != 0) {
                linearDuring.setVisibility(View.VISIBLE);
                otherRv.setVisibility(View.VISIBLE);
                if (dataDuringName != null)
                    duringName.setText(dataDuringName);
            }
            if (dataAfterAll.length() != 0) {
                linearAfter.setVisibility(View.VISIBLE);
                if (dataAfterName != null)
                    afterName.setText(dataAfterName);
                otherRv.setVisibility(View.VISIBLE);
            }
            if (dataOtherAll.length() != 0) {
                linearOther.setVisibility(View.VISIBLE);
                if (dataOtherName != null)
                    otherName.setText(dataOtherName);
            }

            // Shrink mode defaults to true when the preference was never written. The key is
            // upper-cased here, so whatever writes this preference has to use ISSHINKWORK for it
            // to take effect.
            SharedPreferences sharedPreferences = x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE);
            boolean isShinkWork = sharedPreferences.getBoolean("isShinkWork".toUpperCase(), true);

            // In shrink mode each group shows at most four tiles; otherwise each display array is
            // the full array object itself, not a copy.
            if (isShinkWork) {
                dataBefore = removeData(dataBeforeAll, false);
                dataDuring = removeData(dataDuringAll, false);
                dataAfter = removeData(dataAfterAll, false);
            } else {
                dataBefore = removeData(dataBeforeAll, true);
                dataDuring = removeData(dataDuringAll, true);
                dataAfter = removeData(dataAfterAll, true);
            }

            // When before, during and after are all empty, other is shown in full whatever the
            // preference says; otherwise other follows shrink mode like the other three groups.
            if (dataAfterAll.length() == 0 && dataBeforeAll.length() == 0 && dataDuringAll.length() == 0) {
                dataOther = removeData(dataOtherAll, true);
            } else {
                if (!isShinkWork) {
                    dataOther = removeData(dataOtherAll, true);
                } else {
                    dataOther = removeData(dataOtherAll, false);
                }
            }

            // An icon is shown only when its group has more than four entries and shrink mode is
            // on. Example: five entries with shrink on shows the icon; exactly four, or shrink
            // off, hides it.
            if (dataBeforeAll.length() > 4 && isShinkWork)
                ivBefore.setVisibility(View.VISIBLE);
            else
                ivBefore.setVisibility(View.GONE);
            if (dataDuringAll.length() > 4 && isShinkWork)
                ivDuring.setVisibility(View.VISIBLE);
            else
                ivDuring.setVisibility(View.GONE);
            if (dataAfterAll.length() > 4 && isShinkWork)
                ivAfter.setVisibility(View.VISIBLE);
            else
                ivAfter.setVisibility(View.GONE);
            if (dataOtherAll.length() > 4 && isShinkWork)
                ivOther.setVisibility(View.VISIBLE);
            else
                ivOther.setVisibility(View.GONE);

            // Pushes the four chosen display arrays into their adapters; runs only when the menu
            // had entries.
            handlerRefresh();

        }
    }

    /**
     * Tests only that the string is non-empty and starts with a digit: 12 and 1a both pass, while
     * an empty string and a1 do not.
     */
    private boolean isNumber(String str) {
        return str.length() > 0 && Character.isDigit(str.charAt(0));
    }

    /**
     * The adapters must already exist, which is why initView creates them before calling initData;
     * each grid is invalidated after its adapter receives the new array.
     */
    private void handlerRefresh() {
        adapterBefore.setData(dataBefore);
        gridBefore.invalidate();

        adapterDuring.setData(dataDuring);
        gridDuring.invalidate();

        adapterAfter.setData(dataAfter);
        gridAfter.invalidate();

        adapterOther.setData(dataOther);
        gridOther.invalidate();
    }

    /**
     * flag 为 true 时返回全部数据，否则最多只保留前 4 条
     */
    private JSONArray removeData(JSONArray data, boolean flag) {
        // For flag true, and for arrays of four or fewer entries, the input array object itself is
        // returned, so the result and the ...All array are the same object. Only a longer array
        // with flag false yields a new array. Example: seven entries with flag false returns a new
        // array holding entries 0 to 3.
        JSONArray dataNew = new JSONArray();
        if (flag) {
            dataNew = data;
        } else {
            if (data.length() > 4) {
                for (int i = 0; i < 4; i++) {
                    try {
                        // An element among the first four that is not an object is logged and
                        // skipped, so the trimmed array can then hold fewer than four entries.
                        dataNew.put(data.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                dataNew = data;
            }
        }
        return dataNew;
    }

    /**
     * Toggles one group between full and trimmed display. The icon is set from the flag's current
     * value, then the adapter gets the new array, then the flag is flipped, so the icon shows
     * delete while expanded and add while collapsed. Only the after and other groups also send a
     * scroll message.
     */
    @Override
    public void onClick(View v) {
        // Its what field is set in the after and other branches before it is sent; the before and
        // during branches never send it.
        Message msg = new Message();
        switch (v.getId()) {
            case R.id.click_before:
                handClick(ivBefore, selectBefore);
                if (selectBefore) {
                    dataBefore = new JSONArray();
                    // Expanding points the display array at the full group array itself.
                    dataBefore = dataBeforeAll;
                    adapterBefore.setData(dataBefore);
                    gridBefore.invalidate();
                } else {
                    dataBefore = new JSONArray();
                    // Collapsing rebuilds the trimmed array from the full one, keeping its first
                    // four entries.
                    dataBefore = removeData(dataBeforeAll, false);
                    adapterBefore.setData(dataBefore);
                    gridBefore.invalidate();
                }
                // Flipped only after the icon and data change, so the next tap reverses this one.
                selectBefore = selectBefore ? false : true;
                break;
            case R.id.click_during:
                handClick(ivDuring, selectDuring);
                if (selectDuring) {
                    dataDuring = new JSONArray();
                    dataDuring = dataDuringAll;
                    adapterDuring.setData(dataDuring);
                    gridDuring.invalidate();
                } else {
                    dataDuring = new JSONArray();
                    dataDuring = removeData(dataDuringAll, false);
                    adapterDuring.setData(dataDuring);
                    gridDuring.invalidate();
                }
                selectDuring = selectDuring ? false : true;
                break;
            case R.id.click_after:
                handClick(ivAfter, selectAfter);
                if (selectAfter) {
                    dataAfter = new JSONArray();
                    dataAfter = dataAfterAll;
                    adapterAfter.setData(dataAfter);
                    gridAfter.invalidate();
                    // Expanding a lower group scrolls to the bottom so the newly shown tiles come
                    // into view; collapsing (what 0) returns to the top.
                    msg.what = 1;
                } else {
                    dataAfter = new JSONArray();
                    dataAfter = removeData(dataAfterAll, false);
                    adapterAfter.setData(dataAfter);
                    gridAfter.invalidate();
                    msg.what = 0;
                }
                handler.sendMessage(msg);
                selectAfter = selectAfter ? false : true;
                break;
            case R.id.click_other:
                handClick(ivOther, selectOther);
                if (selectOther) {
                    dataOther = new JSONArray();
                    dataOther = dataOtherAll;
                    adapterOther.setData(dataOther);
                    gridOther.invalidate();
                    msg.what = 1;
                } else {
                    dataOther = new JSONArray();
                    dataOther = removeData(dataOtherAll, false);
                    adapterOther.setData(dataOther);
                    gridOther.invalidate();
                    msg.what = 0;
                }
                handler.sendMessage(msg);
                selectOther = selectOther ? false : true;
                break;
        }
    }

    /**
     * select true, meaning the group is about to expand, sets the delete icon; false sets the add
     * icon.
     */
    private void handClick(ImageView image, boolean select) {
        if (select)
            image.setImageResource(R.mipmap.order_menu_delete);
        else
            image.setImageResource(R.mipmap.order_menu_add);
    }

    /**
     * Reads moduleId, title and id from the tapped entry, ignores rapid repeated taps, and starts
     * the screen for that module. Most branches call Global.createIntent with a module name and a
     * view id and start nothing when it returns null. A missing moduleId, title or id throws
     * before any screen starts and is only logged by the outer catch.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = null;
        // Empty search values for every branch except my_pick, which adds myConfirm; always passed
        // on as a JSON string.
        JSONObject initSearchValues = new JSONObject();
        MyGridView grid = (MyGridView) parent;
        // Reading from the grid's own adapter gives the array currently displayed, so position
        // matches the trimmed or full list on screen.
        OrderMenuAdapter adapter = (OrderMenuAdapter) grid.getAdapter();
        JSONArray data = adapter.getData();
        try {
            String module = data.getJSONObject(position).getString("moduleId");
            String title = data.getJSONObject(position).getString("title");
            long menuId = data.getJSONObject(position).getLong("id");


            // Taps that ClickTools judges too close to the previous one are dropped.
            if (!ClickTools.isFastDoubleClick()) {

                if ("device_archive".equals(module)) {
                    intent = Global.createIntent("deviceArchive", "devicearchivemlist", com.talvidor.crmv.activity.ListActivity.class, getActivity());
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        startActivity(intent);
                    }
                } else if ("my_pick".equals(module)) {
                    // my_pick scans the whole global menu, not just the displayed groups, for
                    // install_task and repair_task entries to decide which task list to open.
                    initSearchValues.put("myConfirm", true);
                    int length = Global.MenuData_work.length();
                    boolean isHasRepair = false;
                    boolean isHasInstall = false;
                    // Every global menu entry needs a moduleId here; one without it throws
                    // JSONException and the tap opens nothing.
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = Global.MenuData_work.getJSONObject(i);
                        String moduleId = jsonObject.getString("moduleId");
                        if (moduleId.equals("install_task")) {
                            isHasInstall = true;
                        } else if (moduleId.equals("repair_task")) {
                            isHasRepair = true;
                        }
                    }
                    // When both modules exist, both intents are built and the install one is kept
                    // and started, without HASONEPICK. With only one of them, that list opens with
                    // HASONEPICK true. With neither, intent stays null and nothing starts.
                    if (isHasInstall && isHasRepair) {
                        intent = Global.createIntent("repairTask", "repairTaskmlist", GetOrderListHActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent = Global.createIntent("installTask", "installTaskmlist", GetOrderListHActivity.class, getActivity());
                        if (intent == null)
                            return;
                    } else if (isHasRepair) {
                        intent = Global.createIntent("repairTask", "repairTaskmlist", GetOrderListHActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("HASONEPICK", true);
                    } else if (isHasInstall) {
                        intent = Global.createIntent("installTask", "installTaskmlist", GetOrderListHActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("HASONEPICK", true);
                    }
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("ispick", true);
                        startActivity(intent);
                    }
                } else if ("install_task".equals(module)) {
                    // The task list branches pass the empty search values, the tile title and its
                    // menu id to ListActivity.
                    intent = Global.createIntent("installTask", "installtaskmlist", com.talvidor.crmv.activity.ListActivity.class, getActivity());

                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        startActivity(intent);
                    }
                } else if ("repair_task".equals(module)) {
                    intent = Global.createIntent("repairTask", "repairtaskmlist", com.talvidor.crmv.activity.ListActivity.class, getActivity());
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        startActivity(intent);
                    }
                } else if ("maintain_task".equals(module)) {
                    intent = Global.createIntent("maintainTask", "maintaintaskmlist", com.talvidor.crmv.activity.ListActivity.class, getActivity());
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        startActivity(intent);
                    }
                } else if ("outsite_record".equals(module)) {//外勤记录
                    // Opened directly, without createIntent and without any extras.
                    Intent intent1 = new Intent(getContext(), OutsideRecordActivity.class);
                    startActivity(intent1);
                } else if ("customer_appraise".equals(module)) {//客户评价
                    Intent intent1 = Global.createIntent("customerAppraise", "customerappraisemlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("scan".equals(module)) {//扫一扫
                    // The scan result comes back through onActivityResult with request code
                    // RC_SCAN.
                    Intent intent1 = new Intent(getActivity(), CaptureActivity.class);
                    startActivityForResult(intent1, RC_SCAN);
                } else if ("customer".equals(module)) {//客户
                    Intent intent1 = Global.createIntent("customer", "customermlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("contact".equals(module)) {//联系人

                    Intent intent1 = Global.createIntent("contact", "contactmlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("customer_follow".equals(module)) {//跟进记录
                    Intent intent1 = Global.createIntent("customerFollow", "customerfollowmlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("install_order".equals(module)) {//安装订单
                    Intent intent1 = Global.createIntent("installOrder", "installordermlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("remaintain_order".equals(module)) {//维保订单
                    Intent intent1 = Global.createIntent("remaintainOrder", "remaintainordermlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("finance_income".equals(module)) {//财务收入
                    Intent intent1 = Global.createIntent("financeIncome", "financeincomemlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("contract_order".equals(module)) {//合同订单
                    Intent intent1 = Global.createIntent("contractOrder", "contractordermlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("sale_chance".equals(module)) {//销售机会
                    Intent intent1 = Global.createIntent("saleChance", "saleChancemlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("sale_chance_follow".equals(module)) {//销售跟进
                    Intent intent1 = Global.createIntent("saleChanceFollow", "saleChanceFollowmlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("customer_check".equals(module)) {//客户审核
                    Intent intent1 = Global.createIntent("customerCheck", "customerCheckMlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("call".equals(module)) {//呼叫中心
                    Intent intent1 = new Intent(getActivity(), CenterCallActivity.class);
                    startActivity(intent1);
                } else if ("my_task_wf".equals(module)) {//我的审批
                    // my_task_wf builds its intent by hand: the module name is rewritten, the
                    // saved module settings string is parsed and passed to initModuleSet, and the
                    // list opens only when ModuleUtil knows the module afterwards; otherwise
                    // getModuleSet is called and an unknown-module message is shown.
                    module = "myTaskWF";
                    intent = new Intent(getActivity(), ListActivity.class);
                    intent.putExtra("module", module);
                    intent.putExtra("viewId", "myTaskWfMlist");
                    String locModuleSet = Global.getSettingString("WCB_MODULE_" + module);
                    // A missing or unparsable saved setting is logged here and the ModuleUtil
                    // check below still runs.
                    try {
                        Global.initModuleSet(new JSONObject(locModuleSet), module);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!ModuleUtil.getModuleMap().containsKey(module)) {
                        Global.getModuleSet(module);
                        Global.showMessage(x.app().getString(R.string.unknowmodule));
                    } else {
                        intent.putExtra("readOnly", false);
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        startActivity(intent);
                    }
                } else if ("customer_serve".equals(module)) {//客户服务
                    Intent intent1 = Global.createIntent("customerServe", "customerServeMlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("customer_revisit".equals(module)) {//客户回访
                    Intent intent1 = Global.createIntent("customerRevisit", "customerRevisitMlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("scan_card".equals(module)) {//名片扫描
                    // Recognition is launched only when the companion app is installed and reports
                    // support for the open API; otherwise a message is shown and nothing is
                    // started.
                    OpenApi openApi = OpenApi.instance(Global.CAMCARDAPIKEY);
                    final OpenApiParams params = new OpenApiParams() {
                        {
                            setRecognizeLanguage("");        // 识别语言
                            setReturnCropImage(true);       // 返回切图
                            setTrimeEnhanceOption(true);   // 切边增强
                            setSaveCard(false);             // 是否保存名片
                        }
                    };
                    boolean appInstalled = openApi.isCamCardInstalled(getContext());
                    boolean appSupportOpenApi = openApi.isExistAppSupportOpenApi(getContext());
                    Log.e("名片扫描", "" + appInstalled + "::" + appSupportOpenApi);
                    if (appInstalled) {
                        if (appSupportOpenApi)
                            openApi.recognizeCardByCapture(getActivity(), RC_SCANCARD, params);
                        else
                            Global.showMessage("请打开名片全能王");
                    } else {
                        Global.showMessage("未下载名片全能王，请下载。。");
                    }
                } else if ("knowledge".equals(module)) {//知识库
                    // These list screens get title and menuId but no initSearchValues extra.
                    Intent intent1 = Global.createIntent("knowledge", "knowledgemlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("bulletin".equals(module)) {//公告
                    Intent intent1 = Global.createIntent("bulletin", "bulletinmlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("employee".equals(module)) {//员工
                    Intent intent1 = Global.createIntent("employee", "employeemlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("leave_apply".equals(module)) {//请假申请
                    Intent intent1 = Global.createIntent("leaveApply", "leaveApplymlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("goout_apply".equals(module)) {//外出申请
                    Intent intent1 = Global.createIntent("goOutApply", "goOutApplymlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("business_trip_apply".equals(module)) {//出差申请
                    Intent intent1 = Global.createIntent("businessTripApply", "businessTripApplymlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("overtime_apply".equals(module)) {//加班申请
                    Intent intent1 = Global.createIntent("overtimeApply", "overtimeApplymlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("fare_claims".equals(module)) {//车费申报
                    Intent intent1 = Global.createIntent("fareClaims", "fareclaimsmlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("plan_summary".equals(module)) {//工作总结
                    Intent intent1 = Global.createIntent("planSummary", "plansummarymlistday", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                } else if ("attendance_data".equals(module)) {//考勤管理
                    // Attendance and schedule open their own activities with title and menuId
                    // rather than going through createIntent.
                    intent = new Intent(getActivity(), AttendenceActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("menuId", menuId);
                    startActivity(intent);
                } else if ("schedule".equals(module)) {//日程安排
                    intent = new Intent(getActivity(), ScheduleActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("menuId", menuId);
                    startActivity(intent);
                } else {
                    // Any other moduleId is converted by transformModule and opened as its list
                    // with view id converted name plus Mlist. Example: sale_order, when it is in
                    // neither Global list, becomes saleOrder with view saleOrderMlist.
                    Intent intent1 = Global.createIntent(transformModule(module), transformModule(module) + "Mlist", ListActivity.class, getActivity());
                    if (intent1 != null) {
                        intent1.putExtra("initSearchValues", initSearchValues.toString());
                        intent1.putExtra("title", title);
                        intent1.putExtra("menuId", menuId);
                        startActivity(intent1);
                    }
                }
            }


        } catch (JSONException e) {
            // Also reached when a JSON value cannot be read inside a branch; the tap then ends
            // without starting a screen.
            e.printStackTrace();
        }
    }

    /**
     * 本地模块名与服务器端模块名互相转换
     */
    public static String transformModule(String module) {
        // Exact matches take priority: a name found in MODULESLOCAL returns the server name at the
        // same index, and a name found in MODULESSERVICE returns the local name at the same index.
        // Only when neither list matches does the method fall back to case conversion, snake case
        // to camel case or camel case to snake case, with four names mapped by hand because their
        // capitals do not follow the general rule.
        List<String> modules = Global.MODULESLOCAL;
        List<String> modulesinservice = Global.MODULESSERVICE;
        // The index bound check skips a match whose index has no partner in the other list instead
        // of throwing.
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).equals(module) && i < modulesinservice.size())
                return modulesinservice.get(i);
        }//本地模块转服务器端模块
        for (int i = 0; i < modulesinservice.size(); i++) {
            if (modulesinservice.get(i).equals(module) && i < modules.size())
                return modules.get(i);
        }//从线上服务返回，转到本地查询模块
        //如果以上没for循环到说明不是一级模块
        if (module.contains("_")) {//下划线转驼峰
            String[] split = module.split("_");
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < split.length; i++) {
                String str = split[i];
                if (i > 0) {
                    // Each part after the first gets its first letter upper-cased; the rest of
                    // that part is kept as it is.
                    StringBuilder sb = new StringBuilder(str);
                    sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                    buffer.append(sb.toString());
                } else {
                    buffer.append(str);
                }
            }//轉換服務器端的名稱 My_TASK_WF -> myTaskWF,GOOUT_APPLY -> goOutApply/chanceTaskFeedBack/projectTaskFeedBack
            return "my_task_wf".equals(module) ? "myTaskWF" : "goout_apply".equals(module) ? "goOutApply" : "chance_task_feedback".equals(module) ? "chanceTaskFeedBack" : "project_task_feedback".equals(module) ? "projectTaskFeedBack" : buffer.toString();
        } else {//驼峰转下划线
            StringBuffer sb = new StringBuffer();
            if (module != null) {
                //需要转换的单独几个数据   myTaskWF -> my_task_wf,goOutApply -> goout_apply
                if ("myTaskWF".equals(module)) {
                    return "my_task_wf";
                } else if ("goOutApply".equals(module)) {
                    return "goout_apply";
                } else if ("chanceTaskFeedBack".equals(module)) {
                    return "chance_task_feedback";
                } else if ("projectTaskFeedBack".equals(module)) {
                    return "project_task_feedback";
                } else {
                    // Each capital becomes an underscore plus its lower-case letter:
                    // customerFollow gives customer_follow, and a leading capital gives a leading
                    // underscore, so Customer gives _customer.
                    for (int i = 0; i < module.length(); i++) {
                        char c = module.charAt(i);
                        if (Character.isUpperCase(c)) {
                            sb.append("_" + Character.toLowerCase(c));
                        } else {
                            sb.append(c);
                        }
                    }
                    return sb.toString();
                }
            } else {
                return module;
            }
        }
    }

    /**
     * Only successful RC_SCAN results are handled. The scanned text is searched as encyDeviceNo
     * with myAll set, in repairTask, then maintainTask, then deviceArchive, each search starting
     * only after the previous one found nothing. The first store with data opens its list filtered
     * by the same params; if all three are empty a no-record message is shown. A store StoreUtil
     * cannot provide ends the chain silently.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RC_SCAN:
                    // 处理扫描结果
                    Bundle bundle = data.getExtras();
                    final String result = bundle.getString("result");
                    Log.e("result", result);
                    try {
                        final JSONObject params = new JSONObject();
                        params.put("encyDeviceNo", result);
                        params.put("myAll", true);
                        final BaseStore scanStore = StoreUtil.getStore("repairTask");
                        if (scanStore != null) {
                            // The listener decides on the length of scanStore.datas, not on the
                            // success flag it receives.
                            scanStore.load(1, params, false, new OnStoreLoadListener() {
                                @Override
                                public void onLoaded(boolean success) {
                                    //如果有数据就打开此页面
                                    //没有数据继续查询别的数据
                                    if (scanStore.datas.length() > 0) {
                                        try {
                                            Intent intent = Global.createIntent("repairTask", "repairTaskMList", ListActivity.class, getContext());
                                            if (intent != null) {
                                                intent.putExtra("initSearchValues", params.toString());
                                                startActivity(intent);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            // Each fallback builds its own params and store,
                                            // shadowing the outer ones, so the list it opens is
                                            // filtered by that store's own params.
                                            final JSONObject params = new JSONObject();
                                            params.put("encyDeviceNo", result);
                                            params.put("myAll", true);
                                            final BaseStore scanStore = StoreUtil.getStore("maintainTask");
                                            if (scanStore != null) {
                                                scanStore.load(1, params, false, new OnStoreLoadListener() {
                                                    @Override
                                                    public void onLoaded(boolean success) {
                                                        if (scanStore.datas.length() > 0) {
                                                            try {
                                                                Intent intent = Global.createIntent("maintainTask", "maintainTaskMList", ListActivity.class, getContext());
                                                                if (intent != null) {
                                                                    intent.putExtra("initSearchValues", params.toString());
                                                                    startActivity(intent);
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            try {
                                                                final JSONObject params = new JSONObject();
                                                                params.put("encyDeviceNo", result);
                                                                params.put("myAll", true);
                                                                final BaseStore scanStore = StoreUtil.getStore("deviceArchive");
                                                                if (scanStore != null) {
                                                                    scanStore.load(1, params, false, new OnStoreLoadListener() {
                                                                        @Override
                                                                        public void onLoaded(boolean success) {
                                                                            if (scanStore.datas.length() > 0) {
                                                                                try {
                                                                                    Intent intent = Global.createIntent("deviceArchive", "deviceArchiveMList", ListActivity.class, getContext());
                                                                                    if (intent != null) {
                                                                                        intent.putExtra("initSearchValues", params.toString());
                                                                                        startActivity(intent);
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            } else {
                                                                                // Reached only after all three stores came back with
                                                                                // no data for the scanned text.
                                                                                Global.showMessage(getString(R.string.norecord));
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        // Called for every request code and result, after any handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Releases the slideshow's resources before the fragment itself is destroyed.
        imageSlideshow.releaseResource();
        super.onDestroy();
    }
}
