/*
 * Wraps the Linphone SIP stack in static calls for starting the service, registering an account,
 * choosing a codec, and placing, answering, declining and ending calls, plus DTMF, mute and
 * speaker control. Most methods go straight to LinphoneManager.getLc(), so the manager must
 * already exist when they run. Only sipState checks for that first. The speaker methods keep the
 * voice-call volume in currVolume between an open and the following close.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;

/**
 * Static entry points over LinphoneManager's LinphoneCore. mCall holds the incoming call chosen in
 * answer, and is shared with decline and hangUp.
 */
public class LinphoneDevice {
	/** * 判断sdk是否初始化 */
	public static boolean isinitSdk() {
		return org.linphone.LinphoneManager.isInstanciated();
	}

	/**
	 * * 启动SDK
	 * 
	 * @param context
	 *            上下文
	 */
	public static void initSdk(Context context) {
		org.linphone.mediastream.Log.i("linphonedevice initsdk");
		context.startService(new Intent(context, LinphoneService.class));
	}

	/**
	 * * 进行注册
	 * 
	 * @param account
	 *            sip账号
	 * @param password
	 *            sip密码
	 * @param domin
	 *            服务器ip
	 */
	public static void registerSip(String account, String password, String domin) {
		LinphoneManager.getInstance().deleteOldAccount();
		LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(
				LinphoneManager.getLc());
		builder.setDomain(domin).setPassword(password).setUsername(account);
		try {
			builder.saveNewAccount();
		} catch (LinphoneCoreException e) {
			// A failed save is only printed, and the caller gets no signal. sipState is the way to
			// see whether registration took effect.
			e.printStackTrace();
		}
	}

