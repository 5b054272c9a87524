/*
 * Handles each tick of the repeating SMS alarm. It restarts the SMS flash service to blink the
 * torch until a preferred count is reached, then clears the SMS-flash flag, stops the service and
 * cancels its own alarm.
 */
package briralix.photocallerscreenfullscreencallerid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Call_Alarm_SMSReceiverflashActivity extends BroadcastReceiver {
    private SharedPreferences prefs;
    Intent serviceIntent;
    private SharedPreferences.Editor editor;

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        serviceIntent = new Intent(context, SMS_flashActivity.class);

        // SMS_ReceiverActivity resets flashCount to 0, so with the default limit of 5, ticks one
        // to five each restart the service and tick six ends the run.
        if (SMS_ReceiverActivity.flashCount < prefs.getInt("RepeatFlashSMSCount", 5)) {
            SMS_ReceiverActivity.flashCount++;
            context.stopService(serviceIntent);
            context.startService(serviceIntent);
        } else {
            editor = prefs.edit();
            editor.putBoolean("smsflashrpt", false);
            editor.commit();
            context.stopService(serviceIntent);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intentAlarm = new Intent(context, Call_Alarm_SMSReceiverflashActivity.class);
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intentAlarm, 0));
        }
    }
}
