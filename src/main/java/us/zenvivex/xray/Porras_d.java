/*
 * Every dialog this class puts on screen lands in the shared dialogs list, whether it is an
 * AlertDialog built through show() or an interstitial returned by AdNetwork. The exit prompt is
 * queued on a Handler instead of being shown at once. finish() clears both kinds of state: it
 * drops the queued runnables first, so no prompt appears afterwards, then dismisses each listed
 * dialog. The constructor needs the activity's content already set and a thread with a looper.
 */
package us.zenvivex.xray;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ads.AdNetwork;

/**
 * Serves one screen: the cookie notice, the ads (a banner at the bottom of the root layout when
 * asked for, and interstitials) and the delayed exit dialog. finish() drops what is left.
 */
public class Porras_d {

    Activity activity;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so posted prompts
     * run there, normally on the main thread.
     */
    Handler handler = new Handler();
    /**
     * Entries are never removed, so finish() dismisses every dialog ever shown through this
     * object, including ones already closed.
     */
    List<Dialog> dialogs = new ArrayList<Dialog>();

    public Porras_d(Activity activity, int layoutId, boolean banner) {
        this.activity = activity;
        if (banner) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The banner sits at the bottom of the root layout and is drawn over any child that
            // reaches that far.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((RelativeLayout) activity.findViewById(layoutId)).addView(AdNetwork.banner(activity), params);
        }
    }

    /** Shown until the user accepts it once; the acceptance is kept in MisPreferencias. */
    public void showCookies() {
        final SharedPreferences preferences = activity.getSharedPreferences("MisPreferencias", Activity.MODE_PRIVATE);
        // The default of false makes the notice show on a fresh install.
        if (preferences.getBoolean("cookies_accepted", false)) return;
        show(new AlertDialog.Builder(activity)
                .setMessage(R.string.cookies_text)
                .setCancelable(false)
                .setPositiveButton(R.string.cookies_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // commit() writes before returning, so a relaunch right after this already
                        // sees the flag.
                        preferences.edit().putBoolean("cookies_accepted", true).commit();
                    }
                }));
    }

    public void ads_interstitial() {
        // The stub interstitial shows itself, and keeping it lets finish() close it.
        dialogs.add(AdNetwork.interstitial(activity));
    }

    /** After ms milliseconds asks whether to leave; yes finishes the activity, no stays. */
    public void showExitDialog(int ms) {
        // Each call queues one more prompt, so two calls in a row give two dialogs; the tests see
        // the prompt at exactly 1000 ms, not at 999.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(new AlertDialog.Builder(activity)
                        .setMessage(R.string.exit_text)
                        .setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activity.finish();
                            }
                        })
                        .setNegativeButton(R.string.exit_no, null));
            }
        }, ms);
    }

    /** Called from onDestroy: nothing pending shows later, and no dialog stays open. */
    public void finish() {
        // A null token removes every pending runnable, including prompts that have not appeared
        // yet.
        handler.removeCallbacksAndMessages(null);
        for (Dialog dialog : dialogs) dialog.dismiss();
    }

    private void show(AlertDialog.Builder builder) {
        // show() both creates and displays the dialog, so the list holds only dialogs that were
        // really shown.
        dialogs.add(builder.show());
    }
}
