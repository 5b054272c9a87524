/*
 * Shows a full-screen overlay window during a phone call, filled with the caller's name, number
 * and photo, themed answer and reject buttons, and a background taken from preferences. Each start
 * command reads the number from the intent extras, registers a call-state listener and calls
 * showScreen unless callEnded is set. The listener and the buttons end the service through the
 * overridden stopService, which takes the overlay down. Call state is shared through static fields
 * of photo_PhonecallReceiver. Answering picks one mechanism by API level: TelecomManager, a
 * telecom media session, a shell key event, or media-button broadcasts.
 */
package briralix.photocallerscreenfullscreencallerid.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import briralix.photocallerscreenfullscreencallerid.R;
import briralix.photocallerscreenfullscreencallerid.receiver.photo_PhonecallReceiver;
import briralix.photocallerscreenfullscreencallerid.util.BitmapBlurer;

import com.phone.telephony.internal.TelephonyInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Fields are filled in onStartCommand before showScreen runs, so showScreen and the click handlers
 * it installs expect context, prefs, windowManager and the screen size to be set already.
 */
public class photo_Incoming_Service extends Service {
    /**
     * Public and static; every showScreen reassigns it to the root of the newly inflated view, so
     * it refers to the latest overlay even after that overlay has been removed.
     */
    public static RelativeLayout rootLayout;
    /**
     * contactName keeps its value between lookups: when the query returns no cursor,
     * lookupContactName returns the name found for the previous number, or null on the first
     * lookup.
     */
    String contactName, contactId;
    Context context;
    DisplayMetrics metrics;
    View screenView;
    RelativeLayout topLayout, textRelativeLayout, bottomLayout;
    LinearLayout textLayout;
    TextView numberText, nameText, messageText;
    ImageView rejectImage, receiveImage, photoImage, secondPhotoImage, backgroundImage;
    LayoutInflater inflater;
    WindowManager.LayoutParams windowParams;
    WindowManager windowManager;
    /**
     * Display size in pixels, read again on each start command; showScreen scales every panel from
     * a 1080 by 1920 reference against these two values.
     */
    int screenWidth, screenHeight;
    SharedPreferences prefs;
    String incomingNumber;
    TelephonyManager telephonyManager;
    SharedPreferences.Editor editor;
    /**
     * Kept so that the same instance can be unregistered in onDestroy or when the next start
     * command replaces it.
     */
    CallStateListener callStateListener;
    /**
     * Only receivers holding CALL_PRIVILEGED get this ordered broadcast.
     */
    public static void sendMediaKeyUp(Context context) {
        // Wraps a headset-hook key-up event in a media-button intent; answerCall uses it below
        // Lollipop, before it tries the shell key event.
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        i.putExtra(Intent.EXTRA_KEY_EVENT, event);
        context.sendOrderedBroadcast(i, "android.permission.CALL_PRIVILEGED");
    }

