/*
 * Counts calls to count(); once the value passes total it wraps to zero and repeatCount grows by
 * one, while laps is a separate value that is only stored and returned.
 */
package br.com.galvidor.renderer.util;

public class Counter {
	private final int total;
	private int currentValue;
	private int repeatCount;
	private int laps;
	
	public Counter(int total) {
		this.total = total;
	}
	
	public void count() {
		this.currentValue++;
		if (this.currentValue > this.total) {
			this.currentValue = 0;
			this.repeatCount++;
		}
	}
	
	public void reset() {
		this.currentValue = 0;
		this.repeatCount = 0;
	}
	
	public int repeatCount() {
		return this.repeatCount;
	}
	
	public void laps(int laps) {
		this.laps = laps;
	}
	
	public int laps() {
		return this.laps;
	}

}
