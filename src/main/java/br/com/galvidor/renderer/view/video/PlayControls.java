/*
 * Playback control bar for a StaticVideoView: a play/pause button, elapsed and total time labels,
 * a seek bar and a fullscreen button whose action depends on Mode. When the media is prepared it
 * shows the duration and builds a ProgressCalculator that converts between milliseconds and
 * seek-bar progress. While active and playing, an ElapseCounter thread samples the playback
 * position and posts it through UpdaterHandler to the thread that built the controls, which
 * refreshes the label and bar. The active flag, off until setActive(true), gates touches, display
 * updates and counter starts; seeking suppresses position updates while the user drags the bar.
 */
package br.com.galvidor.renderer.view.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.galvidor.commons.awt.Listener;
import br.com.galvidor.commons.math.ProgressCalculator;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.renderer.R;
import br.com.galvidor.renderer.application.RenderHelperActivity;
import br.com.galvidor.renderer.view.StaticVideoView;

public class PlayControls extends LinearLayout {

    /**
     * Built with no Looper argument, so it is tied to the constructing thread's Looper and
     * handleMessage runs there, not on the counter thread.
     */
    private UpdaterHandler handler = new UpdaterHandler(this);
    /**
     * Each start site interrupts the previous counter first, so one sampling thread runs at a
     * time.
     */
    private Thread counter;
    /**
     * Null until onPrepared runs; moveTo skips seeking while it is null.
     */
    private ProgressCalculator calculator;
    private boolean active;
    private boolean seeking;

    private final ImageView play;
    private final TextView elapsed;
    private final SeekBar seek;
    private final ImageView fullscreen;
    private final StaticVideoView videoView;

