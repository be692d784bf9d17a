package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talvidor.crmv.views.CustomSignatureView;

import org.json.JSONArray;
import org.json.JSONException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The hand-written signature of a sign field: on confirm the picture's path goes back as "path". */
public class SignatureActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomSignatureView signatureView = new CustomSignatureView(this);
        setContentView(signatureView);
        signatureView.bindSubmitSignature(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String files) {
                try {
                    setResult(RESULT_OK, new Intent().putExtra("path", new JSONArray(files).getJSONObject(0).getString("localPath")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
                return Unit.INSTANCE;
            }
        });
    }
}
