/*
 * Handles the callback intent from the WeChat SDK. onCreate builds an IWXAPI and passes it the
 * launching intent, and the SDK then calls onReq or onResp on this activity. onResp shows the
 * share result in a toast and closes the activity.
 */
package com.talvidor.crmv.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 拿到IWXAPI对象
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		// 当前类实现IWXAPIEventHandler接口,api实现处理结果的回调
		api.handleIntent(getIntent(), this);
		super.onCreate(savedInstanceState);
	}

	// 处理请求
	@Override
	public void onReq(BaseReq req) {
	}

	// 处理响应
	@Override
	public void onResp(BaseResp resp) {
		// Only these three codes are handled. Any other errCode shows no toast and leaves the
		// activity open. An auth denial is reported to the user as a failed share.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
			finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this, "分享取消", Toast.LENGTH_SHORT).show();
			finish();
			break;
		case BaseResp.ErrCode.ERR_OK:
			Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
	}
}
