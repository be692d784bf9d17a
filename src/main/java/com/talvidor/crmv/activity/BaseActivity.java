package com.talvidor.crmv.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

/**
 * Base of the legacy screens (framework Activity with its action bar): sets the @ContentView layout and
 * @ViewInject fields, shows a back button in the action bar when haActionBar(), and keeps the content
 * view and the progress dialog the screens share.
 */
public class BaseActivity extends Activity {
    protected View contentView;
    protected ProgressDialog progressDialog;

    /** True for screens whose action bar has a back button. */
    public boolean haActionBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        if (haActionBar() && getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
