/*
 * Drives AppTrack_2086 through one app session in call order: open, resume, views and a click, an
 * order view, a WebView bridge call, a recommendation request, an error and a pause. After each
 * step, print waits for the one request that step should cause, so each printed line follows its
 * step.
 */
package com.renrovel.apptrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Uses AppTrack_2086 as an app's Activity would, against the tracking server stand-in, and prints
 * what the server received. Run: mvn -B test -Dtest=AppTrackExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppTrackExample {

	@Test
	public void run() throws Exception {
		TrackerServer tracker = TrackerServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).get();

		AppTrack_2086.setShowLog(true);
		AppTrack_2086.setOzAppVer("1.2.0");
		AppTrack_2086.setOzChannel("example-store");
		AppTrack_2086.countAppOpen(activity);
		print("open", tracker);
		AppTrack_2086.onResume(activity);
		AppTrack_2086.countView("home", "Home", "referer=example");
		print("view", tracker);
		AppTrack_2086.countClick("home", "Home", "search", "");
		print("click", tracker);

		Map<String, String> sku = new HashMap<String, String>();
		sku.put("sp_pid", "spid0000AA");
		sku.put("sp_quantity", "1");
		// The SKU and the order are set before the countView that should carry them; AppTrackTest
		// expects them only on that next view.
		AppTrack_2086.setSku(sku);
		Map<String, String> order = new HashMap<String, String>();
		order.put("orderid", "ID00001111");
		order.put("ordertotal", "110");
		AppTrack_2086.setOrder(order);
		AppTrack_2086.countView("order", "Order", "");
		print("view with order", tracker);

		WebView webView = new WebView(activity);
		AppTrack_2086.initWebView(webView);
		// initWebView registers its bridge under the JavaScript name oa_AppTrack, and
		// Robolectric's shadow hands it back so the test can call it as page script would.
		Object bridge = shadowOf(webView).getJavascriptInterface("oa_AppTrack");
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals("countView")) {	// oa_AppTrack.countView(...) in a page's script
				method.setAccessible(true);
				method.invoke(bridge, "web/offers", "Offers", "k=v", "main");
			}
		}
		print("bridge view", tracker);

		RecoResult reco = new RecoResult();
		reco.prodIds = new String[] {"P1", "P2", "P3"};
		reco.recoProdNum = 2;
		boolean[] done = {false};
		AppTrack_2086.initRecoProducts(reco, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				done[0] = true;
			}
		});
		print("recommendation request", tracker);
		// Robolectric runs messages posted to the main Looper only when the Looper is idled, so
		// this idles it every 10 ms until handleMessage has run or about five seconds (500 × 10
		// ms) have passed.
		for (int i = 0; i < 500 && !done[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("recommendations: serverStatus=" + reco.serverStatus + " recoStatus=" + reco.recoStatus);
		for (RecoProduct product : reco.recoProdResultList) {
			System.out.println("  " + product.prodId + " -> " + product.recoProdList);
		}

		AppTrack_2086.countError(Thread.currentThread(), new IllegalStateException("example failure"));
		print("error", tracker);
		// This onPause pairs with the onResume above; AppTrackTest shows that an unpaired onPause
		// sends an error hit instead.
		AppTrack_2086.onPause(activity);
		tracker.stop();
	}

	private static void print(String what, TrackerServer tracker) throws InterruptedException {
		// Waits up to five seconds for one request; if none comes, the list is empty and nothing
		// prints.
		for (TrackerServer.Hit hit : tracker.await(1, 5000)) {
			System.out.println(what + ": " + hit.readable());
		}
	}
}
