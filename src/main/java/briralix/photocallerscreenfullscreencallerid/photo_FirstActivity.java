/*
 * Home screen of the caller screen feature. Two switches store the "Incoming" and "Outgoing" flags
 * in the private "Caller_Screen" preferences file, and three images open the flashlight,
 * background and theme screens. Each of those taps starts the target, creates a new AdMob
 * interstitial in pendingAdMobAd that shows itself once loaded, and finishes this activity. On
 * every resume a new Facebook interstitial is loaded and a 3-second delayed show is posted to the
 * handler; onPause cancels it, and a dismissal stops further scheduling. Layout sizes are scaled
 * from a 1080×1920 reference to the real screen.
 */
package briralix.photocallerscreenfullscreencallerid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import briralix.photocallerscreenfullscreencallerid.Splashexit3.activity.Splash2Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class photo_FirstActivity extends AppCompatActivity {
    ImageView bgImage,themeImage,incomingImage,outgoingImage,flashlightImage,backImage,backButton;
    private InterstitialAd fbInterstitial;
    /**
     * Created and loaded once in onCreate; its close listener reloads it through loadAdMobAd.
     */
    private com.google.android.gms.ads.InterstitialAd adMobAd;
    //Relative Layout
    RelativeLayout mainLayout,incomingLayout,outgoingLayout,centerLayout,bottomLayout;

    //Display Metrics
    DisplayMetrics displayMetrics;
    /**
     * Real display size in pixels, the base for every scaled size in onCreate.
     */
    int screenWidth,screenHeight;

    /**
     * Mirror the stored flags: read once in onCreate, flipped by the switch taps and written back
     * after each flip.
     */
    boolean incomingEnabled = false,outgoingEnabled = false;

    SharedPreferences prefs;
    /**
     * One editor obtained in onCreate and reused by both switch handlers for every write.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Replaced by a new interstitial on each navigation tap and read by showAdMobAd; it stays null
     * until the first such tap.
     */
    com.google.android.gms.ads.InterstitialAd pendingAdMobAd;

    /**
     * The close listener reloads into the adMobAd field, not into this local. The returned ad must
     * therefore be stored in adMobAd, as onCreate does, before an ad can close.
     */
    private com.google.android.gms.ads.InterstitialAd createAdMobAd() {
        com.google.android.gms.ads.InterstitialAd ad = new com.google.android.gms.ads.InterstitialAd(this);
        ad.setAdUnitId(getString(R.string.AdMob_InterstitialAd));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                loadAdMobAd();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {

            }
        });
        return ad;
    }

    private void loadAdMobAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adMobAd.loadAd(adRequest);
    }

    /**
     * Only reached from onAdLoaded of the pending ad, so pendingAdMobAd is already assigned and
     * loaded when this runs.
     */
    private void showAdMobAd() {
        if (pendingAdMobAd.isLoaded()) {
            pendingAdMobAd.show();
        }
    }

    /**
     * Builds a new interstitial on each call, replacing the previous one. On dismissal the
     * listener starts another load, cancels any queued delayed show and sets adDismissed, after
     * which onResume schedules no more shows for this activity instance.
     */
    private void loadFbAd() {
        fbInterstitial = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        fbInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Load a new interstitial when the ad is dismissed

                fbInterstitial.loadAd();
                // Cancel the pending delayed show of the interstitial ad
                handler.removeCallbacks(showAdRunnable);
                adDismissed = true;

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
     * Does nothing when the ad is absent or still loading, which both the delayed show and the
     * switch taps rely on.
     */
    private void showFbAd() {
        if (fbInterstitial != null && fbInterstitial.isAdLoaded()) {
            fbInterstitial.show();
        }
    }

    @Override
    public void onBackPressed() {
        // No super call: back always leads to Splash2Activity, and this activity finishes itself.
        startActivity(new Intent(this, Splash2Activity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_activity_first);

        backButton=findViewById(R.id.fback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });

        // adMobAd must be assigned before loadAdMobAd runs, because that method loads through the
        // field.
        adMobAd = createAdMobAd();
        loadAdMobAd();


        //Screen always ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Getting Screen Dimension
        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        //ImageViews Initialization
        flashlightImage = findViewById(R.id.flashlight);
        bgImage = findViewById(R.id.img_bg);
        themeImage = findViewById(R.id.img_theme);
        incomingImage = findViewById(R.id.img_in);
        outgoingImage = findViewById(R.id.img_out);
        backImage = findViewById(R.id.img_back);

        //RelativeLayout Initialization
        mainLayout = findViewById(R.id.relative_main);
        incomingLayout = findViewById(R.id.relative_incoming);
        outgoingLayout = findViewById(R.id.relative_outgoing);
        centerLayout = findViewById(R.id.relative_center);
        bottomLayout = findViewById(R.id.relative_bottom);

        //Setting layout Size
        RelativeLayout.LayoutParams incomingParams = (RelativeLayout.LayoutParams) incomingLayout.getLayoutParams();
        // Sizes multiply before dividing so integer division loses less; a factor such as
        // 1080/1080 leaves the width equal to the screen width. On a 720×1280 screen the side
        // margins are 720*50/1080 = 33 px, the top 1280*140/1920 = 93 px and the bottom
        // 1280*80/1920 = 53 px.
        incomingParams.width = screenWidth * 1080/1080;
        incomingParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        incomingParams.setMargins(screenWidth*50/1080, screenHeight*140/1920, screenWidth*50/1080, screenHeight*80/1920);
        incomingLayout.setLayoutParams(incomingParams);

        //Setting layout Size
        RelativeLayout.LayoutParams outgoingParams = (RelativeLayout.LayoutParams) outgoingLayout.getLayoutParams();
        outgoingParams.width = screenWidth * 1080/1080;
        outgoingParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        outgoingParams.setMargins(screenWidth*50/1080,0, screenWidth*50/1080, 0);
        outgoingLayout.setLayoutParams(outgoingParams);

        //Setting layout Size
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        layoutParams.width = screenWidth * 1080/1080;
        layoutParams.height = screenHeight * 1920/1920;
        mainLayout.setLayoutParams(layoutParams);

        //Setting layout Size
        RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) centerLayout.getLayoutParams();
        centerParams.width = screenWidth;
        // Height keeps the 222/1920 share of the screen: 1280*222/1920 = 148 px on a display 1280
        // pixels high.
        centerParams.height = screenHeight*222/1920;
        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerLayout.setLayoutParams(centerParams);

        //Setting SharedPrefrence to save Data
        prefs = getSharedPreferences(
                "Caller_Screen", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        //Getting Values of Various States from Shared Prefrence File
        incomingEnabled = prefs.getBoolean("Incoming", false);
        // Both flags default to false, so both switches show off until the user turns them on.
        outgoingEnabled = prefs.getBoolean("Outgoing", false);

        //Check Incoming SAwtich State
        if (incomingEnabled)
            incomingImage.setImageResource(R.drawable.on);
        else
            incomingImage.setImageResource(R.drawable.off);

        //Check Outgoing SAwtich State
        if (outgoingEnabled)
            outgoingImage.setImageResource(R.drawable.on);
        else
            outgoingImage.setImageResource(R.drawable.off);

        flashlightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target starts before the ad is created, and finish() then ends this screen.
                // The ad load completes afterwards, so if it loads, showAdMobAd displays it over
                // the flashlight screen.
                Intent flash = new Intent(photo_FirstActivity.this, flashlight.class);
                startActivity(flash);
                // Load the ad in the background when the user clicks the button
                pendingAdMobAd = new com.google.android.gms.ads.InterstitialAd(photo_FirstActivity.this);
                pendingAdMobAd.setAdUnitId(getString(R.string.AdMob_InterstitialAd));
                AdRequest adRequest = new AdRequest.Builder().build();
                pendingAdMobAd.loadAd(adRequest);
                // Set the interstitial ad listener

                pendingAdMobAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        showAdMobAd();
                    }
                });
                // Finish this activity and wait for the pending AdMob ad to load in the background
                finish();
            }
        });


        incomingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows a Facebook interstitial only if one has finished loading, then flips the
                // switch. For example, false becomes true, the image turns on and "Incoming" is
                // saved as true.
                showFbAd();

                if (incomingEnabled) {
                    incomingEnabled = false;
                    incomingImage.setImageResource(R.drawable.off);
                } else {
                    incomingEnabled = true;
                    incomingImage.setImageResource(R.drawable.on);
                }
                prefsEditor.putBoolean("Incoming", incomingEnabled);
                prefsEditor.commit();
                prefsEditor.apply();
            }
        });

        outgoingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the incoming switch, for the "Outgoing" flag.
                showFbAd();

                if (outgoingEnabled) {
                    outgoingEnabled = false;
                    outgoingImage.setImageResource(R.drawable.off);
                } else {
                    outgoingEnabled = true;
                    if (outgoingEnabled)
                        outgoingImage.setImageResource(R.drawable.on);
                }
                prefsEditor.putBoolean("Outgoing", outgoingEnabled);
                prefsEditor.commit();
                prefsEditor.apply();
            }
        });

        bgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the flashlight tap: a new pending ad is loaded, and this screen
                // finishes right after starting photo_Select_BG.
                Intent bg = new Intent(photo_FirstActivity.this, photo_Select_BG.class);
                startActivity(bg);
                // Load the ad in the background when the user clicks the button
                pendingAdMobAd = new com.google.android.gms.ads.InterstitialAd(photo_FirstActivity.this);
                pendingAdMobAd.setAdUnitId(getString(R.string.AdMob_InterstitialAd));
                AdRequest adRequest = new AdRequest.Builder().build();
                pendingAdMobAd.loadAd(adRequest);
                // Set the interstitial ad listener

                pendingAdMobAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        showAdMobAd();
                    }
                });
                // Finish this activity and wait for the pending AdMob ad to load in the background
                finish();
            }
        });

        themeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern again, for photo_Select_Theme.
                Intent theme = new Intent(photo_FirstActivity.this, photo_Select_Theme.class);
                startActivity(theme);
                // Load the ad in the background when the user clicks the button
                pendingAdMobAd = new com.google.android.gms.ads.InterstitialAd(photo_FirstActivity.this);
                pendingAdMobAd.setAdUnitId(getString(R.string.AdMob_InterstitialAd));
                AdRequest adRequest = new AdRequest.Builder().build();
                pendingAdMobAd.loadAd(adRequest);
                // Set the interstitial ad listener

                pendingAdMobAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        showAdMobAd();
                    }
                });
                // Finish this activity and wait for the pending AdMob ad to load in the background
                finish();
            }
        });

    }

    @Override
    public void onResume() {

        super.onResume();
        loadFbAd();
        // The new interstitial loads asynchronously, so the show 3000 ms later displays it only if
        // loading finished by then. Once any ad has been dismissed, no further show is scheduled.
        if (!adDismissed) {
            // Show the interstitial ad after 3 seconds unless it has been dismissed
            handler.postDelayed(showAdRunnable, 3000);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // The next onResume schedules the show again.
        handler.removeCallbacks(showAdRunnable);
    }

    // Declare a boolean variable to keep track of whether the ad is already dismissed
    private boolean adDismissed = false;
    // Declare a handler to delay showing the interstitial ad
    Handler handler = new Handler();
    // Declare a Runnable to show the interstitial ad after a delay
    Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the thread that created the handler, the main thread here, since the field
            // is initialised along with the activity.
            showFbAd();
        }
    };
}
