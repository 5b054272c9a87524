/*
 * Handles incoming SMS broadcasts while the Power preference is on. It first ends any SMS flash
 * run already going, then reads the message parts. If SMS mode is enabled, it starts a fast
 * repeating alarm whose ticks, handled by Call_Alarm_SMSReceiverflashActivity, blink the torch
 * through SMS_flashActivity. The smsflashrpt preference tells the flash service whether it may
 * light the torch.
 */
package briralix.photocallerscreenfullscreencallerid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

public class SMS_ReceiverActivity extends BroadcastReceiver {
    static String lastSmsSender;
    static String lastSmsBody = "";
    private SharedPreferences prefs;
    Intent serviceIntent;
    final SmsManager smsManager = SmsManager.getDefault();
    static int flashCount;
    private SharedPreferences.Editor editor;

    @Override
    public void onReceive(Context context, Intent intent) {
        serviceIntent = new Intent(context, SMS_flashActivity.class);
        Bundle bundle = intent.getExtras();
        prefs = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);

        if (prefs.getBoolean("Power", true)){
            // Reset first so a new message restarts the count, and any torch still lit from a
            // previous run is switched off.
            flashCount = 0;
            editor = prefs.edit();
            editor.putBoolean("smsflashrpt", false);
            editor.commit();
            context.stopService(serviceIntent);

            if (bundle != null) {
                try {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    // Each PDU overwrites the sender and body, so for a multi-part message the
                    // last part's values remain.
                    for (Object pdu : pdus) {
                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdu);
                        lastSmsSender = currentMessage.getDisplayOriginatingAddress();
                        lastSmsBody = currentMessage.getDisplayMessageBody();
                        editor = prefs.edit();
                        editor.putBoolean("smsflashrpt", true);
                        editor.commit();
                    }

                    if (!"".equals(lastSmsSender)) {
                        // SMSMode defaults to false, so with no saved setting no alarm is set and
                        // the true smsflashrpt lights nothing.
                        if (prefs.getBoolean("SMSMode", false)) {
                            editor = prefs.edit();
                            editor.putBoolean("smsflashrpt", true);
                            editor.commit();

                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            Intent intentSMSFlashAlarm = new Intent(context, Call_Alarm_SMSReceiverflashActivity.class);
                            // Request code 0 on the tick receiver matches the PendingIntent that
                            // the tick receiver cancels when its count runs out.
                            alarmManager.setInexactRepeating(
                                    AlarmManager.RTC_WAKEUP,
                                    System.currentTimeMillis(),
                                    10,
                                    PendingIntent.getBroadcast(context, 0, intentSMSFlashAlarm, 0)
                            );
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

    }
}
