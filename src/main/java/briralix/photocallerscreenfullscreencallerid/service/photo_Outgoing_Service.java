/*
 * Runs as a started service that draws a full-screen in-call overlay for an outgoing call on top
 * of other windows and the lock screen. onStartCommand registers a CallStateListener with the
 * TelephonyManager and, when the intent carries extras, reads the number and calls showCallScreen.
 * showCallScreen inflates the layout, sizes its views against a 1080 by 1920 design, fills in
 * name, photo, theme and background, wires the buttons and adds the view to the WindowManager. The
 * listener and showCallScreen share the static status text held in photo_PhonecallReceiver: the
 * listener writes it and showCallScreen reads it. The contacts button fills the list through
 * setupContactList and loadContacts, the keypad feeds key events to numberInput through sendKey,
 * and the overridden stopService releases the recorder and removes the overlay.
 */
package briralix.photocallerscreenfullscreencallerid.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import briralix.photocallerscreenfullscreencallerid.R;
import briralix.photocallerscreenfullscreencallerid.adapter.ContactAdapter;
import briralix.photocallerscreenfullscreencallerid.helper.KeyboardUtil;
import briralix.photocallerscreenfullscreencallerid.model.CallerInfo;
import briralix.photocallerscreenfullscreencallerid.receiver.photo_PhonecallReceiver;
import briralix.photocallerscreenfullscreencallerid.util.BitmapBlurer;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.phone.telephony.internal.TelephonyInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the overlay's views and the call flags as instance fields, so showCallScreen, the click
 * listeners, the dialpad code and CallStateListener all work on the same state; each
 * showCallScreen call replaces the view references with those of a fresh inflation.
 */
public class photo_Outgoing_Service extends Service {

    Context context;
    WindowManager windowManager;
    WindowManager.LayoutParams windowParams;
    LayoutInflater inflater;
    DisplayMetrics displayMetrics;
    TelephonyManager telephonyManager;
    AudioManager audioManager;

    View rootView;
    TextView statusText, nameText, numberText;
    ImageView keypadImage, recordImage, closeImage, speakerImage, rejectImage, muteImage,
            contactImage, bgImage, photoImage, secondPhotoImage;
    /**
     * number comes from the start intent's "outgoing_number" extra and is overwritten by the
     * listener on RINGING; contactName and contactId are filled by lookupContactName, and both
     * keep their earlier values when the lookup cursor is null.
     */
    String number, contactName, contactId;
    /**
     * Scratch bitmap reused by loadContacts for each row; it is set again for every row before
     * being handed to a CallerInfo.
     */
    Bitmap contactPhoto;
    /**
     * Being public and static, it is reachable from other classes without an instance; it points
     * to the background view of the most recent inflation.
     */
    public static RelativeLayout backgroundLayout;
    RelativeLayout topLayout, bottomLayout, optionPanel, contactsLayout, textPanel, contentLayout,
            dialpadLayout, numberLayout, rcvLayout, dialpadPanel;
    RecyclerView contactList;
    FastScroller fastScroller;
    LinearLayout optionLayout, textLayout, aboveLayout, belowLayout;
    /**
     * Flat list shown by ContactAdapter, mixing header entries (enabled, status set to the
     * initial) with contact entries (disabled, status null); loadContacts clears and refills it.
     */
    List<CallerInfo> contacts = new ArrayList<>();
    /**
     * Assigned in bindDialpadViews from the launcher icon and again in setupContactList from
     * R.drawable.u; loadContacts uses whichever was set last, which after a contacts tap is
     * R.drawable.u.
     */
    Bitmap defaultPhoto;

    TextView oneText, twoText, threeText, fourText, fiveText, sixText, sevenText, eightText,
            nineText, zeroText, starText, hashText;
    ImageView clearImage, hideImage;
    EditText numberInput;

    /**
     * muted and speakerOn mirror what the toggles last passed to AudioManager; callConnected is
     * written only by CallStateListener.
     */
    boolean callConnected = false, muted = false, speakerOn = false;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    /**
     * Pixel size of the display, read in onStartCommand; every explicit size in showCallScreen and
     * bindDialpadViews is scaled from these two values.
     */
    int screenHeight, screenWidth;

    /**
     * Current call recorder; startRecording releases and replaces any earlier one, and stopService
     * stops and releases it.
     */
    MediaRecorder recorder;
    /**
     * Kept so onDestroy and the next onStartCommand can unregister it with LISTEN_NONE.
     */
    CallStateListener callStateListener;


