/*
 * Announces an incoming caller aloud with a recorded "call from" prompt, followed by the caller's
 * name through TextToSpeech or, for unknown callers, the number's digits as recorded clips. The
 * announcement repeats until the service is destroyed. onStartCommand stores the caller details
 * and starts a one-second Timer; the TTS engine created in onCreate reports readiness in onInit,
 * which silences the ringer and restarts the timer. Each tick calls doTask, which does nothing
 * until TTS is ready, then plays the prompt and cancels the timer. Completion callbacks of the
 * prompt, the digit clips and the utterance lead back into doTask or speakNumber, forming the
 * repeat loop that serviceShouldStop, set in onDestroy, breaks.
 */
package com.dravilix.calltalk.parrot.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dravilix.calltalk.parrot.R;
import com.dravilix.calltalk.parrot.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CallHelperService extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
   
    private static final String TAG = "KM";
                                            
    /**
     * Set from the extras of the latest START intent; for unknown callers the receiver sends
     * "Unknown Number" as the name.
     */
    private String caller_name, caller_number;
    /**
     * isTtsStarted becomes true only when onInit succeeds and gates doTask; mute is the ringer
     * setting onInit applies.
     */
    private boolean mute, unknown, isTtsStarted;
    private TextToSpeech tts;
   
    /**
     * The completion callbacks below release their own MediaPlayer parameter, which shadows this
     * field; this one is released in onDestroy.
     */
    private MediaPlayer mp;
    /**
     * Set only in onDestroy; every completion callback checks it so a part that finishes after
     * destruction does not start the next.
     */
    private boolean serviceShouldStop;

    private boolean isEndCall;
    /**
     * Holds the output stream set in onInit and the utterance id set per speakOut; it stays null
     * until onInit succeeds, which doTask's isTtsStarted check guarantees before speakOut runs.
     */
    private HashMap<String, String> hashAudio;
    /**
     * Digits of an unknown caller's number, in order; speakNumber walks them with index.
     */
    private ArrayList<Integer> number = new ArrayList<Integer>();
    /**
     * Position of the next digit in number; reset to 0 each time the prompt finishes.
     */
    private int index = 0;
    /**
     * Music volume before the first speakOut raised it; -1 means nothing saved yet, and onDestroy
     * restores it only once saved.
     */
    private int musicVolume = -1;


    /**
     * Boolean extras choosing what onStartCommand does; both may sit on one intent, and END is
     * handled first.
     */
    public static final String INTENT_CALL_START = "com.dravilix.calltalk.service.START";
    public static final String INTENT_CALL_END = "com.dravilix.calltalk.service.END";
    
    // Binder handed to clients that bind to this service.
    private final IBinder mBinder = new ServiceBinder();

    @Override
    public void onCreate() {
        index = 0;
        // TTS initialisation is asynchronous: onInit comes later, and until then doTask finds
        // isTtsStarted false.
        if (tts == null) {
            tts = new TextToSpeech(this, this);    
        }
        if (mp == null) {
            mp = new MediaPlayer();
        }    
        Log.e("CallHelperService", "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("CallHelperService", "Received start id " + startId + ": " + intent);
        Log.e("CallHelperService", "----------Service STarted-------------");
        try {
            
            // END restores the normal ringer, stops speech and requests a stop; if the same intent
            // also carries START, that branch still runs.
            if (intent.getBooleanExtra(INTENT_CALL_END, false)) {
                setMute(false);
                Log.e("CallHelperService", "call ended");                
                tts.stop();
                stopSelf();
            }
            if (intent.getBooleanExtra(INTENT_CALL_START, false)){
                // Clear previous data of caller detail if it is there
                number.clear();
                
                caller_name = intent.getStringExtra("contact_name");
                caller_number = intent.getStringExtra("phonenumber");
                unknown = intent.getBooleanExtra("unknowncall", false);
                Log.e(TAG, "Caller : " + caller_name + " " + caller_number + " " + unknown);
                
                // Only digit characters are queued, so for "+1 555" the list holds 1, 5, 5, 5.
                if (unknown && caller_number != null) {
                	for (int i = 0; i < caller_number.length(); i++) {
            			if (TextUtils.isDigitsOnly(caller_number.charAt(i)+ "")) {
            				int n = Integer.parseInt(caller_number.charAt(i)+ "");
            				number.add(n);
            			}
            		}
                }
                
                Log.i(TAG, "--------" + caller_name+" "+caller_number + "--------");
                // Called here and again from onInit; whichever runs later replaces the earlier
                // timer, and ticks do nothing until TTS is ready.
                startTimer();
              
            }               
        }
        catch (Exception e) {
            // Any exception requests a stop and shows a toast; START_NOT_STICKY keeps the system
            // from recreating the service after it is killed.
            e.printStackTrace();
            stopSelf();
            Toast.makeText(getBaseContext(), "OOPS! Something went wrong ",Toast.LENGTH_SHORT).show();
        }
        return START_NOT_STICKY;         
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.e("CallHelperService", "service destoyed()");
        if (tts != null) {
            // Set before TTS is stopped so callbacks that still arrive see it and end the loop.
            serviceShouldStop = true;
            Log.e("CallHelperService", "tts stopped");
            tts.stop();
            tts.shutdown();
        }
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        if (mp != null) {
            mp.release();
        }
        // Restores the music volume saved by the first speakOut.
        if (musicVolume >= 0) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
        }
        super.onDestroy();
    }
    