	/*
	 * * 设置选择声音编码
	 * 
	 * @param encode 声音编码 可选 PCMA:G.711 a-law, PCMU:G.711 u-law, SPEEX:Wideband
	 * 16KHz sampling rate
	 */
	public static void setVoiceCode(String encode) {
		LinphoneCore lc = LinphoneManager.getLc();
		// Turns on the codec whose MIME equals encode exactly (case-sensitive) and turns off every
		// other one. A name that matches no codec leaves all audio codecs off. encode must be
		// non-null whenever at least one codec exists.
		for (PayloadType pt : LinphoneManager.getLc()
				.getAudioCodecs()) {
			// The try sits inside the loop, so one codec that throws does not stop the rest from
			// being set.
			try {
				if (encode.equals(pt.getMime())) {
					if (!lc.isPayloadTypeEnabled(pt)) {
						lc.enablePayloadType(pt, true);
					}
				} else {
					lc.enablePayloadType(pt, false);
				}
			} catch (LinphoneCoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * * 设置通话界面
	 * 
	 * @param activity : 通话界面
	 */
	public static void setInCallActivity(Class<? extends Activity> activity) {
		LinphoneService.instance().setActivityToLaunchOnIncomingReceived(activity);
	}
	
	/**
	 * * 发送拨号键盘的值
	 * 
	 * @param number
	 *            输入值
	 */
	public static void sendDtmf(char number) {
		LinphoneCore lc = LinphoneManager.getLc();
		// Any tone still playing is stopped first. The digit is sent only while a call is in
		// progress; otherwise only the stop happens.
		lc.stopDtmf();
		if (lc.isIncall()) {
			lc.sendDtmf(number);
		}
	}

	/**
	 * * 创建呼叫 number : 呼叫账号
	 */
	public static void creatCallout(String number) {
		LinphoneManager.getInstance().newOutgoingCall(number, number);
	}

	/**
	 * 挂断通话
	 */
	public static void hangUp() {
		LinphoneCore lc = LinphoneManager.getLc();
		// Tries the current call first, then the conference, then all calls. Clearing mCall
		// afterwards makes the next decline search for an incoming call again.
		LinphoneCall currentCall = lc.getCurrentCall();
		if (currentCall != null) {
			lc.terminateCall(currentCall);
		} else if (lc.isInConference()) {
			lc.terminateConference();
		} else {
			lc.terminateAllCalls();
		}

		mCall = null;
	}

	private static LinphoneCall mCall;

	/**
	 * 拒绝接听
	 */
	public static void decline() {
		// The stored call is used only while it is still incoming; otherwise the first incoming
		// call is looked up. With none found, decline ends every call.
		if (mCall == null || mCall.getState() != LinphoneCall.State.IncomingReceived) {
			mCall = null;
			for (LinphoneCall call : LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc())) {
				if (LinphoneCall.State.IncomingReceived == call.getState()) {
					mCall = call;
					break;
				}
			}
		}
		if (mCall != null) {
			LinphoneManager.getLc().terminateCall(mCall);
			mCall = null;
		} else {
			LinphoneManager.getLc().terminateAllCalls();
		}
	}

	/**
	 * 接听
	 */
	public static void answer(Context mContext) {

		List<LinphoneCall> calls = LinphoneUtils
				.getLinphoneCalls(LinphoneManager.getLc());
		// Takes the first call still in IncomingReceived; if none matches, nothing is answered.
		mCall = null;
		for (LinphoneCall call : calls) {
			if (LinphoneCall.State.IncomingReceived == call.getState()) {
				mCall = call;
				break;
			}
		}
		if (mCall == null) {
			return;
		}

		// Starts from the core's default parameters and adds low-bandwidth mode only when
		// LinphoneUtils reports the connection is not high bandwidth.
		LinphoneCallParams params = LinphoneManager.getLc()
				.createDefaultCallParameters();
		boolean isLowBandwidthConnection = !LinphoneUtils
				.isHighBandwidthConnection(mContext);

		if (isLowBandwidthConnection) {
			params.enableLowBandwidth(isLowBandwidthConnection);
		}

		// A failure to accept is only printed. mCall still holds the call, so decline can reject
		// it while it stays IncomingReceived.
		try {
			LinphoneManager.getLc().acceptCallWithParams(mCall, params);
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}

	}

	/** * 设置静音 MuteMic */
	public static void muteMic(boolean isMute) {
		
		LinphoneManager.getLc().muteMic(isMute);
	}

	public static boolean isMuteMic() {
		return LinphoneManager.getLc().isMicMuted();
	}

	/**
	 * * 获取注册状态
	 * 
	 * @return 1 ：注册成功 2 ：注册中 3 ：注册失败 0 ：未注册
	 */
	public static int sipState() {
		// Codes: 0 means no core or not registered, 1 registered, 2 in progress, 3 failed. Only
		// the first proxy config is read, and any other registration state also gives 0.
		int i = 0;
		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null)
			return i;
		LinphoneProxyConfig[] configlist = LinphoneManager.getLc()
				.getProxyConfigList();
		if (configlist != null && configlist.length > 0) {
			LinphoneProxyConfig lpc = configlist[0];
			if (configlist.length == 0)
				return i;
			if (lpc.getState() == LinphoneCore.RegistrationState.RegistrationOk)
				i = 1;
			else if (lpc.getState() == LinphoneCore.RegistrationState.RegistrationFailed)
				i = 3;
			else if (lpc.getState() == LinphoneCore.RegistrationState.RegistrationProgress)
				i = 2;
		}
		return i;
	}

	public static String getCallInsip() {
		// Returns only the user-name part of the remote address, not the full SIP address.
		String address = LinphoneManager.getLc().getRemoteAddress()
				.getUserName();
		return address;
	}

	/**
	 * * 通话状态监听
	 */
	public static void setcallstate(
			LinphoneManager.LinphoneCallStateChangedListener LinphoneCallStateChangedListener) {
		// The listener goes into one static field on LinphoneManager, so a later call replaces the
		// earlier listener.
		LinphoneManager.callState = LinphoneCallStateChangedListener;
	}

	/**
	 * * 销毁sdk
	 */
	public static void destroy() {
		LinphoneManager.destroy();
	}
	
		/**
		 * Holds the voice-call volume saved when the speaker is opened and restored when it is
		 * closed. It starts at 0, so closing before any open sets the volume to 0.
		 */
		private static int currVolume;

		/** 打开或关闭喇叭 **/
		public static void OpenOrCloseSpeaker(Context mContext, boolean isopen) {
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			// 设置声音模式为通话模式
			audioManager.setMode(AudioManager.MODE_IN_CALL);

			if (isopen) {
				// The volume is saved before it is raised to the maximum below so that close can
				// put it back. For example, with volume 3 of max 5, open sets 5 and close sets 3
				// again.
				currVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			}

			if (isopen) {
				// 设置为扬声器模式

				audioManager.setSpeakerphoneOn(true);

				// 设置声音为最大
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
						0);

			} else {

				audioManager
				.setSpeakerphoneOn(false);

				// 设置声音为刚刚设置好的值
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						currVolume, 0);
			}

		}

		/**
		 * 判断喇叭是否打开
		 * 
		 * @param mContext
		 */
		public static boolean isOpenSpeaker(Context mContext) {

			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			// 设置声音模式为通话模式
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			// Reading the state also switches the audio mode to MODE_IN_CALL as a side effect.
			return audioManager.isSpeakerphoneOn();

		}
	
	
}
