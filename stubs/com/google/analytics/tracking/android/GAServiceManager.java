/*
 * Stand-in for Google Analytics SDK v2's GAServiceManager: hits are logged at once, so the dispatch
 * period is only kept.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {

	private static final GAServiceManager INSTANCE = new GAServiceManager();

	private int dispatchPeriod;

	public static GAServiceManager getInstance() {
		return INSTANCE;
	}

	public void setDispatchPeriod(int dispatchPeriodInSeconds) {
		dispatchPeriod = dispatchPeriodInSeconds;
	}
}
