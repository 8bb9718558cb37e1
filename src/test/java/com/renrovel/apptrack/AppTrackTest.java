/*
 * Checks, hit by hit, what AppTrack_2086 sends to TrackerServer: view, click and error hits,
 * session and one-shot attributes, orders, the WebView bridge, recommendations and the
 * unpaired-onPause case. All tests share one server and one counted open, both made by the first
 * @Before. Each test waits only for the hits it causes, so it must consume every hit it sends.
 */
package com.renrovel.apptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTrackTest {

	/**
	 * This field is static so the server and its open outlive each test instance, since JUnit
	 * builds a new instance for every test.
	 */
	private static TrackerServer tracker;
	private Activity activity;

	@Before
	public void openOnce() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).get();
		// Only the first test enters here, so countAppOpen runs once, and its /acnt; hit is
		// drained before any test reads the queue.
		if (tracker == null) {
			tracker = TrackerServer.start();
			AppTrack_2086.countAppOpen(activity);
			hit("/acnt;");
		}
	}

	/** Waits for the next hit, checks its path and gives its decoded query. */
	private static String hit(String pathStart) throws InterruptedException {
		// Exactly one hit must arrive within five seconds; the path doubles as the failure
		// message.
		List<TrackerServer.Hit> hits = tracker.await(1, 5000);
		assertEquals(1, hits.size());
		assertTrue(hits.get(0).path(), hits.get(0).path().startsWith(pathStart));
		return hits.get(0).readable();
	}

	private static void noHit() throws InterruptedException {
		assertEquals(0, tracker.await(1, 500).size());
	}

	@Test
	public void countViewSendsAViewHitInEachForm() throws Exception {
		// The three overloads are page, title and params; page and params; and page alone. The
		// params follow an empty ozprm, and the title goes as oatitle.
		AppTrack_2086.countView("home", "Home", "a=1");
		String view = hit("/acnt;");
		assertTrue(view, view.contains("&home&") && view.contains("ozprm=&a=1&") && view.contains("oatitle=Home"));
		AppTrack_2086.countView("list", "b=2");
		String list = hit("/acnt;");
		assertTrue(list, list.contains("&list&") && list.contains("ozprm=&b=2&"));
		AppTrack_2086.countView("cart");
		assertTrue(hit("/acnt;").contains("&cart&"));
	}

	@Test
	public void countClickPadsTheClickNameAndStopsAfterFiftyClicksAPage() throws Exception {
		AppTrack_2086.countView("home", "Home", "");
		hit("/acnt;");
		// A bare click name is expected padded to six '*'-separated fields, buy*app_tag*0*0*-*-,
		// while a name that already has six fields, as below, goes unchanged.
		AppTrack_2086.countClick("home", "buy");
		assertTrue(hit("/ajcnt;").contains("&home&buy*app_tag*0*0*-*-&"));
		AppTrack_2086.countClick("home", "buy", "c=3");
		assertTrue(hit("/ajcnt;").contains("ozprm=&c=3&oatitle=-"));
		AppTrack_2086.countClick("home", "Home", "a*b*c*d*e*f", "");
		assertTrue(hit("/ajcnt;").contains("&a*b*c*d*e*f&"));
		// Three clicks so far plus 47 more (i = 4..50) make fifty since the view, so the
		// fifty-first below must send nothing.
		for (int i = 4; i <= 50; i++) {
			AppTrack_2086.countClick("home", "buy");
		}
		assertEquals(47, tracker.await(47, 10000).size());
		AppTrack_2086.countClick("home", "buy");
		noHit();
	}

	@Test
	public void countErrorSendsMessageTypeAndStackTaggedWithTheLastPage() throws Exception {
		AppTrack_2086.countView("checkout", "", "");
		hit("/acnt;");
		AppTrack_2086.countError(Thread.currentThread(), new IllegalStateException("boom"));
		String error = hit("/aerr;");
		// The expected hit carries the last viewed page, the message, the exception's class name
		// and the stack. Its first frame is this test, because the exception was made here.
		assertTrue(error, error.contains("&checkout&") && error.contains("ozerrmsg=boom&ozerrtype=java.lang.IllegalStateException&ozerrstack=\tat com.renrovel.apptrack.AppTrackTest"));
		AppTrack_2086.countError(Thread.currentThread(), new NullPointerException());
		assertTrue(hit("/aerr;").contains("ozerrmsg=-&ozerrtype=java.lang.NullPointerException&"));
	}

	@Test
	public void sessionAttributesGoWithEveryHitAndOzprmKVWithTheNextOnly() throws Exception {
		AppTrack_2086.setOzAppVer("3.1");
		AppTrack_2086.setOzChannel("store");
		AppTrack_2086.setOzSource("push");
		AppTrack_2086.setOpenUrl("http://www.tracker.example/urllink/10/x?ozaid=0104");
		AppTrack_2086.setOzSysPara("lan:en");
		AppTrack_2086.setOzSysParamKV("model", "m1");
		AppTrack_2086.setOzprmKV("sex", "f");
		AppTrack_2086.countView("home", "", "");
		String first = hit("/acnt;");
		// ozav, ozch and ozopensrc come from their setters. ozaid comes from the ozaid parameter
		// of the open URL. model=m1 goes as a key and value, lan:en as a bare field, and sex=f
		// from setOzprmKV.
		for (String pair : new String[] {"ozav=3.1", "ozch=store", "ozopensrc=push", "ozaid=0104", "model=m1", "&lan:en&", "sex=f"}) {
			assertTrue(pair + " in " + first, first.contains(pair));
		}
		AppTrack_2086.countClick("home", "buy");
		String next = hit("/ajcnt;");
		// The session values recur on the click, but the setOzprmKV pair does not.
		assertTrue(next.contains("ozch=store") && next.contains("model=m1"));
		assertFalse(next.contains("sex=f"));
	}

	@Test
	public void ordersAndTheirSkusTravelWithTheNextViewOnly() throws Exception {
		Map<String, String> sku = new HashMap<String, String>();
		sku.put("sp_pid", "spid0000AA");
		AppTrack_2086.setSku(sku);
		Map<String, String> order = new HashMap<String, String>();
		order.put("orderid", "ID00001111");
		AppTrack_2086.setOrder(order);
		AppTrack_2086.countView("order", "", "");
		// The SKU set first is expected inside the order, under skulist and sp_sku1, after the
		// order's own fields.
		assertTrue(hit("/acnt;").contains("&sp_order1=&orderid=ID00001111&skulist=&sp_sku1=&sp_pid=spid0000AA"));
		AppTrack_2086.countView("order", "", "");
		assertFalse(hit("/acnt;").contains("sp_order1"));
	}

	@Test
	public void webViewBridgeCountsViewsAndClicks() throws Exception {
		WebView webView = new WebView(activity);
		AppTrack_2086.initWebView(webView);
		Object bridge = shadowOf(webView).getJavascriptInterface("oa_AppTrack");
		call(bridge, "setOzSysParamKV", "wvkey", "wv1");
		// The fourth argument is expected as oawt=main ahead of the params, and a key set through
		// the bridge goes with the hit like one set directly.
		call(bridge, "countView", "web", "Web", "k=v", "main");
		String view = hit("/acnt;");
		assertTrue(view, view.contains("&web&") && view.contains("ozprm=&oawt=main&k=v&") && view.contains("oatitle=Web") && view.contains("wvkey=wv1"));
		call(bridge, "countClick", "web", "Web", "go", "&k=v", "main");
		assertTrue(hit("/ajcnt;").contains("&web&go*app_tag*0*0*-*-&"));
	}

	private static void call(Object bridge, String name, Object... args) throws Exception {
		// Invokes every public method of that name; setAccessible allows the call when the
		// bridge's class is not public.
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				method.invoke(bridge, args);
			}
		}
	}

	@Test
	public void initRecoProductsFillsTheResultWithAndWithoutAHandler() throws Exception {
		RecoResult reco = new RecoResult();
		reco.prodIds = new String[] {"P1", "P2", "P3"};
		reco.recoProdNum = 1;
		boolean[] done = {false};
		AppTrack_2086.initRecoProducts(reco, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				done[0] = true;
			}
		});
		// The product ids go comma-joined as ozpid, and the per-product count as ozrpnum.
		assertTrue(hit("/arec;").contains("ozpid=P1,P2,P3&ozrpnum=1"));
		for (int i = 0; i < 500 && !done[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done[0]);
		assertEquals(1, reco.serverStatus);
		assertEquals(1, reco.recoStatus);
		assertEquals(3, reco.recoProdResultList.size());
		assertEquals("P1", reco.recoProdResultList.get(0).prodId);
		// TrackerServer recommends, for each product, the other products of the request up to
		// ozrpnum, so P1 with a limit of 1 gets only P2.
		assertEquals(List.of("P2"), reco.recoProdResultList.get(0).recoProdList);

		RecoResult none = new RecoResult();
		none.prodIds = new String[] {"P1"};
		none.recoProdNum = 3;
		// With no Handler, the fields are already filled when the call returns. A single product
		// has no others to recommend, so recoStatus stays 0 and the list stays empty.
		AppTrack_2086.initRecoProducts(none, null);
		assertEquals(1, none.serverStatus);
		assertEquals(0, none.recoStatus);
		assertTrue(none.recoProdResultList.isEmpty());
		hit("/arec;");
	}

	@Test
	public void onPauseWithoutOnResumeSendsAnErrorAndSwitchesCountingOff() throws Exception {
		AppTrack_2086.onPause(activity);
		assertTrue(hit("/aerr;").contains("ozerrmsg=You don't use onResume and onPause in pairs at android.app.Activity&ozerrtype=com.renrovel.apptrack.SZ_AppTrackException"));
		// With an interval of zero, any absence would count an open if counting were still on, so
		// the silence below shows that counting is off.
		AppTrack_2086.setOpenIntervalSecond(0);
		AppTrack_2086.onResume(activity);
		AppTrack_2086.onPause(activity);
		Thread.sleep(5);
		AppTrack_2086.onResume(activity);
		noHit();
	}
}
