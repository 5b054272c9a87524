/*
 * Builds the start screen, the menu and the background and theme pickers in Robolectric and checks
 * their clicks: which activity each starts, whether the screen finishes, and what is stored in the
 * Caller_Screen preferences. The static helpers settle, isResource and shows are also imported by
 * the call-screen tests. Pixel checks decode the expected drawable and compare bitmaps, relying on
 * real pixel data from the NATIVE graphics mode.
 */
package briralix.photocallerscreenfullscreencallerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import briralix.photocallerscreenfullscreencallerid.Splashexit3.activity.Splash2Activity;

/** The start screen, the menu and the background and theme pickers, as the launcher opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private Application app;
    /**
     * Caller_Screen holds the Incoming and Outgoing switches, bg, bg_pos and theme_pos that these
     * tests preset and read.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Caller_Screen", Context.MODE_PRIVATE);
    }

    /**
     * Runs main-looper tasks and moves the clock on by 100 ms, so tasks posted with a delay up to
     * that also run.
     */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Takes the next started activity off the shadow's queue; if the screen started nothing this
     * throws a NullPointerException.
     */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Whether the bitmap has the pixels of the drawable resource. */
    public static boolean isResource(Bitmap bitmap, int drawableId) {
        // sameAs also requires equal size and config, so a resource decoded at another density
        // would not match.
        return bitmap.sameAs(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawableId));
    }

    /**
     * The ImageView's drawable must be a BitmapDrawable.
     */
    public static boolean shows(ImageView view, int drawableId) {
        return isResource(((BitmapDrawable) view.getDrawable()).getBitmap(), drawableId);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that isn't laid out, so tests settle
     * before calling this.
     */
    static View cell(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void launcherOpensStartScreenAndStartOpensMenu() {
        // The launch intent comes from the manifest's MAIN/LAUNCHER entry, so this checks the
        // start screen is the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Splash2Activity.class.getName(), launch.getComponent().getClassName());
        Splash2Activity splash = Robolectric.buildActivity(Splash2Activity.class, launch).setup().get();

        splash.findViewById(R.id.btn_start).performClick();

        assertEquals(photo_FirstActivity.class.getName(), started(splash));
        // The start screen stays open under the menu.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void startScreenShowsNameOpensLinksAndBackLeaves() {
        Splash2Activity splash = Robolectric.buildActivity(Splash2Activity.class).setup().get();
        assertEquals(AppInfo.appName, ((TextView) splash.findViewById(R.id.tv_app_name)).getText().toString());
        int[] buttons = {R.id.btn_rate, R.id.btn_more, R.id.btn_privacy};
        String[] urls = {AppInfo.storeUrl, AppInfo.developerUrl, AppInfo.privacyPolicyUrl};
        // Each button's ACTION_VIEW intent must carry the AppInfo URL at the same array index.
        for (int i = 0; i < buttons.length; i++) {
            splash.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }

        // Back calls finishAffinity, which finishes the start screen.
        splash.onBackPressed();

        assertTrue(splash.isFinishing());
    }

    @Test
    public void menuSwitchesFlipAndAreStored() {
        photo_FirstActivity menu = Robolectric.buildActivity(photo_FirstActivity.class).setup().get();
        ImageView incoming = menu.findViewById(R.id.img_in);
        ImageView outgoing = menu.findViewById(R.id.img_out);
        // The incoming switch starts off when nothing is stored.
        assertTrue(shows(incoming, R.drawable.off));

        // One click turns incoming on; two clicks on outgoing turn it on and back off, leaving
        // false stored.
        incoming.performClick();
        outgoing.performClick();
        outgoing.performClick();

        assertTrue(shows(incoming, R.drawable.on));
        assertTrue(shows(outgoing, R.drawable.off));
        assertTrue(prefs.getBoolean("Incoming", false));
        assertFalse(prefs.getBoolean("Outgoing", true));
        // A rebuilt menu reads the stored switches and shows them again.
        photo_FirstActivity reopened = Robolectric.buildActivity(photo_FirstActivity.class).setup().get();
        assertTrue(shows((ImageView) reopened.findViewById(R.id.img_in), R.drawable.on));
        assertTrue(shows((ImageView) reopened.findViewById(R.id.img_out), R.drawable.off));
    }

    @Test
    public void menuOpensEachScreenAndBackOpensStart() {
        int[] images = {R.id.flashlight, R.id.img_bg, R.id.img_theme, R.id.fback};
        Class<?>[] screens = {flashlight.class, photo_Select_BG.class, photo_Select_Theme.class, Splash2Activity.class};
        // A fresh menu for each tap because every tap finishes the menu; the back image opens the
        // start screen.
        for (int i = 0; i < images.length; i++) {
            photo_FirstActivity menu = Robolectric.buildActivity(photo_FirstActivity.class).setup().get();
            menu.findViewById(images[i]).performClick();
            assertEquals(screens[i].getName(), started(menu));
            assertTrue(menu.isFinishing());
        }
        photo_FirstActivity menu = Robolectric.buildActivity(photo_FirstActivity.class).setup().get();
        // The back key also opens the start screen.
        menu.onBackPressed();
        assertEquals(Splash2Activity.class.getName(), started(menu));
    }

    @Test
    public void tappingBackgroundStoresItAndMovesBorder() {
        photo_Select_BG screen = Robolectric.buildActivity(photo_Select_BG.class).setup().get();
        // settle lets the grid lay out its cells before cell() looks them up.
        settle();
        RecyclerView grid = screen.findViewById(R.id.rcv_bg);
        // 15 cells with the gallery at position 0; with no choice stored, position 1 has the
        // border.
        assertEquals(15, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(grid, 1, R.id.img_bg1).getVisibility());

        // Tapping position 3 stores index 3 and the b_03 picture as Base64-encoded PNG under bg,
        // and moves the border from position 1 to 3.
        cell(grid, 3, R.id.img_bg).performClick();
        settle();

        assertEquals(3, prefs.getInt("bg_pos", -1));
        byte[] png = Base64.decode(prefs.getString("bg", null), Base64.DEFAULT);
        assertTrue(isResource(BitmapFactory.decodeByteArray(png, 0, png.length), R.drawable.b_03));
        assertEquals(View.VISIBLE, cell(grid, 3, R.id.img_bg1).getVisibility());
        assertEquals(View.GONE, cell(grid, 1, R.id.img_bg1).getVisibility());
    }

    /**
     * Writes the bytes to a cache file and returns its file URI, which the content resolver can
     * open.
     */
    private Uri file(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void galleryPickIsFittedToScreenAndStored() throws Exception {
        photo_Select_BG screen = Robolectric.buildActivity(photo_Select_BG.class).setup().get();
        settle();
        RecyclerView grid = screen.findViewById(R.id.rcv_bg);
        // Position 0 starts a chooser for a result with request code 222; its EXTRA_INTENT is the
        // ACTION_PICK.
        cell(grid, 0, R.id.img_bg).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(222, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // An 800 by 1200 red picture, taller than wide.
        Bitmap picture = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);

        // receiveResult delivers this file URI as the gallery's answer.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file("pick.png", png.toByteArray())));

        // A gallery pick stores position 0.
        assertEquals(0, prefs.getInt("bg_pos", -1));
        byte[] stored = Base64.decode(prefs.getString("bg", null), Base64.DEFAULT);
        Bitmap background = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        int screenWidth = screen.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = screen.getResources().getDisplayMetrics().heightPixels;
        // Height is scaled to the screen height and width in proportion: for a 1920-pixel-high
        // screen, 800 * 1920 / 1200 = 1280; the delta of 2 allows for rounding.
        assertEquals(screenHeight, background.getHeight());
        assertEquals(800 * screenHeight / 1200, background.getWidth(), 2);
        assertTrue(background.getWidth() <= screenWidth);
        assertEquals(Color.RED, background.getPixel(10, 10));
    }

    @Test
    public void cancelledOrUnreadablePickKeepsBackground() throws Exception {
        // A previous background is preset so the test can see nothing overwrites it.
        prefs.edit().putString("bg", "previous").putInt("bg_pos", 5).commit();
        photo_Select_BG screen = Robolectric.buildActivity(photo_Select_BG.class).setup().get();
        settle();
        View gallery = cell((RecyclerView) screen.findViewById(R.id.rcv_bg), 0, R.id.img_bg);

        gallery.performClick();
        // A cancelled result with null data, then an OK result whose file doesn't decode; neither
        // may change bg or bg_pos.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        gallery.performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(file("bad.png", "not a picture".getBytes())));

        assertEquals("previous", prefs.getString("bg", null));
        assertEquals(5, prefs.getInt("bg_pos", -1));
    }

    @Test
    public void themeTapStoresPositionAndMovesBorder() {
        photo_Select_Theme screen = Robolectric.buildActivity(photo_Select_Theme.class).setup().get();
        settle();
        RecyclerView list = screen.findViewById(R.id.rcv_theme);
        // 18 themes; with no stored theme_pos, position 0 has the border.
        assertEquals(18, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(list, 0, R.id.img1).getVisibility());

        // A theme is picked by clicking the whole row.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();

        assertEquals(2, prefs.getInt("theme_pos", -1));
        assertEquals(View.VISIBLE, cell(list, 2, R.id.img1).getVisibility());
        assertEquals(View.GONE, cell(list, 0, R.id.img1).getVisibility());
    }

    @Test
    public void pickersReturnToMenu() {
        // Two of each picker, so one checks the back image and the other the back key; each must
        // open the menu and finish.
        Activity[] screens = {
                Robolectric.buildActivity(photo_Select_BG.class).setup().get(),
                Robolectric.buildActivity(photo_Select_Theme.class).setup().get(),
                Robolectric.buildActivity(photo_Select_BG.class).setup().get(),
                Robolectric.buildActivity(photo_Select_Theme.class).setup().get()};
        screens[0].findViewById(R.id.img_back).performClick();
        screens[1].findViewById(R.id.img_back).performClick();
        screens[2].onBackPressed();
        screens[3].onBackPressed();
        for (Activity screen : screens) {
            assertEquals(photo_FirstActivity.class.getName(), started(screen));
            assertTrue(screen.isFinishing());
        }
    }
}
