package briralix.photocallerscreenfullscreencallerid.Splashexit3.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import briralix.photocallerscreenfullscreencallerid.AppInfo;
import briralix.photocallerscreenfullscreencallerid.R;
import briralix.photocallerscreenfullscreencallerid.photo_FirstActivity;

/**
 * Start screen. It stays open under the menu that Start opens, and its back leaves the app.
 */
public class Splash2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash2);

        ((TextView) findViewById(R.id.tv_app_name)).setText(AppInfo.appName);
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Splash2Activity.this, photo_FirstActivity.class));
            }
        });
        openOnClick(R.id.btn_rate, AppInfo.storeUrl);
        openOnClick(R.id.btn_more, AppInfo.developerUrl);
        openOnClick(R.id.btn_privacy, AppInfo.privacyPolicyUrl);
    }

    private void openOnClick(int buttonId, final String url) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /**
     * The menu opens a new start screen on its back, so all of the app's screens are closed here.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
