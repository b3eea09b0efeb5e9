/*
 * Plays one video file full screen, set up entirely from the launching intent's extras: path,
 * start position, auto-play, hidden controls and an optional close strip. onCreate builds a
 * StaticVideoView, seeks to the start position, sets the view as content and then may start
 * playback. The close strip, the back key and the end of the video all lead to the overridden
 * finish. That finish hands the caller RESULT_FINISHED with the current playback position so it
 * can resume from there.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.galvidor.renderer.R;
import br.com.galvidor.renderer.view.video.PlayControls;

import java.io.File;

public class VideoFullScreenActivity extends FragmentActivity {

	public static final String VIDEO_PATH = "video_path";
	public static final String VIDEO_POSITION = "position";
	public static final String VIDEO_AUTO_PLAY = "auto_play";
	public static final String VIDEO_REMOVE_PARENT_VIEW = "remove_parent_view";
	public static final String VIDEO_HIDE_CONTROLLERS = "hide_controllers";
	public static final String USE_CLOSE_BUTTOM = "use_close_buttom";

	private StaticVideoView videoView;

	public static final String TAG = "VideoFullScreenActivity";
	public static final int REQUEST = 20836;
	public static final int RESULT_FINISHED = 5;
	public static final int RESULT_COMPLETED = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();		

		// Bundle.getBoolean yields false for a missing key, so without USE_CLOSE_BUTTOM the plain
		// view with no close strip is built.
		if( extras.getBoolean(USE_CLOSE_BUTTOM)){
			videoView = createVideoView(extras.getString(VIDEO_PATH),true);
		} else {
			videoView = createVideoView(extras.getString(VIDEO_PATH));
		}
		// A missing VIDEO_POSITION reads as 0, so playback starts at the beginning; the seek
		// happens before play may start playback.
		videoView.video().seekTo(extras.getInt(VIDEO_POSITION));
		videoView.hideControllers(extras.getBoolean(VIDEO_HIDE_CONTROLLERS));
		setContentView(videoView);

		play(extras.getBoolean(VIDEO_AUTO_PLAY));
	}

	@SuppressWarnings("deprecation")
	private View createCloseButtom(){
		Context context = getApplicationContext();

		LinearLayout linear = new LinearLayout(context);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(  
				LinearLayout.LayoutParams.FILL_PARENT,  
				LinearLayout.LayoutParams.WRAP_CONTENT);  
		p.gravity = Gravity.RIGHT; 
		linear.setLayoutParams(p);
		linear.setBackgroundColor(Color.BLACK);

		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(100,100);
		// These values replace the 100x100 size given above, so the image takes the drawable's own
		// size.
		p1.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		p1.height = LinearLayout.LayoutParams.WRAP_CONTENT;

		Drawable d = getResources().getDrawable(R.drawable.bt_close_video_fullscreen);
		ImageView closeImage = new ImageView(context);
		closeImage.setScaleType(ImageView.ScaleType.FIT_XY);
		closeImage.setLayoutParams(p1);
		closeImage.setBackgroundDrawable(d);

		// Any touch event on the image, including the first press, finishes the activity and
		// consumes the event.
		closeImage.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent me) {
				finish();
				return true;
			}
		});

		linear.addView(closeImage);
		return linear;
	}

	/**
	 * The flag is not read; calling this overload is what adds the close strip, appended as a
	 * child after the video view's own content.
	 */
	private StaticVideoView createVideoView(String videoPath, boolean use_close_buttom){
		StaticVideoView videoView = createVideoView(videoPath);

		videoView.addView(createCloseButtom());

		return videoView;
	}

	public StaticVideoView createVideoView(String videoPath) {
		File file = new File(videoPath);
		StaticVideoView videoViewTemp = new StaticVideoView(this);
		videoViewTemp.setVideoPath(file.getAbsolutePath());
		videoViewTemp.hideControllers(false);
		videoViewTemp.setControlsMode(PlayControls.Mode.COLLAPSABLE);

		// Reaching the end of the video goes through the same finish as the close strip, so the
		// caller gets the position in that case too.
		videoViewTemp.setOnVideoFinished(new Runnable() {

			public void run() {
				finish();
			}
		});
		return videoViewTemp;
	}

	private void play(boolean play){
		if(play)
			videoView.play();
	}

	protected void onDestroy() {
		super.onDestroy();

		// Writes the position into the activity's own launch intent, not into the result sent to
		// the caller.
		getIntent().putExtra(VIDEO_POSITION, this.videoView.video().getCurrentPosition());
	}

	public void finish() {
		Intent intent = new Intent(this, VideoFullScreenActivity.class);
		// The caller reads this position from the data intent in onActivityResult under
		// VIDEO_POSITION, with result code RESULT_FINISHED (5) whether the close strip, the back
		// key or the video end triggered it.
		intent.putExtra(VIDEO_POSITION, this.videoView.video().getCurrentPosition());
		setResult(RESULT_FINISHED, intent);		
		super.finish();
	}

	public void onBackPressed() {
		finish();
	}
}
