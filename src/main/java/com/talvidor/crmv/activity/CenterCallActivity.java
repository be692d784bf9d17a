/*
 * Shows a four-tab call screen in which four radio buttons pick which of four fragments appears in
 * one shared container. onCreate sets the layout, builds the fragment list, adds the first
 * fragment, finds the buttons and then gives them all this activity as their shared check
 * listener. When a button becomes checked, every button is cleared, the chosen one is checked
 * again, and one transaction adds the chosen fragment if needed, shows it and hides the other
 * three. The action bar home button closes the screen, and every resource lookup is forced back to
 * the default configuration.
 */
package com.talvidor.crmv.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvidor.crmv.R;
import com.talvidor.crmv.fragment.CallFragment;
import com.talvidor.crmv.fragment.CallInFragment;
import com.talvidor.crmv.fragment.CallOutFragment;
import com.talvidor.crmv.fragment.MissCallFragment;

import java.util.ArrayList;
import java.util.List;

public class CenterCallActivity extends Activity implements CompoundButton.OnCheckedChangeListener{

	private FragmentTransaction fragmentTransaction;
	private RadioButton mBtnFirst;
	private RadioButton mBtnSecond;
	private RadioButton mBtnThird;
	private RadioButton mBtnForth;
	private RadioGroup radioGroup;
	
	/**
	 * Index order matters: 0 to 3 match the first to fourth buttons in onCheckedChanged. The
	 * fragments are created once and reused, so each keeps its state across tab switches.
	 */
	private List<Fragment> mFragments=new ArrayList<Fragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_centercall);
		// initViews must run first because it assigns the button fields that initListener
		// dereferences.
		initViews();
		initListener();
	}
	private void initListener() {
		mBtnFirst.setOnCheckedChangeListener(this);
		mBtnSecond.setOnCheckedChangeListener(this);
		mBtnThird.setOnCheckedChangeListener(this);
		mBtnForth.setOnCheckedChangeListener(this);
		
	}
	private void initViews() {
		getActionBar().setTitle("呼叫中心");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		mFragments.add(new MissCallFragment());
		mFragments.add(new CallInFragment());
		mFragments.add(new CallOutFragment());
		mFragments.add(new CallFragment());
		fragmentTransaction=getFragmentManager().beginTransaction();
		// Only the first fragment is added at startup; the other three are added the first time
		// their tab is picked.
		fragmentTransaction.add(R.id.centercall_fragment, mFragments.get(0)).commitAllowingStateLoss();
		
		radioGroup=(RadioGroup) findViewById(R.id.rg_tab);
		mBtnFirst=(RadioButton) radioGroup.findViewById(R.id.centercall_firstbutton);
		// This check happens before initListener attaches the listener, so no onCheckedChanged
		// fires and the fragment added above is not added a second time.
		mBtnFirst.setChecked(true);
		mBtnSecond=(RadioButton) radioGroup.findViewById(R.id.centercall_secondbutton);
		mBtnThird=(RadioButton) radioGroup.findViewById(R.id.centercall_thirdbutton);
		mBtnForth=(RadioButton) radioGroup.findViewById(R.id.centercall_forthbutton);
		
	}
	public void resetButton(){
        // Every child of rg_tab is cast to RadioButton, so any other kind of child view would
        // throw ClassCastException.
        for (int i = 0; i < radioGroup.getChildCount(); i++)
            ((RadioButton) radioGroup.getChildAt(i)).setChecked(false);
    }
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Fragment fragment;
		if(isChecked){
			// resetButton also clears the button that was just checked, which is why it is checked
			// again on the next lines.
			resetButton();
			RadioButton rb=(RadioButton) buttonView;
			rb.setChecked(true);
			FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
			// The four cases differ only in the list index they pick.
			switch(buttonView.getId()){
			case R.id.centercall_firstbutton:
				fragment=mFragments.get(0);
				// The isAdded guard keeps a fragment from being added to the container twice after
				// its first selection.
				if(!fragment.isAdded()){
					fragmentTransaction.add(R.id.centercall_fragment, fragment);
				}
				// Showing and hiding instead of replacing keeps the views of the other fragments
				// alive.
				for(Fragment fragments:mFragments){
					if(fragments==fragment){
						fragmentTransaction.show(fragments);
					}else{
						fragmentTransaction.hide(fragments);
					}
				}
				// commitAllowingStateLoss does not throw if the activity state is already saved,
				// but the change can then be lost on restore.
				fragmentTransaction.commitAllowingStateLoss();
				break;
			case R.id.centercall_secondbutton:
				fragment=mFragments.get(1);
				if(!fragment.isAdded()){
					fragmentTransaction.add(R.id.centercall_fragment, fragment);
				}
				for(Fragment fragments:mFragments){
					if(fragments==fragment){
						fragmentTransaction.show(fragments);
					}else{
						fragmentTransaction.hide(fragments);
					}
				}
				fragmentTransaction.commitAllowingStateLoss();
				break;
			case R.id.centercall_thirdbutton:
				fragment=mFragments.get(2);
				if(!fragment.isAdded()){
					fragmentTransaction.add(R.id.centercall_fragment, fragment);
				}
				for(Fragment fragments:mFragments){
					if(fragments==fragment){
						fragmentTransaction.show(fragments);
					}else{
						fragmentTransaction.hide(fragments);
					}
				}
				fragmentTransaction.commitAllowingStateLoss();
				break;
			case R.id.centercall_forthbutton:
				fragment=mFragments.get(3);
				if(!fragment.isAdded()){
					fragmentTransaction.add(R.id.centercall_fragment, fragment);
				}
				for(Fragment fragments:mFragments){
					if(fragments==fragment){
						fragmentTransaction.show(fragments);
					}else{
						fragmentTransaction.hide(fragments);
					}
				}
				fragmentTransaction.commitAllowingStateLoss();
				break;
			}
		}
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	// 使用默认配置，忽略系统字体缩放等设置
	@SuppressLint("NewApi")
	@Override
	public Resources getResources() {
		// This runs on every getResources call and applies a fresh default Configuration to the
		// returned Resources object before handing it back.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
}
