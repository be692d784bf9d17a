package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Business-card scan (card OCR service, then similar customers), the precise card scan, OCR adds and a form's OCR field (upload, base/ocrNLP). */
@RunWith(RobolectricTestRunner.class)
public class DeviceCardScanTest extends WorkTabTestBase {

    /** FileProvider keeps the folders of the first app of this JVM; each test has its own. */
    static void freshFileProvider() throws Exception {
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @Before
    public void cameraAndOcrHost() throws Exception {
        freshFileProvider();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        System.setProperty("https.base", server.url());
    }

    @After
    public void clearOcrHost() {
        System.clearProperty("https.base");
    }

    /** Answers the camera the app started: a picture of a card carrying lines, as the OCR stand-in reads them, where the app asked. */
    private void takePicture(Activity a, Intent camera, String... lines) throws Exception {
        String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(); // /<root name>/<path under the root>
        card(new File(app.getExternalFilesDir(null), path.substring(path.indexOf('/', 1))), lines);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private static void card(File file, String... lines) throws Exception {
        byte[] b = (String.join("\n", lines) + "\0").getBytes(StandardCharsets.UTF_8);
        BufferedImage img = new BufferedImage(512, (b.length * 2 + 63) / 64 * 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < b.length * 2; i++) {
            int gray = ((i % 2 == 0 ? b[i / 2] >> 4 : b[i / 2]) & 15) * 16 + 8;
            for (int p = 0; p < 64; p++) img.setRGB(i % 64 * 8 + p % 8, i / 64 * 8 + p / 8, gray * 0x10101);
        }
        ImageIO.write(img, "png", file);
    }

    private View menu(int tab, int group) {
        ListView lv = tab(tab).getView().findViewById(R.id.list_view);
        Wait.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        ListAdapter groups = lv.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() : lv.getAdapter();
        return groups.getView(group, null, lv);
    }

    /** The action of an open sheet, once shown: the main screen's own loads may open wait dialogs after it, so it need not be the latest. */
    private static View sheetAction(String title) {
        View[] action = {null};
        Wait.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> (action[0] = ShowRecordBaseTest.withText(d.getWindow().getDecorView(), title)) != null));
        return action[0];
    }

