/*
 * Reacts to phone-state broadcasts while the Power preference is on. When a call rings, it sets
 * flashRequested and starts a repeating alarm that drives Callsms_AlarmReceiverflashActivity. When
 * the call goes idle or off-hook, it cancels that alarm, clears the flag and stops the flash
 * service. The static repeatCount and flashRequested fields are the state shared with the alarm
 * receiver and the flash service.
 */
package briralix.photocallerscreenfullscreencallerid;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

public class Callsms_ReceiverflashActivity extends BroadcastReceiver {

    static String incomingNumber;
    private SharedPreferences prefs;
    Intent serviceIntent;
    /**
     * Shared blink counter that the alarm receiver reads and advances; it is reset to 1 here on
     * every broadcast.
     */
    static int repeatCount = 5;

    @Override
    @SuppressLint("WrongConstant")
    public void onReceive(Context context, Intent intent) {
        serviceIntent = new Intent(context, Call_sms_flashActivity.class);
        prefs = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);//SharedPreferences For flash on call current working Status

        if (prefs.getBoolean("Power", true)){
            // Resetting on every state change, not only on ringing, gives each new call a full run
            // of blinks.
            repeatCount = 1;
            if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // A null number is also unequal to the empty string, so it takes this branch too;
                // only an exactly empty number stops the service instead.
                if (!"".equals(incomingNumber)) {
                    Call_sms_flashActivity.flashRequested = true;
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent alarmIntent = new Intent(context, Callsms_AlarmReceiverflashActivity.class);
                    // The alarm starts at once and repeats about every DelayInMilliSeconds
                    // (default 0), with timing left inexact to the system. Its receiver and
                    // request code 0 are what the cancel calls below match.
                    alarmManager.setInexactRepeating(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis(),
                            prefs.getInt("DelayInMilliSeconds", 0),
                            PendingIntent.getBroadcast(context, 0, alarmIntent, 0)
                    );
                } else {
                    context.stopService(serviceIntent);
                }
            } else if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (incomingNumber != "") {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent alarmIntent = new Intent(context, Callsms_AlarmReceiverflashActivity.class);
                    alarmManager.cancel(PendingIntent.getBroadcast(context, 0, alarmIntent, 0));
                    Call_sms_flashActivity.flashRequested = false;
                    context.stopService(serviceIntent);
                } else {
                    context.stopService(serviceIntent);
                }
            } else if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (incomingNumber != "") {
                    Call_sms_flashActivity.flashRequested = false;
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent alarmIntent = new Intent(context, Callsms_AlarmReceiverflashActivity.class);
                    alarmManager.cancel(PendingIntent.getBroadcast(context, 0, alarmIntent, 0));
                    context.stopService(serviceIntent);
                } else {
                    context.stopService(serviceIntent);
                }
            } else {
                // Any other state clears the stored number and turns the torch off.
                incomingNumber = "";
                context.stopService(serviceIntent);
            }
        }
    }
}
