package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.google.zxing.activity.CaptureActivity;
import com.talvidor.crmv.activity.ListActivity2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Scanning a code: from the Support tab's item (looked up in the device modules, the list holding it opens) and into a barcode field. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest extends WorkTabTestBase {

    /** Taps 扫一扫, lets the stand-in scanner read code, and hands its answer back to the main screen. */
    private void scan(String code) {
        ListView lv = tab(3).getView().findViewById(R.id.list_view);
        Wait.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        ListAdapter groups = lv.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() : lv.getAdapter();
        Intent scan = tap(groups.getView(0, null, lv), "扫一扫");
        Activity cam = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan).putExtra("result", code)).setup().get();
        shadowOf(main).receiveResult(scan, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
    }

    @Test
    public void scannedCodeOpensTheListHoldingIt() {
        scan("DEV-003");
        Intent next = ShowRecordBaseTest.waitStarted(main);
        assertEquals("repair_task", next.getStringExtra("MODULE_ID"));
        ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, next).setup().get();
        ListView rows = ShowRecordBaseTest.find(list.getWindow().getDecorView(), ListView.class);
        Wait.until(() -> ShowRecordBaseTest.rows(rows).contains("服务器维修"));
        assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
    }

    @Test
    public void unknownCodeTriesEveryDeviceModuleThenSaysSo() {
        scan("NO-SUCH-CODE");
        ShowRecordBaseTest.waitToast("没有查询到结果");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void barcodeFieldTakesTheScannedCode() {
        com.talvidor.crmv.activity.FormActivity form = FormActivityTest.openFromMenu("维修单", "新增");
        FormActivityTest.row(form, "设备编码").getShowContentView().performClick();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ShowRecordBaseTest.withText(sheet.getWindow().getDecorView(), "扫描获取").performClick();
        Intent scan = shadowOf(form).getNextStartedActivity();
        Activity cam = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan).putExtra("result", "DEV-009")).setup().get();
        shadowOf(form).receiveResult(scan, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        assertEquals("DEV-009", FormActivityTest.row(form, "设备编码").getModel().getShowString());
    }
}
