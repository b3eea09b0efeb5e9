/*
 * Plays audio on Android: playClick fires the system key-click sound effect, and play builds a
 * MediaPlayer on the music stream from a file, prepares it synchronously and returns it unstarted,
 * so the caller starts and releases it.
 */
package br.com.galvidor.renderer.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Validate;

import java.io.File;
import java.io.FileInputStream;

public class AudioUtil {
	private static final String LOG_TAG = "AudioUtil";

	public static void playClick(Context ctx) {
		AudioManager audio = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		audio.playSoundEffect(AudioManager.FX_KEY_CLICK, 1);
	}
	
	public static MediaPlayer play(File file) {
		Validate.notNull(file, "file cannot be null");
		MediaPlayer player = null;
		FileInputStream fin = null;
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);

			fin = new FileInputStream(file);
			player.setDataSource(fin.getFD());
			player.prepare();
		} catch (final Exception ex) {
			LogU.w(LOG_TAG, ex, "Could not load player from", file);
			if (player != null) {
				player.release();
			}
			player = null;
		} finally {
			IoUtils.close(fin);
		}
		return player;
	}

}