    public static Bitmap decodeBase64Bitmap(String encodedImage) {
        // Base64.decode throws IllegalArgumentException on text that is not valid Base64, and
        // decodeByteArray returns null when the bytes do not form a supported image.
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // telephonyManager is set in the same onStartCommand that creates the listener, so it is
        // non-null whenever this check passes.
        if (callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onCreate() {
        super.onCreate();
        // From Android O on, the service runs in the foreground with notification id 1 on channel
        // my_channel_01, whose title and text are empty; below O no channel is created and no
        // notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "my_channel_01", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(1, new NotificationCompat.Builder(this, "my_channel_01").setContentTitle("").setContentText("").build());

        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("start", "start");
        // Every start command reloads the context, screen size, preferences and system services,
        // so these fields reflect the latest start.
        context = this;
        metrics = context.getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        prefs = context.getSharedPreferences("Caller_Screen", MODE_PRIVATE);
        editor = prefs.edit();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each start command replaces the listener of the start before.
        if (callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        callStateListener = new CallStateListener(context);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A null intent, as when the system restarts this sticky service, only re-registers the
        // listener and shows nothing.
        if (intent != null) {
            Log.e("intent", "not null");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Log.e("bundle", "not null");
                incomingNumber = extras.getString("incomingNumber");
                // callEnded is written by the listener; a start that arrives while it is true
                // skips the overlay but leaves the new listener registered.
                if (!callEnded) {
                    Log.e("end", "false");
                    showScreen();
                } else {
                    Log.e("end", "true");
                }
                return START_STICKY;
            }
        } else {
            Log.e("intent", "null");
        }
        return START_STICKY;
    }

    /**
     * Written only by CallStateListener and read only by onStartCommand to decide whether to show
     * the overlay.
     */
    boolean callEnded = false;

    /**
     * Inner class, so it reads and writes the service's callEnded and incomingNumber; its own
     * context field is set, but the stop calls go through the outer service's context.
     */
    class CallStateListener extends PhoneStateListener {

        private Context context;

        public CallStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Decisions compare photo_PhonecallReceiver.currentState rather than the state
            // argument, so they depend on the receiver having recorded the state first. Because
            // the cases fall through, an IDLE callback also runs the RINGING and OFFHOOK steps:
            // callEnded ends false unless currentState is OFFHOOK, and the number field is
            // overwritten with the callback's number each time.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (photo_PhonecallReceiver.currentState == TelephonyManager.CALL_STATE_IDLE) {
                        callEnded = true;
                        Log.e("in service", "idle");
                        // Goes through the overridden stopService, which removes the overlay
                        // before the service is stopped.
                        photo_Incoming_Service.this.context.stopService(
                                new Intent(photo_Incoming_Service.this.context, photo_Incoming_Service.class));
                    }
                    // falls through
                case TelephonyManager.CALL_STATE_RINGING:
                    callEnded = false;
                    // Writes the outer field, not the parameter; onStartCommand overwrites it
                    // again from the intent extras before it shows the overlay.
                    photo_Incoming_Service.this.incomingNumber = incomingNumber;
                    photo_PhonecallReceiver.callStatusText = "Incoming...";
                    Log.e("in service", incomingNumber);
                    // falls through
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Exceptions thrown while stopping are caught and ignored, so the callback
                    // returns normally.
                    try {
                        if (photo_PhonecallReceiver.currentState == TelephonyManager.CALL_STATE_OFFHOOK) {
                            callEnded = true;
                            photo_PhonecallReceiver.callStatusText = "Outgoing...";
                            Log.e("in service", "idle");
                            photo_Incoming_Service.this.context.stopService(
                                    new Intent(photo_Incoming_Service.this.context, photo_Incoming_Service.class));
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }

    /**
     * Ends the call through a hidden telephony method reached by reflection; the service stops
     * when endCall reports true or when any step throws, and keeps running here when it reports
     * false.
     */
    private void endCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Resolves the runtime class of tm; getDeclaredMethod looks only at methods declared
            // on that exact class, not inherited ones, so a missing method throws
            // NoSuchMethodException into the catch.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            // The cast throws ClassCastException into the catch when the returned object does not
            // implement TelephonyInterface.
            TelephonyInterface telephonyService = (TelephonyInterface) m.invoke(tm);

            boolean status = telephonyService.endCall();
            if (status == true) {
                context.stopService(new Intent(context, photo_Incoming_Service.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("e_decline", e.toString());
            Log.e("decline", "catch");
            context.stopService(new Intent(context, photo_Incoming_Service.class));
        }
    }

    /**
     * The context field is this service, so every context.stopService call in this class comes
     * here and removes the overlay first, when one is still shown.
     */
    @Override
    public boolean stopService(Intent name) {
        Log.e("stop", "stop");
        // After removeView the view has no parent, so a second stop for the same overlay, as from
        // the reject handler after endCall, skips the removal.
        if (screenView != null && screenView.getParent() != null) {
            windowManager.removeView(screenView);
        }
        return super.stopService(name);
    }




    /**
     * Returns the display name of the first match in localized alphabetical order: two contacts
     * Ann and Bob sharing the number give Ann. No matching row gives Unknown.
     */
    private String lookupContactName(String incomingNumber) {

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(incomingNumber));
        Cursor cursor = getContentResolver().query(uri, new String[]{
                        ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                null, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor
                        .getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                // contactId changes only when a row matched; with no match it keeps the id of the
                // previous lookup.
                contactId = cursor.getString(cursor
                        .getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }else{
                contactName = "Unknown";
            }
            cursor.close();
        }
        return contactName;
    }

    /**
     * Starts from the bundled R.drawable.image and walks every matching row; the last row whose
     * photo URI is non-null and loads replaces it, and a failed load keeps the bitmap held before.
     */
    public Bitmap loadContactPhoto(String number) {
        Bitmap photo = BitmapFactory.decodeResource(getResources(), R.drawable.image);
        String uriString;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // A null projection returns all columns, so the photo URI column can be read below.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        while (cursor.moveToNext()) {
            uriString = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
            if (uriString != null) {
                try {
                    photo = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(uriString));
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

    @SuppressLint("WrongConstant")
    public void showScreen() {
        // TYPE_APPLICATION_OVERLAY is the overlay window type apps must use from Android O on,
        // while older releases use TYPE_SYSTEM_ERROR. Both variants ask to show over the lock
        // screen, turn the screen on and keep it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("0_param", "param");
            windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        } else {
            Log.e("1_param", "param");
            windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
            // Added to the flags passed to the constructor.
            windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
        // Pins the full-screen window at the top-left origin.
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = 0;
        windowParams.y = 0;
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without this, a second start command would leave the earlier overlay attached while
        // screenView moved on to the new one, so stopService could no longer remove it.
        if (screenView != null && screenView.getParent() != null) {
            windowManager.removeView(screenView);
        }
        screenView = inflater.
                inflate(R.layout.photo_incoming_screen, null);
        rootLayout = screenView.findViewById(R.id.layout);
        topLayout = screenView.findViewById(R.id.relative_top);
        bottomLayout = screenView.findViewById(R.id.relative_bottom);
        textRelativeLayout = screenView.findViewById(R.id.relative_text);
        textLayout = screenView.findViewById(R.id.layout_text);
        backgroundImage = screenView.findViewById(R.id.img_bg);
        rejectImage = screenView.findViewById(R.id.img_reject);
        receiveImage = screenView.findViewById(R.id.img_receive);
        photoImage = screenView.findViewById(R.id.img_photo);
        secondPhotoImage = screenView.findViewById(R.id.img_photo1);
        numberText = screenView.findViewById(R.id.tv_number);
        messageText = screenView.findViewById(R.id.tv_text);
        nameText = screenView.findViewById(R.id.tv_name);
        // These casts require each view's parent in photo_incoming_screen to be the matching
        // layout type; changing a parent there throws ClassCastException here.
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        bottomParams.width = screenWidth;
        // Heights scale from a 1920-pixel reference with integer division: on a 1280-pixel-tall
        // screen, 1280 * 250 / 1920 = 166.67, truncated to 166 pixels. Multiplying first keeps the
        // fraction from being lost before the division.
        bottomParams.height = (screenHeight * 250) / 1920;
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(bottomParams);
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
        topParams.width = screenWidth;
        topParams.height = (screenHeight * 250) / 1920;
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topLayout.setLayoutParams(topParams);
        RelativeLayout.LayoutParams textPanelParams = (RelativeLayout.LayoutParams) textRelativeLayout.getLayoutParams();
        textPanelParams.width = screenWidth;
        textPanelParams.height = (screenHeight * 330) / 1920;
        textRelativeLayout.setLayoutParams(textPanelParams);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoImage.getLayoutParams();
        // Widths scale from a 1080-pixel reference: a 720-pixel-wide screen gives 720 * 277 / 1080
        // = 184 pixels after truncation.
        params.width = (screenWidth * 277) / 1080;
        params.height = (screenHeight * 277) / 1920;
        photoImage.setLayoutParams(params);
        // Both photo views share one LayoutParams object, so they get the same size; the two
        // buttons below share one object the same way.
        secondPhotoImage.setLayoutParams(params);
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) rejectImage.getLayoutParams();
        buttonParams.width = (screenWidth * 201) / 1080;
        buttonParams.height = (screenHeight * 201) / 1920;
        buttonParams.gravity = Gravity.CENTER;
        rejectImage.setLayoutParams(buttonParams);
        receiveImage.setLayoutParams(buttonParams);
        RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();
        textLayoutParams.width = screenWidth;
        textLayoutParams.height = (screenHeight * 330) / 1920;
        textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The top margin is 50 of 1920 reference pixels, for example 2040 * 50 / 1920 = 53 on a
        // 2040-pixel-tall screen.
        textLayoutParams.setMargins(0, (screenHeight * 50) / 1920, 0, 0);
        textLayout.setLayoutParams(textLayoutParams);
        // One Animation instance drives both buttons, so they animate in step.
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.button_anim);
        rejectImage.startAnimation(animation);
        receiveImage.startAnimation(animation);

        // The status text comes from the receiver's static field, which CallStateListener also
        // sets to Incoming... or Outgoing....
        messageText.setText(photo_PhonecallReceiver.callStatusText);
        String bgString = prefs.getString("bg", null);
        // theme_pos defaults to 0 and indexes the two parallel arrays; both branches give the same
        // result, and a value outside 0 to 17 throws ArrayIndexOutOfBoundsException. For example
        // 17 selects th_19_r and th_19_e.
        int themePos = prefs.getInt("theme_pos", 0);
        if (themePos != 0) {
            receiveImage.setImageResource(themeRes[themePos]);
            rejectImage.setImageResource(themeEndRes[themePos]);
        } else {
            receiveImage.setImageResource(themeRes[0]);
            rejectImage.setImageResource(themeEndRes[0]);
        }
        // A stored bg string is shown as is in backgroundImage and, from API 17 on, blurred with
        // radius 7.5 as the root background; without one the root gets R.drawable.b_01 and
        // backgroundImage keeps its layout default.
        if (bgString != null) {
            Bitmap b = decodeBase64Bitmap(bgString);
            backgroundImage.setImageBitmap(b);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rootLayout.setBackground(new BitmapDrawable(
                        context.getResources(),
                        BitmapBlurer.blur(context, b, 7.5f)));
            }
        } else {
            rootLayout.setBackground(new BitmapDrawable(context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.b_01)));
        }
        // With no number, the name, number and photo views keep their layout defaults.
        if (incomingNumber != null) {
            String name = lookupContactName(incomingNumber);
            Bitmap photo = loadContactPhoto(incomingNumber);
            if (photo != null) {
                RoundedBitmapDrawable roundPhoto = RoundedBitmapDrawableFactory.create(context.getResources(), photo);
                // The radius is half the longer side: a 300 by 200 photo gets 150, and a square
                // photo becomes a circle.
                float dimension = Math.max(photo.getWidth(), photo.getHeight()) / 2.0f;
                roundPhoto.setCornerRadius(dimension);
                roundPhoto.setAntiAlias(true);
                photoImage.setImageDrawable(roundPhoto);
            }
            numberText.setText(incomingNumber);
            nameText.setText(name);
        }
        // Rejecting stops the service after endCall; answering stops it except when
        // ANSWER_PHONE_CALLS is missing on Android O and later.
        receiveImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            answerCall();
            }
        });
        rejectImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // endCall may already have stopped the service; the stop below runs anyway,
                    // which also covers endCall returning false.
                    endCall(context);
                    Log.e("reject", "reject");
                    context.stopService(new Intent(context, photo_Incoming_Service.class));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("decline", e.toString());
                }
            }
        });



        // The view is added only after every child is sized and every listener is set. Each call
        // inflates a fresh view in place of the one shown before.
        windowManager.addView(screenView, windowParams);
    }
    /**
     * Picks one way to answer by API level, then stops the service to take the overlay down.
     */
    @SuppressLint("WrongConstant")
    public void answerCall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Without ANSWER_PHONE_CALLS granted it returns early and the overlay stays shown.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                telecomManager.acceptRingingCall();
                context.stopService(new Intent(context, photo_Incoming_Service.class));
                Log.e("0", "0");
                // Set only after acceptRingingCall returns without throwing.
                photo_PhonecallReceiver.callActive = true;
            } catch (Exception e) {
                Log.e("exception_e", e.toString());
                context.stopService(new Intent(context, photo_Incoming_Service.class));
            }
        } else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 to 25 answer through the telecom media session in MediaAcceptRunnable.
            Log.e("23", "23");
            // The service stops right after the thread starts, without waiting for it.
            Thread acceptThread=new Thread(new MediaAcceptRunnable(context));
            acceptThread.start();
            context.stopService(new Intent(context, photo_Incoming_Service.class));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and 22 run the shell key event on a separate thread, with broadcasts as its
            // fallback.
            Thread mediaButtonThread = new Thread(new HeadsetKeyRunnable());
            mediaButtonThread.start();
            context.stopService(new Intent(context, photo_Incoming_Service.class));
        } else {
            // Below API 21 the broadcast and the shell attempt run on this thread, one after the
            // other.
            sendMediaKeyUp(context);
            sendHeadsetKeyViaShell();
            Log.e("else", "else");
            context.stopService(new Intent(context, photo_Incoming_Service.class));
        }
    }
    /**
     * Injects a headset-hook key through the input shell command; only when exec throws
     * IOException does it send media-button down and up broadcasts and stop the service again
     * through the outer context.
     */
    class HeadsetKeyRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Runtime.getRuntime().exec("input keyevent " +
                        Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
            } catch (IOException e) {
                Intent keyDown =new Intent(Intent.ACTION_MEDIA_BUTTON).
                        putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                Intent keyUp = new Intent(Intent.ACTION_MEDIA_BUTTON).
                        putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                context.sendOrderedBroadcast(keyDown,"android.permission.CALL_PRIVILEGED");
                context.sendOrderedBroadcast(keyUp,"android.permission.CALL_PRIVILEGED");
                context.stopService(new Intent(context, photo_Incoming_Service.class));
            }
        }
    }
    /**
     * Starts the input process without waiting for it; only a failure to start it, which surfaces
     * as IOException, falls back to sendHeadsetBroadcasts.
     */
    public void sendHeadsetKeyViaShell() {

        String keyCommand = "input keyevent " +
                Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);

        try {
            Runtime.getRuntime().exec(keyCommand);
        } catch (IOException e) {
            sendHeadsetBroadcasts();

        }
    }
    @SuppressLint({"WrongConstant"})
    public void sendHeadsetBroadcasts() {
        try {
            Intent plugBroadcast = new Intent(Intent.ACTION_HEADSET_PLUG);
            plugBroadcast.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            plugBroadcast.putExtra("state", 1);
            plugBroadcast.putExtra("microphone", 1);
            plugBroadcast.putExtra("name", "Headset");
            context.sendOrderedBroadcast(plugBroadcast, "android.permission.CALL_PRIVILEGED");


            Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");

            Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");

            Intent unplugBroadcast = new Intent(Intent.ACTION_HEADSET_PLUG);
            unplugBroadcast.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            unplugBroadcast.putExtra("state", 0);
            unplugBroadcast.putExtra("microphone", 1);
            unplugBroadcast.putExtra("name", "Headset");
            context.sendOrderedBroadcast(unplugBroadcast, "android.permission.CALL_PRIVILEGED");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    class MediaAcceptRunnable implements Runnable {
        Context context;

        MediaAcceptRunnable(Context context) {
            this.context=context;

        }
        @Override
        @SuppressLint({"WrongConstant", "NewApi"})

        public void run() {
            // getActiveSessions names photo_Service_class as the listener component; the platform
            // throws SecurityException unless that notification listener is enabled, and the catch
            // then drops the attempt. The first controller from com.android.server.telecom
            // receives a headset-hook key-up; with no such controller nothing happens.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                    List<MediaController> controllers = mediaSessionManager.getActiveSessions(
                            new ComponentName(context.getApplicationContext(), photo_Service_class.class));
                    for (MediaController m : controllers) {
                        if ("com.android.server.telecom".equals(m.getPackageName())) {
                            m.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                            Log.e("accept", "23cut");
                            break;
                        }
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answer-button drawables indexed by theme_pos; index i here pairs with index i in
     * themeEndRes, so both arrays must keep the same length and order. There are 18 entries, valid
     * indices 0 to 17.
     */
    int[] themeRes = new int[]{
            R.drawable.th_1_r,
            R.drawable.th_2_r,
            R.drawable.th_3_r,
            R.drawable.th_4_r,
            R.drawable.th_5_r,
            R.drawable.th_6_r,
            R.drawable.th_7_r,
            R.drawable.th_8_r,
            R.drawable.th_9_r,
            R.drawable.th_10_r,
            R.drawable.th_11_r,
            R.drawable.th_12_r,
            R.drawable.th_13_r,
            R.drawable.th_14_r,
            R.drawable.th_15_r,
            R.drawable.th_16_r,
            R.drawable.th_17_r,
            R.drawable.th_19_r
    };
    /**
     * Reject-button drawables for the same theme positions as themeRes.
     */
    int[] themeEndRes = new int[]{
            R.drawable.th_1_e,
            R.drawable.th_2_e,
            R.drawable.th_3_e,
            R.drawable.th_4_e,
            R.drawable.th_5_e,
            R.drawable.th_6_e,
            R.drawable.th_7_e,
            R.drawable.th_8_e,
            R.drawable.th_9_e,
            R.drawable.th_10_e,
            R.drawable.th_11_e,
            R.drawable.th_12_e,
            R.drawable.th_13_e,
            R.drawable.th_14_e,
            R.drawable.th_15_e,
            R.drawable.th_16_e,
            R.drawable.th_17_e,
            R.drawable.th_19_e
    };
}
