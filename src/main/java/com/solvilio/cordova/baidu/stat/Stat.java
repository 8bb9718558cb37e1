/*
 * Bridges JavaScript calls to the Baidu mobile statistics StatService as a Cordova plugin. On
 * initialize it reads the app id and an optional channel from config preferences and configures
 * the service. Execute dispatches each action name to a private helper, which reads positional
 * arguments and forwards them along with the current activity. Pause and resume events are passed
 * straight through so the service can track sessions.
 */
package com.solvilio.cordova.baidu.stat;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

public class Stat extends CordovaPlugin {
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// An empty default stands for a missing preference, which the check below relies on.
		String appId = preferences.getString("BaiduStatAppId", ""); // 从config.xml中获取appid
		String channelId = preferences.getString("BaiduStatChannelId", ""); // 从config.xml中获取channel id
		StatService.setAppKey(appId);
		// The channel is set only when the preference is non-empty; otherwise it can still be set
		// later through the setAppChannel action.
		if (!channelId.equals("")) {
			StatService.setAppChannel(cordova.getActivity(), channelId, true);
		}
		StatService.setSessionTimeOut(30);
	    StatService.setOn(cordova.getActivity(), 1);
	    StatService.setLogSenderDelayed(10);
	    StatService.setSendLogStrategy(cordova.getActivity(),
                SendStrategyEnum.APP_START, 1, false);
	    StatService.setDebugOn(false); // 发布时请务必设置
	}

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		// Returning false for an unknown action tells Cordova the action is not handled; known
		// actions return true.
		boolean result = true;
		if (action.equals("setAppChannel")) {
			setAppChannel(args);
		} else if (action.equals("onPageStart")) {
			onPageStart(args);
		} else if (action.equals("onPageEnd")) {
			onPageEnd(args);
		} else if (action.equals("onEvent")) {
			onEvent(args);
		} else if (action.equals("onEventStart")) {
			onEventStart(args);
		} else if (action.equals("onEventEnd")) {
			onEventEnd(args);
		} else if (action.equals("onEventDuration")) {
			onEventDuration(args);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * A missing first argument makes getString throw JSONException, which propagates out of
	 * execute.
	 */
	private void setAppChannel(CordovaArgs args) throws JSONException{
		StatService.setAppChannel(this.cordova.getActivity(), args.getString(0),
				true);
	}

	@Override
	public void onPause(boolean multitasking) {
		StatService.onPause(this.cordova.getActivity());
	}

	@Override
	public void onResume(boolean multitasking) {
		StatService.onResume(this.cordova.getActivity());
	}

	private void onPageStart(CordovaArgs args) throws JSONException {
		String pageName = args.getString(0);
		StatService.onPageStart(this.cordova.getActivity(), pageName);
	}

	private void onPageEnd(CordovaArgs args) throws JSONException {
		String pageName = args.getString(0);
		StatService.onPageEnd(this.cordova.getActivity(), pageName);
	}

	private void onEvent(CordovaArgs args) throws JSONException {
		String eventId = args.getString(0);
		String label = args.getString(1);
		// The third argument is optional: null or missing selects the two-argument form, while
		// ["buy", "btn", 3] reports acc 3.
		if (args.isNull(2)) {
			StatService.onEvent(this.cordova.getActivity(), eventId, label);
		} else {
			int acc = args.getInt(2);
			StatService.onEvent(this.cordova.getActivity(), eventId, label, acc);
		}
	}
	
	/**
	 * Pairs with onEventEnd by the same eventId and label.
	 */
	private void onEventStart(CordovaArgs args) throws JSONException {
		String eventId = args.getString(0);
		String label = args.getString(1);
		StatService.onEventStart(this.cordova.getActivity(), eventId, label);
	}

	private void onEventEnd(CordovaArgs args) throws JSONException {
		String eventId = args.getString(0);
		String label = args.getString(1);
		StatService.onEventEnd(this.cordova.getActivity(), eventId, label);
	}

	/**
	 * Here the caller supplies the duration in milliseconds rather than using start and end calls.
	 */
	private void onEventDuration(CordovaArgs args) throws JSONException {
		String eventId = args.getString(0);
		String label = args.getString(1);
		int milliseconds = args.getInt(2);
		StatService.onEventDuration(this.cordova.getActivity(), eventId, label,
				milliseconds);
	}
}
