/*
 * Verifies a mobile number with an image captcha and an SMS code, then opens
 * ResetPasswordActivity. verifyType picks the endpoints: 0, its starting value, uses mobileIsExist
 * and resetpwd, and any other value uses uniqueMobile and registerAuth. onButtonClick dispatches
 * on the view id. "Get code" chains three GET requests (number check, captcha check, send code)
 * and then starts a 60-second countdown on the button. OK chains the number check, the captcha
 * check and the reset/register call. Each request is sent only from the previous one's onSuccess,
 * so a failed check stops the chain with the server's "msg". The countdown shares count, handler
 * and countThread between a worker thread and the main thread, and onDestroy stops both.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 验证手机号码
 *
 */
@ContentView(R.layout.activity_verifymobile)
public class VerifyMobileActivity extends BaseActivity {
    @ViewInject(R.id.mobile)
    private EditText mobile;
    @ViewInject(R.id.captcha)
    private EditText captcha;
    @ViewInject(R.id.image_captcha)
    private ImageView image_captcha;
    @ViewInject(R.id.verify)
    private EditText verify;
    @ViewInject(R.id.getverify)
    private Button getverify;

    /**
     * Created in startCount, so it runs on the looper of the thread that called it; it redraws the
     * button label from count.
     */
    private Handler handler;
    /**
     * The countdown worker started by startCount, or null before the first countdown.
     */
    private Thread countThread;
    /**
     * Seconds left in the countdown; the worker decrements it and the handler reads it when
     * redrawing.
     */
    private int count;
    /**
     * Nothing in this class assigns it, so the number-exists and reset-password endpoints are the
     * ones used here.
     */
    private int verifyType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads a captcha image at start so one is visible before the user types.
        refreshCaptcha();
    }

    @Override
    public boolean haActionBar() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Interrupting makes the worker's sleep throw, and the worker returns without posting the
        // re-enable runnable.
        if (countThread != null) {
            countThread.interrupt();
        }
        if (handler != null) {
            // A null token removes every pending message and runnable, so no queued redraw or
            // re-enable touches the destroyed views.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public void onButtonClick(View view) {
        if (view.getId() == R.id.okbtn) {
            String phone = mobile.getText().toString();
            String captchaCode = captcha.getText().toString();
            String verify = this.verify.getText().toString();
            // Trimmed fields are checked in order (phone, captcha, code); only the first missing
            // one is reported, and no request is sent.
            if ("".equals(phone.trim())) {
                Global.showMessage(getString(R.string.phonenumberisempty));
            } else if ("".equals(captchaCode.trim())) {
                Global.showMessage(getString(R.string.captchaisempty));
            } else if ("".equals(verify.trim())) {
                Global.showMessage(getString(R.string.verifyisempty));
            } else {
                // Step one checks the number with name=mobile and param=<phone>.
                CommonRequestParams rp = new CommonRequestParams(verifyType == 0 ? UrlUtil.getUrl("mobileIsExist") : UrlUtil.getUrl("uniqueMobile"));
                rp.addQueryStringParameter("param", phone.trim());
                rp.addQueryStringParameter("name", "mobile");
                rp.addQueryStringParameter("isPhone", "true");
                x.http().get(rp, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            // A response without "success" throws JSONException, which is printed,
                            // and the chain stops with no message.
                            if (jo.getBoolean("success")) {
                                // Step two re-reads the captcha field when the response arrives,
                                // so the current text is sent, untrimmed.
                                CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("captchaValidate"));
                                String captchaCode = VerifyMobileActivity.this.captcha.getText().toString();
                                rp.addQueryStringParameter("name", "captcha");
                                rp.addQueryStringParameter("param", captchaCode);
                                rp.addQueryStringParameter("isPhone", "true");
                                x.http().get(rp, new Callback.CommonCallback<String>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        try {
                                            JSONObject jo = new JSONObject(result);
                                            // Only the status "y" counts as a passed captcha; any
                                            // other status shows the server's msg.
                                            if ("y".equals(jo.getString("status"))) {
                                                String phone = VerifyMobileActivity.this.mobile.getText().toString();
                                                String captcha = VerifyMobileActivity.this.captcha.getText().toString();
                                                String verify = VerifyMobileActivity.this.verify.getText().toString();
                                                // Step three re-reads and trims all three fields and
                                                // sends them together.
                                                CommonRequestParams rp = new CommonRequestParams(verifyType == 0 ? UrlUtil.getUrl("resetpwd") : UrlUtil.getUrl("registerAuth"));
                                                rp.addQueryStringParameter("mobile", phone.trim());
                                                rp.addQueryStringParameter("captcha", captcha.trim());
                                                rp.addQueryStringParameter("verify", verify.trim());
                                                rp.addQueryStringParameter("isPhone", "true");
                                                x.http().get(rp, new Callback.CommonCallback<String>() {
                                                    @Override
                                                    public void onSuccess(String result) {
                                                        try {
                                                            JSONObject jo = new JSONObject(result);
                                                            // On success, either verify type opens
                                                            // ResetPasswordActivity and finishes this screen; a
                                                            // false "success" shows msg instead.
                                                            if (verifyType == 0 && jo.getBoolean("success")) {
                                                                Intent intent = new Intent(VerifyMobileActivity.this, ResetPasswordActivity.class);
                                                                VerifyMobileActivity.this.startActivity(intent);
                                                                finish();
                                                            } else if (verifyType == 1 && jo.getBoolean("success")) {
                                                                Intent intent = new Intent(VerifyMobileActivity.this, ResetPasswordActivity.class);
                                                                VerifyMobileActivity.this.startActivity(intent);
                                                                finish();
                                                            } else {
                                                                Global.showMessage(jo.getString("msg"));
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    // A network failure at any step leaves the screen
                                                    // unchanged and shows no message.
                                                    @Override
                                                    public void onError(Throwable ex, boolean isOnCallback) {

                                                    }

                                                    @Override
                                                    public void onCancelled(Callback.CancelledException cex) {

                                                    }

                                                    @Override
                                                    public void onFinished() {

                                                    }
                                                });
                                            } else {
                                                Global.showMessage(jo.getString("msg"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable ex, boolean isOnCallback) {
                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException cex) {
                                    }

                                    @Override
                                    public void onFinished() {
                                    }
                                });
                            } else {
                                Global.showMessage(jo.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        } else if (view.getId() == R.id.image_captcha) {
            refreshCaptcha();
        } else if (view.getId() == R.id.backbtn) {
            finish();
        } else if (view.getId() == R.id.getverify) {
            // Same first two steps as OK, but the code field is not required because the code has
            // not been sent yet.
            String phone = mobile.getText().toString();
            String captchaCode = captcha.getText().toString();
            if ("".equals(phone.trim())) {
                Global.showMessage(getString(R.string.phonenumberisempty));
            } else if ("".equals(captchaCode.trim())) {
                Global.showMessage(getString(R.string.captchaisempty));
            } else {
                CommonRequestParams rp = new CommonRequestParams(verifyType == 0 ? UrlUtil.getUrl("mobileIsExist") : UrlUtil.getUrl("uniqueMobile"));
                rp.addQueryStringParameter("param", phone.trim());
                rp.addQueryStringParameter("name", "mobile");
                rp.addQueryStringParameter("isPhone", "true");
                x.http().get(rp, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            if (jo.getBoolean("success")) {
                                CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("captchaValidate"));
                                String captchaCode = VerifyMobileActivity.this.captcha.getText().toString();
                                rp.addQueryStringParameter("name", "captcha");
                                rp.addQueryStringParameter("param", captchaCode);
                                rp.addQueryStringParameter("isPhone", "true");
                                x.http().get(rp, new Callback.CommonCallback<String>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        try {
                                            JSONObject jo = new JSONObject(result);
                                            if ("y".equals(jo.getString("status"))) {
                                                String phone = VerifyMobileActivity.this.mobile.getText().toString();
                                                // Step three asks the server to send the SMS code
                                                // and passes only the trimmed phone.
                                                CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("getverify"));
                                                rp.addQueryStringParameter("mobile", phone.trim());
                                                x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {
                                                    @Override
                                                    public void onSuccess(JSONObject json, int resultCode, String result) {
                                                        // The countdown starts only from the onSuccess of
                                                        // the send-code listener, so a failed send leaves
                                                        // the button enabled.
                                                        startCount();
                                                    }

                                                    @Override
                                                    public void onError(int resultCode, String result) {

                                                    }

                                                    @Override
                                                    public void onCancelled(Callback.CancelledException cex) {

                                                    }

                                                    @Override
                                                    public void onFinished() {

                                                    }
                                                }, 0));
                                            } else {
                                                Global.showMessage(jo.getString("msg"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable ex, boolean isOnCallback) {

                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException cex) {

                                    }

                                    @Override
                                    public void onFinished() {

                                    }
                                });
                            } else {
                                Global.showMessage(jo.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }

        }
    }

    private void refreshCaptcha() {
        // The query value is the millisecond time string-joined with a random double, for example
        // "1000" + "512.3" giving "?math=1000512.3", so each load asks for a new URL and a new
        // captcha image.
        x.image().bind(image_captcha, UrlUtil.getUrl("captcha") + "?math=" + System.currentTimeMillis() + Math.random() * 1000);
    }

    /**
     * Returns at once if a countdown thread is still alive, so repeated successes cannot run two
     * countdowns or reset the count mid-run.
     */
    private void startCount() {
        if (countThread != null && countThread.isAlive()) {
            return;
        }
        // Each countdown restarts at 60 and keeps the button disabled until the worker's final
        // runnable re-enables it.
        count = 60;
        getverify.setEnabled(false);
        // A new handler replaces the old one on each start; onDestroy clears only the latest.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The label reads count when the message is handled; with count at 59 it shows the
                // getverify text followed by "(59秒)".
                getverify.setText(getString(R.string.getverify) + "(" + count + "秒)");
            }
        };
        countThread = new Thread() {
            @Override
            public void run() {
                // One decrement per second, 60 in all, and each one posts a redraw. An interrupted
                // sleep ends the thread.
                while (count > 0) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    count--;
                    // count is decremented before sending, so the first redraw shows 59 and the
                    // last shows 0 before the label is reset.
                    handler.sendEmptyMessage(0);
                }
                // 倒计时结束后在主线程恢复按钮
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getverify.setEnabled(true);
                        getverify.setText(getString(R.string.getverify));
                    }
                });
                // This Thread was built without a Runnable, so Thread.run has no target to call
                // and does nothing here.
                super.run();
            }
        };
        countThread.start();
    }
}
