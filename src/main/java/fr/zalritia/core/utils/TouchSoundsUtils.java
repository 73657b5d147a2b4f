/*
 * Plays a short confirmation sound on touch, only when the ACTIVE_SOUNDS setting is on and the
 * device is not flagged as low-performance. Playback starts on a worker thread, and the main
 * looper interrupts that thread five seconds later.
 */
package fr.zalritia.core.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.peripherique.PeripheriquesDeviceInitialisor;

public class TouchSoundsUtils {
    public static void doSound(Context activity) {
        if(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ACTIVE_SOUNDS)){
            if(!PeripheriquesDeviceInitialisor.lowPerformances()){
                try{
                    Thread thread = fr.zalritia.tpe.utils.Utils.ThreadUtils.createAndStart(TouchSoundsUtils.class, "doSound", new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.validate); // mediaPlayer peut-être null
                            if(mediaPlayer != null){
                                // The player releases itself once the sound ends, because no other
                                // reference to it is kept.
                                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                                mediaPlayer.start();
                            }
                        }
                    });

                    // The Handler on the main looper runs the interrupt on the UI thread after
                    // 5000 ms, whichever thread called doSound.
                    new Handler(Looper.getMainLooper()).postDelayed(thread::interrupt, 5000);

                }catch (NullPointerException e) {
                    e.getMessage();
                }
            }
        }
    }
}
