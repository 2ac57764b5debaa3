/*
 * Static bridge between the app's activity and the native streaming library. It declares the
 * native configuration and stream calls, and keeps the registered Activity plus two listener
 * lists, which carry permission outcomes and stop requests to observers. register must run before
 * any other Java method here, because dialogs, resources, permission checks and both listener
 * lists all use the fields it sets. Permission requests go out through the Activity, and their
 * results return through onRequestPermissionsResult, which updates the granted flags and passes
 * them to permission listeners. Stopping is a two-step exchange: stopStream only asks listeners to
 * stop, and notifyStreamIsStopped reports the finished stop back to them.
 */
package org.daldato.locuscast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class LocusCast
{
	public static final int CHECK_LIVE_SLEEP_MS     = 3000;
	public static final int MAX_AUTO_RECONNECTION   = 10;

	// ask for permissions
	public static final int REQUEST_ALL_PERMISSIONS      = 0;
	/**
	 * These codes, with the all-permissions code 0 above, are passed to
	 * ActivityCompat.requestPermissions and matched again in onRequestPermissionsResult, so each
	 * must stay distinct for the right flag to be updated.
	 */
	public static final int REQUEST_AUDIO_PERMISSION     = 1;
	public static final int REQUEST_LOCATION_PERMISSION  = 2;
	/**
	 * The granted flags start true, so a permission already held passes hasAudioPermission or
	 * hasLocationPermission without any result callback; only a delivered result can set them
	 * false.
	 */
	private static boolean audioPermissionGranted    = true;
	private static boolean locationPermissionGranted = true;
	/**
	 * Each ask flag allows at most one system request per permission; once cleared here it is not
	 * set back, and later checks just return the last known granted flag.
	 */
	private static boolean askForAudioPermission     = true;
	private static boolean askForLocationPermission  = true;

	/**
	 * Called from onRequestPermissionsResult with the outcome for audio, location or both; when
	 * both were requested, audio is reported first.
	 */
	public interface OnPermissionListener
	{
		public void OnGrantedAudioPermission(boolean granted);
		public void OnGrantedLocationPermission(boolean granted);
	}

	/* =========================================================================================================================
	 * C functions (native)
	 * ========================================================================================================================= */

	// get/set user config
	public static native String    getName();
	public static native String    getUrl();
	public static native String    getMountpoint();
	public static native String    getLastError();
	public static native String    getUserConfiguration();
	public static native String    getAppInformation();
	/**
	 * Logs in with the given credentials and configures the stream natively; on false,
	 * getLastError supplies the message that callers display.
	 */
	public static native boolean   autoconfig(String user, String password);
	public static native boolean   sendLocation(double latitude, double longitude);
	public static native int       getSampleRate();
	public static native int       getChannel();
	public static native void      setSampleRate(int sampleRate);
	public static native void      setChannel(int channel);
	public static native void      setQuality(float quality);
	public static native void      setBufferDuration(int duration);
	// stream interface native functions
	public static native boolean   streamInit();
	public static native boolean   streamStart();
	public static native boolean   streamStop();
	public static native boolean   streamIsRunning();
	public static native boolean   streamIsEncoding();
	public static native boolean   streamIsMounted();
	public static native long      streamGetTransferedBytes();
	public static native long      streamGetTransferedPackets();
	/**
	 * isConfigured below treats a stream id of zero as not configured.
	 */
	public static native int       streamID();

	/* =========================================================================================================================
	 * JAVA functions
	 * ========================================================================================================================= */

	private static Activity context;
	/**
	 * register creates both lists anew, so calling it a second time drops every listener added
	 * before.
	 */
	private static List<OnPermissionListener> permissionListeners;
	private static List<OnStreamListener> streamListeners;

	/**
	 * Stores the Activity used for dialogs, resources and permission calls, and creates empty
	 * listener lists; call this before any other Java method here.
	 */
	public static void register(Activity context) 
	{
		LocusCast.context = context;
		permissionListeners = new ArrayList<>();
		streamListeners     = new ArrayList<>();
	}

	/**
	 * Uses the app name string resource as the dialog title.
	 */
	public static void displayError(String error){ displayError(context.getString(R.string.app_name), error); }
	/**
	 * Posts the dialog through runOnUiThread, so it can be called from background threads such as
	 * a login thread.
	 */
	public static void displayError(final String title, final String error)
	{
		context.runOnUiThread(new Runnable() 
		{
			public void run()
			{
				(new AlertDialog.Builder(context))
					.setTitle(title)
					.setMessage(error)
					.setPositiveButton(android.R.string.ok, null)
					.setIcon(R.mipmap.ic_launcher)
					.show();
			}
		});
	}

	/**
	 * Asks stream listeners to stop first, then shows the error text appended to a fixed
	 * out-of-memory message.
	 */
	public static void onOutOfMemoryError(OutOfMemoryError err)
	{
		// stop the stream properly
		stopStream();
		displayError("Out of memory error.\n" + err.getMessage());
	}

	// adjust size of tabs
	public static int getTabWidth()
	{
		// A fifth of the screen width in pixels, e.g. 1080 px gives tabs 216 px wide.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels / 5;
	}

	/**
	 * Formats as HH:MM:SS with hours wrapping at 24: 90061000 ms is 25 h 1 min 1 s and prints
	 * 01:01:01.
	 */
	static String timeFormatted(long millis)
	{
		int secs = (int)(millis / 1000 % 60);
		int mins = (int)((millis / (1000*60)) % 60);
		int hours   = (int)((millis / (1000*60*60)) % 24);
		return String.format("%02d:%02d:%02d", hours, mins, secs) ;
	}

	/**
	 * Converts seconds to milliseconds first, so 3725 seconds prints 01:02:05.
	 */
	static String timeFormattedWithSecond(long seconds){ return timeFormatted(seconds * 1000); }

	/**
	 * Adds a three-digit millisecond field to the timeFormatted layout, e.g. 3723004 ms prints
	 * 01:02:03.004.
	 */
	static String timeFormattedWithMilliseconds(long millis)
	{
		int ms = (int)(millis % 1000);
		int secs = (int)(millis / 1000 % 60);
		int mins = (int)((millis / (1000*60)) % 60);
		int hours   = (int)((millis / (1000*60*60)) % 24);
		return String.format("%02d:%02d:%02d.%03d", hours, mins, secs, ms) ;
	}

	/* =========================================================================================================================
	 * Permission access
	 * ========================================================================================================================= */

	public static boolean askForAllRequiredPermissions()
	{
		// We don't have any of the required permissions
		if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)   != PackageManager.PERMISSION_GRANTED) &&
			(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
			(ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)           != PackageManager.PERMISSION_GRANTED))
		{
			// The combined request is sent only when none of the three permissions is held; if any
			// one is already granted, the method returns true and leaves the rest to the single
			// checks.
			String[] requiredPermission =
			{
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
			};
			// The result comes back under REQUEST_ALL_PERMISSIONS with grant results in this
			// array's order: index 0 audio, index 1 fine location.
			requestPermission(requiredPermission, REQUEST_ALL_PERMISSIONS);
			// forbid another permission request for location and audio
			askForAudioPermission    = false;
			// Clearing both ask flags keeps hasAudioPermission and hasLocationPermission from
			// raising a second dialog for the same permissions.
			askForLocationPermission = false;

			// false means a request was sent, not that anything was denied.
			return false;
		}

		// true only means the combined request was not needed; it does not prove every permission
		// is held.
		return true;
	}

	// check location permission, ask for permission if possible
	public static boolean hasLocationPermission()
	{
		// ask for location permission if possible
		// Location permission has not been granted
		if (askForLocationPermission && 
			ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)   != PackageManager.PERMISSION_GRANTED &&
			ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			// request location permission
			String[] requiredPermission =
			{
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
			};
			// Fine and coarse location are requested together, but the result handler reads only
			// index 0, the fine location result.
			requestPermission(requiredPermission, REQUEST_LOCATION_PERMISSION);
			askForLocationPermission = false;
			// false while the dialog is pending; later calls skip the request because the ask flag
			// is now cleared.
			return false;
		}

		// Reached once already asked or when a location permission is held, and returns the flag
		// kept by the result handler, which starts true.
		return locationPermissionGranted;
	}

	// check audio record permission (mandatory), ask for permission if possible
	public static boolean hasAudioPermission()
	{
		// ask for record audio permission if possible
		// Audio permission has not been granted.
		if (askForAudioPermission &&
			ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			// request audio permission
			String[] requiredPermission =
			{
				Manifest.permission.RECORD_AUDIO
			};
			// The result arrives later in onRequestPermissionsResult under
			// REQUEST_AUDIO_PERMISSION; the flag is cleared so no second dialog follows.
			requestPermission(requiredPermission, REQUEST_AUDIO_PERMISSION);
			askForAudioPermission = false;
			return false;
		}

		// Returns the stored flag, which stays true until an audio result reports a denial.
		return audioPermissionGranted;
	}

	/**
	 * Results are delivered to the Activity's onRequestPermissionsResult, which has to forward
	 * them to this class for the flags and listeners to update.
	 */
	private static void requestPermission(String[] requiredPermission, int requestCode)
	{
		// Permissions have not been granted yet. Request them directly.
		ActivityCompat.requestPermissions(context, requiredPermission, requestCode);
	}

	/**
	 * An unknown request code changes nothing. An empty grantResults array, which the platform
	 * delivers when a request is cancelled, counts as a denial.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_ALL_PERMISSIONS:
				// Indexes follow the array in askForAllRequiredPermissions: 0 is audio and 1 fine
				// location, while the coarse location result at index 2 is not read.
				audioPermissionGranted    = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				locationPermissionGranted = (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED);
				// Notify all observers that a permission has been changed
				for(OnPermissionListener listener : permissionListeners)
				{
					// Each listener gets the audio outcome and then the location outcome before
					// the next listener is called.
					listener.OnGrantedAudioPermission(audioPermissionGranted);
					listener.OnGrantedLocationPermission(locationPermissionGranted);
				}
			break;
			case REQUEST_AUDIO_PERMISSION:
				audioPermissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				// Notify all observers that the audio permission has been changed
				for(OnPermissionListener listener : permissionListeners)
					listener.OnGrantedAudioPermission(audioPermissionGranted);
			break;
			case REQUEST_LOCATION_PERMISSION:
				// Index 0 here is fine location, from the two-entry array in
				// hasLocationPermission.
				locationPermissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				// Notify all observers that the location permission has been changed
				for(OnPermissionListener listener : permissionListeners)
					listener.OnGrantedLocationPermission(locationPermissionGranted);
			break;
		}
	}

	/**
	 * Listeners are only ever added, so each one stays registered until register replaces the
	 * list.
	 */
	public static void setOnPermissionListener(OnPermissionListener listener){ permissionListeners.add(listener); }

	// observer pattern for stopping the stream properly
	public interface OnStreamListener
	{
		/**
		 * Two stages of a stop: stopStream calls the first on every listener, and
		 * notifyStreamIsStopped calls the second.
		 */
		public void onRequestStopStream();
		public void onStreamIsStopped();
	}

	// helper to stop the stream properly
	public static void stopStream()
	{
		// Only sends the request: no native stop call is made here, so the stream stops only if a
		// listener acts on it.
		for(OnStreamListener listener : streamListeners) 
			listener.onRequestStopStream();
	}

	/**
	 * Tells every registered listener, in the order they were added, that the stream has stopped.
	 */
	public static void notifyStreamIsStopped()
	{
		for(OnStreamListener listener : streamListeners) 
			listener.onStreamIsStopped();
	}

	public static void setOnStreamListener(OnStreamListener listener){ streamListeners.add(listener); }
	// helper that check if each configuration parameter is set
	public static boolean isConfigured(){ return (streamID() != 0); }
}
