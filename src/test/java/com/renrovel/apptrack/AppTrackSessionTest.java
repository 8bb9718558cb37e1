/*
 * Checks two session rules of AppTrack_2086 against TrackerServer. Coming back from the background
 * after long enough counts a fresh open, with the absence measured on Robolectric's clock.
 * setShowLog switches the library's Logcat lines on and off.
 */
package com.renrovel.apptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renrovel.apptrack")	// SZ_AppTrack's clock is then Robolectric's
public class AppTrackSessionTest {

	private TrackerServer tracker;
	private Activity activity;

	@Before
	public void startTracker() throws Exception {
		tracker = TrackerServer.start();
		activity = Robolectric.buildActivity(Activity.class).get();
	}

	@After
	public void stopTracker() {
		tracker.stop();
	}

	/**
	 * Moves Robolectric's clock forward without real waiting, so the library sees the full
	 * duration between onPause and onResume.
	 */
	private void backgroundFor(Duration duration) {
		AppTrack_2086.onPause(activity);
		ShadowSystemClock.advanceBy(duration);
		AppTrack_2086.onResume(activity);
	}

	@Test
	public void returnAfterMoreThanTheOpenIntervalCountsANewOpen() throws Exception {
		AppTrack_2086.countAppOpen(activity);
		// The fourth '&'-separated field of the raw open query; the later open is expected to
		// carry it as ozlot.
		String firstOpen = tracker.await(1, 5000).get(0).query().split("&")[3];
		AppTrack_2086.onResume(activity);

		backgroundFor(Duration.ofSeconds(20));
		// An absence of 20 seconds sends nothing, while 31 seconds below sends an open, so the
		// default threshold lies between the two.
		assertEquals(0, tracker.await(1, 500).size());

		backgroundFor(Duration.ofSeconds(31));
		List<TrackerServer.Hit> hits = tracker.await(1, 5000);
		assertEquals(1, hits.size());
		assertTrue(hits.get(0).path().startsWith("/acnt;"));
		assertTrue(hits.get(0).readable().contains("ozlot=" + firstOpen));

		// Lowering the interval to 5 seconds makes a 6-second absence count again.
		AppTrack_2086.setOpenIntervalSecond(5);
		backgroundFor(Duration.ofSeconds(6));
		assertEquals(1, tracker.await(1, 5000).size());
	}

	@Test
	public void setShowLogTurnsTheLibrarysLogcatLinesOnAndOff() {
		AppTrack_2086.setShowLog(false);
		AppTrack_2086.onResume(activity);
		AppTrack_2086.onPause(activity);
		// Because this list is empty, get(0) below is the first line logged after logging is
		// turned on.
		assertTrue(ShadowLog.getLogsForTag("SZ_AppTrack").isEmpty());

		AppTrack_2086.setShowLog(true);
		AppTrack_2086.onResume(activity);
		AppTrack_2086.onPause(activity);
		assertEquals("onResume : android.app.Activity", ShadowLog.getLogsForTag("SZ_AppTrack").get(0).msg);
	}
}
