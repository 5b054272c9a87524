/*
 * Runs on each tick of the repeating call-flash alarm. If the preference for the current ringer
 * mode (silent, vibrate or normal, each defaulting to on) allows it, the service is restarted to
 * blink the torch. The shared repeatCount in Callsms_ReceiverflashActivity limits the blinks per
 * call. Once the count passes the preferred value the service is only stopped, and the alarm
 * itself is cancelled when the call goes idle or off-hook.
 */
package briralix.photocallerscreenfullscreencallerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class Callsms_AlarmReceiverflashActivity extends BroadcastReceiver {
    private SharedPreferences prefs;
    Intent serviceIntent;
    AudioManager audioManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);//SharedPreferences For flash on call current working Status
        serviceIntent = new Intent(context, Call_sms_flashActivity.class);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (prefs.getBoolean("SilentMode",true)){
                    // repeatCount starts at 1 for each call, so with the default count of 5 the
                    // ticks see the values 1 to 5 and restart the service five times; from the
                    // sixth tick on, the torch stays off.
                    if (Callsms_ReceiverflashActivity.repeatCount <= prefs.getInt("RepeatFlashCallCount", 5)) {
                        Callsms_ReceiverflashActivity.repeatCount++;
                        // Stopping first runs onDestroy, which releases the camera, so the
                        // following start opens it again in onCreate.
                        context.stopService(serviceIntent);
                        context.startService(serviceIntent);
                    } else {
                        context.stopService(serviceIntent);
                    }
                }
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                if (prefs.getBoolean("VibrateMode",true)){
                    if (Callsms_ReceiverflashActivity.repeatCount <= prefs.getInt("RepeatFlashCallCount", 5)) {
                        Callsms_ReceiverflashActivity.repeatCount++;
                        context.stopService(serviceIntent);
                        context.startService(serviceIntent);
                    } else {
                        context.stopService(serviceIntent);
                    }
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (prefs.getBoolean("NormalMode",true)){
                    if (Callsms_ReceiverflashActivity.repeatCount <= prefs.getInt("RepeatFlashCallCount", 5)) {
                        Callsms_ReceiverflashActivity.repeatCount++;
                        context.stopService(serviceIntent);
                        context.startService(serviceIntent);
                    } else {
                        context.stopService(serviceIntent);
                    }
                }
                break;
        }
    }
}
