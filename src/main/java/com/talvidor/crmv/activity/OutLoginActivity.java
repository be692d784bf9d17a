/*
 * Adds this screen to the shared ExitAppUtils activity list on creation and removes it on destroy.
 * A second back press within two seconds finishes every listed activity and then this one.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.talvidor.crmv.R;
import com.talvidor.crmv.util.ExitAppUtils;

import java.util.List;

public class OutLoginActivity extends BaseActivity {
	private long backKeyDownTime=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outlogin);
		init();
	}
	public void init(){
		ExitAppUtils.getInstance().addActivity(this);
	}
	
	@Override
	public void onBackPressed() {
		// A zero time means no earlier press. Presses at t and t+1500 ms close everything, while
		// t+2500 ms only shows the toast again.
		if(backKeyDownTime==0||(System.currentTimeMillis()-backKeyDownTime)>2000){
			
			Toast.makeText(this, "再次点击关闭", Toast.LENGTH_SHORT).show();
			backKeyDownTime=System.currentTimeMillis();
		}else{
			backKeyDownTime=System.currentTimeMillis();
			List <Activity> activities= ExitAppUtils.getInstance().getmActivityList();
			for(Activity activity:activities){
				activity.finish();
			}
			this.finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ExitAppUtils.getInstance().delActivity(this);
	}

}
