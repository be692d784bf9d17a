// Stand-in for the xinlan image editor's EditImageActivity (an editing renderer): nothing is edited
// here. The image "file_path" is saved unchanged to "extra_output" and that path is returned as
// RESULT_OK under "extra_output"; if it cannot be saved, RESULT_CANCELED.
package com.xinlan.imageeditlibrary.editimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class EditImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String in = getIntent().getStringExtra("file_path"), out = getIntent().getStringExtra("extra_output");
        if (out == null) out = in;
        try {
            if (!out.equals(in)) Files.copy(Paths.get(in), Paths.get(out), StandardCopyOption.REPLACE_EXISTING);
            setResult(RESULT_OK, new Intent().putExtra("extra_output", out));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