    public PlayControls(StaticVideoView videoView) {
        super(videoView.getContext());
        this.videoView = videoView;
        LayoutInflater.from(videoView.getContext()).inflate(R.layout.video_controls, this, true);

        this.play = (ImageView) this.findViewById(R.id.play);
        this.elapsed = (TextView) this.findViewById(R.id.elapsed);
        this.seek = (SeekBar) this.findViewById(R.id.videoprogress);
        this.fullscreen = (ImageView) this.findViewById(R.id.fullscreen);

        seek.setOnSeekBarChangeListener(new SeekBarListener());
        play.setOnClickListener(new PlayClickListener());

        videoView.video().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                TextView duration = (TextView) findViewById(R.id.duration);
                int vDuration = PlayControls.this.videoView.duration();
                duration.setText(humanReadableTime(vDuration));
                calculator = new ProgressCalculator(vDuration);
            }
        });

        videoView.onPlay(new Command() {

            @Override
            public void execute() {
                // Inactive controls start no counter and leave the play icon unchanged.
                if (active) {
                    play.setImageResource(R.drawable.video_pause);
                    if (counter != null) {
                        counter.interrupt();
                    }
                    counter = new Thread(new ElapseCounter());
                    counter.start();
                }
            }
        });

        videoView.onPause(new Command() {

            @Override
            public void execute() {
                if (active) {
                    play.setImageResource(R.drawable.video_play);
                }
                // Interrupted even when inactive, so pausing stops position sampling.
                if (counter != null) {
                    counter.interrupt();
                }
            }
        });

        this.setMode(Mode.EXPANDABLE);
    }

    private void updateCurrentTime(int ms) {
        // Skipped while dragging so sampled positions don't move the thumb from under the finger;
        // a position of 0 still sets the text to 0:00 but leaves the bar as is.
        if (!seeking && active) {
            this.elapsed.setText(humanReadableTime(ms));
            if (ms > 0) {
                seek.setProgress(calculator.getPercent(ms));
            }
        }
    }

    private void updateCurrentProgress(int progress) {
        if (active) {
            // Converts progress to milliseconds for the label, then sets the bar from the percent
            // of that value.
            int value = calculator.value(progress);
            elapsed.setText(humanReadableTime(value));
            this.seek.setProgress(calculator.getPercent(value));
        }
    }

    private void moveTo(int progress) {
        if (active && calculator != null) {
            int value = calculator.value(progress);
            // Seeks, then updates the label and bar at once rather than waiting for the next 100
            // ms sample.
            videoView.video().seekTo(value);
            updateCurrentTime(value);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hidden (GONE) or inactive controls report the touch as not consumed and pass nothing to
        // their children.
        return this.getVisibility() != GONE && active
            ? super.dispatchTouchEvent(ev)
            : false;
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Cleared before moveTo, since the updateCurrentTime call inside it is skipped while
            // seeking is true.
            seeking = false;
            moveTo(seekBar.getProgress());
        }
    }

    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only toggles playback; the icon is set in the onPlay and onPause commands registered
            // in the constructor.
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.play();
            }
        }
    }

    private static class UpdaterHandler extends Handler {

        private PlayControls controls;

        UpdaterHandler(PlayControls controls) {
            this.controls = controls;
        }

        @Override
        public void handleMessage(Message msg) {
            // arg1 holds the playback position in milliseconds sampled by ElapseCounter.
            controls.updateCurrentTime(msg.arg1);
        }
    }

    // Posts the current playback position to the UI thread every 100 ms until interrupted
    private class ElapseCounter implements Runnable {

        @Override
        public void run() {
            boolean dead = false;
            while (!dead) {
                // An interrupt during sleep, or one pending when sleep starts, ends the loop after
                // one final position is posted.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    dead = true;
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.arg1 = videoView.video().getCurrentPosition();

                handler.sendMessage(msg);
            }
        }
    }

    public String humanReadableTime(int ms) {
        // Example: 125000 ms gives sec 125 and min 2, then 125 % 120 = 5, so "2:05"; minutes are
        // not wrapped into hours, so 3725000 ms gives "62:05".
        int sec = ms / 1000;
        int min = sec / 60;
        if (min > 0) {
            sec = sec % (min * 60);
        }
        return min + ":" + String.format("%02d", sec);
    }

    /**
     * Each constant sets the fullscreen button's icon and replaces its click listener.
     */
    public enum Mode {

        EXPANDABLE {

            @Override
            void apply(final PlayControls instance) {
                instance.fullscreen.setBackgroundResource(R.drawable.video_expand);
                // Needs the context to be a RenderHelperActivity; hands over the path and current
                // position, and the listener seeks the inline video to the time it receives and
                // resumes play.
                instance.fullscreen.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ((RenderHelperActivity) instance.getContext()).showFullscreenVideo(instance.videoView.path(), instance.videoView.video().getCurrentPosition(),
                            new Listener<Integer>() {

                                @Override
                                public boolean on(Integer time) {
                                    instance.videoView.video().seekTo(time);
                                    instance.videoView.play();
                                    return true;
                                }
                            });
                        // Inline playback is paused once the fullscreen request is made.
                        instance.videoView.pause();
                    }
                });
            }
        },
        COLLAPSABLE {

            @Override
            void apply(final PlayControls instance) {
                instance.fullscreen.setBackgroundResource(R.drawable.video_collapse);
                instance.fullscreen.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Stops sampling before finishing the Activity that hosts the video view;
                        // that context must be an Activity.
                        if (instance.counter != null) {
                            instance.counter.interrupt();
                        }
                        ((Activity) instance.videoView.getContext()).finish();
                    }
                });
            }
        };

        abstract void apply(PlayControls controls);

    }

    public boolean isSeeking() {
        return this.seeking;
    }

    public void setActive(boolean active) {
        // Any running counter is stopped, and a new one starts only if now active and already
        // playing, so setActive(false) freezes the display.
        this.active = active;
        if (counter != null) {
            counter.interrupt();
        }
        if (active && videoView.isPlaying()) {
            counter = new Thread(new ElapseCounter());
            counter.start();
        }
    }

    public void setMode(Mode mode) {
        mode.apply(this);
    }
}
