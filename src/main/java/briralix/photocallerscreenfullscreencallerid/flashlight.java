/*
 * Settings screen for flash alerts on calls and SMS, backed by the private "FlashOnCall"
 * preferences file. onCreate assigns the preferences, seeds defaults on first run, and restores
 * the power button image and the four checkboxes from the stored flags. Only after that does it
 * attach listeners, so each later tap writes its flag straight back through the shared editor
 * field. The three mode labels toggle the same flags as their checkboxes. Three runtime
 * permissions are requested on start and checked in the permission callback, the settings button
 * routes to setting_flashlight, and interstitials from two ad libraries are loaded and shown along
 * the way.
 */
package briralix.photocallerscreenfullscreencallerid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;

public class flashlight extends AppCompatActivity {
    /**
     * Every flag this screen stores lives here, except the first-run marker, which initPreferences
     * keeps in the default preferences file.
     */
    public SharedPreferences prefs;
    /**
     * Shared by every handler: each write first replaces it with a fresh prefs.edit(), so no
     * pending change carries over from one handler to the next.
     */
    public SharedPreferences.Editor editor;
    /**
     * Tapping one of these labels flips the matching stored mode flag and its checkbox together.
     */
    public TextView vibrateLabel,normalLabel,silentLabel;
    public ImageView powerButton;
    CheckBox vibrateModeBox,normalModeBox,silentModeBox,smsModeBox;
    private Button actionButton;

