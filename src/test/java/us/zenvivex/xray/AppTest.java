/*
 * Robolectric tests drive the menu and x-ray screens the way a user would and check what the
 * activities show, store and start. The main looper runs posted work only as idle() advances its
 * clock, which lets the tests pin delays to the millisecond. alert(), press() and ad() inspect the
 * newest dialogs, so each test relies on what opened last. JUnit builds a new instance per test,
 * so the instance initializer registers the accelerometer before any activity asks for sensors.
 */
package us.zenvivex.xray;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The order matches the labels checked in the first test.
     */
    static final int[] BUTTONS = {R.id.b_scan, R.id.b_howto, R.id.b_rate, R.id.b_moreapps};
    android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this is the same file where Porras_d keeps the cookie flag and where
     * the menu counts scans.
     */
    SharedPreferences prefs = app.getSharedPreferences("MisPreferencias", 0);
    ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    {
        // The sensor must be registered before an activity is built, or registering a listener
        // finds no accelerometer.
        sensors.addSensor(accelerometer);
    }
    ActivityController<? extends Activity> controller;
    MenuActivity menu;
    MainActivity xray;

    void launch() throws Exception {
        controller = Start.launch();
        // The cast holds only while the launcher activity is MenuActivity.
        menu = (MenuActivity) controller.get();
    }

    void click(Activity activity, int id) {
        // performClick() returns true only when the view has a click listener, so this also checks
        // that the button is wired.
        assertTrue(activity.findViewById(id).performClick());
        // A zero interval runs only tasks already due, without moving the clock.
        idle(0);
    }

    void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void assertShown(int visibility, int... ids) {
        for (int id : ids) assertEquals(visibility, menu.findViewById(id).getVisibility());
    }

    /** The message of the AlertDialog on top, or "" when none is open. */
    String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The isShowing() check makes a dismissed dialog count as none.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : "";
    }

    /** Presses a button of the AlertDialog on top; its handler runs within a frame. */
    void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(50);
    }

    /** The interstitial that the last request for one shows. */
    Dialog ad() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Interstitials are plain Dialogs, which tells them apart from the notices and prompts.
        assertFalse(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    void open(Intent intent) {
        // The ray's animation never ends: a paused choreographer lets the looper go idle.
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        xray = (MainActivity) controller.get();
        // One frame lays the screen out; the next runs what waits for the layout.
        idle(15);
        idle(15);
    }

    /** Opens the x-ray screen with the intent that the menu sends when the part is tapped. */
    void scan(int part) throws Exception {
        launch();
        click(menu, R.id.b_scan);
        click(menu, part);
        // The reset makes getLatestDialog() report only dialogs the x-ray screen shows; the menu's
        // cookie notice remains the latest AlertDialog.
        ShadowDialog.reset();
        // Opening the intent the menu passed to startActivity builds MainActivity as the menu
        // would.
        open(shadowOf(menu).getNextStartedActivity());
    }

    ImageView image() {
        return xray.findViewById(R.id.xray);
    }

    @Test
    public void startInitsAnalyticsAndShowsTheMenuInTheFont() throws Exception {
        // A stored count of 4 must come back as menu.num_scans.
        prefs.edit().putInt("num_scans", 4).commit();
        launch();
        // The FlurryAgent stub logs "init " plus the key, so its first entry proves that start-up
        // called init with this key.
        assertEquals("init YOUR_FLURRY_API_KEY", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
        Typeface font = Typeface.createFromAsset(app.getAssets(), "fonts/arkitech_medium.ttf");
        String[] labels = {"Scan", "How to", "Rate", "More apps"};
        for (int i = 0; i < 4; i++) {
            Button button = menu.findViewById(BUTTONS[i]);
            assertEquals(labels[i], button.getText().toString());
            assertEquals(font, button.getTypeface());
        }
        assertEquals(4, menu.num_scans);
        assertTrue(menu.onCreateOptionsMenu(new RoboMenu(menu)));
    }

    @Test
    public void cookieNoticeShowsUntilAccepted() throws Exception {
        launch();
        // Fresh preferences make the cookie notice the top alert on first launch.
        assertEquals(app.getString(R.string.cookies_text), alert());
        press(BUTTON_POSITIVE);
        assertEquals("", alert());
        // After a full teardown, the relaunch sees the stored flag and shows no notice.
        controller.pause().stop().destroy();
        launch();
        assertEquals("", alert());
    }

    @Test
    public void howToShowsAndTapOrBackHidesIt() throws Exception {
        launch();
        click(menu, R.id.b_howto);
        assertShown(VISIBLE, R.id.rl_howto);
        click(menu, R.id.rl_howto);
        assertShown(GONE, R.id.rl_howto);
        assertShown(VISIBLE, BUTTONS);
        click(menu, R.id.b_howto);
        menu.onBackPressed();
        // Idling 2000 ms passes the 1000 ms exit delay, so a queued prompt would have shown; back
        // while the how-to is open only hides it.
        idle(2000);
        assertShown(GONE, R.id.rl_howto);
        assertNotEquals(app.getString(R.string.exit_text), alert());
    }

    @Test
    public void scanShowsThePartsWithAnAdAndBackHidesThemWithAnother() throws Exception {
        launch();
        click(menu, R.id.b_scan);
        assertShown(GONE, BUTTONS);
        assertShown(VISIBLE, R.id.ll_xray_selection);
        Dialog first = ad();
        menu.onBackPressed();
        assertShown(GONE, R.id.ll_xray_selection);
        assertShown(VISIBLE, BUTTONS);
        // Leaving the part list shows a new interstitial, not the one shown on entering it.
        assertNotSame(first, ad());
    }

    @Test
    public void partTapStartsTheXrayWithItsTagAndCountsTheScan() throws Exception {
        prefs.edit().putInt("num_scans", 2).commit();
        launch();
        click(menu, R.id.b_scan);
        click(menu, R.id.b_cheast);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cheast", intent.getStringExtra("info"));
        // The stored count goes from 2 to 3 as the scan starts.
        assertEquals(3, prefs.getInt("num_scans", 0));
    }

    @Test
    public void rateAndMoreAppsOpenTheStore() throws Exception {
        launch();
        click(menu, R.id.b_rate);
        assertEquals("market://details?id=us.examplesoft.xray", shadowOf(menu).getNextStartedActivity().getDataString());
        click(menu, R.id.b_moreapps);
        assertEquals("market://search?q=pub:examplesoft", shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void backOnThePlainMenuAsksToLeaveAfterASecondWithAnAd() throws Exception {
        launch();
        menu.onBackPressed();
        ad();
        idle(999);
        // At 999 ms the exit prompt has not replaced the cookie notice yet; one more millisecond
        // brings it.
        assertEquals(app.getString(R.string.cookies_text), alert());
        idle(1);
        assertEquals(app.getString(R.string.exit_text), alert());
        press(BUTTON_NEGATIVE);
        // The negative button only closes the prompt.
        assertFalse(menu.isFinishing());
        assertEquals("", alert());
        menu.onBackPressed();
        idle(1000);
        press(BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void backAfterAScanAsksToLeaveAfter100msWithoutAnAd() throws Exception {
        launch();
        click(menu, R.id.b_scan);
        menu.onBackPressed();
        Dialog ad = ad();
        menu.onBackPressed();
        // After a scan, the second back queues the exit prompt for 100 ms and shows no new
        // interstitial, so the latest dialog is unchanged.
        assertSame(ad, ShadowDialog.getLatestDialog());
        idle(99);
        assertNotEquals(app.getString(R.string.exit_text), alert());
        idle(1);
        assertEquals(app.getString(R.string.exit_text), alert());
    }

    @Test
    public void closingTheMenuDropsThePendingExitDialogAndOpenDialogs() throws Exception {
        launch();
        menu.onBackPressed();
        Dialog ad = ad();
        controller.pause().stop().destroy();
        idle(2000);
        // Destroying the menu runs Porras_d.finish(): the queued prompt never shows, and the
        // cookie notice and the interstitial are closed.
        assertEquals("", alert());
        assertFalse(ad.isShowing());
    }

    @Test
    public void xrayShowsThePartsPictureWithTheRayAndAnAd() throws Exception {
        scan(R.id.b_lhand);
        assertEquals(R.drawable.xray_left, shadowOf(image().getDrawable()).getCreatedFromResId());
        // The window must carry the keep-screen-on bit while the x-ray shows.
        assertTrue((xray.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotNull(xray.findViewById(R.id.xray_ray).getAnimation());
        assertTrue(xray.onCreateOptionsMenu(new RoboMenu(xray)));
        ad();
        open(new Intent(app, MainActivity.class).putExtra("info", "foot"));
        // A tag with no matching picture leaves the ImageView without a drawable.
        assertNull(image().getDrawable());
    }

    /** Tilts the phone, then lets the scrolling thread tick for a while. */
    void tilt(float x) throws InterruptedException {
        // Gravity sits on z, and x carries the tilt.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 9.8f}).build());
        // The real-time sleep lets the scrolling thread, which is not on the looper, tick before
        // idle() runs what it posted.
        Thread.sleep(100);
        idle(50);
    }

    @Test
    public void tiltScrollsOnePixelATickWithinTheLimitWhileResumed() throws Exception {
        scan(R.id.b_head);
        assertEquals(80, xray.limit, 0); // the picture is as wide as the screen
        assertTrue(sensors.hasListener(xray));
        tilt(1.01f);
        int up = image().getScrollY();
        assertTrue(up < 0);
        // scroll_position mirrors scrollY with the sign flipped.
        assertEquals(-up, xray.scroll_position);
        tilt(1);
        assertEquals(up, image().getScrollY());
        tilt(-0.5f);
        assertEquals(up, image().getScrollY());
        tilt(-0.51f);
        // The test expects no movement for x from -0.5 to 1, movement up above 1 and movement down
        // below -0.5.
        assertTrue(image().getScrollY() > up);
        for (float x : new float[] {2, -2}) {
            // For x = 2, the position becomes +80, the limit, and a further tilt the same way must
            // not move the picture past it.
            xray.scroll_position = (int) (Math.signum(x) * xray.limit);
            int end = image().getScrollY();
            tilt(x);
            assertEquals(end, image().getScrollY());
        }
        controller.pause();
        assertFalse(sensors.hasListener(xray));
        controller.resume();
        controller.pause().stop();
        // The listener goes on pause, returns on resume and stays gone after stop.
        assertFalse(sensors.hasListener(xray));
    }

    @Test
    public void rateAfter15sOpensTheStoreOnceIfWanted() throws Exception {
        scan(R.id.b_rhand);
        idle(14000);
        assertNotEquals(app.getString(R.string.rate_text), alert());
        idle(1000);
        // The rate prompt appears at 15000 ms, not at 14000.
        assertEquals(app.getString(R.string.rate_text), alert());
        press(BUTTON_NEGATIVE);
        assertEquals("", alert());
        open(new Intent(app, MainActivity.class).putExtra("info", "left"));
        idle(15000);
        press(BUTTON_POSITIVE);
        // Declining does not stop the next prompt, and accepting opens the store page.
        assertEquals("market://details?id=us.examplesoft.xray", shadowOf(xray).getNextStartedActivity().getDataString());
        open(new Intent(app, MainActivity.class).putExtra("info", "left"));
        idle(15000);
        // After an accept, the test expects no further prompt.
        assertEquals("", alert());
    }

    @Test
    public void closingTheXrayBefore15sEndsTheScrollingAndCancelsTheRatePromptAndTheAd() throws Exception {
        scan(R.id.b_head);
        idle(10000);
        controller.pause().stop().destroy();
        // Joining with a one-second timeout checks that destroying the activity ended the
        // scrolling thread.
        xray.mThread.join(1000);
        assertFalse(xray.mThread.isAlive());
        idle(10000);
        // Past the 15 s mark, no rate prompt replaced the menu's cookie notice, and the x-ray's
        // interstitial is closed.
        assertEquals(app.getString(R.string.cookies_text), alert());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
