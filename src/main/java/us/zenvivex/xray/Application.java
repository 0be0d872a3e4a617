/*
 * Starts the Flurry analytics agent with an API key once the application object is created.
 */
package us.zenvivex.xray;

import com.flurry.android.FlurryAgent;

public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		super.onCreate();
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	}
	
	
}
