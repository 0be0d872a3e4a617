/*
 * Runs the start menu as a small state machine held in state. The values are "menu", "howto" and
 * "xray_selection", and each one shows either the four menu buttons, the how-to panel, or the
 * body-part list. The public click_ methods take the tapped View and move between these states.
 * onBackPressed walks back from how-to or selection to the menu, and from the menu to the exit
 * dialog. Choosing a body part counts the scan in shared preferences and starts MainActivity with
 * that view's tag as its "info" extra.
 */
package us.zenvivex.xray;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MenuActivity extends Activity {

    RelativeLayout rl_howto;
    Button b_scan, b_howto, b_rate, b_moreapps;
    Porras_d porrasc;
    /**
     * Must be one of the three strings matched in onBackPressed. Any other value falls through to
     * the exit-dialog branches.
     */
    String state = "menu";
    SharedPreferences preferences;
    /**
     * Mirrors the stored "num_scans" count and is increased on each body-part selection.
     */
    int num_scans = 0;
    /**
     * Becomes true once scan has been tapped. After that, back from the menu skips the
     * interstitial call and passes 100 instead of 1000 to showExitDialog.
     */
    boolean tap_scan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        rl_howto = findViewById(R.id.rl_howto);

        TextView b_lhand = findViewById(R.id.b_lhand);
        TextView b_rhand = findViewById(R.id.b_rhand);
        TextView b_cheast = findViewById(R.id.b_cheast);
        TextView b_head = findViewById(R.id.b_head);

        b_scan = findViewById(R.id.b_scan);
        b_howto = findViewById(R.id.b_howto);
        b_rate = findViewById(R.id.b_rate);
        b_moreapps = findViewById(R.id.b_moreapps);

        TextView howto_title = findViewById(R.id.tv_title);
        TextView howto_text = findViewById(R.id.tv_text);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arkitech_medium.ttf");

        b_scan.setTypeface(tf);
        b_howto.setTypeface(tf);
        b_rate.setTypeface(tf);
        b_moreapps.setTypeface(tf);

        howto_title.setTypeface(tf);
        howto_text.setTypeface(tf);

        b_lhand.setTypeface(tf);
        b_rhand.setTypeface(tf);
        b_cheast.setTypeface(tf);
        b_head.setTypeface(tf);

        porrasc = new Porras_d(this, R.id.rl_parent, true);
        porrasc.showCookies();
        // Uses the same preference file as MainActivity, so "num_scans" and "show_rate" are kept
        // in one store.
        preferences = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        num_scans = preferences.getInt("num_scans", 0);

    }

    @Override
    public void onBackPressed() {

        if (state.equals("howto")) {
            // Works with a null View because click_rl_howto ignores its argument.
            click_rl_howto(null);
        } else if (state.equals("xray_selection")) {
            porrasc.ads_interstitial();
            // Leaves the selection list and restores the menu exactly as click_rl_howto does, plus
            // an interstitial call.
            findViewById(R.id.ll_xray_selection).setVisibility(View.GONE);
            state = "menu";
            b_scan.setVisibility(View.VISIBLE);
            b_howto.setVisibility(View.VISIBLE);
            b_rate.setVisibility(View.VISIBLE);
            b_moreapps.setVisibility(View.VISIBLE);
        } else if (!tap_scan) {
            porrasc.ads_interstitial();
            porrasc.showExitDialog(1000);
        } else porrasc.showExitDialog(100);

    }

    public void click_howto(View v) {
        rl_howto.setVisibility(View.VISIBLE);
        state = "howto";

    }

    /**
     * Also serves the back key. Re-showing the buttons brings back the menu whichever screen hid
     * them.
     */
    public void click_rl_howto(View v) {
        rl_howto.setVisibility(View.GONE);
        state = "menu";
        b_scan.setVisibility(View.VISIBLE);
        b_howto.setVisibility(View.VISIBLE);
        b_rate.setVisibility(View.VISIBLE);
        b_moreapps.setVisibility(View.VISIBLE);
    }

    /**
     * Sets tap_scan before anything else, so later back presses from the menu use the shorter exit
     * path.
     */
    public void click_scan(View v) {
        tap_scan = true;
        porrasc.ads_interstitial();
        findViewById(R.id.ll_xray_selection).setVisibility(View.VISIBLE);
        state = "xray_selection";

        b_scan.setVisibility(View.GONE);
        b_howto.setVisibility(View.GONE);
        b_rate.setVisibility(View.GONE);
        b_moreapps.setVisibility(View.GONE);
    }

    public void click_moreapps(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:examplesoft"));
        startActivity(intent);
    }

    public void click_rate(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=us.examplesoft.xray"));
        startActivity(intent);
    }

    public void click_xray_selection(View v) {
        // Each body-part view must carry a tag. Its text must be "left", "right", "head" or
        // "cheast" for MainActivity to pick an image.
        String info = v.getTag().toString();
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the count plus one, then raises the field to match. For example, 3 stored becomes
        // 4 both on disk and in num_scans.
        editor.putInt("num_scans", num_scans + 1);
        editor.commit();
        num_scans++;
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("info", info);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onStart() {
        Log.d("GPS", "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d("GPS", "onStop()");
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Mirrors MainActivity, which also calls finish on its Porras_d in onDestroy.
        porrasc.finish();
        super.onDestroy();
    }
}
