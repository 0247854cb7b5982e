/*
 * Watches phone-state broadcasts and, while a call rings with an audible ringer and the
 * announcement preference on, starts CallHelperService with the caller's name and number. It stops
 * the service again when the call is answered or ends. onReceive saves the incoming number and
 * registers a CustomPhoneStateListener, whose callbacks drive every later step and read and write
 * this receiver's fields through their outer-instance reference. Control runs from RINGING through
 * startAnnouncement to a service start, then from OFFHOOK or IDLE to stopService. prev_state
 * records which state came before, so IDLE can tell a missed call from an answered one; on IDLE
 * the listener restores the ringer and unregisters itself.
 */
package com.dravilix.calltalk.parrot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dravilix.calltalk.parrot.ContactsManager;
import com.dravilix.calltalk.parrot.R;
import com.dravilix.calltalk.parrot.service.CallHelperService;

public class IncomingCallReceiver extends BroadcastReceiver
{
	/**
	 * Incoming number from the latest broadcast; startAnnouncement passes it on as the
	 * "phonenumber" extra.
	 */
	private String phonenumber;
	/**
	 * Context of the broadcast that registered the listener; onReceive must set it before
	 * startAnnouncement, setMute or the listener use it for system services and resources.
	 */
	private Context context;
    /**
     * Read from the preference keyed by R.string.enable (default true) on each RINGING callback,
     * just before startAnnouncement checks it.
     */
    private boolean enabled;
    /**
     * Set after startService and cleared wherever the listener stops the service, so repeated
     * RINGING callbacks start the service only once per call.
     */
    private boolean  mServiceStarted;
    
    /**
     * Starts at 0, the value of CALL_STATE_IDLE, and is set to RINGING or OFFHOOK by the listener
     * (and to IDLE after an answered call); the IDLE branches read it to pick the missed or
     * answered path.
     */
    private  int prev_state;

    @Override
	public void onReceive(Context context, Intent intent) 
	 {
        // Broadcasts without extras are ignored: nothing is stored and no listener is registered.
        Bundle bundle = intent.getExtras();
        
        if (bundle != null) {
        
            this.context = context;

            Log.i("IncomingCallReceiver", bundle.toString());

            String state = bundle.getString(TelephonyManager.EXTRA_STATE);

            Log.i("IncomingCallReceiver", "State: " + state);
            
            // Stored for startAnnouncement; the field is overwritten on every broadcast, including ones
            // where the extra is null.
            phonenumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    
            // A new listener is registered on every broadcast that carries extras; each one
            // unregisters itself once the call is idle, so it never reaches a later call.
            CustomPhoneStateListener customPhoneListener = new CustomPhoneStateListener();
    
            telephony.listen(customPhoneListener,
            PhoneStateListener.LISTEN_CALL_STATE);
    
        }

  }

	

     // Method to execute when the phone rings
    public void startAnnouncement() {

            Log.e("receiver", "in startAnnouncement");

            // Runs only when the preference allows it and no service has been started for this
            // call yet.
            if (enabled && !mServiceStarted) {
                Log.e("receiver", "starting service from startAnnouncement");
                
                String senderName = ContactsManager.getContactName(context, phonenumber);
                Intent service = new Intent(context, CallHelperService.class);
                service.putExtra(CallHelperService.INTENT_CALL_START, true);
                
                // A name equal to the hidden-caller string marks the call as unknown, so the
                // service announces the number digit by digit instead of a name.
                if (!senderName.equalsIgnoreCase(context.getString(R.string.chat_call_hidden)))
                {
                    Log.e("receiver", "service Started contact_name : " + senderName +" "+ phonenumber);
                    service.putExtra("contact_name", senderName);
                    service.putExtra("phonenumber", phonenumber);
                    service.putExtra("unknowncall", false);
                }
                else
                {
                    service.putExtra("contact_name", "Unknown Number");
                    service.putExtra("phonenumber", phonenumber);
                    service.putExtra("unknowncall", true);
                    Log.e("receiver", "service Started contact_name : Unknown Number " + phonenumber);
                }
                
                               
                context.startService(service);
                mServiceStarted = true;
            }
    }
	
	
    /**
     * Change the ringer mode.
     * 
     * @param doMute
     *            set to true to silence the ringer, false to restore it.
     */
    private void setMute(boolean doMute) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The listener only ever calls this with false; besides leaving silent mode it raises the
        // ring stream to its maximum, with FLAG_PLAY_SOUND playing a sound for the change.
        if (doMute) {
            // Mute
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        } else {
            // Restore the normal ringer at full ring volume

            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            int maxRng = am.getStreamMaxVolume(AudioManager.STREAM_RING);
            am.setStreamVolume(AudioManager.STREAM_RING, maxRng,
                    AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
        }
    }

	
	
