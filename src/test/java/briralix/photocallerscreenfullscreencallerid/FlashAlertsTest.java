/*
 * Drives the flash settings screens and the phone-state and SMS broadcasts through Robolectric,
 * then checks the FlashOnCall preferences, the alarm shadow and the queue of started services.
 * Each test builds a fresh activity or sends a broadcast and calls settle so queued main-looper
 * work runs before it reads the shadows. Alarms are looked at with peek so they stay scheduled,
 * then fired by hand to play out each flash step. Torch services are built directly with
 * buildService to check the camera they open and release.
 */
package briralix.photocallerscreenfullscreencallerid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The flash settings screens, and the torch on ringing calls and on SMS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashAlertsTest {
    /**
     * Order matters: assertArrayEquals compares element by element, so the screen must ask for
     * phone state, contacts and camera in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA};
    private Application app;
    /**
     * The FlashOnCall file holds the flash settings these tests preset and read back.
     */
    private SharedPreferences flash;
    /**
     * Shadow of the system AlarmManager; scheduled alarms can be peeked, taken off its list or
     * fired.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        flash = app.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Runs every task already queued on the main looper without moving the clock, so work a
     * receiver or click posts is done before the asserts.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts started-service intents for the given class by draining the shadow's queue; intents
     * for other classes are dropped as well, so a second call only sees starts made after the
     * first.
     */
    private int startsOf(Class<?> service) {
        int starts = 0;
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                starts++;
            }
        }
        return starts;
    }

    /**
     * Gives the next scheduled alarm without removing it, or null when none is left; an alarm
     * whose PendingIntent targets a different receiver fails the test instead of being returned.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null) {
            return null;
        }
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    /**
     * The view's background must be a BitmapDrawable or the cast throws.
     */
    private static boolean showsBackground(ImageView view, int drawableId) {
        return ScreensTest.isResource(((BitmapDrawable) view.getBackground()).getBitmap(), drawableId);
    }

    @Test
    public void firstRunStoresDefaultsAndAsksPermissions() {
        // setup() runs create, start and resume, so a first run writes its defaults and requests
        // permissions before the asserts.
        flashlight screen = Robolectric.buildActivity(flashlight.class).setup().get();

        // Expected first-run defaults: 5 call repeats, a 20 ms delay and 3 SMS repeats, with Power
        // and SMSMode switched on.
        assertEquals(5, flash.getInt("RepeatFlashCallCount", 0));
        assertEquals(20, flash.getInt("DelayInMilliSeconds", 0));
        assertEquals(3, flash.getInt("RepeatFlashSMSCount", 0));
        assertTrue(flash.getBoolean("Power", false));
        assertTrue(flash.getBoolean("SMSMode", false));
        // firstTime lives in the default preferences, not in FlashOnCall.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstTime", false));
        assertTrue(showsBackground((ImageView) screen.findViewById(R.id.buttonPower), R.drawable.on));
        // The last requestPermissions call must use request code 200, the code the next test feeds
        // back into onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    @Test
    public void deniedPermissionsDialogAsksAgainOrCloses() {
        // The package manager shadow reports that a rationale should be shown for READ_PHONE_STATE
        // before the screen is built.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        flashlight screen = Robolectric.buildActivity(flashlight.class).setup().get();
        // One denied result for each entry of PERMISSIONS.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        ShadowActivity.PermissionsRequest first = shadowOf(screen).getLastRequestedPermission();

        // Calling the callback directly replaces the system's permission flow.
        screen.onRequestPermissionsResult(200, PERMISSIONS, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("App needs to access permissions", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button must ask again: a new request object with the same permissions, and
        // the screen stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNotSame(first, shadowOf(screen).getLastRequestedPermission());
        assertArrayEquals(PERMISSIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertFalse(screen.isFinishing());

        // A second denial, where the negative button finishes the screen.
        screen.onRequestPermissionsResult(200, PERMISSIONS, denied);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void powerAndModeSwitchesAreStored() {
        flashlight screen = Robolectric.buildActivity(flashlight.class).setup().get();
        ImageView power = screen.findViewById(R.id.buttonPower);

        // Each click on the power image flips Power and swaps its background between the on and
        // off drawables; two clicks bring it back to on.
        power.performClick();
        assertFalse(flash.getBoolean("Power", true));
        assertTrue(showsBackground(power, R.drawable.off));
        power.performClick();
        assertTrue(flash.getBoolean("Power", false));
        assertTrue(showsBackground(power, R.drawable.on));

        // The normal-mode box starts checked, so one click stores false; clicking its label then
        // stores true and checks the box, so a label and its box toggle the same setting.
        screen.findViewById(R.id.checkBox_Normal_Mode).performClick();
        assertFalse(flash.getBoolean("NormalMode", true));
        screen.findViewById(R.id.textViewNor).performClick();
        assertTrue(flash.getBoolean("NormalMode", false));
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBox_Normal_Mode)).isChecked());
        // Vibrate, silent and SMS start on, so one click on each label or box stores false.
        screen.findViewById(R.id.textViewVib).performClick();
        assertFalse(flash.getBoolean("VibrateMode", true));
        assertFalse(((CheckBox) screen.findViewById(R.id.checkBox_Vibrate_Mode)).isChecked());
        screen.findViewById(R.id.textViewSilent).performClick();
        assertFalse(flash.getBoolean("SilentMode", true));
        screen.findViewById(R.id.checkBoxSMS).performClick();
        assertFalse(flash.getBoolean("SMSMode", true));
    }

    @Test
    public void settingsButtonNeedsWriteSettingsAndBackReturnsToMenu() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings permission read as not granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        flashlight screen = Robolectric.buildActivity(flashlight.class).setup().get();
        // Without the grant, button1 opens the manage-write-settings page for a result and the
        // screen stays open.
        screen.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult grant = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.intent.getAction());
        assertFalse(screen.isFinishing());

        // Once allowed, the same button opens setting_flashlight and finishes this screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.findViewById(R.id.button1).performClick();
        assertEquals(setting_flashlight.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A new screen is built because the first one is finishing; its back image opens the main
        // menu.
        flashlight again = Robolectric.buildActivity(flashlight.class).setup().get();
        again.findViewById(R.id.fback).performClick();
        assertEquals(photo_FirstActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timingBarsShowAndStoreValues() {
        // firstTime and the flash values are stored first, so the settings screen starts from
        // these numbers.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstTime", true).commit();
        flash.edit().putInt("RepeatFlashCallCount", 5).putInt("DelayInMilliSeconds", 370).putInt("RepeatFlashSMSCount", 3).commit();
        setting_flashlight screen = Robolectric.buildActivity(setting_flashlight.class).setup().get();
        SeekBar[] bars = {screen.findViewById(R.id.seekBar1), screen.findViewById(R.id.seekBar2), screen.findViewById(R.id.seekBar3)};
        TextView[] texts = {screen.findViewById(R.id.textView5), screen.findViewById(R.id.textView6), screen.findViewById(R.id.textView10)};
        // Expected start per bar, in the order call repeats, delay, SMS repeats: 5 shows "5" at
        // progress 17, 370 ms shows "0.4 Sec" at progress 37, 3 shows "3" at progress 30.
        String[] shown = {"5", "0.4 Sec", "3"};
        int[] progress = {17, 37, 30};
        for (int i = 0; i < 3; i++) {
            assertEquals(shown[i], texts[i].getText().toString());
            assertEquals(progress[i], bars[i].getProgress());
            // Releasing a bar without moving it must keep its text and, per the checks below, its
            // stored value.
            shadowOf(bars[i]).getOnSeekBarChangeListener().onStopTrackingTouch(bars[i]);
            assertEquals(shown[i], texts[i].getText().toString());
        }
        assertEquals(5, flash.getInt("RepeatFlashCallCount", 0));
        assertEquals(370, flash.getInt("DelayInMilliSeconds", 0));
        assertEquals(3, flash.getInt("RepeatFlashSMSCount", 0));

        // Moving the bars to 50, 125 and 45 and releasing must store 15 repeats, 1000 ms and 4 SMS
        // repeats, shown as "15", "1 Sec" and "4".
        int[] moved = {50, 125, 45};
        for (int i = 0; i < 3; i++) {
            bars[i].setProgress(moved[i]);
            shadowOf(bars[i]).getOnSeekBarChangeListener().onStopTrackingTouch(bars[i]);
        }

        assertEquals(15, flash.getInt("RepeatFlashCallCount", 0));
        assertEquals(1000, flash.getInt("DelayInMilliSeconds", 0));
        assertEquals(4, flash.getInt("RepeatFlashSMSCount", 0));
        assertEquals("15", texts[0].getText().toString());
        assertEquals("1 Sec", texts[1].getText().toString());
        assertEquals("4", texts[2].getText().toString());
        // Save returns to the flashlight screen and finishes this one.
        screen.findViewById(R.id.savebtn).performClick();
        assertEquals(flashlight.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ringingCallBlinksTorchUpToRepeatCountUntilIdle() {
        // Two repeats every 500 ms with Power on, under a normal ringer mode.
        flash.edit().putBoolean("Power", true).putInt("RepeatFlashCallCount", 2).putInt("DelayInMilliSeconds", 500).commit();
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550101"));
        settle();
        // Ringing must leave an alarm for Callsms_AlarmReceiverflashActivity repeating at the
        // stored 500 ms delay.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(Callsms_AlarmReceiverflashActivity.class);
        assertEquals(500, alarm.getIntervalMs());
        // Three firings against a repeat count of 2: only two torch starts are expected, so the
        // third firing must not start the service.
        for (int i = 0; i < 3; i++) {
            alarms.fireAlarm(alarmFor(Callsms_AlarmReceiverflashActivity.class));
            settle();
        }

        assertEquals(2, startsOf(Call_sms_flashActivity.class));
        // Building the torch service directly shows what each start does: torch flash mode and a
        // running preview, with the camera released on destroy.
        ServiceController<Call_sms_flashActivity> torch = Robolectric.buildService(Call_sms_flashActivity.class).create();
        Camera camera = torch.get().camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        torch.destroy();
        assertTrue(shadowOf(camera).isReleased());

        // Once the call goes idle no alarm may remain, and a new torch service must not open the
        // camera.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550101"));
        settle();
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(Robolectric.buildService(Call_sms_flashActivity.class).create().get().camera);
    }

    @Test
    public void ringerModeBoxAndPowerGateTheCallTorch() {
        // Vibrate ringer with the vibrate box off: the alarm is still set, but firing it must
        // start no torch.
        flash.edit().putBoolean("Power", true).putBoolean("VibrateMode", false).commit();
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550101");
        app.sendBroadcast(ringing);
        settle();
        alarms.fireAlarm(alarmFor(Callsms_AlarmReceiverflashActivity.class));
        settle();
        assertEquals(0, startsOf(Call_sms_flashActivity.class));

        // getNextScheduledAlarm removes the leftover alarm, so the later peek can only find one
        // set by the second broadcast.
        alarms.getNextScheduledAlarm();
        // With Power off, ringing must schedule nothing.
        flash.edit().putBoolean("Power", false).commit();
        app.sendBroadcast(ringing);
        settle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /** A GSM SMS-DELIVER PDU from 5550101 saying "Hi". */
    private static final byte[] SMS_PDU = {0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x05, 0x01, (byte) 0xF1, 0x00, 0x00,
            0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00, 0x02, (byte) 0xC8, 0x34};

    /**
     * Sends an SMS_RECEIVED broadcast carrying the PDU in 3gpp format and runs it on the main
     * looper.
     */
    private void receiveSms() {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{SMS_PDU}).putExtra("format", "3gpp"));
        settle();
    }

    @Test
    public void smsBlinksTorchUpToRepeatCountThenCancels() {
        // Two SMS repeats; the receiver must record the sender and body in its static fields.
        flash.edit().putBoolean("Power", true).putBoolean("SMSMode", true).putInt("RepeatFlashSMSCount", 2).commit();

        receiveSms();

        assertEquals("5550101", SMS_ReceiverActivity.lastSmsSender);
        assertEquals("Hi", SMS_ReceiverActivity.lastSmsBody);
        // The first firing starts the torch; the service is built to check torch mode and
        // destroyed to release the camera.
        alarms.fireAlarm(alarmFor(Call_Alarm_SMSReceiverflashActivity.class));
        settle();
        ServiceController<SMS_flashActivity> torch = Robolectric.buildService(SMS_flashActivity.class).create();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch.get().camera.getParameters().getFlashMode());
        torch.destroy();
        // Two more firings, one past the count; two starts, smsflashrpt false and no alarm left
        // show the receiver stops once the count is reached.
        alarms.fireAlarm(alarmFor(Call_Alarm_SMSReceiverflashActivity.class));
        settle();
        alarms.fireAlarm(alarmFor(Call_Alarm_SMSReceiverflashActivity.class));
        settle();

        assertEquals(2, startsOf(SMS_flashActivity.class));
        assertFalse(flash.getBoolean("smsflashrpt", true));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void smsModeOffSetsNoAlarm() {
        // With SMSMode off, an SMS schedules nothing even with Power on.
        flash.edit().putBoolean("Power", true).putBoolean("SMSMode", false).commit();
        receiveSms();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
