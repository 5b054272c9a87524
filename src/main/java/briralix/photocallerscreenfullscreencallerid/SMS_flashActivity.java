/*
 * Service that lights the torch on creation only when the smsflashrpt preference is true, and
 * releases the camera on destruction. Each stop-then-start from the SMS alarm receiver therefore
 * makes one blink.
 */
package briralix.photocallerscreenfullscreencallerid;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.IBinder;

public class SMS_flashActivity extends Service {
    private SharedPreferences prefs;

    Camera camera;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void toggleFlash() {

        if (camera != null) {
            camera.stopPreview();
            camera.release();
        } else {
            camera = Camera.open();
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
        }
    }

    @Override
    public void onCreate() {
        prefs = getSharedPreferences("FlashOnCall", MODE_PRIVATE);
        // The alarm receiver sets smsflashrpt to false when its count runs out, so any later start
        // of this service leaves the torch off.
        if (prefs.getBoolean("smsflashrpt", false)) {
            toggleFlash();
        }
    }

    @Override
    public void onDestroy() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
        super.onDestroy();
    }
}
