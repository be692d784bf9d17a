/*
 * Loads the organisation address book for the "employee" module and turns it into chat contacts.
 * load posts paging, module, sort and extra parameters to the address-book URL. Unlike the base
 * load, it expects a bare JSON array, which replaces datas and sets total to its length.
 * getContacts runs load for the first page with an isqx flag, converts each returned row into an
 * EaseUser keyed by user name, and hands the map to its callback.
 */
package com.talvidor.crmv.store;

import com.hyphenate.easeui.domain.EaseUser;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/***
 *          跟组织通讯录界面数据处理
 *
 */
public class AddressBookStore extends BaseStore {

    public AddressBookStore() {
        super("employee");
    }

    public String getUrl() {
        return UrlHelper.INSTANCE.getListAddressBookUrl();
    }

    @Override
    public void load(
            int page,
            JSONObject params,
            final boolean isAdd,
            final OnStoreLoadListener listener) {

        // With no network the message is shown and the method returns without calling the
        // listener, so a caller waiting on onLoaded gets no answer.
        if (!NetworkUtil.isNetworkConnected(x.app())) {
            Global.showMessage(LanguagesHelper.INSTANCE.getErrorNetworkIsNotAvailable());
            return;
        }

        if (refreshing) {
            if (cancelable != null) {
                cancelable.cancel();
                cancelable = null;
            }
        }

        refreshing = true;

        Map<String, String> postParams = new HashMap<String, String>();
        // Paging keys are sent only when the store is not grouped and page is not -1. An appending
        // load asks for one page; a reload asks for pages 1 to page at once, e.g. page 3 with
        // pageSize 10 gives page=1, limit=30. Otherwise no paging key is sent at all.
        if (groupBy() == null && page != -1 && isAdd) {
            postParams.put("page", "" + page);
            postParams.put("limit", "" + pageSize());
        } else if (groupBy() == null && page != -1) {
            postParams.put("page", "1");
            postParams.put("limit", "" + pageSize() * page);
        }
        postParams.put("moduleId", getModule());
        postParams.put("order", "DESC");
        postParams.put("sort", "lastUpdated");

        if (this.params != null) {
            Iterator<String> keys = this.params.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    postParams.put(key, this.params.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Call parameters are merged after the stored ones, so a key present in both is sent with
        // the call's value.
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    postParams.put(key, params.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        HttpRequestHelper.INSTANCE.requestOfBgThreadPostAndAryResponse(getUrl(), postParams, new Function2<Boolean, JSONArray, Unit>() {

            @Override
            public Unit invoke(Boolean isSuccess, JSONArray jsonArray) {
                // A failed request or a missing array reports false and leaves datas and total as
                // they were.
                if (!isSuccess || jsonArray == null) {
                    listener.onLoaded(false);
                    return null;
                }
                datas = jsonArray;
                total = datas.length();

                listener.onLoaded(true);
                return  null;
            }
        });
    }

    public void getContacts(final OnContactCallback callback) {
        JSONObject params = JSONHelper.INSTANCE.toJSONObject("{\"isqx\":true}");
        // Page 1 without appending makes limit pageSize() times 1, which is 10 with the base
        // pageSize.
        load(1, params, false, new OnStoreLoadListener() {
            @Override
            public void onLoaded(boolean isSuccess) {
                Map<String, EaseUser> contacts = new HashMap<>();
                // On failure the loop does not run, and the callback still receives an empty map.
                for(int i = 0; isSuccess && i < datas.length(); i ++) {
                    JSONObject obj = null;
                    try {
                        obj = datas.getJSONObject(i);
                        // getString throws when a key is absent, so a row lacking qxuid or name is
                        // logged and skipped. A blank qxuid falls back to the display name, and
                        // rows sharing a user name overwrite each other, so the last one is kept.
                        String userName = ValueUtil.isEmpty(obj.getString("qxuid")) ? obj.getString("name") : obj.getString("qxuid");
                        EaseUser user = new EaseUser(userName);
                        // 更新nick，用于显示在界面上
                        user.setNick(obj.getString("name"));
                        user.setAvatar(ValueUtil.getWebPath(obj, "photo"));

                        // set header for easeUser, group or wave sort
                        Global.setUserHearder(user.getUsername(), user);
                        contacts.put(user.getUsername(), user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(callback != null) callback.callback(contacts);
            }
        });
    }


    public interface OnContactCallback {
        public void callback(Map<String, EaseUser> users);
    }
}
