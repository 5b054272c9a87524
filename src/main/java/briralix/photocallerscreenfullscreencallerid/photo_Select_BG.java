/*
 * Lets the user pick a call-screen background and stores it as Base64 PNG text under "bg", with
 * its grid position under "bg_pos", in the "Caller_Screen" preferences. onCreate decodes every
 * entry of backgroundIds into bitmaps and gives both id arrays to a two-column BgAdapter.
 * selectBackground saves a preset by position, while position 0 opens the system image picker.
 * onActivityResult then loads, scales and saves the picked image. An interstitial is requested on
 * each onResume and shown on back press only if it has loaded.
 */
package briralix.photocallerscreenfullscreencallerid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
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

import briralix.photocallerscreenfullscreencallerid.adapter.BgAdapter;
import briralix.photocallerscreenfullscreencallerid.utils.UriBitmapLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class photo_Select_BG extends AppCompatActivity
{
    private InterstitialAd interstitialAd;

    RecyclerView recyclerView;

    BgAdapter adapter;
    ImageView backButton;

    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    DisplayMetrics displayMetrics;
    int screenWidth;
    int screenHeight;
    /**
     * Full-size backgrounds. Index 0 is the gallery tile, and each index lines up with
     * thumbnailIds and bitmaps, so one grid position selects the same entry in all three.
     */
    int[] backgroundIds={
            R.drawable.img_gallery,
            R.drawable.b_01, R.drawable.b_02, R.drawable.b_03, R.drawable.b_04,
            R.drawable.b_05, R.drawable.b_06, R.drawable.b_07, R.drawable.b_08,
            R.drawable.b_09, R.drawable.b_10, R.drawable.b_11, R.drawable.b_12,
            R.drawable.b_13, R.drawable.b_14};

    int[] thumbnailIds={
            R.drawable.img_gallery,
            R.drawable.t_01, R.drawable.t_02, R.drawable.t_03, R.drawable.t_04,
            R.drawable.t_05, R.drawable.t_06, R.drawable.t_07, R.drawable.t_08,
            R.drawable.t_09, R.drawable.t_10, R.drawable.t_11, R.drawable.t_12,
            R.drawable.t_13, R.drawable.t_14};

    /**
     * Decoded backgroundIds, filled by loadBitmaps in onCreate and read by position in
     * selectBackground.
     */
    ArrayList<Bitmap> bitmaps;
    Bitmap pickedBitmap;
    Bitmap currentBitmap;

    /**
     * Encodes the bitmap as lossless PNG bytes and returns them as Base64 text. The quality value
     * 100 has no effect for PNG. The text form lets a whole image fit in a string preference.
     */
    public static String toBase64(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    // ads
    private void loadInterstitialAd()
    {
        // Each onResume builds a new ad object that replaces the previous one, so only the latest
        // request can ever be shown.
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
        // Does nothing when no request was made yet or the ad is still loading, so back navigation
        // never waits on it.
        if (interstitialAd != null && interstitialAd.isAdLoaded())
        {
            interstitialAd.show();
        }
    }

    /**
     * Fits the bitmap inside the screen and keeps its aspect ratio. The longer side is fitted
     * first, and both sides shrink if the other one still overflows. Integer division truncates.
     * On 1080x1920, a 2000x1000 image becomes 1080x540 and a 1000x3000 image becomes 640x1920. On
     * 1920x1080, a 1000x900 image first gets height 1728, which exceeds 1080, so it becomes
     * 1200x1080.
     */
    public Bitmap scaleToScreen(Bitmap bitmap)
    {
        int w = screenWidth;
        int h = screenHeight;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int newWidth;
        int newHeight;

        if(width >= height)
        {
            newHeight = height * w / width;

            if(newHeight > h)
            {
                newWidth = w * h / newHeight;
                newHeight = h;
            }
            else
            {
                newWidth = w;
            }
        }
        else
        {
            newWidth = width * h / height;

            if(newWidth > w)
            {
                newHeight = h * w / newWidth;
                newWidth = w;
            }
            else
            {
                newHeight = h;
            }
        }



        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Position 0 is the gallery tile: it starts the picker with request code 222 and saves
     * nothing. Any other position stores that preset's decoded bitmap, kept at its resource size
     * rather than screen-scaled, together with its position.
     */
    public void selectBackground(int pos)
    {
        if(pos == 0)
        {
            adapter.refresh();
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_image)), 222);
            return;
        }

        editor.putString("bg", toBase64(bitmaps.get(pos)));
        editor.putInt("bg_pos", pos);

        editor.commit();
        editor.apply();
    }

    public ArrayList<Bitmap> loadBitmaps()
    {
        bitmaps = new ArrayList<>();
        bitmaps.clear();

        // Every entry is decoded up front, including the gallery tile at index 0, which keeps list
        // indices equal to grid positions.
        for (int id : backgroundIds)
        {
            currentBitmap = BitmapFactory.decodeResource(getResources(), id);

            bitmaps.add(currentBitmap);
        }

        return bitmaps;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The intent data is only checked once the result is RESULT_OK. A cancelled pick or
        // another request code leaves the stored background unchanged.
        if(requestCode == 222 && resultCode == RESULT_OK && data.getData() != null)
        {
            Uri uri = data.getData();
            try
            {

                adapter.refresh();
                // The picked image is fitted to the screen before encoding, which keeps the stored
                // string bounded by the screen size.
                pickedBitmap = UriBitmapLoader.loadBitmap(this, uri, screenHeight);
                pickedBitmap = scaleToScreen(pickedBitmap);

                editor.putString("bg", toBase64(pickedBitmap));
                editor.putInt("bg_pos", 0);

                editor.commit();
                editor.apply();

                adapter.refresh();
            }
            catch (IOException e)
            {
                // A failed load is only logged, and nothing is written because the editor calls
                // come after the loader.
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        startActivity(new Intent(photo_Select_BG.this, photo_FirstActivity.class));
        finish();
        showInterstitialAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_activity_select_bg);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        backButton = findViewById(R.id.img_back);
        recyclerView = findViewById(R.id.rcv_bg);

        loadBitmaps();
        preferences = getSharedPreferences("Caller_Screen", MODE_PRIVATE);
        editor = preferences.edit();

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) backButton.getLayoutParams();
        // Sizes the back button from a 65px design on a 1080x1920 screen, scaled per axis. A
        // 720x1280 screen gives 43x43.
        params.width = screenWidth * 65 / 1080;
        params.height = screenHeight * 65 /1920;
        params.gravity = Gravity.CENTER;
        backButton.setLayoutParams(params);

        RecyclerView.LayoutManager gridLayoutManager;
        adapter = new BgAdapter(this, thumbnailIds,backgroundIds);
        recyclerView.setAdapter(adapter);
        gridLayoutManager = new GridLayoutManager(this,2);
        recyclerView.setLayoutManager(gridLayoutManager);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(photo_Select_BG.this, photo_FirstActivity.class));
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
