package com.talvidor.crmv.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;

import org.linphone.core.LinphoneCall;
import org.linphone.mediastream.Log;
import org.linphone.LinphoneDevice;
import org.linphone.LinphoneManager;

/**
 * Handles both incoming and outgoing calls. It receives call state changes while registered with
 * LinphoneDevice, and unregisters in onDestroy.
 */
public class CallActivity extends Activity implements LinphoneManager.LinphoneCallStateChangedListener{
	private FrameLayout callin;

	private TextView callinsip;
	private TextView sip;
	private TextView time;

	private ImageView hangUp_call;
	private ImageView answer_call;
	private ImageView decline_call;
	private ImageView jingyin;
	private ImageView mianti;
	
	private ImageView one;
	private ImageView tow;
	private ImageView three;
	private ImageView four;
	private ImageView five;
	private ImageView six;
	private ImageView seven;
	private ImageView eight;
	private ImageView nine;
	private ImageView star;
	private ImageView zero;
	private ImageView jing;
private String phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callin);
		
		initview();
		initviewnumber();
		initData();
		// Registered after the views exist, because state callbacks touch callin and time.
		LinphoneDevice.setcallstate(this);
		// 设置使屏幕不锁屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	private void initData() {
		// A missing "phone" extra means an incoming call, whose number comes from LinphoneDevice.
		if (getIntent().getStringExtra("phone") == null) {
			callin.setVisibility(View.VISIBLE);
			phone = LinphoneDevice.getCallInsip();
			callinsip.setText(phone);
		} else {
			callin.setVisibility(View.GONE);
			String phone = getIntent().getStringExtra("phone");
			// The prefix applies only to numbers longer than 5 characters. It is skipped when
			// empty or the literal "null". With prefix "9", "12345678" dials "912345678".
			if (phone.length() > 5
					&& !TextUtils.isEmpty(Global.CALLPREFIX)
					&& !"null".equals(Global.CALLPREFIX)) {
				phone = Global.CALLPREFIX + phone;
			}
			LinphoneDevice.creatCallout(phone);
			// The screen shows the number without the prefix.
			sip.setText(getIntent().getStringExtra("phone"));
		}

	}

	private void initviewnumber() {
		
		one = (ImageView) findViewById(R.id.one);
		tow = (ImageView) findViewById(R.id.tow);
		three = (ImageView) findViewById(R.id.three);
		four = (ImageView) findViewById(R.id.four);
		five = (ImageView) findViewById(R.id.five);
		six = (ImageView) findViewById(R.id.six);
		seven = (ImageView) findViewById(R.id.seven);
		eight = (ImageView) findViewById(R.id.eight);
		nine = (ImageView) findViewById(R.id.nine);
		zero = (ImageView) findViewById(R.id.zero);
		star = (ImageView) findViewById(R.id.star);
		jing = (ImageView) findViewById(R.id.jing);
		one.setOnClickListener(listener);
		tow.setOnClickListener(listener);
		three.setOnClickListener(listener);
		four.setOnClickListener(listener);
		five.setOnClickListener(listener);
		six.setOnClickListener(listener);
		seven.setOnClickListener(listener);
		eight.setOnClickListener(listener);
		nine.setOnClickListener(listener);
		zero.setOnClickListener(listener);
		star.setOnClickListener(listener);
		jing.setOnClickListener(listener);
	}

	private void initview() {
		callin = (FrameLayout) findViewById(R.id.callin);
		callinsip = (TextView) callin.findViewById(R.id.callinsip);
		callin.setVisibility(View.VISIBLE);
		sip = (TextView) findViewById(R.id.sip);
		time = (TextView) findViewById(R.id.time);
		hangUp_call = (ImageView) findViewById(R.id.hangUp_call);
		decline_call = (ImageView) findViewById(R.id.decline_call);
		answer_call = (ImageView) findViewById(R.id.answer_call);
		jingyin = (ImageView) findViewById(R.id.jingyin);
		mianti = (ImageView) findViewById(R.id.mianti);
		jingyin.setOnClickListener(clickListener);
		mianti.setOnClickListener(clickListener);
		hangUp_call.setOnClickListener(clickListener);
		answer_call.setOnClickListener(clickListener);
		decline_call.setOnClickListener(clickListener);
	}

	/**
	 * Decline and hang-up stop the timer before finishing, so r no longer reposts itself.
	 */
	private View.OnClickListener clickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.answer_call:
				LinphoneDevice.answer(CallActivity.this);
				callin.setVisibility(View.GONE);
				break;

			case R.id.decline_call:
				handler.removeCallbacks(r);
				LinphoneDevice.decline();
				finish();
				break;
			case R.id.hangUp_call:
				handler.removeCallbacks(r);
				LinphoneDevice.hangUp();
				finish();
				break;
			case R.id.jingyin:
				// Toggles the mic mute state and swaps the icon to match the new state.
				if (LinphoneDevice.isMuteMic()) {
					LinphoneDevice.muteMic(false);
					jingyin.setImageResource(R.mipmap.dialphone_mute_highl);
				}else{
					LinphoneDevice.muteMic(true);
					jingyin.setImageResource(R.mipmap.dialphone_mute_normal);
				}
				break;
			case R.id.mianti:
				boolean speakerOn = LinphoneDevice.isOpenSpeaker(CallActivity.this);
				if (!speakerOn) {
					LinphoneDevice.OpenOrCloseSpeaker(CallActivity.this, true);
					mianti.setImageResource(R.mipmap.dialphone_handsfree_normal);
				}else{
					LinphoneDevice.OpenOrCloseSpeaker(CallActivity.this, false);
					mianti.setImageResource(R.mipmap.dialphone_handsfree_high);
				}
				break;

			default:
				break;
			}

		}
	};
	/**
	 * Each keypad key sends its DTMF tone to the active call.
	 */
	private View.OnClickListener listener= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.one:
				LinphoneDevice.sendDtmf('1');
				break;
			case R.id.tow:
				LinphoneDevice.sendDtmf('2');
				break;
			case R.id.three:
				LinphoneDevice.sendDtmf('3');
				break;
			case R.id.four:
				LinphoneDevice.sendDtmf('4');
				break;
			case R.id.five:
				LinphoneDevice.sendDtmf('5');
				break;
			case R.id.six:
				LinphoneDevice.sendDtmf('6');
				break;
			case R.id.seven:	
				LinphoneDevice.sendDtmf('7');
				break;
			case R.id.eight:
				LinphoneDevice.sendDtmf('8');
				break;
			case R.id.nine:
				LinphoneDevice.sendDtmf('9');
				break;
			case R.id.zero:
				LinphoneDevice.sendDtmf('0');
				break;
			case R.id.star:
				LinphoneDevice.sendDtmf('*');
				break;
			case R.id.jing:
				LinphoneDevice.sendDtmf('#');
				break;

			default:
				break;
			}
			
		}
	};

	/**
	 * Elapsed call seconds, advanced by r once per tick.
	 */
	private int times;
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				time.setText( formatTime(times));
				break;

			default:
				break;
			}
			
		}
		
	};
	/**
	 * Reposts itself every 1000 ms until removeCallbacks(r) is called, so it must be removed
	 * whenever the call ends.
	 */
	private Runnable r=new Runnable() {

		@Override
		public void run() {
			times++;
			handler.sendEmptyMessage(1);
			handler.postDelayed(r, 1000);
		
		}
	};

	@Override
	public void state(LinphoneCall.State state, String message) {
		Log.i("sipactivity call state"+state);
		if (state==LinphoneCall.State.OutgoingRinging) {
			callin.setVisibility(View.GONE);
		}
		if (state==LinphoneCall.State.Connected) {
			Log.i( "sipactivity 已建立通话连接"+state);
		}
		if (state == LinphoneCall.State.StreamsRunning) {
			Log.i("sipactivity 开始通话:"+state);
			// Timing starts when media streams run, not at connection.
			handler.removeCallbacks(r);
			handler.postDelayed(r,0);
			if (callin.getVisibility() == View.VISIBLE) {
				callin.setVisibility(View.GONE);
			}
		}
		// Any of these three states closes the screen. More than one can be reported for one call,
		// so the isFinishing check keeps finish from running twice.
		if (state == LinphoneCall.State.CallEnd
				|| state == LinphoneCall.State.CallReleased
				|| state == LinphoneCall.State.Error) {
			Log.i( "sipactivity 通话结束"+state);
			time.setText("通话结束");
			new Thread( new  Runnable(){
				@Override
				public void run() {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
			handler.removeCallbacks(r);
			Log.i( "sipactivity 通话结束1"+state);
			if( !isFinishing() ) {
				finish();
				setResult(RESULT_CANCELED,null);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(r);
		LinphoneDevice.setcallstate(null);
	}
	/***
	 * 该方法用于格式化时间，得到类似这样的格式：01：20：30
	 * 
	 * @param time
	 * @return
	 ***/
	public String formatTime(int time){
		int minutes=time%3600/60;//分
		int seconds=time%60;//秒
		int hours=time/3600;//小时
		String str="";
		if(hours<10){
		if(minutes<10){
		if(seconds<10){
		str="0"+hours+"："+"0"+minutes+"："+"0"+seconds;
		}else{
			str="0"+hours+"："+"0"+minutes+"："+seconds;
		}
		}else{
			if(seconds<10){
				str="0"+hours+"："+minutes+"："+"0"+seconds;
			}else{//例如：00：01：20
				str="0"+hours+"："+minutes+"："+seconds;
			}
		}
		}else{
			if(minutes<10){
				if(seconds<10){
					str=hours+"："+"0"+minutes+"："+"0"+seconds;	
					}else{
						str=hours+"："+"0"+minutes+"："+seconds;
					}	
			}else{
				if(seconds<10){
					str=hours+"："+minutes+"："+"0"+seconds;
				}else{
					str=hours+"："+minutes+"："+seconds;
				}
			}
		}
		return str;
	}
	@Override
	public Resources getResources() {
		//字体不随着系统的设置而改变
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
}
