/*
 * Handles login with an experience (demo) account. On start, the screen fills in saved demo
 * credentials. A link dials a fixed service number once the CALL_PHONE permission is granted,
 * using request code 10010 and an overlay shown while the request is pending. The login button
 * checks the input, then POSTs account, password, a login kind and device details to a demo login
 * endpoint. On success, it switches UrlHelper to a cloud service address, saves the credentials
 * and opens ExperienceLoginActivity. The activity adds itself to ExitAppUtils in onCreate and
 * removes itself in onDestroy.
 */
package com.talvidor.crmv.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.helper.DeviceHelper;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.util.ExitAppUtils;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 功能：体验账号登录的action
 */

@ContentView(R.layout.activity_demo)
public class DemoActivity extends AppCompatActivity {
    @ViewInject(R.id.demo_toolbar)
    private Toolbar toolBar;

    /**
     * Overlay shown while the CALL_PHONE request is pending; it is hidden again when the result
     * arrives.
     */
    @ViewInject(R.id.tanchaun)
    private RelativeLayout tanchuan;

    @ViewInject(R.id.demo_login_username)
    private EditText userName;
    @ViewInject(R.id.demo_login_password)
    private EditText passWord;

    @ViewInject(R.id.login_loginbtn)
    private Button loginBtn;

    @ViewInject(R.id.test_tv)
    private TextView call;

    /**
     * Created fresh on each login attempt and dismissed in the response callback.
     */
    private ProgressDialog progressDialog;

    /**
     * Dialed through a tel: URI in callPhone.
     */
    public final static String phoneNumber = "4000000000";

    /**
     * Despite its name, this launches DemoActivity from the given activity and returns nothing.
     */
    public static void getInstance(Activity activity) {
        Intent intent = new Intent(activity, DemoActivity.class);
        activity.startActivity(intent);
    }


    @Override
    public void onRequestPermissionsResult(int requsetCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requsetCode, permissions, grantResults);
        switch (requsetCode) {
            // Must match the code used in request_permission. An empty grantResults, as when the
            // request is interrupted, is treated as a refusal.
            case 10010:
                tanchuan.setVisibility(View.GONE);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone();
                } else {
                    Global.showMessage("您拒绝了拨打电话的权限");
                }
                break;
            default:
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before injection inflates the layout.
        initSystemBar(this);
        x.view().inject(this);
        // Paired with delActivity in onDestroy.
        ExitAppUtils.getInstance().addActivity(this);
        initViews();
        initListener();
    }

    /**
     * On API 19 and later, the translucent-status flag is ORed in so the other window flags are
     * kept. The tint manager then colors the status bar with gray_bg_primary.
     */
    public static void initSystemBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(layoutParams);
        }

        SystemBarTintManager mTintManager = new SystemBarTintManager(activity);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setNavigationBarTintEnabled(true);
        mTintManager.setStatusBarTintResource(R.color.gray_bg_primary);
    }

    private void initViews() {
        setSupportActionBar(toolBar);
        // The title is hidden, and the up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // If no credentials were saved, the fields stay empty. If a key is missing, toString
            // throws, the exception is caught and printed, and any field already filled stays as
            // it is.
            Map params = SharedPreferencesHelper.INSTANCE.getExperienceLoginParam(this);
            if(params!= null){
                userName.setText(params.get("userId").toString());
                passWord.setText(params.get("password").toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen; the event is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void request_permission() {
        // When permission is missing, the overlay is shown and the system is asked. When it is
        // already granted, the call starts right away.
        if (PermissionChecker.checkSelfPermission(DemoActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            tanchuan.setVisibility(View.VISIBLE);
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 10010);
        } else {
            callPhone();
        }

    }

    private void callPhone() {
        Intent intent = new Intent();
        // ACTION_CALL places the call without going through the dialer, which is why CALL_PHONE is
        // requested first.
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    private void initListener() {
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                request_permission();
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declared final because the response callback uses them again to save the
                // credentials.
                final String account = userName.getText().toString();
                final String password = passWord.getText().toString();
                // The account is checked before the password, so only one message is shown per
                // tap.
                if(TextUtils.isEmpty(account)){
                    Global.showMessage("请输入账号");
                }else if(TextUtils.isEmpty(password)){
                    Global.showMessage("请输入密码");
                }else {
                    progressDialog = new ProgressDialog(DemoActivity.this);
                    progressDialog.setMessage("正在登陆...");
                    progressDialog.show();
                    Map<String, String> params = new HashMap<>();
                    params.put("userId", account);
                    params.put("password", password);
                    // Keys and values are sent exactly as the login endpoint receives them. The
                    // device id and model come from DeviceHelper.
                    params.put("loginKind", "2");
                    params.put("clentType", "android");
                    params.put("macAddress", DeviceHelper.INSTANCE.getUniqueIndication(getContentResolver()));
                    params.put("phoneModel", DeviceHelper.INSTANCE.getDeviceModel());
                    HttpRequestHelper.INSTANCE.requestOfPost("https://demo-login.example/user/login", params, new Function2<Boolean, JSONObject, Unit>() {
                        @Override
                        public Unit invoke(Boolean isSuccess, JSONObject response) {
                            // The dialog is dismissed on both outcomes before the result is
                            // handled.
                            if(progressDialog != null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                            // Login counts as successful only when the request itself succeeded
                            // and the response's "success" field is true.
                            if (isSuccess && JSONHelper.INSTANCE.parseBoolean(response, "success")) {
                               // The global service address is switched first, so requests made
                               // from ExperienceLoginActivity go to the cloud service.
                               UrlHelper.INSTANCE.setServiceAddress("https://cloud-service.example/");
                                Map<String,String> loginParams = new HashMap<>();
                                loginParams.put("userId",account);
                                loginParams.put("password",password);
                                // Saved here so that initViews fills in the same credentials the
                                // next time this screen opens.
                                SharedPreferencesHelper.INSTANCE.putExperienceLoginParam(DemoActivity.this,loginParams);

                                Intent intent = new Intent(DemoActivity.this, ExperienceLoginActivity.class);
                                startActivity(intent);
                            }else {
                                String msg = JSONHelper.INSTANCE.parseString(response,"msg");
                                // An empty server message falls back to the localized generic
                                // failure text.
                                Global.showMessage(msg.isEmpty() ? LanguagesHelper.INSTANCE.getErrorRequestDataFailure() : msg);
                            }
                            // null stands in for the Unit value that the Kotlin function type
                            // requires.
                            return null;
                        }
                    });
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExitAppUtils.getInstance().delActivity(this);
    }
}
