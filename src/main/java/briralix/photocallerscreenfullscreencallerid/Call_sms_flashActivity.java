/*
 * Service that turns the camera torch on when created, but only if flashRequested is set, and
 * releases the camera when destroyed. A stop followed by a start makes one off-on blink.
 */
package briralix.photocallerscreenfullscreencallerid;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;

public class Call_sms_flashActivity extends Service {

    Camera camera;
    static boolean flashRequested = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        if (flashRequested) {
            toggleFlash();
        }
    }

    /**
     * With no camera held, it opens one and starts a preview in torch mode; otherwise it stops the
     * preview and releases the camera.
     */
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
    public void onDestroy() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
        super.onDestroy();
    }
}
