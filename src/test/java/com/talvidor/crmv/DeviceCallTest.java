package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import com.talvidor.crmv.activity.CallActivity;
import com.talvidor.crmv.activity.CenterCallActivity;
import com.talvidor.crmv.activity.ShowRecordActivity;
import com.talvidor.crmv.fragment.CallFragment;
import com.talvidor.crmv.fragment.CallInFragment;
import com.talvidor.crmv.fragment.CallOutFragment;
import com.talvidor.crmv.fragment.MissCallFragment;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.util.InitCustom;
import com.talvidor.crmv.util.ModuleUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.robolectric.Robolectric;
import stubserver.StubServer;

/**
 * Calling a phone field with virtual numbers on: the callee gets a number of the pool (virtualNumber/callOnline), which is dialled.
 * The legacy call centre (CenterCallActivity, opened by the legacy menus only) over the legacy session and module registry.
 */
public class DeviceCallTest extends ShowRecordBaseTest {
    @Test
    public void virtualNumberIsDialledInsteadOfThePhone() {
        Map<String, Object> params = new HashMap<>();
        params.put("email", "wanghai@example.com");
        params.put("password", "123456");
        params.put("loginKind", 2);
        ServerRoundTripTest.login(app, params, new AtomicReference<>());
        ShowRecordActivity show = openFromList("public_customer", "远航物流有限公司");
        org.robolectric.Shadows.shadowOf(show.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        ListView fields = find(show.findViewById(R.id.view_pager), ListView.class);
        int p = 0;
        while (!text(fields.getAdapter().getView(p, null, fields)).contains("021-55557171")) p++;
        fields.getAdapter().getView(p, null, fields).findViewById(R.id.call_image_view).performClick();
        Intent call = waitStarted(show);
        assertEquals(Intent.ACTION_CALL + " tel:17012340001", call.getAction() + " " + call.getData());
    }

    @Test
    public void callCentreTabsOpenMissedCallsListAndDialPad() {
        legacyStart(server, "callMiss", "callIn", "callOut");
        Activity a = Robolectric.buildActivity(CenterCallActivity.class, new Intent(app, CenterCallActivity.class)).setup().get();
        ListView missed = a.findViewById(R.id.centercall_listview);
        Wait.until(() -> missed.getAdapter().getCount() == 2);
        // newest first; the number, the date, and the customer name cut to six characters
        String first = text(missed.getAdapter().getView(0, null, missed));
        assertTrue(first, first.startsWith("13900001111\n" + java.time.LocalDate.now()) && first.endsWith("华东精密机械...\n"));
        assertTrue(text(missed.getAdapter().getView(1, null, missed)).endsWith("嘉禾连锁超市\n"));
        int[] tabs = {R.id.centercall_secondbutton, R.id.centercall_thirdbutton, R.id.centercall_forthbutton};
        Class<?>[] shown = {CallInFragment.class, CallOutFragment.class, CallFragment.class};
        for (int t = 0; t < tabs.length; t++) {
            a.findViewById(tabs[t]).performClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertEquals(shown[t], visible(a).getClass());
        }
        GridView keys = a.findViewById(R.id.centercall_call_grid);
        for (int k : new int[] {0, 2, 7}) keys.performItemClick(null, k, k);
        a.findViewById(R.id.centercall_call_button).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(CallActivity.class.getName() + " 138", call.getComponent().getClassName() + " " + call.getStringExtra("phone"));
        a.findViewById(R.id.centercall_firstbutton).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(MissCallFragment.class, visible(a).getClass());
    }

    /** The legacy start and login: local views and operations, the session, then the module registry from the server, holding these modules. */
    static void legacyStart(StubServer server, String... modules) {
        InitCustom.initOperationCustom();
        InitCustom.initViewCustom();
        Global.BASEURL = server.url();
        Global.TOKEN = LoginHelper.INSTANCE.getAccountModel().getAuthToken();
        ModuleUtil.moduleMap = new java.util.HashMap<>(); // an earlier test's registry would pass the wait before this one is in
        Global.MODULESLOCAL.clear();
        ModuleUtil.initModules();
        Wait.until(() -> Global.MODULESLOCAL.containsAll(List.of(modules))
                && ModuleUtil.getModuleMap().keySet().containsAll(Global.MODULESLOCAL));
    }

    private static Fragment visible(Activity a) {
        Fragment shown = null;
        for (Fragment f : a.getFragmentManager().getFragments()) if (f.isVisible()) shown = f;
        return shown;
    }
}
