/*
 * Plays sounds through static players shared by all callers: a SoundPool set up on first use that
 * holds the one preloaded clip, and a single MediaPlayer that is replaced on each playSoundMP
 * call.
 */
package com.dravilix.calltalk.parrot;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer {

	private static SoundPool soundPool;
	private static HashMap<Integer, Integer> soundPoolMap;
	
	public static final int S1 = R.raw.parrot_callfrom;
	
	private static MediaPlayer mp;
	
	/** Populate the SoundPool*/
	public static void initSounds(Context context) {
	  	// Allows at most two streams at once on the music stream.
	  	soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100 );
		soundPoolMap = new HashMap<Integer, Integer>(3);
		soundPoolMap.put( S1, soundPool.load(context, R.raw.parrot_callfrom, 1) );
	}
	
	/** Play a given sound in the soundPool */
	public static void playSound(Context context, int soundID) {
	  	if(soundPool == null || soundPoolMap == null){
	  		initSounds(context);
	  	}
		float volume = 1.0f;
		
		// soundID must be S1, the only key the map holds.
		soundPool.play(soundPoolMap.get(soundID), volume, volume, 1, 0, 1f);
	}
	
	public static void playSoundMP(Context context, int soundID, OnCompletionListener onCompletionListener) {
		 try {
			 
            if (mp == null){
            	mp = MediaPlayer.create(context, soundID);
            }else{
                // The previous player is released before a new one is made, so only one player
                // stays alive.
                mp.release();
                mp = MediaPlayer.create(context, soundID);
              }
            mp.start();
            mp.setOnCompletionListener(onCompletionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
}