    /**
     * Reject-button images indexed by the saved "theme_pos" preference; there are 18 entries, so
     * valid positions run from 0 to 17.
     */
    int[] themeResIds = {R.drawable.th_1_e, R.drawable.th_2_e,
            R.drawable.th_3_e, R.drawable.th_4_e,
            R.drawable.th_5_e, R.drawable.th_6_e,
            R.drawable.th_7_e, R.drawable.th_8_e,
            R.drawable.th_9_e, R.drawable.th_10_e,
            R.drawable.th_11_e, R.drawable.th_12_e,
            R.drawable.th_13_e, R.drawable.th_14_e,
            R.drawable.th_15_e, R.drawable.th_16_e,
            R.drawable.th_17_e, R.drawable.th_19_e};

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Guarded because onStartCommand may never have run; unregistering stops call-state
        // callbacks from reaching a destroyed service.
        if (callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    // Simulates a key press on the dialpad number field
    private void sendKey(int keyCode) {
        // Hands the key straight to the EditText's own key handling, so each tap is processed the
        // same way as a hardware key press, without any soft keyboard.
        numberInput.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Ends the active call through the getITelephony method of the TelephonyManager class, reached
     * by reflection and cast to TelephonyInterface. The service is stopped when endCall reports
     * success or when any step throws, for example when the method is not found; when endCall
     * returns false the service keeps running and the caller decides what to do next.
     */
    private void declineCall(Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Class.forName on the runtime class name resolves the concrete TelephonyManager
            // class, and getDeclaredMethod finds only methods declared on that class itself, not
            // inherited ones.
            Method m = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
            // setAccessible lifts the Java access check so invoke succeeds even when the method is
            // not public.
            m.setAccessible(true);
            TelephonyInterface telephonyService = (TelephonyInterface) m.invoke(tm); // Get the internal telephony object

            // End the call and stop the service when it succeeds
            if (telephonyService.endCall()) {
                // context here is the service itself, so this call reaches the overridden
                // stopService and its cleanup.
                context.stopService(new Intent(context, photo_Outgoing_Service.class));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("e_decline", e.toString());
            Log.e("decline", "catch");
            context.stopService(new Intent(context, photo_Outgoing_Service.class));
        }
    }

    /**
     * Used on the "bg" preference value: Base64 text is decoded to bytes and then to a Bitmap;
     * BitmapFactory returns null for bytes it cannot decode, and Base64.decode throws
     * IllegalArgumentException on malformed text.
     */
    public static Bitmap decodeBitmap(String b64) {
        byte[] b = Base64.decode(b64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * Looks up the display name and id for a phone number through PhoneLookup, which matches phone
     * numbers rather than comparing strings exactly. With several matches the first in localized
     * name order wins; with none the name becomes "Unknown" and contactId keeps its old value;
     * with a null cursor both fields keep whatever they held, which may be null.
     */
    private String lookupContactName(String number) {
        ContentResolver cr = getContentResolver();
        // Uri.encode escapes characters such as '+' and '#' so the number stays a single path
        // segment of the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = cr.query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                null,
                null,
                ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            } else {
                contactName = "Unknown";
            }
            cursor.close();
        }
        return contactName;
    }

    /**
     * Records the call audio as AMR narrowband in a 3GPP container at the root of external
     * storage, named after the current number. Any earlier recorder is released first, so a second
     * tap begins a new recording to the same file name. Failures from any setup step, such as an
     * audio source the device refuses, are only logged.
     */
    private void startRecording() {
        Log.d("Outgoing", "RecordService startRecording");
        if (recorder != null) {
            recorder.release();
        }
        recorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: audio source, then output format, then encoder
            // and output file, then prepare and start; calls out of order throw
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The name is the number string plus ".3gpp", so a null number yields "null.3gpp".
            recorder.setOutputFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), number + ".3gpp").getAbsolutePath());

