package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.talvidor.crmv.activity.CallActivity;
import com.talvidor.crmv.wxapi.WXEntryActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screens nothing in the program opens, from their intents: the SIP call screen over the Linphone stand-in, the WeChat callback. */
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
}
