/*
 * Stand-in for the Flurry analytics SDK, which is not rebuilt here (the one that Maven Central
 * serves lacks this call). It sends nothing: it only logs that analytics was started.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    public static void init(Context context, String apiKey) {
        Log.i("FlurryAgent", "init " + apiKey);
    }
}