	/**
	 * Inner class, so every instance shares the receiver's context, phonenumber, prev_state and
	 * mServiceStarted. alreadyMuted belongs to each listener and marks a call that rang while the
	 * phone was silent or on vibrate; that turns off every stop-and-restore branch below for that
	 * call.
	 */
	public class CustomPhoneStateListener extends PhoneStateListener  
	{
        private static final String TAG = "CustomPhoneStateListener";
        private boolean alreadyMuted = false;
        
        @Override
        public void onCallStateChanged(int state, String incomingNumber) 
        {
        	
            Log.e(TAG, "******" + state + "********");
            Log.e(TAG, "incoming number" + incomingNumber);

            switch (state) 
            {
            
                // RINGING then IDLE takes the missed-call path; RINGING, OFFHOOK, IDLE takes the
                // answered path. Both stop the service and restore the ringer. With alreadyMuted
                // set or prev_state still IDLE, neither branch runs, so a silent mode the user
                // chose is left as it is.
                case TelephonyManager.CALL_STATE_IDLE:
                	 // at the end of the call
                	if(prev_state == TelephonyManager.CALL_STATE_RINGING && !alreadyMuted)
                    {
                		Log.e(TAG, "CALL_STATE_IDLE Missed Call==> " + phonenumber);
                		
                		Log.e(TAG, "Phone is diconnected stop service with intent");
                        Intent service = new Intent(context, CallHelperService.class);
                        service.putExtra(CallHelperService.INTENT_CALL_END, true);
                        context.stopService(service);
                        mServiceStarted = false;
                        setMute(false);
                    }
                	else if ((prev_state == TelephonyManager.CALL_STATE_OFFHOOK) && !alreadyMuted )
                    {
                        // Reset to IDLE so the answered-call branch does not match again on a
                        // later IDLE.
                        prev_state=state;
                    		Log.e(TAG, "CALL_STATE_IDLE => Answered Call:" + phonenumber);
                        
                        	Log.e(TAG, "Phone is diconnected stop service with intent");
                        	Intent service = new Intent(context, CallHelperService.class);
                            service.putExtra(CallHelperService.INTENT_CALL_END, true);
                            context.stopService(service);
                            mServiceStarted = false;
                            setMute(false);
                    }
                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);
                	
                    break;
                    
                // Only stops the service; the ringer stays as it was until the IDLE branch
                // restores it. Setting prev_state to OFFHOOK sends the later IDLE down the
                // answered-call path.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // stop the announcement once a ringing call is answered
                	if(prev_state == TelephonyManager.CALL_STATE_RINGING && !alreadyMuted ){
                		
                	Log.e(TAG, "CALL_STATE_OFFHOOK");
                		
                		prev_state=state;

                        Log.e(TAG, "Phone is receive stop service with intent");
                        Intent service = new Intent(context, CallHelperService.class);
                        service.putExtra(CallHelperService.INTENT_CALL_END, true);
                        context.stopService(service);
                        mServiceStarted = false;
                        Log.e(TAG, "Called stopService");
                	}
                	
                	
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                	Log.d(TAG, "CALL_STATE_RINGING");
                    // skip the announcement if the phone is already silent or on vibrate
                    AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    // Here prev_state is not updated and no service starts, so the OFFHOOK and
                    // IDLE branches do nothing for this call.
                    if(audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        alreadyMuted = true;
                        break;
                    }

                    alreadyMuted = false;
                    prev_state=state;
                    
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // Read on every ring, so a change to the setting applies from the next call
                    // on.
                    enabled = sp.getBoolean(context.getString(R.string.enable), true);
                    
                    startAnnouncement();
                    break;
            }

        }

    }

}