    private InterstitialAd fbInterstitial;
    /**
     * Loaded once in onCreate; the power button reloads it with the same adRequest and calls
     * show() on each tap.
     */
    public com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    public AdRequest adRequest;
    ImageView backButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default back handling finishes this activity, then photo_FirstActivity is started
        // explicitly. It finishes itself when it opens this screen, so it is not left below in the
        // task to return to.
        startActivity(new Intent(this,photo_FirstActivity.class));
        finish();
    }

    /**
     * Cancel closes the whole screen, so declining the rationale leaves without retrying the
     * request; OK runs the caller's listener.
     */
    private void showDialog(String msg, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }
    /**
     * Returns false at the first of the three permissions not granted and true only when all are
     * granted; the list and its order match requestPermissions and the retry in
     * onRequestPermissionsResult.
     */
    private boolean hasPermissions() {
        //string array of permissions,
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA};

        for (String perms : permissions) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), perms) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * Code 200 is the case onRequestPermissionsResult handles, and that method reads the results
     * by position, so the order phone state, contacts, camera must not change without changing it
     * there too.
     */
    private void requestPermissions() {
        //string array of permissions,
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(this, permissions,200);
    }

    /**
     * Replaces fbInterstitial with a new object on each call and starts loading it. The listener
     * callbacks are empty, so nothing here reacts to a load, error or dismissal; showFbAd just
     * finds the ad loaded or not.
     */
    private void loadFbAd() {
        fbInterstitial = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        fbInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        fbInterstitial.loadAd();
    }
    /**
     * Shows the interstitial only when it has finished loading and otherwise does nothing, so
     * callers need no check of their own.
     */
    private void showFbAd() {
        if (fbInterstitial != null && fbInterstitial.isAdLoaded()) {
            fbInterstitial.show();
        }
    }

    /**
     * The first-run marker is read from the default preferences file, not "FlashOnCall". While
     * that marker is absent or false, this writes call repeat 5, delay 20 ms, SMS repeat 3, power
     * on and SMS mode on.
     */
    private void initPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean previouslyStarted = preferences.getBoolean("firstTime", false);
        if (!previouslyStarted) {
            editor = prefs.edit();

            //Repeat Flash Call Count
            editor.putInt("RepeatFlashCallCount",5 );
            editor.apply();

            //Delay in millisecond
            editor = prefs.edit();
            editor.putInt("DelayInMilliSeconds", 20);
            editor.apply();

            //Repeat flash SMS Count
            editor = prefs.edit();
            editor.putInt("RepeatFlashSMSCount", 3);
            editor.apply();

            //Power ON/OFF
            editor = prefs.edit();
            editor.putBoolean("Power", true);
            editor.apply();

            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("firstTime", true);
            edit.apply();

            //SMS Mode
            editor = prefs.edit();
            editor.putBoolean("SMSMode", true);
            editor.commit();
        }
    }

    /**
     * Settings.System.canWrite exists only from Android M, so below it setting_flashlight opens
     * directly. From M on, without the grant, the user is sent to the system page for this
     * package. The method then returns before finish(), so this screen is still there on return
     * and the button must be tapped again. Both launch paths end in finish().
     */
    public void openFlashlightSettings(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            startActivity(new Intent(this, setting_flashlight.class));
        }else {
            final boolean settingsCanWrite = Settings.System.canWrite(getApplicationContext());
            if (!settingsCanWrite) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 200);
                return;
            } else {
                startActivity(new Intent(this, setting_flashlight.class));
                showFbAd();
            }
        }
        finish();
    }
    @Override
    @SuppressLint("WrongConstant")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashlight);

        backButton=findViewById(R.id.fback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The request runs on every creation while any of the three is missing; the answer arrives
        // in onRequestPermissionsResult.
        if (!hasPermissions()) {
            requestPermissions();
        }
        else {
            //if permission already granted then simply showing toast
            Toast.makeText(this, "Permission already granted", Toast.LENGTH_LONG).show();
        }

        // Loading starts here so an ad may be ready by the first power tap; adRequest is kept in a
        // field so the power button can reload with it.
        adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(flashlight.this);
        adMobInterstitial.setAdUnitId(getResources().getString(R.string.AdMob_InterstitialAd));
        adRequest = new AdRequest.Builder().build();
        adMobInterstitial.loadAd(adRequest);

        // This must be assigned before initPreferences(), which writes through it.
        prefs = getSharedPreferences("FlashOnCall", MODE_PRIVATE);

        //Initialize Preferences for First Time
        initPreferences();

        actionButton = findViewById(R.id.button1);

        powerButton = findViewById(R.id.buttonPower);
        normalModeBox = findViewById(R.id.checkBox_Normal_Mode);
        vibrateModeBox = findViewById(R.id.checkBox_Vibrate_Mode);
        silentModeBox = findViewById(R.id.checkBox_Slient_Mode);
        normalLabel = findViewById(R.id.textViewNor);
        vibrateLabel = findViewById(R.id.textViewVib);
        silentLabel = findViewById(R.id.textViewSilent);
        smsModeBox = findViewById(R.id.checkBoxSMS);

        //Action Setting Button
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFlashlightSettings();
            }
        });

        //Power Button
        boolean isChecked  = prefs.getBoolean("Power", false);

        // Writes back the value just read, so a missing key becomes a stored false. After
        // first-run seeding Power is true, so a fresh install shows the on image.
        if (isChecked == false) {
            powerButton.setBackgroundResource(R.drawable.off);
            editor = prefs.edit();
            editor.putBoolean("Power", false);
            editor.apply();
        } else {
            powerButton.setBackgroundResource(R.drawable.on);
            editor = prefs.edit();
            editor.putBoolean("Power", true);
            editor.commit();
        }

        //Check Box Button Normal
        boolean checked = prefs.getBoolean("NormalMode", true);
        // The three mode flags are never seeded by initPreferences, so they read true until the
        // user changes them. SMSMode defaults to false here but is seeded true on first run.
        normalModeBox.setChecked(checked);

        //Check Box Button Vibrate
        boolean vibrate = prefs.getBoolean("VibrateMode", true);
        vibrateModeBox.setChecked(vibrate);

        //Check Box Button Silent
        boolean silent = prefs.getBoolean("SilentMode", true);
        silentModeBox.setChecked(silent);

        //SMS Mode
        boolean isSMSMode = prefs.getBoolean("SMSMode", false);
        smsModeBox.setChecked(isSMSMode);

        // Listeners are attached only after the boxes were restored above, so the restore triggers
        // no writes. Later setChecked calls from the labels do fire them.
        normalModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor = prefs.edit();
                    editor.putBoolean("NormalMode", true);
                    editor.apply();
                } else {
                    editor = prefs.edit();
                    editor.putBoolean("NormalMode", false);
                    editor.commit();
                }

            }
        });

        vibrateModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor = prefs.edit();
                    editor.putBoolean("VibrateMode",true);
                    editor.apply();
                } else {
                    editor = prefs.edit();
                    editor.putBoolean("VibrateMode",false);
                    editor.commit();
                }

            }
        });

        silentModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor = prefs.edit();
                    editor.putBoolean("SilentMode", true);
                    editor.apply();
                } else {
                    editor = prefs.edit();
                    editor.putBoolean("SilentMode", false);
                    editor.commit();
                }

            }
        });

        normalLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the stored flag rather than the box, writes its inverse and then flips the
                // box. For example, NormalMode true becomes false and the box unchecks, after
                // which the box listener writes the same false again.
                boolean checked = prefs.getBoolean("NormalMode", true);
                if (checked == true) {
                    editor = prefs.edit();
                    editor.putBoolean("NormalMode", false);
                    editor.apply();
                } else {
                    editor = prefs.edit();
                    editor.putBoolean("NormalMode", true);
                    editor.commit();
                }
                normalModeBox.setChecked(!checked);

            }
        });

        vibrateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vibrate = prefs.getBoolean("VibrateMode", true);
                if (vibrate == true) {
                    editor = prefs.edit();
                    editor.putBoolean("VibrateMode", false);
                    editor.apply();
                } else {
                    editor = prefs.edit();
                    editor.putBoolean("VibrateMode", true);
                    editor.commit();
                }


                vibrateModeBox.setChecked(!vibrate);


            }
        });

        silentLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the Normal label, applied to SilentMode and silentModeBox.
                boolean silent = prefs.getBoolean("SilentMode", true);
                if (silent == true) {
                    editor = prefs.edit();
                    editor.putBoolean("SilentMode", false);
                    editor.apply();
                } else {
                    editor = prefs.edit();
                    editor.putBoolean("SilentMode", true);
                    editor.commit();
                }
                silentModeBox.setChecked(!silent);

            }
        });



        smsModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor = prefs.edit();
                    editor.putBoolean("SMSMode", true);
                    editor.apply();
                } else {
                    editor = prefs.edit();
                    editor.putBoolean("SMSMode", false);
                    editor.commit();
                }
                // Every SMS toggle replaces the Facebook interstitial with a newly loading one.
                loadFbAd();

            }
        });

        //Power Button Click Listener
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad calls come first, so the power flag below is toggled whether or not an ad
                // shows.
                adMobInterstitial.loadAd(adRequest);
                adMobInterstitial.show();

                // Default false, so with no stored value the first tap switches power on. Stored
                // false becomes true with the on image; stored true goes to the else branch.
                boolean isChecked = prefs.getBoolean("Power", false);
                if (isChecked == false) {
                    editor = prefs.edit();
                    editor.putBoolean("Power", true);
                    editor.apply();
                    powerButton.setBackgroundResource(R.drawable.on);
                } else {
                    // Reached only when Power was read as true, so this second read also returns
                    // true and the switch-off branch always runs.
                    boolean powerOn = prefs.getBoolean("Power", true);
                    if (powerOn == true) {
                        editor = prefs.edit();
                        editor.putBoolean("Power", false);
                        editor.apply();
                        powerButton.setBackgroundResource(R.drawable.off);
                    }
                }
            }
        });

    }
    @Override
    @SuppressLint("WrongConstant")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 200, from requestPermissions or the retry dialog, is handled; other codes do
        // nothing.
        switch (requestCode) {
            case 200:
                // An interrupted request delivers empty arrays, which skips the whole check.
                if (grantResults.length > 0) {
                    //check whether each requested permission was granted
                    boolean phoneStateGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Indexes follow the request order: phone state at 0, contacts at 1, camera at
                    // 2.
                    boolean readContactsGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean cameraGranted = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                    //if all permissions are allowed then display toast
                    if (phoneStateGranted && readContactsGranted && cameraGranted) {
                        Toast.makeText(this, "Permission Granted, Now you can access.", Toast.LENGTH_LONG).show();

                    } else {
                        // After this toast a dialog appears only on Android M and up, and only
                        // when the phone-state rationale should be shown. If it returns false, for
                        // example after the user chose not to be asked again, the toast is all the
                        // user sees.
                        Toast.makeText(this, "Permission Denied, You cannot access.", Toast.LENGTH_LONG).show();
                        //show dialog to ask for the permissions again
                        //if android version is marshmallow and up then :
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            //permission is denied, check whether a rationale should be shown
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                // OK re-requests the same three permissions under code 200, which
                                // brings the answer back into this method; Cancel finishes the
                                // screen.
                                showDialog("App needs to access permissions", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            //ask for permission again
                                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA}, 200);
                                        }

                                    }
                                });

                            }
                        }


                    }

                }
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A fresh Facebook interstitial starts loading on every resume, so one may be ready when
        // the settings button calls showFbAd.
        loadFbAd();
    }


}
