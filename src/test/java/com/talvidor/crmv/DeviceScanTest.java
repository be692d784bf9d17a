package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import com.google.zxing.activity.CaptureActivity;
import com.talvidor.crmv.activity.ListActivity2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Scanning a code: from the Support tab's item (looked up in the device modules, the list holding it opens), in a list offering 扫一扫, and into a barcode field. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest extends WorkTabTestBase {

    /** Taps 扫一扫, lets the stand-in scanner read code, and hands its answer back to the main screen. */
    private void scan(String code) {
        Intent scan = tap(menuGroup(3, 0), "扫一扫");
        Activity cam = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan).putExtra("result", code)).setup().get();
        shadowOf(main).receiveResult(scan, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
    }

    /** Repair tasks are looked up first, then maintenance tasks, then device archives. */
    @Test
    public void scannedCodeOpensTheListHoldingIt() {
        String[][] found = {{"DEV-003", "repair_task", "服务器维修"}, {"DEV-101", "maintain_task", "空压机季度保养"}, {"DEV-201", "device_archive", "数控车床"}};
        for (String[] f : found) {
            scan(f[0]);
            Intent next = ShowRecordBaseTest.waitStarted(main);
            assertEquals(f[1], next.getStringExtra("MODULE_ID"));
            ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, next).setup().get();
            ListView rows = ShowRecordBaseTest.find(list.getWindow().getDecorView(), ListView.class);
            Wait.until(() -> ShowRecordBaseTest.rows(rows).contains(f[2]));
            assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        }
    }

    /** The device archive list (work tab, 服务管理) offers 扫一扫: the scanned code narrows the list to that device. */
    @Test
    public void listScanFindsTheScannedDevice() {
        ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, tap(menuGroup(2, 3), "设备档案")).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        click(list.findViewById(R.id.operation_view), "扫一扫");
        Intent scan = shadowOf(list).getNextStartedActivity();
        Activity cam = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan).putExtra("result", "DEV-202")).setup().get();
        shadowOf(list).receiveResult(scan, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        Wait.until(() -> rows.getAdapter().getCount() == 1 && ShowRecordBaseTest.rows(rows).contains("智能收银机"));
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
        FormActivityTest.type(form, "工单号", "WX-0099");
        FormActivityTest.submit(form);
        Wait.until(form::isFinishing);
        com.talvidor.crmv.activity.ShowRecordActivity show = ShowRecordBaseTest.openFromMenu("维修单", "WX-0099"); // the list row shows it
        assertEquals(true, ShowRecordBaseTest.rows(show.findViewById(R.id.view_pager)).contains("工单号\nWX-0099"));
    }
}
