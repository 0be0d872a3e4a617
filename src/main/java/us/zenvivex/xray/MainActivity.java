/*
 * Shows a full-screen X-ray image for the body part named in the launching intent and scrolls it
 * up or down one pixel per tick while the device is tilted. onSensorChanged turns the
 * accelerometer's x reading into sensor_pos. A background thread sends a message to mHandler about
 * every 2 ms, and the handler moves the image and counts the movement in scroll_position, bounded
 * by limit. A one-shot 15-second timer may show a rating dialog, and a looping animation sweeps
 * the ray view over the image. The thread and timer are cancelled in onDestroy, and the sensor
 * listener is registered in onResume and removed in onPause and onStop.
 */
package us.zenvivex.xray;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.List;

public class MainActivity extends Activity implements SensorEventListener {

    Porras_d porrasc;
    Handler mHandler;
    Thread mThread;
    ImageView xray_image;
    SharedPreferences preferences;
    CountDownTimer rateTimer;

    int screen_height, screen_width;

    static float UPLIMIT = 0f, DOWNLIMIT = 0f;
    /**
     * Stays 0 until the posted runnable below runs, so until then the handler's bounds checks fail
     * in both directions and nothing scrolls.
     */
    float limit;

    boolean pressed = false;
    boolean show_rate = true;
    /**
     * Holds "up", "down" or "stop". It is written by onSensorChanged and read by the handler on
     * every tick.
     */
    String sensor_pos = "stop";
    /**
     * Net pixels moved, with "up" ticks adding one and "down" ticks subtracting one. The handler
     * keeps it between -limit and limit.
     */
    int scroll_position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        xray_image = findViewById(R.id.xray);

        // Expects the "info" extra that MenuActivity takes from the tapped view's tag. A value
        // other than the four below leaves the image unchanged.
        String info = getIntent().getExtras().getString("info");
        if (info.equals("left")) xray_image.setImageResource(R.drawable.xray_left);
        else if (info.equals("right")) xray_image.setImageResource(R.drawable.xray_right);
        else if (info.equals("head")) xray_image.setImageResource(R.drawable.xray_head);
        else if (info.equals("cheast")) xray_image.setImageResource(R.drawable.xray_cheast);
        xray_image.setScaleType(ScaleType.CENTER_CROP);
        xray_image.invalidate();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferences = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        show_rate = preferences.getBoolean("show_rate", true);

        // Display.getSize exists only from HONEYCOMB_MR2 on, so older devices use the older
        // getWidth and getHeight calls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            screen_width = display.getWidth();
            screen_height = display.getHeight();

        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screen_width = size.x;
            screen_height = size.y;

        }
        // Scroll range in pixels each way from the start: half the width difference plus 80. For
        // example, an image 1080 wide on a 720 screen gives 180 + 80 = 260. Read once the image
        // has been laid out, as its width is 0 before that.
        xray_image.post(new Runnable() {
            @Override
            public void run() {
                // Integer division happens before abs. For example, widths 1081 and 720 give 540 -
                // 360 = 180.
                limit = Math.abs(xray_image.getWidth() / 2 - screen_width / 2);
                limit = limit + 80;
            }
        });

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Checks the bound before moving, so scroll_position never goes past ±limit. Once
                // it reaches the bound, further ticks in that direction do nothing.
                if (sensor_pos.equals("up") && scroll_position < limit) {
                    xray_image.scrollBy(0, -1);
                    scroll_position++;
                } else if (sensor_pos.equals("down") && scroll_position > -limit) {
                    xray_image.scrollBy(0, 1);
                    scroll_position--;
                }
            }
        };

        // Posts a tick about every 2 ms, up to about 500 pixels per second. Going through the
        // handler keeps all view changes on the main thread. onDestroy interrupts it to end it.
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    mHandler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mThread.start();

        // Uses a tick interval equal to the total time, so nothing happens in between and onFinish
        // calls rate() once after 15 s.
        rateTimer = new CountDownTimer(15000, 15000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                rate();
            }
        }.start();

        animate_ray(findViewById(R.id.xray_ray));

        // Is passed to finish() in onDestroy.
        porrasc = new Porras_d(this, R.id.relativeLayout_main, false);
        porrasc.ads_interstitial();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);

        if (sensors.size() > 0) {
            // Only the first accelerometer is used. With none, sensor_pos stays "stop" and the
            // image never scrolls.
            sm.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {

        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        sm.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops onFinish from building a dialog after the activity is destroyed.
        if (rateTimer != null) rateTimer.cancel();
        // Ends the ticker loop. If the interrupt arrives between sleeps, the flag stays set and
        // the next sleep throws at once, so the loop still returns.
        mThread.interrupt();
        porrasc.finish();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Uses values[0], the x-axis acceleration, with uneven thresholds. For example, 2.0 gives
        // "up", -0.8 gives "down", and 0.7 or -0.3 give "stop".
        if (event.values[0] > 1) sensor_pos = "up";
        else if (event.values[0] < -0.5f) sensor_pos = "down";
        else sensor_pos = "stop";
    }

    /**
     * show_rate is read once in onCreate, so tapping yes hides the dialog only from the next
     * launch. Tapping no leaves the preference at true, so the dialog appears again on each visit.
     */
    private void rate() {
        if (show_rate) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.rate_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("market://details?id=us.examplesoft.xray"));
                            startActivity(i);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("show_rate", false);
                            // commit writes synchronously on the main thread before the dialog
                            // closes.
                            editor.commit();
                        }
                    })
                    .setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            builder.create().show();
        }
    }

    private void animate_ray(View v) {
        // Passing true makes the set's interpolator apply to its children, so the
        // accelerate-decelerate easing shapes both the sweep and the flicker.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillEnabled(true);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // Moves the view 480 pixels down over 450 ms. REVERSE brings it back up, so it sweeps
        // endlessly.
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 480);
        ta.setDuration(450);
        ta.setRepeatCount(Animation.INFINITE);
        ta.setRepeatMode(Animation.REVERSE);
        animationSet.addAnimation(ta);

        // Fades to 45% opacity every 85 ms. Without a repeat mode it restarts at full opacity each
        // time, which gives a flicker.
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.45f);
        aa.setDuration(85);
        aa.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(aa);

        // Stops any animation already running on the view so the new set starts cleanly.
        v.clearAnimation();
        v.startAnimation(animationSet);
    }
}
