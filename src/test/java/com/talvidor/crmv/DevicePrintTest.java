package com.talvidor.crmv;

import static org.junit.Assert.assertTrue;

import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.helper.LoginHelper;
import com.example.lc_print_sdk.PrintUtil;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The work-order slip (remaintainordermdshk 打印): repair task by number, the two signatures, then the printer. */
@Config(qualifiers = "w360dp-h2000dp")
public class DevicePrintTest extends ShowRecordBaseTest {

    /** Uploads a signature the way the signing pad leaves it on the server; returns the stored file name. */
    private String upload(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "base/uploadFile?authToken="
                + LoginHelper.INSTANCE.getAccountModel().getAuthToken()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream o = c.getOutputStream()) {
            o.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: image/png\r\n\r\nsign\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("serverFile");
    }

    /** Support menu 维修单, the order's row, its 维修单审核 operation: the slip form, with the work-order number typed in. */
    private FormActivity typeOrder(String decode) {
        com.talvidor.crmv.activity.ShowRecordActivity show = openFromMenu("维修单", "DEV-003");
        operate(show, "维修单审核");
        FormActivity form = org.robolectric.Robolectric.buildActivity(FormActivity.class, waitStarted(show)).setup().get();
        Wait.until(() -> form.getListAdapter() != null && form.getListAdapter().getItemCount() > 0);
        FormActivityTest.type(form, "工单号", decode);
        return form;
    }

    @Test
    public void signedOrderGoesToThePrinter() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("id", 61);
        p.put("extendDocFile2", "[{\"name\": \"" + upload("customer.png") + "\"}]");
        p.put("extendDocFile3", "[{\"name\": \"" + upload("service.png") + "\"}]");
        ServerRoundTripTest.post(server.url() + "remaintainOrder/update", p);
        FormActivity form = typeOrder("WX-0083");
        // the form is the printer's listener; a listener that notes the answer and hands it on to the form stands in its place
        AtomicInteger answer = new AtomicInteger();
        PrintUtil.setPrintEventListener(new PrintUtil.PrinterBinderListener() {
            @Override public void onPrintCallback(int code) { answer.set(code); form.onPrintCallback(code); }
            @Override public void onVersion(String version) { form.onVersion(version); }
        });
        form.findViewById(R.id.dayinBtn).performClick();
        // the printer stand-in answers that no printer is there once the slip with both signatures is sent
        Wait.until(() -> answer.get() == PrintUtil.NO_PRINTER);
    }

    @Test
    public void unsignedOrUnknownOrdersAreNotPrinted() {
        typeOrder("WX-0083").findViewById(R.id.dayinBtn).performClick();
        waitToast("未获取到客户签名");
        typeOrder("WX-0082").findViewById(R.id.dayinBtn).performClick();
        waitToast("您输入的工单号无效,请输入正确的工单号");
        typeOrder("WX-9999").findViewById(R.id.dayinBtn).performClick();
        waitToast("未查询到此工单号");
    }
}