            recorder.prepare();
            // Capture starts two seconds after prepare; the calling thread is blocked for that
            // time.
            Thread.sleep(2000);
            recorder.start();
        } catch (Exception e) {
            Log.e("Recording", e.toString());
        }
    }

    /**
     * Returns the photo of the last PhoneLookup match whose PHOTO_URI loads, or the bundled
     * R.drawable.u image when no match has a photo or every load fails. Each match with a URI
     * replaces the result, so with several matches the last one loaded wins.
     */
    public Bitmap loadContactPhoto(String number)  {
        Bitmap photo = BitmapFactory.decodeResource(getResources(),
                R.drawable.u);

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        while (cursor.moveToNext()) {
            // CommonDataKinds.Phone.PHOTO_URI and PhoneLookup.PHOTO_URI both come from
            // ContactsColumns, so the column name matches this PhoneLookup cursor.
            String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

            if(photoUri != null){
                try {
                    // getBitmap loads the full-size image; on FileNotFoundException or IOException
                    // photo keeps its previous value.
                    photo = MediaStore.Images.Media.getBitmap(
                            getContentResolver(),
                            Uri.parse(photoUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        cursor.close();

        return photo;
    }

    /**
     * On API 26 and later the service promotes itself to the foreground with an empty notification
     * on channel "my_channel_01"; below 26 it stays a plain started service. The channel is
     * created first because from API 26 a notification must name an existing channel, and creating
     * a channel with an existing id does not duplicate it.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("").setContentText("").build();

            // The notification id must be non-zero; startForeground rejects 0.
            startForeground(1, notification);
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onCreate();
        // context is the service itself, so stopService calls made on it later go through the
        // override below.
        context = this;

        Log.e("Outgoing", "start");

        // heightPixels and widthPixels give the display size in pixels for the orientation at the
        // time of this start.
        displayMetrics = context.getResources().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        // The preferences share the "Caller_Screen" file with the rest of the app.
        prefs = context.getSharedPreferences("Caller_Screen", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each start command replaces the listener of the start before.
        if (callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        callStateListener = new CallStateListener(context);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // A sticky restart can deliver a null intent; then no overlay is shown and the service
        // only keeps listening for call state.
        if (intent != null) {
            Log.e("intent", "not null");

            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                Log.e("bundle", "not null");
                // getString returns null when the extra is absent; showCallScreen then skips the
                // name, photo and number fill-in.
                number = bundle.getString("outgoing_number");
                Log.e("Number", "" + number);

                // Every start that carries extras inflates and adds a fresh overlay in place of
                // the one shown before.
                showCallScreen();

            }
        } else Log.e("intent", "null");

        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent unless further start requests are pending.
        return START_STICKY;
    }

    /**
     * Builds the overlay from scratch: window params, inflation, sizing, theme and background,
     * caller details, click listeners, and finally addView. It needs onStartCommand to have set
     * context, prefs, windowManager, audioManager and the screen size first, and each call
     * replaces any overlay still attached.
     */
    @SuppressLint({"WrongConstant", "NewApi"})
    public void showCallScreen() {

        // full-screen overlay shown above the lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("0_param", "param");
            // From API 26 TYPE_APPLICATION_OVERLAY is the window type apps use to draw over
            // others, and it needs the draw-over-other-apps permission.
            windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);
        } else {
            Log.e("1_param", "param");
            // Below API 26 the older TYPE_SYSTEM_ERROR window type is used for the same
            // full-screen overlay.
            windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);
            // FLAG_LAYOUT_IN_SCREEN lets the window lay out across the whole screen, including the
            // status bar area.
            windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }


        //sets the gravity param. to top left corner
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = 0;
        windowParams.y = 0;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getParent is non-null only while the previous overlay is still attached, so a repeated
        // start swaps it out instead of stacking windows, and a view already removed by
        // stopService is not removed again.
        if (rootView != null && rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
        // A null parent is used because the root goes to WindowManager rather than a ViewGroup;
        // the XML root's layout params are therefore dropped and windowParams apply instead.
        rootView = inflater.inflate(R.layout.photo_outgoing_screen, null);
        backgroundLayout = rootView.findViewById(R.id.layout);
        topLayout = rootView.findViewById(R.id.relative_top);
        bottomLayout = rootView.findViewById(R.id.relative_bottom);
        contentLayout = rootView.findViewById(R.id.relative_2);
        contactsLayout = rootView.findViewById(R.id.relative_contacts);
        rcvLayout = rootView.findViewById(R.id.layout_rcv);
        contactList = rootView.findViewById(R.id.rcv_all_contact);
        optionPanel = rootView.findViewById(R.id.relative_option);
        optionLayout = rootView.findViewById(R.id.layout_option);
        textLayout = rootView.findViewById(R.id.layout_text);
        aboveLayout = rootView.findViewById(R.id.layout_above);
        belowLayout = rootView.findViewById(R.id.layout_below);

        bgImage = rootView.findViewById(R.id.img_bg);
        rejectImage = rootView.findViewById(R.id.img_reject);
        photoImage = rootView.findViewById(R.id.img_photo);
        secondPhotoImage = rootView.findViewById(R.id.img_photo1);
        speakerImage = rootView.findViewById(R.id.img_speaker);
        muteImage = rootView.findViewById(R.id.img_mute);
        contactImage = rootView.findViewById(R.id.img_contact);
        keypadImage = rootView.findViewById(R.id.img_keypad);
        closeImage = rootView.findViewById(R.id.img_close);
        recordImage = rootView.findViewById(R.id.img_record);

        numberText = rootView.findViewById(R.id.tv_number);
        statusText = rootView.findViewById(R.id.tv_text);
        nameText = rootView.findViewById(R.id.tv_name);

        dialpadPanel = rootView.findViewById(R.id.relative_dialpad);
        textPanel = rootView.findViewById(R.id.relative_text);

        fastScroller = rootView.findViewById(R.id.fastscroll);
        fastScroller.setBubbleTextAppearance(R.style.StyledScrollerTextAppearance);

        // Sizes scale from a 1080 by 1920 design: on a 1440 by 2560 screen this bar is 2560 * 250
        // / 1920 = 333 pixels tall. Multiplying before the integer division keeps the fraction
        // from being truncated to zero.
        RelativeLayout.LayoutParams topParam = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
        topParam.width = screenWidth;
        topParam.height = (screenHeight * 250 / 1920);
        topParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topLayout.setLayoutParams(topParam);

        RelativeLayout.LayoutParams bottomParam = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        bottomParam.width = screenWidth;
        bottomParam.height = (screenHeight * 250 / 1920);
        bottomParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(bottomParam);

        RelativeLayout.LayoutParams optionPanelParam = (RelativeLayout.LayoutParams)
                optionPanel.getLayoutParams();
        // screenWidth * 1080 / 1080 is simply screenWidth.
        optionPanelParam.width = (screenWidth * 1080 / 1080);
        optionPanelParam.height = (screenHeight * 492 / 1920);
        optionPanelParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        optionPanel.setLayoutParams(optionPanelParam);

        RelativeLayout.LayoutParams optionLayoutParam = (RelativeLayout.LayoutParams) optionLayout.getLayoutParams();
        optionLayoutParam.width = (screenWidth * 1080 / 1080);
        optionLayoutParam.height = (screenHeight * 492 / 1920);
        optionLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        // 100 design units on each side: on a 1440-wide screen that is 1440 * 100 / 1080 = 133
        // pixels per side.
        optionLayoutParam.setMargins(screenWidth * 100 / 1080, 0, screenWidth * 100 / 1080, 0);
        optionLayout.setLayoutParams(optionLayoutParam);

        LinearLayout.LayoutParams belowLayoutParam = (LinearLayout.LayoutParams) belowLayout.getLayoutParams();
        belowLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        belowLayoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        belowLayoutParam.gravity = Gravity.CENTER;
        belowLayoutParam.setMargins(screenWidth * 177 / 1080, 0, screenWidth * 177 / 1080, 0);
        belowLayout.setLayoutParams(belowLayoutParam);

        // Width scales with screen width and height with screen height, so the box is square only
        // on 16:9 screens: at 1080 by 2340 it is 277 wide and 2340 * 277 / 1920 = 337 tall.
        RelativeLayout.LayoutParams photoImageParam = (RelativeLayout.LayoutParams) photoImage.getLayoutParams();
        photoImageParam.width = (screenWidth * 277 / 1080);
        photoImageParam.height = (screenHeight * 277 / 1920);
        photoImage.setLayoutParams(photoImageParam);
        // Both photo views share one LayoutParams object, so any later change to it resizes both.
        secondPhotoImage.setLayoutParams(photoImageParam);

        RelativeLayout.LayoutParams contactsLayoutParam = (RelativeLayout.LayoutParams) contactsLayout.getLayoutParams();
        contactsLayoutParam.width = (screenWidth * 950 / 1080);
        contactsLayoutParam.height = (screenHeight * 1658 / 1920);
        contactsLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        contactsLayout.setLayoutParams(contactsLayoutParam);

        RelativeLayout.LayoutParams closeImageParam = (RelativeLayout.LayoutParams) closeImage.getLayoutParams();
        closeImageParam.width = (screenWidth * 72 / 1080);
        closeImageParam.height = (screenHeight * 72 / 1920);
        closeImageParam.setMargins(0, 0, 0, 0);
        closeImage.setLayoutParams(closeImageParam);

        RelativeLayout.LayoutParams contentLayoutParam = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        contentLayoutParam.width = (screenWidth * 900 / 1080);
        contentLayoutParam.height = (screenHeight * 1608 / 1920);
        contentLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayout.setLayoutParams(contentLayoutParam);

        RelativeLayout.LayoutParams rcvLayoutParam = (RelativeLayout.LayoutParams) rcvLayout.getLayoutParams();
        rcvLayoutParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        rcvLayoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rcvLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        rcvLayoutParam.setMargins(0, screenHeight * 200 / 1920, 0, 0);
        rcvLayout.setLayoutParams(rcvLayoutParam);

        // The five option buttons below share this one params object, so they always have the same
        // size and gravity.
        LinearLayout.LayoutParams contactImageParam = (LinearLayout.LayoutParams) contactImage.getLayoutParams();
        contactImageParam.width = (screenWidth * 158 / 1080);
        contactImageParam.height = (screenHeight * 158 / 1920);
        contactImageParam.gravity = Gravity.CENTER;
        contactImage.setLayoutParams(contactImageParam);
        speakerImage.setLayoutParams(contactImageParam);
        recordImage.setLayoutParams(contactImageParam);
        keypadImage.setLayoutParams(contactImageParam);
        muteImage.setLayoutParams(contactImageParam);

        LinearLayout.LayoutParams rejectImageParam = (LinearLayout.LayoutParams) rejectImage.getLayoutParams();
        rejectImageParam.width = (screenWidth * 201 / 1080);
        rejectImageParam.height = (screenHeight * 201 / 1920);
        rejectImageParam.gravity = Gravity.CENTER;
        rejectImage.setLayoutParams(rejectImageParam);

        RelativeLayout.LayoutParams textPanelParam = (RelativeLayout.LayoutParams) textPanel.getLayoutParams();
        textPanelParam.width = screenWidth;
        textPanelParam.height = (screenHeight * 330 / 1920);
        textPanelParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        textPanel.setLayoutParams(textPanelParam);

        RelativeLayout.LayoutParams textLayoutParam = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();
        textLayoutParam.width = screenWidth;
        textLayoutParam.height = (screenHeight * 330 / 1920);
        textLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        textLayoutParam.setMargins(0, screenHeight * 50 / 1920, 0, 0);
        textLayout.setLayoutParams(textLayoutParam);

        // Starts the button_anim animation on the reject button each time the screen is built.
        rejectImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_anim));

        statusText.setText(photo_PhonecallReceiver.callStatusText);

        // Must follow inflation, since bindDialpadViews looks up its views in the new rootView.
        bindDialpadViews();

        String encodedBg = prefs.getString("bg", null);
        // Default 0 picks the first theme image when no theme was saved.
        int themePos = prefs.getInt("theme_pos", 0);

        // Both branches index themeResIds; a position of 0 takes entry 0 either way.
        if (themePos != 0) rejectImage.setImageResource(themeResIds[themePos]);
        else rejectImage.setImageResource(themeResIds[0]);

        // A saved background is shown sharp in bgImage and, after BitmapBlurer with 7.5f, behind
        // the whole layout; without one the bundled b_01 image is used as is and bgImage keeps its
        // layout default.
        if (encodedBg != null) {
            Bitmap bgBitmap = decodeBitmap(encodedBg);
            bgImage.setImageBitmap(bgBitmap);
            backgroundLayout.setBackground(new BitmapDrawable(context.getResources(),
                    BitmapBlurer.blur(context, bgBitmap, 7.5f)));
        } else
            backgroundLayout.setBackground(new BitmapDrawable(context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.b_01)));

        // Only when a number is known; otherwise the name, number and photo views keep their
        // layout defaults.
        if (number != null) {
            String name = lookupContactName(number);

            Bitmap photo = loadContactPhoto(number);

            if (photo != null) {
                RoundedBitmapDrawable roundBitmap = RoundedBitmapDrawableFactory.create(context.getResources(), photo);
                // Corner radius is half the larger side: a 300 by 300 photo gets radius 150, which
                // rounds it into a full circle.
                roundBitmap.setCornerRadius(Math.max(photo.getWidth(), photo.getHeight()) / 2.0f);
                roundBitmap.setAntiAlias(true);
                photoImage.setImageDrawable(roundBitmap);
            }

            nameText.setText(name);
            numberText.setText(number);
        }

        // The explicit stopService after declineCall makes sure the overlay is removed even when
        // endCall returned false and the service was not stopped there.
        rejectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    declineCall(context);
                    Log.e("reject", "reject");

                    context.stopService(new Intent(context, photo_Outgoing_Service.class));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("decline", e.toString());
                }
            }
        });

        speakerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: the flag is flipped and the icon swapped before AudioManager receives
                // the new value, so the icon matches what was last requested; the mode is set to
                // MODE_IN_CALL on every tap.
                if (speakerOn) {
                    speakerOn = false;
                    speakerImage.setImageResource(R.drawable.speeker_off);
                } else {
                    speakerOn = true;
                    speakerImage.setImageResource(R.drawable.speeker_on);
                }
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(speakerOn);

            }
        });

        muteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern as the speaker button, applied to the microphone mute state.
                if (muted) {
                    muted = false;
                    muteImage.setImageResource(R.drawable.mute_off);
                } else {
                    muted = true;
                    muteImage.setImageResource(R.drawable.mute_on);
                }
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setMicrophoneMute(muted);
            }
        });

        contactImage.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                // The contact list is reloaded from the provider on every tap rather than kept
                // from an earlier one.
                contactsLayout.setVisibility(View.VISIBLE);
                setupContactList();
            }
        });

        keypadImage.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                // Shows the dialpad; the hide button in bindDialpadViews sets it back to GONE.
                dialpadPanel.setVisibility(View.VISIBLE);
            }
        });

        recordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new recording; in this class only stopService stops it.
                startRecording();
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the panel; the loaded list and adapter stay in memory until the next
                // tap reloads them.
                contactsLayout.setVisibility(View.GONE);

            }
        });

        // Attached last so the window appears fully populated; addView throws when the app may not
        // draw overlays.
        windowManager.addView(rootView, windowParams);
    }

    /**
     * Reloads contacts and attaches a new ContactAdapter and LinearLayoutManager each time, then
     * links the fast scroller to the list. It needs showCallScreen to have run so contactList and
     * fastScroller exist, and it sets defaultPhoto before loadContacts reads it.
     */
    public void setupContactList() {

        defaultPhoto = BitmapFactory.decodeResource(getResources(),
                R.drawable.u);

        loadContacts();
        ContactAdapter adapter = new ContactAdapter(context, contacts);
        contactList.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

        contactList.setLayoutManager(linearLayoutManager);
        fastScroller.setRecyclerView(contactList);
    }

    /**
     * Queries every phone row sorted by display name and builds the flat sectioned list. Only the
     * first row per display name is kept, so a contact with several numbers shows one number, and
     * two different contacts with the same name show as one. A header entry is inserted whenever
     * the uppercased initial changes, and names starting with a non-letter share the "#" header.
     */
    public void loadContacts() {
        CallerInfo info;
        String[] projection = new String[]{CommonDataKinds.Phone.CONTACT_ID,
                CommonDataKinds.Phone._ID,
                CommonDataKinds.Phone.DISPLAY_NAME,
                CommonDataKinds.Phone.NUMBER,
                CommonDataKinds.Phone.PHOTO_URI,
                CommonDataKinds.Phone.NORMALIZED_NUMBER};
        // Deduplication is by the display-name string across the whole query, not by contact id.
        HashSet<String> seenNames = new HashSet<>();
        Cursor cursor = context.getContentResolver()
                .query(CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                        CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        contacts.clear();
        // Starts empty so the first contact always opens a header; initials are a single letter or
        // "#", never empty.
        String lastInitial = "";
        if (cursor != null) {
            while (cursor.moveToNext()) {

                String name = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));

                if (!seenNames.contains(name)) {
                    seenNames.add(name);

                    String number = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                    String id = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
                    String photoUri = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.PHOTO_URI));
                    // Assumes a non-null, non-empty display name, since charAt(0) is read without
                    // a check.
                    Character initial = name.charAt(0);

                    if (photoUri != null) {
                        // Reset first so a failed load leaves null instead of the previous row's
                        // photo.
                        contactPhoto = null;
                        try {
                            contactPhoto = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photoUri));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {

                        // Without a photo, names starting with a letter get null and others get
                        // defaultPhoto; what a null photo looks like is up to ContactAdapter.
                        if (Character.isLetter(initial)) contactPhoto = null;
                        else contactPhoto = defaultPhoto;
                    }

                    info = new CallerInfo(context);

                    // Examples: "anna" gives "A", "Émile" gives "É" because isLetter covers
                    // non-ASCII letters, and "+44 Office" gives "#". Since the letter is
                    // uppercased, "Ben" and "bob" share one "B" header.
                    Character firstLetter = Character.toUpperCase(name.charAt(0));
                    String newInitial = "#";

                    if (Character.isLetter(firstLetter)) {
                        newInitial = firstLetter.toString();
                    }

                    // a section header entry precedes each new initial
                    if (!TextUtils.equals(lastInitial, newInitial)) {
                        CallerInfo headerInfo = new CallerInfo(context);
                        headerInfo.setEnabled(true);
                        headerInfo.setStatus(String.valueOf(newInitial));
                        contacts.add(headerInfo);

                        lastInitial = String.valueOf(newInitial);
                    }

                    // The contact id goes into the title; setEnabled(false) with a null status
                    // marks this as a contact row rather than a header.
                    info.setTitle(id);
                    info.setNumber(number);
                    info.setName(name);
                    info.setPhoto(contactPhoto);
                    info.setEnabled(false);
                    info.setStatus(null);

                    contacts.add(info);
                }
            }
        }
        Log.e("contact", "" + contacts.size());
        cursor.close();
    }

    /**
     * Finds the dialpad views in the current rootView, sizes them against the same 1080 by 1920
     * design and wires each key to sendKey. It must run after each inflation because older
     * references point into the discarded view. The soft keyboard is hidden on click and on every
     * touch, so entry comes only from the on-screen keys.
     */
    public void bindDialpadViews() {
        dialpadLayout = rootView.findViewById(R.id.layout_dialedpad);
        numberLayout = rootView.findViewById(R.id.relative_number);
        oneText = rootView.findViewById(R.id.tv_one);
        twoText = rootView.findViewById(R.id.tv_two);
        threeText = rootView.findViewById(R.id.tv_three);
        fourText = rootView.findViewById(R.id.tv_four);
        fiveText = rootView.findViewById(R.id.tv_five);
        sixText = rootView.findViewById(R.id.tv_six);
        sevenText = rootView.findViewById(R.id.tv_seven);
        eightText = rootView.findViewById(R.id.tv_eight);
        nineText = rootView.findViewById(R.id.tv_nine);
        starText = rootView.findViewById(R.id.tv_star);
        zeroText = rootView.findViewById(R.id.tv_zero);
        hashText = rootView.findViewById(R.id.tv_hash);

        clearImage = rootView.findViewById(R.id.img_clear);
        hideImage = rootView.findViewById(R.id.img_hide);

        numberInput = rootView.findViewById(R.id.et_number);

        RelativeLayout.LayoutParams inputParam = (RelativeLayout.LayoutParams) numberLayout.getLayoutParams();
        inputParam.width = (screenWidth * 1080 / 1080);
        inputParam.height = (screenHeight * 140 / 1920);
        numberLayout.setLayoutParams(inputParam);

        RelativeLayout.LayoutParams dialParam = (RelativeLayout.LayoutParams) dialpadLayout.getLayoutParams();
        dialParam.width = screenWidth * 1080 / 1080;
        dialParam.height = screenHeight * 1040 / 1920;
        dialpadLayout.setLayoutParams(dialParam);

        // Clear button: 67 by 52 design units with 50 on its right; on a 1080 by 1920 screen these
        // are used unchanged.
        LinearLayout.LayoutParams crossParam = (LinearLayout.LayoutParams) clearImage.getLayoutParams();
        crossParam.width = screenWidth * 67 / 1080;
        crossParam.height = screenHeight * 52 / 1920;
        crossParam.gravity = Gravity.CENTER;
        crossParam.setMargins(0, 0, screenWidth * 50 / 1080, 0);
        clearImage.setLayoutParams(crossParam);

        // All twelve keys share one params object, so they stay identical in size: 152 by 153 at
        // 1080 by 1920, 202 by 204 at 1440 by 2560.
        LinearLayout.LayoutParams numParam = (LinearLayout.LayoutParams) oneText.getLayoutParams();
        numParam.width = screenWidth * 152 / 1080;
        numParam.height = screenHeight * 153 / 1920;
        oneText.setLayoutParams(numParam);
        twoText.setLayoutParams(numParam);
        threeText.setLayoutParams(numParam);
        fourText.setLayoutParams(numParam);
        fiveText.setLayoutParams(numParam);
        sixText.setLayoutParams(numParam);
        sevenText.setLayoutParams(numParam);
        eightText.setLayoutParams(numParam);
        nineText.setLayoutParams(numParam);
        starText.setLayoutParams(numParam);
        zeroText.setLayoutParams(numParam);
        hashText.setLayoutParams(numParam);

        LinearLayout.LayoutParams hideParam = (LinearLayout.LayoutParams) hideImage.getLayoutParams();
        hideParam.width = screenWidth * 146 / 1080;
        hideParam.height = screenHeight * 146 / 1920;
        hideImage.setLayoutParams(hideParam);

        // Lets the field take focus and show a cursor when touched.
        numberInput.setFocusableInTouchMode(true);

        numberInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.hideSoftKeyboard(numberInput);
            }
        });

        numberInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Passing the event on to onTouchEvent keeps cursor placement and click handling;
                // returning true means the default dispatch does not handle the event a second
                // time.
                v.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        defaultPhoto = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        hideImage.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                dialpadPanel.setVisibility(View.GONE);
            }
        });

        oneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_1);
            }
        });

        twoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_2);
            }
        });

        threeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_3);
            }
        });

        fourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_4);
            }
        });

        fiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_5);
            }
        });

        sixText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_6);
            }
        });

        sevenText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_7);
            }
        });

        eightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_8);
            }
        });

        nineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_9);
            }
        });

        starText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_STAR);
            }
        });

        zeroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_0);
            }
        });

        hashText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(KeyEvent.KEYCODE_POUND);
            }
        });

        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap sends KEYCODE_DEL, deleting one character before the cursor.
                sendKey(KeyEvent.KEYCODE_DEL);
            }
        });

        clearImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press empties the whole field; returning true keeps the tap handler from
                // also firing.
                numberInput.getText().clear();
                return true;
            }
        });

        zeroText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing 0 sends KEYCODE_PLUS; returning true keeps the short-press 0 from
                // also being sent.
                sendKey(KeyEvent.KEYCODE_PLUS);
                return true;
            }
        });
    }

    /**
     * Cleanup runs only when stopService is called through this instance. stopSelf, or a stop
     * issued from another Context, does not pass through here. A recorder that never started
     * throws on stop, and removeView throws if rootView is not attached; neither keeps
     * super.stopService from running.
     */
    @Override
    public boolean stopService(Intent name) {
        Log.e("stop", "stop");
        try {
            if (recorder != null) {
                // The inner try lets release run even when stop throws.
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    Log.e("stop", "" + e.toString());
                }
                recorder.release();
            }

            // Removal sits after the recorder cleanup inside the outer try, so a failed removal
            // cannot skip releasing the recorder.
            windowManager.removeView(rootView);
        } catch (Exception e) {
            Log.e("stop", "" + e.toString());
        }
        return super.stopService(name);
    }

    /**
     * Reacts to call-state changes for the service: RINGING stores the new number and sets
     * "Incoming...", and IDLE marks callConnected when the receiver also reports IDLE. It writes
     * the service's fields and the receiver's static status text, and does not touch any view.
     */
    class CallStateListener extends PhoneStateListener {

        private Context context;

        public CallStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // The receiver's own static state is checked as well as the state passed in.
                    if (photo_PhonecallReceiver.currentState == TelephonyManager.CALL_STATE_IDLE) {
                        callConnected = true;
                        Log.e("in service", "idle");
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    callConnected = false;
                    // The number stored here is read by later showCallScreen and startRecording
                    // calls.
                    number = incomingNumber;
                    photo_PhonecallReceiver.callStatusText = "Incoming...";
                    Log.e("in service", incomingNumber);
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;

                default:
                    return;
            }

            // Reached only for IDLE, RINGING and OFFHOOK, because other states return early. This
            // runs after the switch, so when the receiver's state is OFFHOOK, "Outgoing..." replaces the
            // "Incoming..." set just above. The new text reaches the screen only when
            // showCallScreen next reads it.
            try {
                // The check uses the receiver's static state, not the state passed in, so an
                // OFFHOOK callback on its own changes nothing unless the receiver also reports
                // OFFHOOK.
                if (photo_PhonecallReceiver.currentState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    callConnected = true;
                    photo_PhonecallReceiver.callStatusText = "Outgoing...";
                    Log.e("Outgoing_rec", "offbok");
                }
            } catch (Exception ignored) {
            }
        }
    }
}
