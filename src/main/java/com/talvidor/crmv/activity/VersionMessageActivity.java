/*
 * Shows the app's version and offers two actions: a contact row that opens a confirmation action
 * sheet before placing a phone call, and an update row that hands off to AppUtil.updateApp. The
 * layout comes from the ContentView annotation, and versionText is injected from that layout. Both
 * must be in place by the time onCreate reads them, after super.onCreate.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.util.AppUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import zhangphil.iosdialog.widget.ActionSheetDialog;

@ContentView(R.layout.activity_version)
public class VersionMessageActivity extends BaseActivity {

    /**
     * Returns true from the BaseActivity hook haActionBar; onCreate below then sets the title on
     * that action bar.
     */
    @Override
    public boolean haActionBar() {
        return true;
    }

    private
    @ViewInject(R.id.aboutus_versiontext)
    TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.version_name));
        // The label is the localized prefix followed directly by the version string from AppUtil;
        // no separator is added here.
        versionText.setText(getString(R.string.versiontext) + AppUtil.getCurrentAppVersion());
        View contactChoose = findViewById(R.id.contact_us);
        contactChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ActionSheetDialog(VersionMessageActivity.this)
                        .builder()
                        .setTitle("确定要拨打电话？")
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("拨打电话", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                //创建打电话的意图
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_CALL);
                                // ACTION_CALL places the call at once rather than opening the
                                // dialer, so the action sheet is the only confirmation step. The
                                // which index is ignored because the sheet has a single item.
                                intent.setData(Uri.parse("tel:4000000000"));
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        });
        View customerChoose = findViewById(R.id.version_update);
        customerChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.updateApp(VersionMessageActivity.this, true);
            }
        });
    }
}
