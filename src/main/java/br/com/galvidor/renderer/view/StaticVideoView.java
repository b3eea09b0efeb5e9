/*
 * Wraps a VideoView with a bottom bar of play controls that slide in and out over the video.
 * Tapping toggles the bar. Playing schedules the bar to hide after 3 seconds, showing it while
 * playing schedules a hide after 6 seconds, and pausing cancels any pending hide, all through one
 * Handler message. play and pause also report to analytics and run the onPlay and onPause
 * commands, which must be set before either is called. hideControllers(true) removes the bar and
 * blocks every toggle.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.VideoView;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.anim.AnimationListenerAdapter;
import br.com.galvidor.commons.awt.MotionEventInfo;
import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.renderer.R;
import br.com.galvidor.renderer.view.video.PlayControls;

public class StaticVideoView extends FrameLayout {

	private VideoView view;
	private PlayControls controls;
	private boolean showingControls = false;
	private MovementTracker tracker;
	private Animation showPlayControls, hidePlayControls;
	private Runnable onVideoFinished;
	private String videoPath;
	private Command onPlay, onPause;
	private boolean hideControllers;

	private String name;
	
	private String editionTag = (String) Registry.get("current_edition_tag");
	
	public StaticVideoView(Context context) {
		super(context);		
		view = new VideoView(context);
		ViewGroup p = (ViewGroup) view.getParent();
		if(p != null)
			p.removeView(view);
		setBackgroundColor(Color.BLACK);
		FrameLayout.LayoutParams params = LayoutParamsFactory.newMatchFrame();
		params.gravity = Gravity.CENTER;
		addView(view, params);
		controls = new PlayControls(this);		
		params = LayoutParamsFactory.newFrame(-1, -2);
		params.gravity = Gravity.BOTTOM;
		this.addView(controls, params);
		tracker = new MovementTracker();
		this.showPlayControls = AnimationUtils.loadAnimation(context, R.anim.show_bottom);
		this.hidePlayControls = AnimationUtils.loadAnimation(context, R.anim.hide_bottom);
		// The bar starts off-screen with showingControls false, so the first tap shows it.
		controls.startAnimation(hidePlayControls);
	}

	public void setOnVideoFinished(Runnable event){
		this.onVideoFinished = event;
	}

	@Override
	protected void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Rotating to landscape seeks to one second into the video.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) view.seekTo(1000);
	}

	public boolean isPlaying(){
		return view.isPlaying();
	}
	
	public void pause(){
		AnalyticsTracker.getInstance().readerVideoPause(name);
		view.pause();
		onPause.execute();
		hider.removeMessages(Hider.HIDE);
	}
	
	public void play(){
		hider.sendEmptyMessageDelayed(Hider.HIDE, 3000);
		view.start();
		// On completion the player restarts playback, so the video repeats, and onVideoFinished
		// runs after each pass if it is set.
		view.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				AnalyticsTracker.getInstance().readerVideoFullPlayed(name);
				mp.start();
				if (onVideoFinished != null) onVideoFinished.run();
			}
		});
		onPlay.execute();
	}

	public void suspend(){
		this.view.suspend();
	}

	public void stopPlayback(){
		this.view.stopPlayback();
	}

	public void setVideoPath(String videoPath){
		this.videoPath = videoPath;
		view.setVideoPath(videoPath);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = true;
		// A down goes to both the children and this view's own handler, and is always claimed so
		// the rest of the gesture comes here. Later events return whatever the normal dispatch
		// returns.
		if (MotionEventInfo.isDown(ev)) {
			super.dispatchTouchEvent(ev);
			this.onTouchEvent(ev);
		} else {
			if (!super.dispatchTouchEvent(ev)) result = false;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (hideControllers) return result;
		if (event.getAction() == MotionEvent.ACTION_DOWN) tracker.reset();
		// Once the tracker settles on a direction the gesture is a drag and is not taken. Only a
		// release while the direction is still undetermined, which is a tap, toggles the bar.
		if (tracker.direction() != MovementTracker.Direction.INDETERMINATED || tracker.track(event)) return result;
		if (event.getAction() == MotionEvent.ACTION_UP) translateControls();
		return true;
	}

	private void translateControls(){
		if (hideControllers) return;
		if (showingControls){
			hideControls();
		}
		else showControls();
	}

	private void hideControls(){
		if (!showingControls) return;
		// The bar stays visible while the user is seeking.
		if (controls.isSeeking()) return;
		if (hideControllers) return;
		// Visibility and the flag change only when the animation ends. The listener is then
		// cleared so the shared hide animation keeps no stale callback.
		hidePlayControls.setAnimationListener(new AnimationListenerAdapter(){
			@Override
			public void onAnimationEnd(Animation animation) {
				showingControls = false;
				controls.setVisibility(View.GONE);
				hidePlayControls.setAnimationListener(null);
			}
		});
		controls.startAnimation(hidePlayControls);
	}

	
	/**
	 * Any message it handles calls hideControls. HIDE is the only code used, so
	 * removeMessages(HIDE) cancels every pending hide.
	 */
	private class Hider extends Handler {
		public static final int HIDE = 5659;
		
		@Override
		public void handleMessage(Message msg) {
			hideControls();
		}
	}

	private final Hider hider = new Hider();
	
	private void showControls(){
		if (showingControls) return;
		if (hideControllers) return;
		// The auto-hide is scheduled only while playing, so a bar shown while paused stays until
		// it is tapped again.
		if (this.isPlaying()) this.hider.sendEmptyMessageDelayed(Hider.HIDE, 6000);
		controls.startAnimation(showPlayControls);
		showingControls = true;
		controls.setVisibility(View.VISIBLE);
	}

	public void setGATagName(String name) {
		this.name = name;	
	}

	public int duration(){
		return view.getDuration();
	}

	public VideoView video(){
		return view;		
	}

	public void onPlay(Command onPlay) {
		this.onPlay = onPlay;		
	}

	public void onPause(Command onPause) {
		this.onPause = onPause;
	}

	public void hideControllers(boolean value){
		this.hideControllers = value;
		controls.setVisibility(value ? View.GONE : View.VISIBLE);
		controls.setActive(!value);
	}

	public String path(){
		return videoPath;
	}
	
	public void setControlsMode(PlayControls.Mode mode) {
		controls.setMode(mode);		
	}
}
