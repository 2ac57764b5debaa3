/*
 * Holds the state of a location-streaming screen as a Fragment: a preference name, location update
 * thresholds, widget references, run flags and an info display mode, none of which the shown
 * method reads. Its one behaviour is sendTweet, which first starts a specific posting activity by
 * explicit class name and, if that throws, opens the web tweet form with the same preset text.
 */
package org.daldato.locuscast;

import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivityOLD extends Fragment {

	public static final String PREFERENCES = "LocusCastData";
	public static final int LOCATION_MINIMUM_TIME = 10000;
	public static final int LOCATION_MINIMUM_DISTANCE = 5;
	LocationManager locationManager = null;
	Intent service = null;
	TextView uiLogname, uiLogpass, uiInfo, uiMessage;
	Button uiRemote;
	String infoText;
	Thread infoLoopThread = null;

	protected static final int INFO_TYPE_TIME = 0;
	protected static final int INFO_TYPE_BYTES = 1;
	protected static final int INFO_TYPE_PACKET = 2;
	protected static final int INFO_TYPE_END = 3;
	String infoTypeText = "";
	int infoType = INFO_TYPE_TIME;

	LinearLayout settingsView = null;
	TextView uiInfoType = null;
	Button uiLogin = null;
	boolean isMainView = true;
	boolean isRunning = false;
	boolean isConfigured = false;
	boolean isInitialised = false;

	public void sendTweet(View v) {
		try {
			Intent tweetIntent = new Intent(Intent.ACTION_SEND);
			tweetIntent.setClassName("com.ic_twitter.android",
					"com.ic_twitter.android.PostActivity");
			tweetIntent.putExtra(Intent.EXTRA_TEXT, "#locustream soundmap, ");
			// startActivity throws ActivityNotFoundException when the named activity is not
			// installed, which sends control to the catch block.
			startActivity(tweetIntent);
		} catch (Exception e) {
			// App not available: open the web tweet form instead
			Intent tweetIntent = new Intent();
			tweetIntent.setAction(Intent.ACTION_VIEW);
			tweetIntent
					.setData(Uri
							.parse("https://twitter.com/intent/tweet")
							.buildUpon()
							.appendQueryParameter("text",
									"#locustream soundmap, ").build());
			startActivity(tweetIntent);
		}

	}

}
