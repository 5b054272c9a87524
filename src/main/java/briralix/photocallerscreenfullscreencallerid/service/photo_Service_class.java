/*
 * Listens for posted notifications, keeps the latest one in a static field and announces its
 * package through an in-process local broadcast with action Msg. photo_Incoming_Service names this
 * component when it asks for active media sessions.
 */
package briralix.photocallerscreenfullscreencallerid.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class photo_Service_class extends NotificationListenerService {
/**
 * Static and overwritten on every post; removals do not clear it.
 */
static    StatusBarNotification lastNotification;
    Context context;
    @Override
    public StatusBarNotification[] getActiveNotifications() {
        return super.getActiveNotifications();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any notification callback, since onNotificationPosted sends through it.
        context = getApplicationContext();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        try {
            lastNotification = sbn;
            String packageName = sbn.getPackageName();
            Intent i = new Intent("Msg");

            i.putExtra("package", packageName);
            // LocalBroadcastManager delivers only to receivers registered in this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onNotificationRemoved (StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }
}
