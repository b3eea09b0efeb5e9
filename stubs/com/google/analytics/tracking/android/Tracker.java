/*
 * Stand-in for Google Analytics SDK v2's Tracker: each hit, with the custom dimensions set so far, is
 * written to the log.
 */
package com.google.analytics.tracking.android;

import java.util.Map;
import java.util.TreeMap;

/**
 * Hits are logged at info level whatever setDebug says; the real SDK sends them to Google
 * Analytics instead.
 */
public class Tracker {

	private final String trackingId;
	private final Map<Integer, String> dimensions = new TreeMap<Integer, String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		hit("event", category, action, label, value);
	}

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		hit("timing", category, intervalInMilliseconds, name, label);
	}

	public void sendView(String appScreen) {
		hit("view", appScreen);
	}

	public void setCustomDimension(int index, String value) {
		dimensions.put(index, value);
	}

	private void hit(String type, Object... values) {
		final StringBuilder sb = new StringBuilder(trackingId).append(' ').append(type);
		for (Object value : values) {
			sb.append(" | ").append(value);
		}
		Log.i(sb.append(" | dimensions ").append(dimensions).toString());
	}
}
