/*
 * Holds touch and playback flags, plus a repeat count and a frame interval kept as raw strings,
 * each set through its own setter. repeat() and frameInterval() parse those strings each time they
 * are called.
 */
package br.com.galvidor.renderer.model;

public class Interactions {
	
	private boolean expandable;
	
	private boolean draggable;
	
	private boolean resetRepeatCountOnComplete;
	
	private boolean moveOnTouch;
	
	private boolean startOnTap;

	private boolean autoPlay;
	
	private boolean loop;
	
	/**
	 * Kept as text; repeat() gives the numeric value.
	 */
	private String repeat;
	
	private String frameInterval;
	
	public void setResetRepeatCountOnComplete(boolean resetRepeatCountOnComplete) {
		this.resetRepeatCountOnComplete = resetRepeatCountOnComplete;
	}
	
	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}
	
	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}
	
	public void setMoveOnTouch(boolean moveOnTouch) {
		this.moveOnTouch = moveOnTouch;
	}
	
	public void setStartOnTap(boolean startOnTap) {
		this.startOnTap = startOnTap;
	}
	
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
	
	public void setLoop(boolean loop) {
		this.loop = loop;
	}
	
	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}
	
	public void setFrameInterval(String frameInterval) {
		this.frameInterval = frameInterval;
	}
	
	public boolean isExpandable() {
		return expandable;
	}
	
	public boolean isDraggable() {
		return draggable;
	}
	
	public boolean isMoveOnTouch() {
		return moveOnTouch;
	}
	
	public boolean isStartOnTap() {
		return startOnTap;
	}
	
	public boolean isAutoPlay() {
		return autoPlay;
	}
	
	public boolean isLoop() {
		return loop;
	}
	
	public String getRepeat() {
		return repeat;
	}
	
	public String getFrameInterval() {
		return frameInterval;
	}
	
	/**
	 * Any parse failure yields 0 instead of an exception, including null or non-numeric text such
	 * as "abc"; "3" gives 3.
	 */
	public int repeat() {
		try {
			return Integer.parseInt(getRepeat());
		} catch (Throwable t) {
			return 0;
		}
	}
	
	/**
	 * Same fallback as repeat(): null or unparsable text gives 0, while "0.5" gives 0.5f.
	 */
	public float frameInterval() {
		try {
			return Float.parseFloat(getFrameInterval());
		} catch (Throwable t) {
			return 0;
		}
	}
	
	public boolean isResetRepeatCountOnComplete() {
		return resetRepeatCountOnComplete;
	}
}
