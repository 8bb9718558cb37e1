/*
 * Checks the Stat plugin through CordovaHost by reading what Baidu's StatService leaves behind.
 * That covers its app key and channel, events in its local cache file, pages in its last-session
 * file, and the error answers to bad calls.
 */
package com.solvilio.cordova.baidu.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.mobstat.StatService;
import com.solvilio.CordovaHost;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatTest {

	private CordovaHost host;

	@Before
	public void startHost() throws Exception {
		host = new CordovaHost();
	}

	/** Waits for StatService to write text into one of its files in the app's files folder. */
	private String statFile(String name, String text) throws Exception {
		// Polls every 10 ms for about five seconds and returns what it last read, so a failed wait
		// shows the file's content in the assertion.
		File file = new File(host.activity.getFilesDir(), name);
		String content = "";
		for (int i = 0; i < 500 && !content.contains(text); i++) {
			Thread.sleep(10);
			content = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
		}
		return content;
	}

	private String channel() {
		// Reads the SharedPreferences entry in which the test expects StatService to keep the
		// channel.
		return host.activity.getSharedPreferences("__Baidu_Stat_SDK_SendRem", 0).getString("setchannelwithcodevalue", null);
	}

	@Test
	public void actionsReachStatServiceSetUpFromConfigXml() throws Exception {
		// Both values are expected from config.xml, read when CordovaHost was built.
		assertEquals("example-app-key", StatService.getAppKey(host.activity));
		assertEquals("example-channel", channel());

		// A null answer means the plugin sent no result for the call.
		assertNull(host.exec("Stat", "setAppChannel", "[\"store-b\"]"));
		assertEquals("store-b", channel());
		assertNull(host.exec("Stat", "onEvent", "[\"evtA\",\"lblA\"]"));
		assertNull(host.exec("Stat", "onEvent", "[\"evtB\",\"lblB\",4]"));
		assertNull(host.exec("Stat", "onEventDuration", "[\"evtD\",\"lblD\",1234]"));
		assertNull(host.exec("Stat", "onEventStart", "[\"evtS\",\"lblS\"]"));
		Thread.sleep(20);	// StatService drops an event that lasts no time
		assertNull(host.exec("Stat", "onEventEnd", "[\"evtS\",\"lblS\"]"));
		// Waits for evtS, the last event ended, and then checks the earlier events in the same
		// content. A two-argument onEvent is expected with a count of 1.
		String events = statFile("__local_stat_cache.json", "\"evtS\"");
		for (String event : new String[] {"\"i\":\"evtA\",\"l\":\"lblA\",\"c\":1", "\"i\":\"evtB\",\"l\":\"lblB\",\"c\":4",
				"\"i\":\"evtD\",\"l\":\"lblD\",\"c\":1,\"t\"", "\"d\":1234", "\"i\":\"evtS\",\"l\":\"lblS\""}) {
			assertTrue(event + " in " + events, events.contains(event));
		}
		assertNull(host.exec("Stat", "onPageStart", "[\"pageX\"]"));
		assertNull(host.exec("Stat", "onPageEnd", "[\"pageX\"]"));
		assertTrue(statFile("__local_last_session.json", "pageX").contains("\"n\":\"pageX\""));
	}

	@Test
	public void cordovaPauseAndResumeReachStatService() throws Exception {
		host.webView.handleResume(false);
		Thread.sleep(20);
		host.webView.handlePause(false);
		// The session is expected to name the page after the activity class.
		assertTrue(statFile("__local_last_session.json", "AppCompatActivity").contains("\"n\":\"AppCompatActivity\""));
	}

	@Test
	public void unknownActionsAndAMissingDurationAnswerAnError() {
		// getStatus gives an int, so the enum is compared by ordinal. onEventDuration without its
		// duration is expected to answer JSON_EXCEPTION.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.exec("Stat", "onPageMiddle", "[\"pageX\"]").getStatus());
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), host.exec("Stat", "onEventDuration", "[\"evtD\",\"lblD\"]").getStatus());
	}
}
