/*
 * On receiving a broadcast, requests a start for the photo_PhonecallReceiver class as a service.
 */
package briralix.photocallerscreenfullscreencallerid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class photo_StartUpBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.e("BootTest : ", "\nOnBootReceiver - Received a broadcast!");
        // API 26 and later require a foreground-service start; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, photo_PhonecallReceiver.class));
        } else {
            context.startService(new Intent(context, photo_PhonecallReceiver.class));
        }

    }
}
