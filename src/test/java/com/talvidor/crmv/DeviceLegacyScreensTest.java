package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.talvidor.crmv.activity.CallActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.model.ActionBarBtnModel;
import com.talvidor.crmv.util.InitCustom;
import com.talvidor.crmv.wxapi.WXEntryActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Screens nothing in the program opens, from their intents: the SIP call screen over the Linphone stand-in, the WeChat callback, the legacy WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLegacyScreensTest {
    @Test
    public void outgoingSipCallEndsAtOnceWithoutASipService() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("phone", "13800000002");
        Activity call = Robolectric.buildActivity(CallActivity.class, i).setup().get();
        assertEquals("13800000002", ((TextView) call.findViewById(R.id.sip)).getText().toString());
        assertEquals("通话结束", ((TextView) call.findViewById(R.id.time)).getText().toString());
        assertTrue(call.isFinishing());
    }

    @Test
    public void weChatCallbackScreenOpensFromItsIntent() {
        // the served WeChat SDK hands on only what WeChat itself signed; an unsigned intent leaves the screen quiet
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        Robolectric.buildActivity(WXEntryActivity.class, i).setup();
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void shareButtonHandsTheRecordToWeChat() throws Exception {
        StubServer server = ServerRoundTripTest.startAndLogin(RuntimeEnvironment.getApplication());
        try {
            // the legacy start registers the operation buttons; the legacy login keeps the employee
            InitCustom.initOperationCustom();
            Global.EMPLOYEE = new JSONObject().put("id", 1).put("name", "管理员");
            FormActivity form = FormActivityTest.open("remaintain_order", "remaintainOrderMDshk", 2, "{\"id\": 61}");
            ActionBarBtnModel share = Global.ACTIONBARBTNS.get("share");
            share.getCallback().callback(new JSONObject().put("id", 61).put("name", "WX-0083"), share, form);
            PopupWindow panel = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertEquals(0.7f, form.getWindow().getAttributes().alpha, 0f);
            // the served SDK finds no WeChat here and drops the message; the panel closes and the form is lit again
            panel.getContentView().findViewById(R.id.share_friend).performClick();
            assertEquals(false, panel.isShowing());
            assertEquals(1f, form.getWindow().getAttributes().alpha, 0f);
        } finally {
            server.stop();
        }
    }
}