    /** Opens a module list from the work tab and taps one of its operations. */
    private ListActivity2 listOperation(String module, String operation) {
        ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, tap(menu(2, 0), module)).setup().get();
        Wait.until(() -> text(list.findViewById(R.id.operation_view), operation) != null);
        text(list.findViewById(R.id.operation_view), operation).performClick();
        return list;
    }

    private static String shown(Intent formIntent, String label) {
        FormActivity form = Robolectric.buildActivity(FormActivity.class, formIntent).setup().get();
        Wait.until(() -> form.getListAdapter() != null && form.getListAdapter().getItemCount() > 0);
        return FormActivityTest.row(form, label).getModel().getShowString();
    }

    @Test
    public void cardOfANewCompanyOpensTheNewCustomerForm() throws Exception {
        Intent camera = tap(menu(3, 0), "名片扫描");
        takePicture(main, camera, "赵敏", "市场总监", "远航物流有限公司", "手机 13700001111", "电话 021-55556666", "地址 上海市静安区南京西路1号");
        Intent form = ShowRecordBaseTest.waitStarted(main);
        assertEquals("customermadd", form.getStringExtra("VIEW_ID"));
        assertEquals("远航物流有限公司", shown(form, "客户名称"));
        assertEquals("021-55556666", shown(form, "电话"));
    }

    @Test
    public void updatingAStoredCustomerKeepsWhatTheCardLacks() throws Exception {
        Intent camera = tap(menu(3, 0), "名片扫描");
        takePicture(main, camera, "孙丽", "采购专员", "华东精密机械有限公司", "手机 13900000099"); // no phone or address line
        Intent similar = ShowRecordBaseTest.waitStarted(main);
        ListActivity2 pick = Robolectric.buildActivity(ListActivity2.class, similar).setup().get();
        ListView rows = pick.findViewById(R.id.list_view);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(main).receiveResult(similar, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        sheetAction("更新客户").performClick();
        Intent form = ShowRecordBaseTest.waitStarted(main);
        assertEquals("customermedit", form.getStringExtra("VIEW_ID"));
        JSONObject values = new JSONObject(form.getStringExtra("FORM_VALUES"));
        assertEquals("021-55550101", values.getString("phone"));
        assertEquals("浦东新区张江路88号", values.getString("address"));
    }

    @Test
    public void cardOfAStoredCustomerAddsAContactFromTheContactList() throws Exception {
        ListActivity2 list = listOperation("联系人", "名片扫描");
        takePicture(list, shadowOf(list).getNextStartedActivity(), "孙丽", "采购专员", "华东精密机械有限公司", "手机 13900000099");
        Intent similar = ShowRecordBaseTest.waitStarted(list);
        assertEquals("华东精密机械有限公司", new JSONObject(similar.getStringExtra("ENTER_SEARCH_PARAMETERS")).getString("searchValue"));
        ListActivity2 pick = Robolectric.buildActivity(ListActivity2.class, similar).setup().get();
        ListView rows = pick.findViewById(R.id.list_view);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(list).receiveResult(similar, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        Intent form = ShowRecordBaseTest.waitStarted(list);
        assertEquals("contactmadd", form.getStringExtra("VIEW_ID"));
        JSONObject values = new JSONObject(form.getStringExtra("FORM_VALUES"));
        assertEquals("孙丽", values.getString("name"));
        assertEquals("13900000099", values.getString("mobile1"));
        assertEquals("1", values.getJSONObject("customer").getString("id"));
    }

    @Test
    public void preciseScanOfANewCompanyOpensTheAddFormWithTheRecognisedValues() throws Exception {
        ListActivity2 list = listOperation("客户", "扫名片");
        sheetAction("拍照").performClick();
        takePicture(list, shadowOf(list).getNextStartedActivity(), "周杰", "总经理", "青松软件有限公司", "手机 13600002222", "地址 杭州市西湖区文三路9号");
        Intent form = ShowRecordBaseTest.waitStarted(list);
        assertEquals("customermadd", form.getStringExtra("VIEW_ID"));
        assertEquals("13600002222", new JSONObject(form.getStringExtra("FORM_VALUES")).getJSONObject("contact").getString("mobile1"));
        assertEquals("青松软件有限公司", shown(form, "客户名称"));
        assertEquals("杭州市西湖区文三路9号", shown(form, "详细地址"));
    }

    /** The contact form needs the contact metadata cached, as after a visit to the contact list. */
    private void cacheContactModule() {
        java.util.concurrent.atomic.AtomicBoolean cached = new java.util.concurrent.atomic.AtomicBoolean();
        com.talvidor.crmv.helper.ModuleHelper.INSTANCE.getModule(app, "contact", m -> { cached.set(true); return kotlin.Unit.INSTANCE; });
        Wait.until(cached::get);
    }

    @Test
    public void preciseScanOfAStoredCustomerOpensTheNewContactForm() throws Exception {
        cacheContactModule();
        ListActivity2 list = listOperation("客户", "扫名片");
        sheetAction("拍照").performClick();
        takePicture(list, shadowOf(list).getNextStartedActivity(), "孙丽", "采购专员", "华东精密机械有限公司", "手机 13900000099");
        Intent form = ShowRecordBaseTest.waitStarted(list);
        assertEquals("contact", form.getStringExtra("MODULE_ID"));
        assertEquals("contactMAdd", form.getStringExtra("VIEW_ID"));
    }

    /** Taps the work menu's quick OCR item (扫名片 the precise scan, 识别新增 an OCR add), takes the picture of a card with these lines, and gives the form that opens. */
    private Intent fromTheWorkMenu(String title, String... lines) throws Exception {
        View item = text(menu(2, 2), title);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        sheetAction("拍照").performClick();
        takePicture(main, shadowOf(main).getNextStartedActivity(), lines);
        return ShowRecordBaseTest.waitStarted(main);
    }

    @Test
    public void preciseScanFromTheWorkMenuOpensTheAddFormWithTheRecognisedValues() throws Exception {
        Intent form = fromTheWorkMenu("扫名片", "吴昊", "经理", "北辰电子有限公司", "电话 010-66667777");
        assertEquals("customermadd", form.getStringExtra("VIEW_ID"));
        assertEquals("010-66667777", shown(form, "电话"));
    }

    @Test
    public void ocrAddFromTheWorkMenuOpensItsAddFormWithTheRecognisedValues() throws Exception {
        Intent form = fromTheWorkMenu("识别新增", "冯涛", "经理", "东方仪器有限公司", "电话 021-77778888");
        assertEquals("customerMOcrAdd", form.getStringExtra("VIEW_ID"));
        assertEquals("东方仪器有限公司", shown(form, "客户名称"));
        assertEquals("021-77778888", shown(form, "电话"));
    }

    @Test
    public void preciseScanFromTheWorkMenuOfAStoredCustomerOpensTheNewContactForm() throws Exception {
        cacheContactModule();
        Intent form = fromTheWorkMenu("扫名片", "孙丽", "采购专员", "华东精密机械有限公司", "手机 13900000099", "邮箱 sunli@example.com");
        assertEquals("contactMAdd", form.getStringExtra("VIEW_ID"));
        JSONObject values = new JSONObject(form.getStringExtra("FORM_VALUES"));
        assertEquals("1", values.getJSONObject("customer").getString("id"));
        assertEquals("采购专员", values.getString("position"));
        assertEquals("sunli@example.com", values.getString("email"));
        assertEquals("13900000099", shown(form, "手机"));
    }

    @Test
    public void plainAddAfterAPreciseScanOfAStoredCustomerOpensEmpty() throws Exception {
        cacheContactModule();
        fromTheWorkMenu("扫名片", "孙丽", "采购专员", "华东精密机械有限公司", "手机 13900000099");
        assertEquals("", tap(menu(2, 2), "新增客户").getStringExtra("FORM_VALUES"));
    }

    @Test
    public void ocrAddFromTheAlbumOpensItsAddFormWithTheRecognisedValues() throws Exception {
        Intent album = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(album, gallery);
        ListActivity2 list = listOperation("客户", "识别新增");
        sheetAction("从相册选择").performClick();
        File picked = File.createTempFile("card", ".png");
        card(picked, "郑雪", "销售", "蓝海贸易有限公司", "电话 020-33334444");
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent form = ShowRecordBaseTest.waitStarted(list);
        assertEquals("customerMOcrAdd", form.getStringExtra("VIEW_ID"));
        assertEquals("蓝海贸易有限公司", shown(form, "客户名称"));
    }

    @Test
    public void ocrFieldOfAFormFillsTheFieldsItsRulesName() throws Exception {
        FormActivity form = FormActivityTest.open("customer", "customerMOcrAdd", 1, "{}");
        android.support.v7.widget.RecyclerView rows = form.findViewById(R.id.list_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 6000);
        com.talvidor.crmv.views.FormFieldViewNewImage card = null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof com.talvidor.crmv.views.FormFieldViewNewImage) card = (com.talvidor.crmv.views.FormFieldViewNewImage) rows.getChildAt(i);
        card.findViewById(R.id.title_text_view).performClick();
        FormActivityTest.choose("拍照");
        takePicture(form, shadowOf(form).getNextStartedActivity(), "钱进", "主管", "启明制药有限公司", "电话 0571-88889999");
        Wait.until(() -> "启明制药有限公司".equals(FormActivityTest.row(form, "客户名称").getModel().getShowString()));
        assertEquals("0571-88889999", FormActivityTest.row(form, "电话").getModel().getShowString());
        assertTrue(String.valueOf(card.getModel().getValue()).contains("upload\\/")); // the field keeps the uploaded picture
    }
}
