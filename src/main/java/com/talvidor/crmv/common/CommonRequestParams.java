/*
 * Extends xUtils RequestParams so every request carries the same client headers ("u", "isPhone",
 * and "uid" when the logged-in employee JSON has a userId) and query values: the auth token when
 * one is stored, and a "_dc" timestamp. Each constructor reads Global state at the moment it runs,
 * so a token obtained later is not added to params that were built earlier.
 */
package com.talvidor.crmv.common;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.http.app.ParamsBuilder;

public class CommonRequestParams extends RequestParams {

    public CommonRequestParams() {
        addHeader("u","user");
        addHeader("isPhone","true");
        // Without a userId the uid header is simply left out; a JSONException from getString is
        // printed, and the request goes ahead without it.
        if (Global.EMPLOYEE != null && Global.EMPLOYEE.has("userId")){
            try {
                addHeader("uid",Global.EMPLOYEE.getString("userId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!ValueUtil.isEmpty(Global.TOKEN)){
            addQueryStringParameter("authToken", Global.TOKEN);
        }
        // The current time in milliseconds gives each URL a distinct value, which keeps caches
        // from matching an earlier response.
        addQueryStringParameter("_dc", "" + System.currentTimeMillis());
    }

    //Constructor
    public CommonRequestParams(String uri) {
        super(uri);
        addHeader("u","user");
        addHeader("isPhone","true");
        if (Global.EMPLOYEE != null && Global.EMPLOYEE.has("userId")){
            try {
                addHeader("uid",Global.EMPLOYEE.getString("userId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!ValueUtil.isEmpty(Global.TOKEN)){
            addQueryStringParameter("authToken", Global.TOKEN);
        }
        addQueryStringParameter("_dc", "" + System.currentTimeMillis());

    }

    //Constructor
    public CommonRequestParams(String uri, ParamsBuilder builder, String[] signs, String[] cacheKeys) {
        // The base is set up first, and then the same common headers and query values are added
        // through addCommonParams.
        super(uri,builder,signs,cacheKeys);
        addCommonParams();
    }

    //添加公共参数
    private void addCommonParams(){
        addHeader("u","user");
        addHeader("isPhone","true");
        if (Global.EMPLOYEE != null && Global.EMPLOYEE.has("userId")){
            try {
                addHeader("uid",Global.EMPLOYEE.getString("userId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!ValueUtil.isEmpty(Global.TOKEN)){
            addQueryStringParameter("authToken", Global.TOKEN);
        }
        addQueryStringParameter("_dc", "" + System.currentTimeMillis());
    }
}
