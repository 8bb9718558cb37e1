/*
 * Builds a Cordova host around a Robolectric activity. It reads the project's config.xml, creates
 * the web view and the plugins listed there, and catches plugin results instead of passing them to
 * page script. exec routes one call and hands back the result it caught.
 */
package com.solvilio;

import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host app's part, as a Cordova Activity does it: reads config.xml, builds Cordova's web view and
 * plugin manager, and sends calls as a page's cordova.exec would.
 */
public class CordovaHost {

	public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
	public final CordovaWebViewImpl webView;
	private final Map<String, PluginResult> results = new HashMap<String, PluginResult>();
	private int calls = 0;

	public CordovaHost() throws Exception {
		ConfigXmlParser config = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		xml.setInput(new FileReader("src/main/res/xml/config.xml"));
		config.parse(xml);
		CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
		webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences())) {
			@Override
			public void sendPluginResult(PluginResult result, String callbackId) {
				results.put(callbackId, result);
			}
		};
		webView.init(cordova, config.getPluginEntries(), config.getPreferences());
		cordova.onCordovaInit(webView.getPluginManager());
	}

	/** Sends cordova.exec(service, action, args) and gives the result Cordova sent back, or null. */
	public PluginResult exec(String service, String action, String jsonArgs) {
		// The counter makes every callback id unique: Stat1, Stat2, and so on.
		String callbackId = service + (++calls);
		webView.getPluginManager().exec(service, action, callbackId, jsonArgs);
		// Only a result sent before the plugin manager's exec returns is found here; a later one
		// stays in the map.
		return results.remove(callbackId);
	}
}
