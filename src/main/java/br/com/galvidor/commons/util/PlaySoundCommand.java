package br.com.galvidor.commons.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * 
 *         Command that plays sounds on Android devices. The sound is played
 *         once it has been loaded.
 * 
 */
public class PlaySoundCommand implements Command {

    private SoundPool soundPool;

    private int soundID;

    private final AssetFileDescriptor sound;

    public PlaySoundCommand(final AssetFileDescriptor sound, final Context ctx) {
        this.sound = sound;
        // Allows up to 10 simultaneous streams on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Plays at the current music volume as a fraction of the maximum; for example, 7
                // of 15 gives about 0.47.
                final float volume = actualVolume / maxVolume;

                if (status != 0) {
                    return;
                }
                soundPool.play(sampleId, volume, volume, 1, 0, 1f);
            }
        });
    }

    @Override
    public void execute() {
        // Every call loads the sound again, unloading the previous copy. Playback starts only in
        // the load-complete listener, not here.
        if (soundID != 0) {
            soundPool.unload(soundID);
        }
        soundID = soundPool.load(sound, 1);
    }
}
