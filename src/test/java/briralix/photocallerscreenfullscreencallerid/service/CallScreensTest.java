/*
 * Sends the phone-state and outgoing-call broadcasts, runs whichever call-screen service the
 * receiver starts, and inspects the overlay views the services keep in static fields. setUp resets
 * the receiver's static call states and those views and registers a contacts provider holding one
 * known caller, so each test starts with no call in progress. The ring and dial helpers switch the
 * matching preference on, set the telephony shadow's call state, broadcast, and drive the service
 * through create and startCommand. The asserts then read views, audio, recorder and listener
 * state.
 */
package briralix.photocallerscreenfullscreencallerid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static briralix.photocallerscreenfullscreencallerid.ScreensTest.isResource;
import static briralix.photocallerscreenfullscreencallerid.ScreensTest.settle;
import static briralix.photocallerscreenfullscreencallerid.ScreensTest.shows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStandInProvider;
import com.futuremind.recyclerviewfastscroll.FastScroller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import briralix.photocallerscreenfullscreencallerid.R;
import briralix.photocallerscreenfullscreencallerid.model.CallerInfo;
import briralix.photocallerscreenfullscreencallerid.receiver.photo_PhonecallReceiver;

/** The incoming and outgoing call screens, started by the phone's broadcasts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallScreensTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Caller_Screen", Context.MODE_PRIVATE);
        // These static fields survive between tests in the same Robolectric sandbox, so each test
        // resets them to idle with no screen.
        photo_PhonecallReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
        photo_PhonecallReceiver.currentState = TelephonyManager.CALL_STATE_IDLE;
        photo_Incoming_Service.rootLayout = null;
        photo_Outgoing_Service.backgroundLayout = null;
        // ContactsStandInProvider answers queries on ContactsContract's authority; Ann Lee at
        // 5550101 gets a green photo so the known-caller path has a picture.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        addContact("Ann Lee", "5550101", photo(Color.GREEN));
    }

    private String photo(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Every call writes the same photo.png, so a later call replaces the earlier picture.
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    private void addContact(String name, String number, String photoUri) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.PHOTO_URI, photoUri);
        // Name, number and photo URI go in as one row on Phone.CONTENT_URI.
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        settle();
    }

    /** Runs the started service the way Android does, or gives null when none was started. */
    private <T extends Service> T run(Class<T> service) {
        // Drains started-service intents until one targets the class; intents for other services
        // before it are lost.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                // Uses the receiver's own intent, flags 0 and start id 1, so the service sees the
                // extras it was sent.
                T started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
                settle();
                return started;
            }
        }
        return null;
    }

    /**
     * Drains the stopped-service queue, so a stop request is reported only once.
     */
    private boolean stopRequested(Class<?> service) {
        for (Intent intent = shadowOf(app).getNextStoppedService(); intent != null; intent = shadowOf(app).getNextStoppedService()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    private int callStateListeners() {
        int count = 0;
        // getListenersForFlags is reached by reflection on the telephony shadow; the count lets a
        // test check that a service adds or removes exactly one call-state listener.
        for (Object listener : (Iterable<?>) ReflectionHelpers.callInstanceMethod(shadowOf(app.getSystemService(TelephonyManager.class)),
                "getListenersForFlags", ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE))) {
            count++;
        }
        return count;
    }

    private photo_Incoming_Service ring(String number) {
        // The shadow's call state is set to ringing as well as broadcast, so code that queries
        // TelephonyManager sees the same state.
        prefs.edit().putBoolean("Incoming", true).commit();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        return run(photo_Incoming_Service.class);
    }

    private photo_Outgoing_Service dial(String number) {
        prefs.edit().putBoolean("Outgoing", true).commit();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
        // The outgoing call is broadcast with its number while the call state reads off-hook.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        settle();
        return run(photo_Outgoing_Service.class);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the pixel at the bitmap's center; the drawable must be a BitmapDrawable.
     */
    private static int centerColor(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The contact's photo, rounded; Robolectric's MediaStore gives a blank bitmap for a contact photo. */
    private static boolean showsDefaultPhoto(View screen) {
        ImageView photo = screen.findViewById(R.id.img_photo);
        // The photo must be a RoundedBitmapDrawable.
        return isResource(((RoundedBitmapDrawable) photo.getDrawable()).getBitmap(), R.drawable.image);
    }

    @Test
    public void ringingCallShowsIncomingScreenUntilIdle() {
        // Theme position 2 must give the th_3 receive and reject images; with no bg stored, the
        // screen background is b_01.
        prefs.edit().putInt("theme_pos", 2).commit();

        ring("5550101");

        View screen = photo_Incoming_Service.rootLayout;
        // Attachment shows the overlay was added through the window manager.
        assertTrue(screen.isAttachedToWindow());
        assertEquals("Incoming...", text(screen, R.id.tv_text));
        assertEquals("5550101", text(screen, R.id.tv_number));
        assertEquals("Ann Lee", text(screen, R.id.tv_name));
        assertFalse(showsDefaultPhoto(screen));
        assertTrue(shows((ImageView) screen.findViewById(R.id.img_receive), R.drawable.th_3_r));
        assertTrue(shows((ImageView) screen.findViewById(R.id.img_reject), R.drawable.th_3_e));
        assertTrue(isResource(((BitmapDrawable) screen.getBackground()).getBitmap(), R.drawable.b_01));

        // Going idle hides the screen and asks the service to stop.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5550101");

        assertEquals(View.GONE, screen.getVisibility());
        assertTrue(stopRequested(photo_Incoming_Service.class));
    }

    @Test
    public void incomingScreenShowsUnknownCallerOnStoredBackgroundAndNothingWhenOff() throws Exception {
        // A 100 by 200 blue background, encoded as the picker stores it, must appear in img_bg
        // while the root keeps a bitmap background.
        Bitmap background = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.BLUE);
        prefs.edit().putString("bg", briralix.photocallerscreenfullscreencallerid.photo_Select_BG.toBase64(background)).commit();

        // 5550199 matches no contact, so the name reads Unknown and the default photo is shown.
        ring("5550199");

        View screen = photo_Incoming_Service.rootLayout;
        assertEquals("Unknown", text(screen, R.id.tv_name));
        assertTrue(showsDefaultPhoto(screen));
        assertEquals(Color.BLUE, centerColor((ImageView) screen.findViewById(R.id.img_bg)));
        assertTrue(screen.getBackground() instanceof BitmapDrawable);

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5550199");
        // With Incoming off, a ringing broadcast starts no incoming service.
        prefs.edit().putBoolean("Incoming", false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550101");
        assertNull(run(photo_Incoming_Service.class));
    }

    @Test
    public void belowAndroidOScreensStayAndShowOverTheLockScreen() {
        // SDK_INT is static, so the finally block must put it back even when an assert fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            ring("5550101");
            // At this level the incoming service is not asked to stop right after ringing.
            assertFalse(stopRequested(photo_Incoming_Service.class));
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5550101");
            // lastState is reset to idle by hand so dial is treated as a new call.
            photo_PhonecallReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
            dial("5550101");
            // Below Android O the outgoing overlay's window must carry FLAG_SHOW_WHEN_LOCKED.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) photo_Outgoing_Service.backgroundLayout.getRootView().getLayoutParams();
            assertEquals(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, params.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void answerNeedsGrantAndRejectAlwaysRemovesScreen() {
        ring("5550101");
        View screen = photo_Incoming_Service.rootLayout;

        // Without ANSWER_PHONE_CALLS the receive image leaves the screen up; after the grant the
        // same click removes it.
        screen.findViewById(R.id.img_receive).performClick();
        settle();
        assertTrue(screen.isAttachedToWindow());

        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        screen.findViewById(R.id.img_receive).performClick();
        settle();
        assertFalse(screen.isAttachedToWindow());

        // The call goes idle in both the broadcast and the shadow before ringing again, so reject
        // is checked on a fresh screen.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5550101");
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550101");
        ring("5550101");
        screen = photo_Incoming_Service.rootLayout;
        screen.findViewById(R.id.img_reject).performClick();
        settle();
        assertFalse(screen.isAttachedToWindow());
    }

    @Test
    public void outgoingCallShowsScreenUntilRejectOrIdle() {
        dial("5550101");

        View screen = photo_Outgoing_Service.backgroundLayout;
        assertTrue(screen.isAttachedToWindow());
        assertEquals("Outgoing...", text(screen, R.id.tv_text));
        assertEquals("5550101", text(screen, R.id.tv_number));
        assertEquals("Ann Lee", text(screen, R.id.tv_name));
        assertFalse(showsDefaultPhoto(screen));
        // With no theme_pos stored, the outgoing screen shows the th_1 reject image.
        assertTrue(shows((ImageView) screen.findViewById(R.id.img_reject), R.drawable.th_1_e));

        screen.findViewById(R.id.img_reject).performClick();
        settle();
        assertFalse(screen.isAttachedToWindow());

        // A further onStartCommand with start id 2 and an outgoing_number extra must swap the
        // shown view for a new one without adding a call-state listener.
        photo_Outgoing_Service service = dial("5550101");
        View shown = service.rootView;
        int listeners = callStateListeners();
        service.onStartCommand(new Intent(app, photo_Outgoing_Service.class).putExtra("outgoing_number", "5550101"), 0, 2);
        settle();
        assertFalse(shown.isAttachedToWindow());
        assertTrue(service.rootView.isAttachedToWindow());
        assertEquals(listeners, callStateListeners());
        // An idle broadcast with no number keeps the call's number and status text, hides the
        // screen and asks the service to stop.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals("5550101", service.number);
        assertEquals("Outgoing...", photo_PhonecallReceiver.callStatusText);
        assertEquals(View.GONE, photo_Outgoing_Service.backgroundLayout.getVisibility());
        assertTrue(stopRequested(photo_Outgoing_Service.class));
        // Destroying the service removes its one call-state listener.
        service.onDestroy();
        assertEquals(listeners - 1, callStateListeners());

        // With Outgoing off, a new outgoing call starts no service.
        prefs.edit().putBoolean("Outgoing", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550101"));
        settle();
        assertNull(run(photo_Outgoing_Service.class));
    }

    @Test
    public void inCallControlsSwitchAudioAndRecord() {
        photo_Outgoing_Service service = dial("5550101");
        View screen = photo_Outgoing_Service.backgroundLayout;
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        ImageView speaker = screen.findViewById(R.id.img_speaker);
        ImageView mute = screen.findViewById(R.id.img_mute);

        // Each click on speaker or mute flips the AudioManager setting and swaps between the on
        // and off images; two clicks restore both.
        speaker.performClick();
        mute.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());
        assertTrue(shows(speaker, R.drawable.speeker_on));
        assertTrue(shows(mute, R.drawable.mute_on));
        speaker.performClick();
        mute.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isMicrophoneMute());
        assertTrue(shows(speaker, R.drawable.speeker_off));
        assertTrue(shows(mute, R.drawable.mute_off));

        // Record starts a MediaRecorder writing the number plus .3gpp in external storage, here
        // 5550101.3gpp; a second click releases it.
        screen.findViewById(R.id.img_record).performClick();
        ShadowMediaRecorder recorder = shadowOf(service.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "5550101.3gpp").getAbsolutePath(), recorder.getOutputPath());
        screen.findViewById(R.id.img_record).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // Whatever recorder the service holds after stopping must end up released when the call is
        // rejected.
        ShadowMediaRecorder second = shadowOf(service.recorder);
        screen.findViewById(R.id.img_reject).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, second.getState());
    }

    @Test
    public void contactsListHeadersScrollerAndCall() throws Exception {
        // Eleven more contacts numbered "55502" plus their index, so bob at index 1 gets 555021;
        // with Ann Lee that makes 12.
        String[] names = {"9 Pizza", "bob", "Carl", "Dan", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jon", "Kim"};
        for (int i = 0; i < names.length; i++) {
            addContact(names[i], "55502" + i, null);
        }
        photo_Outgoing_Service service = dial("5550101");
        View screen = photo_Outgoing_Service.backgroundLayout;

        screen.findViewById(R.id.img_contact).performClick();
        settle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.relative_contacts).getVisibility());
        RecyclerView list = screen.findViewById(R.id.rcv_all_contact);
        // 24 rows: the 12 contacts plus 12 headers, "#" for the name starting with a digit and A
        // to K for the rest, lowercase bob under B.
        assertEquals(24, list.getAdapter().getItemCount());
        String[] heads = {"#", "9 Pizza", "A", "Ann Lee", "B", "bob"};
        // The first six rows alternate header and contact, so even positions read the header title
        // and odd ones the name.
        for (int i = 0; i < heads.length; i++) {
            int id = i % 2 == 0 ? R.id.headerTitleTextview : R.id.tv_name;
            assertEquals(heads[i], text(list.findViewHolderForAdapterPosition(i).itemView, id));
        }
        View bob = list.findViewHolderForAdapterPosition(5).itemView;
        // A contact with no photo shows its letter view and hides the photo, while Ann Lee's row
        // shows her photo.
        assertEquals(View.VISIBLE, bob.findViewById(R.id.mateial_letter).getVisibility());
        assertEquals(View.GONE, bob.findViewById(R.id.img_photo).getVisibility());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.img_photo).getVisibility());
        // Row 3 is replaced by a caller with no photo whose name begins with a digit and rebound;
        // its photo must then be the u drawable.
        CallerInfo noPhoto = new CallerInfo(app);
        noPhoto.setName("7 Eleven");
        service.contacts.set(3, noPhoto);
        RecyclerView.ViewHolder annRow = list.findViewHolderForAdapterPosition(3);
        list.getAdapter().bindViewHolder(annRow, 3);
        ImageView photo = annRow.itemView.findViewById(R.id.img_photo);
        assertTrue(isResource(((RoundedBitmapDrawable) photo.getDrawable()).getBitmap(), R.drawable.u));

        FastScroller scroller = screen.findViewById(R.id.fastscroll);
        long now = SystemClock.uptimeMillis();
        // A touch near the bottom of the fast scroller must scroll to the last row, 23, and its
        // bubble, the scroller's first child, must read K.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, scroller.getHeight() - 1, 0));
        settle();
        assertEquals(23, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        TextView bubble = (TextView) ((ViewGroup) scroller).getChildAt(0);
        assertEquals("K", bubble.getText().toString());

        // bob's row places an ACTION_CALL to his number.
        bob.performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555021", call.getDataString());

        // The close image hides the contacts list.
        screen.findViewById(R.id.img_close).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.relative_contacts).getVisibility());
    }

    @Test
    public void dialpadTypesDeletesAndHides() {
        dial("5550101");
        View screen = photo_Outgoing_Service.backgroundLayout;
        EditText number = screen.findViewById(R.id.et_number);

        screen.findViewById(R.id.img_keypad).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.relative_dialpad).getVisibility());
        // The twelve keys in keypad order: 1 to 9, star, 0, hash.
        int[] keys = {R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four, R.id.tv_five, R.id.tv_six,
                R.id.tv_seven, R.id.tv_eight, R.id.tv_nine, R.id.tv_star, R.id.tv_zero, R.id.tv_hash};
        for (int key : keys) {
            screen.findViewById(key).performClick();
        }
        assertEquals("123456789*0#", number.getText().toString());
        // Clear removes the last character, a long press on it empties the field, and a long press
        // on zero types "+".
        screen.findViewById(R.id.img_clear).performClick();
        assertEquals("123456789*0", number.getText().toString());
        screen.findViewById(R.id.img_clear).performLongClick();
        assertEquals("", number.getText().toString());
        screen.findViewById(R.id.tv_zero).performLongClick();
        assertEquals("+", number.getText().toString());

        // The hide image closes the dialpad.
        screen.findViewById(R.id.img_hide).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.relative_dialpad).getVisibility());
    }
}
