/*
 * Edits the flash-on-call settings kept in the "FlashOnCall" preferences: the call repeat count,
 * the delay in milliseconds and the SMS repeat count. On first run, marked by a "firstTime" flag
 * in the default preferences, defaults are seeded. onCreate then places each seek bar from its
 * stored value and shows that value as text. It attaches listeners that convert the bar position
 * and save it when the thumb is released. The save button writes nothing itself: it goes to
 * flashlight and loads an AdMob interstitial that is shown once loaded.
 */
package briralix.photocallerscreenfullscreencallerid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DecimalFormat;

public class setting_flashlight extends Activity
{

    InterstitialAd interstitialAd;

    ImageView backButton, saveButton;

    public SharedPreferences.Editor editor;
    public SharedPreferences preferences;

    SeekBar repeatCallSeekBar, delaySeekBar, smsCountSeekBar;
    TextView repeatCallText, delayText, smsCountText;

    /**
     * Called only from the save button's onAdLoaded, by which time interstitialAd has been
     * assigned.
     */
    private  void  showInterstitialAd()
    {
        if (interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }
    private void setupRepeatCallSeekBar()
    {
        repeatCallSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            int progress = repeatCallSeekBar.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
            {
                // Tracks the latest position only; nothing is saved until the thumb is released.
                progress = progresValue;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Progress is divided by 3.333 and truncated, so progress 17 gives 5 repeats and
                // 100 gives 30. The same value goes to the text and to the preference.
                repeatCallText.setText("" + (int)(progress /3.333));

                editor = preferences.edit();
                editor.putInt("RepeatFlashCallCount", (int)(progress /3.333));
                editor.commit();
            }
        });
    }
    private void setupDelaySeekBar()
    {
        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            int progress = delaySeekBar.getProgress();
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
            {
                progress = progresValue;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Each progress step is 10 ms. Progress 50 saves 500 ms and shows "0.5 Sec",
                // rounded to one decimal.
                DecimalFormat secondsFormat = new DecimalFormat("#.#"); double sec = (progress *10f)/1000f;
                String secTextValue = secondsFormat.format(sec); delayText.setText(secTextValue + " Sec");

                editor = preferences.edit();
                editor.putInt("DelayInMilliSeconds", progress *10);
                editor.commit();
            }
        });
    }
    private void setupSmsCountSeekBar()
    {
        smsCountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            int progress = smsCountSeekBar.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
            {
                progress = progresValue;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Every 10 steps of progress add one SMS repeat, so progress 35 saves 3.
                smsCountText.setText("" + progress /10);

                editor = preferences.edit();
                editor.putInt("RepeatFlashSMSCount", progress /10);
                editor.commit();
            }
        });
    }
    private void initDefaultSettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag lives in the default preferences, separate from "FlashOnCall". It is set to
        // true in the same block that writes the defaults, so they are seeded only on the first
        // run.
        boolean previouslyStarted = prefs.getBoolean("firstTime", false);

        if (!previouslyStarted)
        {
            editor = preferences.edit();
            // Defaults are 5 call repeats, 20 ms delay, 3 SMS repeats, and Power and SMSMode on.
            // Each key is committed through its own editor.
            editor.putInt("RepeatFlashCallCount", 5);
            editor.commit();

            editor = preferences.edit();
            editor.putInt("DelayInMilliSeconds", 20);
            editor.commit();

            editor = preferences.edit();
            editor.putInt("RepeatFlashSMSCount", 3);
            editor.commit();

            editor = preferences.edit();
            editor.putBoolean("Power", true);
            editor.commit();

            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("firstTime", true);
            edit.commit();

            editor = preferences.edit();
            editor.putBoolean("SMSMode", true);
            editor.commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        // super is not called. Back, from the key or the on-screen button, always starts
        // flashlight and closes this screen.
        startActivity(new Intent(setting_flashlight.this, flashlight.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_flashlight);

        backButton = findViewById(R.id.fback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        preferences = getSharedPreferences("FlashOnCall", MODE_PRIVATE);
        // Must follow the getSharedPreferences call, because initDefaultSettings writes through
        // preferences.
        initDefaultSettings();

        saveButton = findViewById(R.id.savebtn);
        repeatCallSeekBar = findViewById(R.id.seekBar1);
        repeatCallText = findViewById(R.id.textView5);
        delaySeekBar = findViewById(R.id.seekBar2);
        delayText = findViewById(R.id.textView6);
        smsCountSeekBar = findViewById(R.id.seekBar3);
        smsCountText = findViewById(R.id.textView10);


        // Applies the inverse of the listener mappings to place the thumbs. The listeners are
        // attached afterwards, start from these positions and save only on release, so these
        // calls write nothing.
        repeatCallSeekBar.setProgress((int) Math.ceil(preferences.getInt("RepeatFlashCallCount", 0) * 3.333));
        // For the repeat bar, ceil keeps the round trip exact: 5 repeats places it at
        // ceil(16.665)=17, which reads back as 5, while 16 would read back as 4. The default 20 ms
        // places the delay bar at 2.
        delaySeekBar.setProgress(preferences.getInt("DelayInMilliSeconds", 0) /10);
        smsCountSeekBar.setProgress(preferences.getInt("RepeatFlashSMSCount", 0) *10);

        repeatCallText.setText(String.valueOf(preferences.getInt("RepeatFlashCallCount", 0)));
        DecimalFormat secondsFormat = new DecimalFormat("#.#");
        // Shown in seconds with one decimal, so the default 20 ms displays as "0".
        double sec = preferences.getInt("DelayInMilliSeconds", 0) /1000f;
        String secTextValue = secondsFormat.format(sec);
        delayText.setText(secTextValue + " Sec");
        smsCountText.setText(String.valueOf(preferences.getInt("RepeatFlashSMSCount", 0)));

        setupRepeatCallSeekBar();
        setupDelaySeekBar();
        setupSmsCountSeekBar();

        // Settings are already saved on each release. This only navigates to flashlight, finishes,
        // and leaves the ad to show whenever it loads.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(setting_flashlight.this, flashlight.class));
                // A new AdMob ad is built on each click. Its listener shows it as soon as it
                // loads.
                interstitialAd = new InterstitialAd(setting_flashlight.this);
                interstitialAd.setAdUnitId(setting_flashlight.this.getString(R.string.AdMob_InterstitialAd));
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        setting_flashlight.this.showInterstitialAd();
                    }
                });
                finish();
            }
        });
    }
}
