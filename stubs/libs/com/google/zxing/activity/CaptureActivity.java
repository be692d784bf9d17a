// Stand-in for the zxing capture module's CaptureActivity (camera scanner): there is no camera here.
// It returns at once the text it is given as scanned: the intent extra "result", else the system
// property stub.scan.result, as RESULT_OK with extra "result"; with neither, RESULT_CANCELED.
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra("result");
        if (text == null) text = System.getProperty("stub.scan.result");
        if (text != null) setResult(RESULT_OK, new Intent().putExtra("result", text));
        else setResult(RESULT_CANCELED);
        finish();
    }
}
