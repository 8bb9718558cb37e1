/*
 * Checks that each action of NnclickPlugin, called through CordovaHost, answers OK and sends the
 * matching hit to a fresh TrackerServer. It also checks that unknown actions and short argument
 * arrays answer errors and send nothing.
 */
package com.solvilio.nnclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrovel.apptrack.TrackerServer;
import com.solvilio.CordovaHost;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NnclickPluginTest {

	private TrackerServer tracker;
	private CordovaHost host;

	@Before
	public void startHost() throws Exception {
		tracker = TrackerServer.start();
		host = new CordovaHost();
	}

	@After
	public void stopTracker() {
		tracker.stop();
	}

	/** Sends the call, checks that it answered OK, and gives the hit it caused. */
	private String callAndHit(String action, String args, String pathStart) throws Exception {
		// The call must answer OK before its hit is awaited, and exactly one hit must come within
		// five seconds.
		call(action, args);
		List<TrackerServer.Hit> hits = tracker.await(1, 5000);
		assertEquals(1, hits.size());
		assertTrue(hits.get(0).path().startsWith(pathStart));
		return hits.get(0).readable();
	}

	private void call(String action, String args) {
		assertEquals(PluginResult.Status.OK.ordinal(), host.exec("NnclickPlugin", action, args).getStatus());
	}

	@Test
	public void eachActionReachesTheTrackerAndAnswersOk() throws Exception {
		// The array holds the version, the channel and a system parameter, sent as ozav, ozch and
		// a bare field.
		String open = callAndHit("countAppOpen", "[\"1.0\",\"store\",\"lan:en\"]", "/acnt;");
		assertTrue(open, open.contains("ozav=1.0&ozch=store&") && open.contains("&lan:en&"));
		String view = callAndHit("countView", "[\"home\",\"Home\",\"a=1\"]", "/acnt;");
		assertTrue(view, view.contains("&home&") && view.contains("ozprm=&a=1&") && view.contains("oatitle=Home"));
		String click = callAndHit("countClick", "[\"home\",\"buy\",\"c=3\"]", "/ajcnt;");
		assertTrue(click, click.contains("&home&buy*app_tag*0*0*-*-&") && click.contains("ozprm=&c=3&oatitle=-"));

		// The arguments are positional: SKU id, price, quantity, store id, color and size, which
		// the hit should carry as sp_pid, sp_price, sp_quantity, sp_stoid, sp_color and sp_size.
		call("setSku", "[\"spid0000AA\",\"300.0\",\"1\",\"0061\",\"red\",\"xs\"]");
		// The arguments are order id, subtotal, order total, discount, SandH and store id, in that
		// order.
		call("setOrder", "[\"ID00001111\",\"100.0\",\"110\",\"9\",\"1\",\"0061\"]");
		// Both the order and the SKU are expected on this next view, with the SKU listed inside
		// the order.
		String order = callAndHit("countView", "[\"order\",\"Order\",\"\"]", "/acnt;");
		for (String pair : new String[] {"&sp_order1=", "orderid=ID00001111", "subtotal=100.0", "ordertotal=110", "discount=9",
				"SandH=1", "storeid=0061", "skulist=&sp_sku1=", "sp_pid=spid0000AA", "sp_price=300.0", "sp_quantity=1",
				"sp_stoid=0061", "sp_color=red", "sp_size=xs"}) {
			assertTrue(pair + " in " + order, order.contains(pair));
		}
	}

	@Test
	public void unknownActionsAndMissingArgumentsAnswerAnError() throws Exception {
		// countOpen is not an action, and countView with one argument lacks the ones it needs.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.exec("NnclickPlugin", "countOpen", "[]").getStatus());
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), host.exec("NnclickPlugin", "countView", "[\"home\"]").getStatus());
		// Neither bad call may reach the tracker within half a second.
		assertEquals(0, tracker.await(1, 500).size());
	}
}
