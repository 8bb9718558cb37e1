/*
 * Replays a file of plugin calls through CordovaHost, prints each call's answer, and then lists
 * every request the tracker received.
 */
package com.solvilio;

import com.renrovel.apptrack.TrackerServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the two plugins in Cordova's runtime on the calls of a file, one a line: SERVICE ACTION
 * JSON-ARRAY, or pause, or resume. Prints what Cordova sent back for each call, then the hits that the
 * tracking server stand-in received. Run: mvn -B test -Dtest=CordovaHostExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {

	@Test
	public void run() throws Exception {
		TrackerServer tracker = TrackerServer.start();
		CordovaHost host = new CordovaHost();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/resources/cordova-calls.txt")))) {
			// The limit of 3 keeps the JSON array whole even when it holds spaces. A line of any
			// other shape, including a blank one, is skipped.
			String[] call = line.trim().split(" ", 3);
			if (call[0].equals("pause")) {
				host.webView.handlePause(false);
				System.out.println(line);
			} else if (call[0].equals("resume")) {
				host.webView.handleResume(false);
				System.out.println(line);
			} else if (call.length == 3) {
				PluginResult result = host.exec(call[0], call[1], call[2]);
				// getStatus gives an ordinal, which is turned back into the Status name here.
				System.out.println(line + "  ->  " + (result == null ? "no result"
						: PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage()));
			}
		}
		// A count of Integer.MAX_VALUE is never reached, so this always waits the full two seconds
		// and takes every request that arrived by then.
		for (TrackerServer.Hit hit : tracker.await(Integer.MAX_VALUE, 2000)) {
			System.out.println("tracker: " + hit.readable());
		}
		tracker.stop();
	}
}
