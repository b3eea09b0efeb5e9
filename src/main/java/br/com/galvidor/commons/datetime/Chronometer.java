/*
 * Measures elapsed wall-clock milliseconds. start() fixes the origin, lap() records the time since
 * it, and every reader reports that last recorded lap rather than live time, so they return 0
 * until a lap follows a start.
 */
package br.com.galvidor.commons.datetime;

/**
 * 
 * Simple chronometer to check elapsed time
 * 
 */
public final class Chronometer {

	private static final long		UNSTARTED	= -1l;

	private long					start		= Chronometer.UNSTARTED;

	private volatile long			lap;

	private final Object			lock		= new Object();

	private Chronometer() {
	}

	public static Chronometer newChronometer() {
		return new Chronometer();
	}

	public void start() {
		synchronized (this.lock) {
			// Later calls keep the first origin, so calling start again does not restart timing.
			if (this.start == Chronometer.UNSTARTED) {
				this.start = System.currentTimeMillis();
			}
		}
	}

	public void lap() {
		synchronized (this.lock) {
			if (this.start != Chronometer.UNSTARTED) {
				this.lap = System.currentTimeMillis() - this.start;
			}
		}
	}

	public long spent() {
		return this.lap;
	}

	public long spentInMinutes() {
		// Integer division truncates, so a lap of 90500 gives 1 minute and 90 seconds.
		return this.lap / 60000;
	}

	public long spentInSeconds() {
		return this.lap / 1000;
	}

	public long remainingFor(final int timeInMiliseconds) {

		// Clamped at zero, so a lap of 7000 against 5000 gives 0 rather than -2000.
		long remainingTime = timeInMiliseconds - this.lap;
		if (remainingTime < 0) {
			remainingTime = 0;
		}

		return remainingTime;
	}

}
