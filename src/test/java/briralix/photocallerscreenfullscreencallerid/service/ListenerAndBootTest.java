/*
 * Checks two behaviours under Robolectric. Posting a notification to photo_Service_class must
 * produce exactly one local "Msg" broadcast that carries the posting package. A boot-completed
 * broadcast must lead to a start request aimed at photo_PhonecallReceiver. Each test idles the
 * main looper before asserting, because both kinds of broadcast are delivered through it.
 */
package briralix.photocallerscreenfullscreencallerid.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import briralix.photocallerscreenfullscreencallerid.receiver.photo_PhonecallReceiver;

/** The notification listener and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class ListenerAndBootTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void postedNotificationIsSentOnAsLocalMsgBroadcast() {
        final List<Intent> received = new ArrayList<>();
        // The receiver is registered before the service is built, so no "Msg" intent sent during
        // creation or posting is lost.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("Msg"));
        photo_Service_class listener = Robolectric.buildService(photo_Service_class.class).create().get();

        // Only the package name, com.example.chat, is checked later in the "package" extra; the
        // tag is null and the other fields are not asserted.
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 7, null,
                1000, 0, 0, new Notification(), Process.myUserHandle(), 0L));
        // LocalBroadcastManager delivers through a main-thread handler, so without idling the
        // looper `received` would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals("com.example.chat", received.get(0).getStringExtra("package"));
    }

    @Test
    public void bootBroadcastMakesTheStartRequest() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // This returns the oldest recorded startService request, or null when there is none, in
        // which case the next line throws.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(photo_PhonecallReceiver.class.getName(), start.getComponent().getClassName());
    }
}
