/*
 * Shows the 18 theme drawables in a vertical list through ThemeAdapter, with a back button sized
 * to the screen that returns to photo_FirstActivity. A fresh interstitial is requested on every
 * onResume and is shown on the system back key only once it has loaded.
 */
package briralix.photocallerscreenfullscreencallerid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import briralix.photocallerscreenfullscreencallerid.adapter.ThemeAdapter;

public class photo_Select_Theme extends AppCompatActivity
{
    private InterstitialAd interstitialAd;


    RecyclerView recyclerView;
    ImageView backButton;

    DisplayMetrics dm;
    int screenWidth;
    int screenHeight;

    /**
     * Theme previews, handed to the adapter in this order as its only data.
     */
    int[] themeIds={
            R.drawable.ty_1, R.drawable.ty_2, R.drawable.ty_3,
            R.drawable.ty_4, R.drawable.ty_5, R.drawable.ty_6,
            R.drawable.ty_7, R.drawable.ty_8, R.drawable.ty_9,
            R.drawable.ty_10, R.drawable.ty_11, R.drawable.ty_12,
            R.drawable.ty_13, R.drawable.ty_14, R.drawable.ty_15,
            R.drawable.ty_16, R.drawable.ty_17, R.drawable.ty_18};
    private boolean adShown = false;

    // ads
    private void loadInterstitialAd()
    {
        // Each onResume replaces the previous ad object, so a request made before leaving the
        // screen is not reused.
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener()
        {
            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }

        });
        interstitialAd.loadAd();
    }

    private void showInterstitialAd()
    {
        // Skips the ad when none was requested or it is still loading, so leaving never waits on
        // it.
        if (interstitialAd != null && interstitialAd.isAdLoaded())
        {
            interstitialAd.show();
        }
    }
    @Override
    public void onBackPressed()
    {
        // The explicit start and finish return to photo_FirstActivity. The ad call comes last, so
        // it appears only if it had already loaded.
        super.onBackPressed();
        startActivity(new Intent(photo_Select_Theme.this, photo_FirstActivity.class));
        finish();
        showInterstitialAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_activity_select_theme);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        backButton = findViewById(R.id.img_back);
        recyclerView = findViewById(R.id.rcv_theme);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) backButton.getLayoutParams();
        // Sizes the back button as 65px on a 1080x1920 design, scaled per axis. A 1440x2560 screen
        // gives 86x86.
        params.width = screenWidth * 65 / 1080;
        params.height = screenHeight * 65 /1920;
        params.gravity = Gravity.CENTER;
        backButton.setLayoutParams(params);

        RecyclerView.LayoutManager layoutManager;

        ThemeAdapter adapter = new ThemeAdapter(this, themeIds);
        recyclerView.setAdapter(adapter);
        // One theme per row, unlike the two-column background grid.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The on-screen back button returns without trying to show an ad, unlike the system back
        // key.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(photo_Select_Theme.this, photo_FirstActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadInterstitialAd();
    }
}
