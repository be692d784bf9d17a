package com.talvidor.crmv;

import static com.talvidor.crmv.FormActivityTest.choose;
import static com.talvidor.crmv.FormActivityTest.open;
import static com.talvidor.crmv.FormActivityTest.openFromMenu;
import static com.talvidor.crmv.FormActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.NumberPicker;
import com.talvidor.crmv.activity.FieldEditActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.views.FormFieldViewNewImage;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Each family of field editors the form opens, and what it puts back into the field. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class FormFieldTypesTest extends LoggedInTestBase {
    /** A select-list field opens the module's list as a single picker; the picked record fills it. */
    @Test
    public void selectListPicksThroughList() throws Exception {
        FormActivity a = open("contract", "contractMAdd", 1, "{}");
        row(a, "客户").getShowContentView().performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ListActivity2.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("customer", started.intent.getStringExtra("MODULE_ID"));
        assertEquals(1, started.intent.getIntExtra("SELECT_TYPE", 0));
        JSONObject picked = new JSONObject("{\"id\":2,\"name\":\"北辰网络科技有限公司\"}");
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("FIELD_VALUE", picked.toString()));
        assertEquals("北辰网络科技有限公司", row(a, "客户").getModel().getShowString());
    }

    /** Select and toggle fields offer their choices in an action sheet. */
    @Test
    public void selectAndToggleFromSheet() {
        FormActivity a = open("contract", "contractMAdd", 1, "{}");
        row(a, "合同类型").getShowContentView().performClick();
        choose("服务合同");
        assertEquals("2", row(a, "合同类型").getModel().getValue());
        row(a, "含税").getShowContentView().performClick();
        choose("是");
        assertEquals(true, row(a, "含税").getModel().getValue());
    }

    /** A multi-select field is edited in FieldEditActivity; the ticked items come back as "a,b". */
    @Test
    public void multiSelectThroughFieldEdit() {
        FormActivity a = open("contract", "contractMAdd", 1, "{}");
        row(a, "标签").getShowContentView().performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        FieldEditActivity edit = Robolectric.buildActivity(FieldEditActivity.class, started.intent).setup().get();
        ListView list = edit.findViewById(R.id.list_view);
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        edit.findViewById(R.id.title_view).findViewById(R.id.right_layout).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(a).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("加急,框架", row(a, "标签").getModel().getShowString());
    }

    /** A new contract's date field (its picker is handed a GMT+8 calendar): the date and time the wheels show are kept on a UTC device, stored, and shown on the record screen. */
    @Test
    public void dateFromPicker() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
        try {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR); // else a saved form asks for them
            FormActivity a = openFromMenu("合同", "新增");
            assertEquals("2027-03-15 09:40", pickDate(a, "签订日期", 2027, 3, 15, 9, 40, 0));
            FormActivityTest.type(a, "合同名称", "定时合同");
            FormActivityTest.submit(a);
            choose("提交");
            Wait.until(a::isFinishing);
            assertTrue(ShowRecordBaseTest.rows(ShowRecordBaseTest.openFromMenu("合同", "定时合同").findViewById(R.id.view_pager)).contains("2027-03-15 09:40"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    /** Photos chosen in the file editor and a drawn signature are uploaded to base/uploadFile; the field keeps the server files. */
    @Test
    public void photoAndSignatureUpload() throws Exception {
        FormActivity a = open("contract", "contractMAdd", 1, "{}");
        imageRow(a, "附件").findViewById(R.id.title_text_view).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FieldEditActivity.class.getName(), started.intent.getComponent().getClassName());
        File photo = File.createTempFile("site", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        JSONArray chosen = new JSONArray().put(new JSONObject().put("localPath", photo.getAbsolutePath()));
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("FIELD_VALUE", chosen.toString()));
        Wait.until(() -> String.valueOf(imageRow(a, "附件").getModel().getValue()).contains("upload\\/"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        imageRow(a, "签名").findViewById(R.id.title_text_view).performClick();
        View pad = a.findViewById(R.id.signature_view);
        assertEquals(View.VISIBLE, pad.getVisibility());
        View root = a.getWindow().getDecorView(); // the pad gets its drawing surface when laid out
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        pad.findViewById(R.id.confirm_text_view).performClick();
        Wait.until(() -> String.valueOf(imageRow(a, "签名").getModel().getValue()).contains("upload\\/"));
    }

    /** A detail grid loads the record's rows from <main>/detailList, opens them in the detail editor, and submits the edited rows (checked by base/validateDetailRecord); reopened, the form holds the kept and the new row, not the removed one. */
    @Test
    public void detailGridRows() throws Exception {
        JSONObject rec = FormActivityTest.find("contract", "华东精密年度采购合同").getJSONArray("data").getJSONObject(0);
        FormActivity a = open("contract", "contractMEdit", 2, rec.toString());
        Wait.until(() -> row(a, "合同明细").getModel().getValue() instanceof JSONArray);
        assertEquals(2, ((JSONArray) row(a, "合同明细").getModel().getValue()).length());
        row(a, "合同明细").getShowContentView().performClick();
        Wait.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        JSONArray rows = new JSONArray(started.intent.getStringExtra("FIELD_VALUE"));
        rows.remove(1);
        rows.put(new JSONObject().put("product", "").put("qty", 1));
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("FIELD_VALUE", rows.toString()));
        org.robolectric.shadows.ShadowToast.reset();
        FormActivityTest.submit(a);
        choose("提交");
        Wait.until(() -> "明细产品不能为空".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        rows.getJSONObject(1).put("product", "刀柄");
        row(a, "合同明细").getShowContentView().performClick();
        Wait.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("FIELD_VALUE", rows.toString()));
        FormActivityTest.submit(a);
        choose("提交");
        Wait.until(a::isFinishing);
        FormActivity again = open("contract", "contractMEdit", 2, rec.toString());
        Wait.until(() -> row(again, "合同明细").getModel().getValue() instanceof JSONArray);
        JSONArray stored = (JSONArray) row(again, "合同明细").getModel().getValue();
        assertEquals(2, stored.length());
        assertEquals("刀柄", stored.getJSONObject(1).getString("product"));
    }

    /** A province-city pair: the city waits for a province; the province picked in FieldEditActivity fills the city list; both are submitted. */
    @Test
    public void provinceThenCity() throws Exception {
        FormActivity a = openFromMenu("拜访报告", "新增");
        row(a, "城市").getShowContentView().performClick();
        assertEquals("请先选择省份", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("浙江", pickArea(a, "省份", "浙江"));
        assertEquals("杭州", pickArea(a, "城市", "杭州"));
        FormActivityTest.type(a, "主题", "杭州拜访");
        FormActivityTest.submit(a);
        Wait.until(a::isFinishing);
        JSONObject rec = FormActivityTest.find("visit_report", "杭州拜访").getJSONArray("data").getJSONObject(0);
        assertEquals("浙江", rec.getString("province"));
        assertEquals("杭州", rec.getString("city"));
    }

    /** Opens the row's area editor, taps the area in its list and hands the result back; returns what the row shows. */
    private static String pickArea(FormActivity a, String label, String area) {
        row(a, label).getShowContentView().performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        FieldEditActivity edit = Robolectric.buildActivity(FieldEditActivity.class, started.intent).setup().get();
        ListView list = edit.findViewById(R.id.list_view);
        int at = started.intent.getStringArrayListExtra("AREA_LIST").indexOf(area);
        shadowOf(list).performItemClick(at);
        shadowOf(a).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        return row(a, label).getModel().getShowString();
    }

    /** A rich-text field shows a prompt; tapping it opens the HTML in the editor with upload paths made whole; the HTML is submitted as it came. */
    @Test
    public void richTextOpensInEditor() throws Exception {
        String html = "<p>现场照片<img src=\"/upload/site.png\"></p>";
        FormActivity a = open("visit_report", "visitReportMAdd", 1, new JSONObject().put("name", "富文本拜访").put("content", html).toString());
        assertEquals("请点击查看", row(a, "正文").getModel().getShowString());
        row(a, "正文").getShowContentView().performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        FieldEditActivity edit = Robolectric.buildActivity(FieldEditActivity.class, started).setup().get();
        jp.wasabeef.richeditor.RichEditor editor = find(edit.findViewById(R.id.frame_layout), jp.wasabeef.richeditor.RichEditor.class);
        assertEquals("<p>现场照片<img src=\"" + com.talvidor.crmv.helper.UrlHelper.INSTANCE.getFileAddress() + "/site.png\"></p>", editor.getHtml());
        FormActivityTest.submit(a);
        Wait.until(a::isFinishing);
        assertEquals(html, FormActivityTest.find("visit_report", "富文本拜访").getJSONArray("data").getJSONObject(0).getString("content"));
    }

    /** A speech-input field opens the voice input panel; what the recognizer hears is appended to the typed text and lands in the field. */
    @Test
    public void voiceInputFillsTheField() {
        android.content.ComponentName service = new android.content.ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new android.content.IntentFilter("android.speech.RecognitionService"));
        android.provider.Settings.Secure.putString(app.getContentResolver(), "voice_recognition_service", service.flattenToString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FormActivity a = openFromMenu("拜访报告", "新增");
        row(a, "摘要").getShowContentView().performClick();
        View panel = a.findViewById(R.id.speech_input_view);
        assertEquals(View.VISIBLE, panel.getVisibility());
        android.widget.EditText input = panel.findViewById(R.id.input_edit_text);
        input.setText("客户");
        View speak = panel.findViewById(R.id.speak_view);
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        android.os.Bundle heard = new android.os.Bundle();
        heard.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(java.util.List.of("希望下月签约")));
        org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowSpeechRecognizer>extract(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("客户希望下月签约", row(a, "摘要").getModel().getValue());
    }

    /** A device with a recognition service but none chosen in its settings still opens a form with the voice input panel. */
    @Test
    public void voiceInputWithoutAChosenRecognizer() {
        android.content.ComponentName service = new android.content.ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new android.content.IntentFilter("android.speech.RecognitionService"));
        FormActivity a = openFromMenu("拜访报告", "新增");
        row(a, "摘要").getShowContentView().performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.speech_input_view).getVisibility());
    }

    /** A hidden field has no row but its value is submitted. */
    @Test
    public void hiddenFieldIsSubmittedUnseen() throws Exception {
        FormActivity a = openFromMenu("拜访报告", "新增");
        boolean shown = true;
        try { row(a, "来源"); } catch (AssertionError none) { shown = false; }
        assertEquals(false, shown);
        FormActivityTest.type(a, "主题", "隐藏字段拜访");
        FormActivityTest.submit(a);
        Wait.until(a::isFinishing);
        assertEquals("app", FormActivityTest.find("visit_report", "隐藏字段拜访").getJSONArray("data").getJSONObject(0).getString("source"));
    }

    /** A location field: a new form locates the device; the editor locates again where the user now is; that place shows in the form and is submitted key by key. */
    @Test
    public void locationFromEditor() throws Exception {
        AttendanceSignTest.at(AttendanceSignTest.LAT, AttendanceSignTest.LNG);
        String here = System.getProperty("stub.location.addr");
        FormActivity a = openFromMenu("字段样例", "新增");
        Wait.until(() -> here.equals(row(a, "地点").getModel().getShowString()));
        FieldEditActivity edit = edit(a, "地点");
        AttendanceSignTest.at(AttendanceSignTest.LAT + 0.01, AttendanceSignTest.LNG);
        String addr = System.getProperty("stub.location.addr");
        edit.findViewById(R.id.relocate_text_view).performClick();
        Wait.until(() -> addr.contentEquals(((android.widget.TextView) edit.findViewById(R.id.location_text_view)).getText()));
        edit.findViewById(R.id.title_view).findViewById(R.id.right_layout).performClick();
        back(a, edit);
        assertEquals(addr, row(a, "地点").getModel().getShowString());
        JSONObject rec = submitted(a, "定位样例");
        assertEquals(addr, rec.getString("location"));
        assertEquals(AttendanceSignTest.LAT + 0.01, rec.getDouble("latitude"), 1e-9);
    }

    /** A tree field loads its nodes from its store; an opened node shows its children; the picked node fills the field and is submitted as its id. */
    @Test
    public void treeNodePicked() throws Exception {
        FormActivity a = openFromMenu("字段样例", "新增");
        FieldEditActivity edit = edit(a, "部门");
        ListView list = edit.findViewById(R.id.frame_layout).findViewById(R.id.list_view);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.arrow_text_view).performClick();
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        back(a, edit);
        assertEquals("销售部", row(a, "部门").getModel().getShowString());
        submitted(a, "树形样例");
        assertTrue(ShowRecordBaseTest.rows(ShowRecordBaseTest.openFromMenu("字段样例", "树形样例").findViewById(R.id.view_pager)).contains("部门\n销售部"));
    }

    /** Record pickers: the multi list returns ticked records (one id per submitted value); the text variant picks under the relation field's rule and fills the extra field and hidden id. */
    @Test
    public void listPickersMultiAndText() throws Exception {
        FormActivity a = openFromMenu("字段样例", "新增");
        JSONArray picked = pickMany(a, 0, 2);
        assertEquals(picked.getJSONObject(0).getString("name") + "," + picked.getJSONObject(1).getString("name"), row(a, "相关客户").getModel().getShowString());
        JSONArray again = pickMany(a, 1); // the list opens with the chosen rows ticked; only new records are added
        assertEquals(3, again.length());
        assertEquals(3, ((JSONArray) row(a, "相关客户").getModel().getValue()).length());

        row(a, "电话").getShowContentView().performClick();
        assertEquals("请先填写对象", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        row(a, "对象").getShowContentView().performClick();
        choose("客户");
        row(a, "电话").getShowContentView().performClick();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("customer", started.getStringExtra("MODULE_ID"));
        JSONObject customer = FormActivityTest.find("customer", "嘉禾连锁超市").getJSONArray("data").getJSONObject(0);
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("FIELD_VALUE", customer.toString()));
        assertEquals("021-55550303", row(a, "电话").getModel().getShowString());
        assertEquals("徐汇区漕溪北路18号", row(a, "地址").getModel().getShowString());

        JSONObject rec = submitted(a, "选择样例");
        assertEquals(3, rec.getJSONArray("customers").length());
        assertEquals(picked.getJSONObject(1).getInt("id"), rec.getJSONArray("customers").getJSONObject(1).getInt("id"));
        assertEquals("021-55550303", rec.getString("phone"));
        assertEquals("3", rec.getString("customerId"));
    }

    /** Year and year-month fields use the picker with fewer columns; they show and submit "yyyy" and "yyyy-MM". */
    @Test
    public void yearAndYearMonth() throws Exception {
        FormActivity a = openFromMenu("字段样例", "新增");
        assertEquals("2023", pickDate(a, "年度", 2023));
        assertEquals("2024-07", pickDate(a, "月份", 2024, 7));
        JSONObject rec = submitted(a, "年月样例");
        assertEquals("2023", rec.getString("year"));
        assertEquals("2024-07", rec.getString("month"));
    }

    /** Sets the picker's wheels (one per shown column) and confirms; returns what the row shows. */
    private static String pickDate(FormActivity a, String label, int... values) {
        row(a, label).getShowContentView().performClick();
        ViewGroup wheels = (ViewGroup) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).getParent();
        assertEquals(values.length, wheels.getChildCount());
        for (int i = 0; i < values.length; i++) ((NumberPicker) wheels.getChildAt(i)).setValue(values[i]);
        choose("确定");
        return row(a, label).getModel().getShowString();
    }

    /** Opens the multi-record picker of 相关客户, ticks the rows, confirms and hands the records back; returns them. */
    private static JSONArray pickMany(FormActivity a, int... rows) throws Exception {
        row(a, "相关客户").getShowContentView().performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, started.intent.getIntExtra("SELECT_TYPE", 0));
        ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, started.intent).setup().get();
        ListView rowsView = list.findViewById(R.id.list_view);
        Wait.until(() -> rowsView.getAdapter() != null && rowsView.getAdapter().getCount() == 3);
        for (int i : rows) rowsView.performItemClick(rowsView.getChildAt(i), i, 0);
        list.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        shadowOf(a).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return new JSONArray(shadowOf(list).getResultIntent().getStringExtra("FIELD_VALUE"));
    }

    /** Taps the row and opens the FieldEditActivity it starts. */
    private static FieldEditActivity edit(FormActivity a, String label) {
        row(a, label).getShowContentView().performClick();
        return Robolectric.buildActivity(FieldEditActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Hands the editor's result back to the form. */
    private static void back(FormActivity a, FieldEditActivity edit) {
        assertTrue(edit.isFinishing());
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    /** Names the record, submits the form and returns the stored record. */
    private static JSONObject submitted(FormActivity a, String name) throws Exception {
        FormActivityTest.type(a, "主题", name);
        FormActivityTest.submit(a);
        Wait.until(a::isFinishing);
        return FormActivityTest.find("field_sample", name).getJSONArray("data").getJSONObject(0);
    }

    private static FormFieldViewNewImage imageRow(FormActivity a, String label) {
        RecyclerView list = a.findViewById(R.id.list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof FormFieldViewNewImage && label.equals(((FormFieldViewNewImage) list.getChildAt(i)).getModel().getFieldModel().getLabel()))
                return (FormFieldViewNewImage) list.getChildAt(i);
        throw new AssertionError("no image row " + label);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = find(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        return null;
    }
}