/**
 * Runs doTask on the Timer's own thread, so doTask is entered from that thread as well as from
 * media and TTS callbacks.
 */
private class UpdateTask extends TimerTask {

        public void run() {
                doTask();               
        }
}
    
    /**
     * Static; startTimer cancels any earlier timer before scheduling a new one, and onDestroy
     * cancels the last one.
     */
    protected static Timer updateTimer;    
    /**
     * The first tick fires at once (delay 0): a START that arrives after onInit has succeeded gets
     * its prompt on that first tick.
     */
    private void startTimer() {
        Log.d(TAG, "--------Timer started----------");         
        if (updateTimer == null) {                        
        	updateTimer = new Timer();
    		// Ticks every second from now until doTask finds TTS ready or onDestroy cancels it.
    		updateTimer.schedule(new UpdateTask(), 0, 1000L);   
        } else {
        	updateTimer.cancel();
        	updateTimer = new Timer();
    		updateTimer.schedule(new UpdateTask(), 0, 1000L);         	
        }
    }
    
    private void doTask() {
    	 Log.d(TAG, "--------doTask----------");
        // Before TTS is ready this returns at once and the timer tries again a second later. Once
        // ready, the unknown-caller path shuts TTS down because digits are played as clips, while
        // the named path keeps TTS for speakOut. An unknown caller whose number held no digits
        // falls to the named path and hears "Unknown Number".
        if (isTtsStarted) {
            if (unknown && number.size() != 0) {
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                 }
                SoundPlayer.playSoundMP(this, R.raw.parrot_callfrom, new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {
                        Log.i(TAG, "--------Done speaking Call From----------");
                        // Resetting index makes each repeat read the number from its first digit.
                        index = 0;
                        speakNumber();
                        if (mp != null) {
                            mp.release();
                        }
                    }
                });
            }
            else {
                SoundPlayer.playSoundMP(this, R.raw.parrot_callfrom,
                        new MediaPlayer.OnCompletionListener() {

                            public void onCompletion(MediaPlayer mp) {
                                Log.i(TAG, "--------Done speaking Call From----------");
                                // A prompt that ends after onDestroy speaks no more, so the music
                                // volume that onDestroy put back stays.
                                if (!serviceShouldStop) {
                                    speakOut(caller_name);
                                }
                                if (mp != null) {
                                    mp.release();
                                }
                            }
                        });
            }
            // Cancelled after the first start, so the ticking ends; later calls come from
            // completion callbacks, and cancelling an already cancelled Timer has no effect.
            updateTimer.cancel();
        }
    }
    
    /**
     * Plays one digit clip and chains to the next from its completion callback. With number [1,
     * 5], index 0 plays one, index 1 plays five, then index 2 equals the size and doTask replays
     * the prompt and digits. An index past the end plays nothing and ends the chain.
     */
    private void speakNumber() {
        
        Log.v(TAG, "Caller number is:"+ number + ":");
        
        int resid = 0;
        if (number != null && index < number.size() && number.get(index) != null) {
            switch (number.get(index)){
                case 0:
                    resid = R.raw.zero;
                    break;
                case 1:
                    resid = R.raw.one;
                    break;
                case 2:
                    resid = R.raw.two;
                    break;
                case 3:
                    resid = R.raw.three;
                    break;
                case 4:
                    resid = R.raw.four;
                    break;
                case 5:
                    resid = R.raw.five;
                    break;
                case 6:
                    resid = R.raw.six;
                    break;
                case 7:
                    resid = R.raw.seven;
                    break;
                case 8:
                    resid = R.raw.eight;
                    break;
                case 9:
                    resid = R.raw.nine;
                    break;
                    default:
                        break;
            }

            Log.i(TAG, "--------Speak number index:- " + index + "( " + number.get(index) + ") ----------");
            SoundPlayer.playSoundMP(this, resid, new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    if (mp != null) {
                        mp.release();
                    }
                    // After destruction the chain stops here and requests stopSelf instead of
                    // playing the next digit.
                    if (!serviceShouldStop) {
                        index = index + 1;
                        if (index < number.size()) {
                            speakNumber();
                        } else {
                            doTask();
                            Log.i(TAG, "----------------Repeat Speaking-----------------");
                        } 
                    } else {
                        stopSelf();
                    }
                }
            });
        }
    }
    
    /**
     * The END intent calls this with false; onInit calls it with true to silence the ringer while
     * the announcement plays.
     */
    private void setMute(boolean doMute) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (doMute) {
            // Mute    
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        } else {
            // Restore the normal ringer
                        
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }

}

    /**
     * Called to signal the completion of the TextToSpeech engine
     * initialization.
     * 
     * @param status
     *            {@link TextToSpeech#SUCCESS} or
     *            {@link TextToSpeech#ERROR}.
     */

    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS) {

            // Set defaultLocale
            int result = tts.setLanguage(Locale.getDefault());

            // On a missing or unsupported language isTtsStarted stays false, so every timer tick
            // finds nothing to do and no caller is announced.
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
                mute = false;
                isTtsStarted = false;
                Toast.makeText(getBaseContext(), "TTS not working", Toast.LENGTH_SHORT).show();

            }
            else {            
                Log.e("TTS", "TTS Started Normally");
                mute = true;
                isTtsStarted = true;

                // Each finished utterance then calls doTask, which replays the prompt and name.
                tts.setOnUtteranceCompletedListener(this);
                hashAudio = new HashMap<String, String>();
                hashAudio.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                setMute(mute);
                // A fresh timer fires at once, so the announcement begins right after TTS is ready
                // instead of on the earlier timer's next tick.
                startTimer();
            }
        }
        else {
            isTtsStarted = false;
            mute = false;
            Toast.makeText(getBaseContext(), "Initilization Failed!", Toast.LENGTH_SHORT).show();
        }
    }

    private void speakOut(String text) {
        Log.e("service", "Got text to speak " + text);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Speech is sent to the music stream named in hashAudio, raised to its maximum so it can
        // be heard while the ringer is silent; onDestroy puts back the volume it had before.
        int musicStream = AudioManager.STREAM_MUSIC;
        int maxMusicVolume = am.getStreamMaxVolume(musicStream);
        // Saved only on the first call, so repeats, which run at the raised volume, do not
        // overwrite the original level.
        if (musicVolume < 0) {
            musicVolume = am.getStreamVolume(musicStream);
        }
        am.setStreamVolume(musicStream, maxMusicVolume, 0);

        // The caller name doubles as the utterance id reported back to onUtteranceCompleted.
        hashAudio.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);

        tts.setLanguage(Locale.getDefault());
        // QUEUE_FLUSH drops any speech still queued before this one.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, hashAudio);

    }

    /**
     * Each finished name loops back to doTask so prompt and name repeat; once onDestroy has run,
     * it shuts TTS down and requests a stop instead.
     */
    public void onUtteranceCompleted(String utteranceId) {
        Log.e("tts", "******************");
        Log.e("tts", "Done talking utteranceId");
        
        if(!serviceShouldStop){
            doTask();
        }
        else {
            Log.e("tts", "in onUtteranceCompleted serviceShouldStop = " + serviceShouldStop);  
            tts.stop();
            tts.shutdown();
            stopSelf(); 
                          
        }        
    }

    /**
     * Gives a client bound from this package the running service instance; getService has package
     * access.
     */
    public class ServiceBinder extends Binder {
        CallHelperService getService() {
            return CallHelperService.this;
        }
    }

    
}
