/*
 * Single activity that loads the native libraries, registers with LocusCast and AppData, then runs
 * a startup sequence. A blinking logo shows while a background thread logs in with saved
 * credentials, and a fade then reveals the main view with either the stream panel or the config
 * panel. Permission results from the platform are forwarded to LocusCast, which calls back into
 * this activity. On an audio grant the activity reads the device's audio properties and stores the
 * input channel count through AppData. Four fragments are created once and swapped into one
 * container by view id.
 */
package org.daldato.locuscast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class MainActivity extends AppCompatActivity 
	implements ActivityCompat.OnRequestPermissionsResultCallback, LocusCast.OnPermissionListener
{
	// used to load correctly native libraries at the start of the app
	static 
	{
	    // Runs once when the class is initialised, before onCreate can call any native method; if
	    // a library is missing, the process exits with code 1.
	    try 
		{
			System.loadLibrary("ogg");
			System.loadLibrary("json");
			System.loadLibrary("vorbis");
	        System.loadLibrary("locuscast");
	    } 
		catch (UnsatisfiedLinkError e)
		{ 
			System.err.println("Native libraries failed to load: " + e); 
			System.exit(1);
	    }
	}

	/**
	 * fragment holds whichever panel switchToFragment last placed in the container and receives
	 * forwarded activity results; it is null after an id that matched no panel.
	 */
	Fragment                     fragment;
	StreamViewFragment           streamView;
	ConfigViewFragment           configView;
	ConfigAudioViewFragment      audioView;
	ConfigLocationViewFragment   locationView;
	View                         confView, mainView;
	BroadcastReceiver            receiver;
	AudioDeviceInfo              audioDeviceInfo;
	// loading
	boolean                      isConfigured = false;
	/**
	 * Logo view found in waitForConfiguration and hidden when configuration finishes.
	 */
	ImageView                    loader;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		// initView hides the main view so only the loading view shows, and initNativeLib hands the
		// app name and version to native code before any login.
		initView();
		initNativeLib();
		
		// register data and LocusCast handler
		AppData.register(this);
		// Must come before the setOnPermissionListener call below, because register creates the
		// list that call appends to.
		LocusCast.register(this);
		
		// create view
		streamView    = new StreamViewFragment(this);
		configView    = new ConfigViewFragment(this);
		audioView     = new ConfigAudioViewFragment(this);
		locationView  = new ConfigLocationViewFragment(this);

		// register listeners for permission
		LocusCast.setOnPermissionListener(this);
		
		// run thread configuration
		startConfiguration();
	}

	@Override 
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{ 
		// LocusCast learns permission outcomes only through this forwarding call.
		LocusCast.onRequestPermissionsResult(requestCode, permissions, grantResults); 
	}

	/**
	 * Saves no state at all, not even the superclass's, so a recreated activity restores no
	 * fragment or view state and reruns startup from onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	protected void onPause()
	{
		// A stop is requested only while the screen is interactive, so a pause caused by the
		// screen turning off leaves the stream running.
		super.onPause();
		// stop the stream properly
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// if the device is interactive, we stop the stream properly
		if(powerManager.isInteractive())
			LocusCast.stopStream();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(receiver != null)
			unregisterReceiver(receiver);
		// TODO: unregister all callbacks.
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Asks listeners to stop, then shows the warning; LocusCast posts the dialog to the UI
		// thread.
		LocusCast.stopStream();
		LocusCast.displayError("Memory warning.\nLocusCast has stopped the stream, Please reconnect.");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results on to whichever panel is currently shown, if any.
		if(fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);
	}

	/* =========================================================================================================================
	 * Let app know they can be configured
	 * ========================================================================================================================= */

	void startConfiguration()
	{
		// isConfigured is reset before the loader starts blinking; waitForConfiguration must run
		// before runConfiguration because the finishing step uses the loader it looks up.
		isConfigured = false;
		waitForConfiguration();
		runConfiguration();
	}

	void runConfiguration()
	{
		// ask for all permissions (audio and location)
		LocusCast.askForAllRequiredPermissions();

		// When the combined request has just been sent, the audio ask flag is cleared and the
		// default true flag is returned, so the audio session is read before the user answers; a
		// later grant reaches initAudioSession again through the permission callback.
		if(LocusCast.hasAudioPermission())
			initAudioSession();

		// Login runs on a new thread, and stopConfiguration follows when syncConfiguration
		// returns, whether or not the login succeeded.
		new Thread(new Runnable()
		{ 
			public void run()
			{
				syncConfiguration(); 
				stopConfiguration(); 
			} 
		}).start();
	}

	void stopConfiguration()
	{
		// Set on the login thread, before the view change is posted to the UI thread.
		isConfigured = true;
		runOnUiThread(new Runnable()
		{
			public void run()
			{ 
				// The blink is cleared first, otherwise the running animation keeps redrawing the
				// logo despite setAlpha(0).
				loader.clearAnimation();
				// hide the loader
				loader.setAlpha(0);
				switchToMainView();
			}
		});
	}

	void waitForConfiguration()
	{
		// Each cycle fades in over 100 ms and, in reverse mode, back out over 100 ms, so the logo
		// blinks every 200 ms until stopConfiguration clears it.
		loader = findViewById(R.id.logo);
		Animation animation = new AlphaAnimation(0, 1);    //to change visibility from invisible to visible
		animation.setDuration(100);                        //100 ms duration for each animation cycle
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);      //repeating indefinitely
		animation.setRepeatMode(Animation.REVERSE);        //animation will start from end point once ended.
		loader.startAnimation(animation);
	}

	void syncConfiguration()
	{
		// load previous login/password saved
		AppData.loadLogin();
		// No login is tried when no credentials were saved; a failed autoconfig shows the native
		// error text, and in either case the caller goes on to the main view.
		if(!AppData.isEmpty())
			if(!LocusCast.autoconfig(AppData.logname, AppData.logpass))
				LocusCast.displayError(LocusCast.getLastError());
	}

	/**
	 * Shows the app label, version, native user configuration and native app information in one
	 * dialog; if the package lookup fails, only a stack trace is printed and no dialog appears.
	 */
	public void dumpConfiguration(View view)
	{
		PackageManager m;
		try
		{
			m = getPackageManager();
			PackageInfo pkgInfo = m.getPackageInfo(getPackageName(), 0);
			ApplicationInfo appInfo = m.getApplicationInfo( getPackageName(), 0);

			final String versionName = pkgInfo.versionName;
			final String appName     = (String)m.getApplicationLabel(appInfo);
			final String config      = LocusCast.getUserConfiguration();
			final String jniInfo     = LocusCast.getAppInformation();

			(new AlertDialog.Builder(this))
				.setTitle("Configuration")
				.setMessage(appName + " version\n" + versionName + "\n\n" + config + "\n\n" + jniInfo)
				.setNegativeButton(R.string.close, null)
				.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() 
				{
						public void onClick(DialogInterface arg0, int arg1) 
						{ 
							// Reads the configuration again at click time and copies only that
							// text, without the version or the native app information.
							String config = LocusCast.getUserConfiguration();
							// copy to clipboard the configuration
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("LocusCast configuration", config);
							clipboard.setPrimaryClip(clip);
						}
				})
				.show();
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/* =========================================================================================================================
	 * Audio permission
	 * ========================================================================================================================= */

	@Override
	public void OnGrantedAudioPermission(boolean granted)
	{
		// Called for every audio result, including one from the combined request; a grant reads
		// the audio properties, while a denial is only logged.
		if(granted)
			initAudioSession();
		else
			Log.i("[AUDIO SESSION]", "record permission : no");
	}

	@Override
	public void OnGrantedLocationPermission(boolean granted)
	{
		// nothing special to do here
	}

	/**
	 * The output sample rate and output channel count are only logged; the value stored is the
	 * input channel count, passed to AppData.updateDeviceInputChannel.
	 */
	void initAudioSession()
	{
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		Log.i("[AUDIO SESSION]", "record permission : yes");
		// get Sample rate and Stereo Output
		String sampleRateProp = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		String channelCntProp = audioManager.getProperty("android.media.extra.MAX_CHANNEL_COUNT");
		// Missing properties fall back to AppData.DEFAULT_SAMPLEREATE and to 2 channels.
		int sampleRate        = (sampleRateProp != null) ? Integer.parseInt(sampleRateProp) : AppData.DEFAULT_SAMPLEREATE;
		int numChannel        = (channelCntProp != null) ? Integer.parseInt(channelCntProp) : 2;
		Log.i("[AUDIO SESSION]", "sample rate: " + sampleRate + ", number of output channels: " + numChannel);

		// get number of input channels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// we take the first input device found	
			AudioDeviceInfo[] audioDevicesInput = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
			// Takes the last entry of the first input device's channel counts, e.g. counts {1, 2}
			// give 2; with no input device the count is 1.
			if(audioDevicesInput.length > 0)
			{
				int[] channels = audioDevicesInput[0].getChannelCounts();
				// an empty array means any channel count is supported
				numChannel = channels.length > 0 ? channels[channels.length - 1] : 1;
			} else numChannel = 1;
			// On versions before Android N the code does not query devices and assumes one input
			// channel.
			updateNumberOfInputChannels(numChannel);
		} else updateNumberOfInputChannels(1);
	}

	void updateNumberOfInputChannels(int numChannel)
	{
		// Logs AppData.devchannel rather than the argument, which shows the value AppData actually
		// holds.
		AppData.updateDeviceInputChannel(numChannel);
		Log.i("[AUDIO SESSION]", "device input channel: " + AppData.devchannel);
	}

	/* =========================================================================================================================
	 * Display views
	 * ========================================================================================================================= */

	void initView()
	{
		// The main view stays gone until the fade in switchToMainView reveals it.
		confView = findViewById(R.id.confView);
		mainView = findViewById(R.id.mainView);
		mainView.setVisibility(View.GONE);
	}

	void switchToMainView()
	{
		// Fades the loading view over 3000 ms, and only when the fade ends are the views swapped
		// and a panel loaded: the config panel if no login is saved, otherwise the stream panel.
		confView.animate()
		.alpha(0f)
		.setDuration(3000)
		.setListener(new AnimatorListenerAdapter()
	    {
		    @Override
		    public void onAnimationEnd(Animator animation)
		    {
				super.onAnimationEnd(animation);
				// switch view and display stream or configuration panel
				confView.setVisibility(View.GONE);
				mainView.setVisibility(View.VISIBLE);
				switchToFragment(AppData.isEmpty() ? R.id.open_config_panel : R.id.open_stream_panel);
				// Asks for location only after the panel is shown, and the result is ignored; if
				// the combined request ran at startup, its cleared flag means nothing is requested
				// here.
				LocusCast.hasLocationPermission();
			}
		}).start();
	}

	/**
	 * Panel buttons pass their own view, and that view's id chooses the fragment.
	 */
	public void switchToView(View view){ switchToFragment(view.getId()); }

	public void switchToStreamView(){ switchToFragment(R.id.open_stream_panel); }

	// force to display settings data
	public void switchToConfigView(){ switchToFragment(R.id.open_config_panel); }

	void switchToFragment(int id)
	{
		// Reset first, so an id matching no panel leaves fragment null and no transaction is made.
		fragment = null;
		switch(id)
		{
			case R.id.open_stream_panel:
				fragment = streamView;
			break;
			case R.id.open_config_panel:
				fragment = configView;
			break;
			case R.id.open_audio_panel:
				fragment = audioView;
			break;
			case R.id.open_location_panel:
				fragment = locationView;
			break;
			default:
			break;
		}

		if(fragment != null)
		{
			// replace removes whatever panel was in the container, so only one panel shows at a
			// time.
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.container, fragment);
			// The fade or the login thread may end after the activity stopped; no fragment state is
			// saved (see onSaveInstanceState), so the replace is kept rather than refused.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/* =========================================================================================================================
	 * Intent activity
	 * ========================================================================================================================= */

	public void sendTweet(View v)
	{
		// First tries an explicit activity in the named app; if starting it throws, for example
		// because that app is not installed, it falls back to a view intent on the web URL with
		// the same text.
		try
		{
			// native twitter app search for tag
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setClassName("com.ic_twitter.android", "com.ic_twitter.android.PostActivity");
			i.putExtra(Intent.EXTRA_TEXT, "#locustream soundmap, ");
			startActivity(i);
		}
		// default web view app
		catch (Exception e)
		{
			Intent inet = new Intent();
			inet.setAction(Intent.ACTION_VIEW);
			String url = "https://twitter.com/intent/tweet";
			// appendQueryParameter encodes the text, so the hash sign and spaces reach the URL
			// escaped.
			inet.setData(Uri.parse(url).buildUpon()
					 .appendQueryParameter("text", "#locustream soundmap, ")
					 .build());
			startActivity(inet);
		}
	}

	/* =========================================================================================================================
	 * Native functions
	 * ========================================================================================================================= */

	native void initNativeLib(String appName, String versionName);

	/**
	 * Passes the app label and version name to the native initialiser; if either is null or the
	 * package lookup fails, the native call is skipped.
	 */
	void initNativeLib()
	{
		PackageManager m;
		try
		{
			m = getPackageManager();
			PackageInfo pkgInfo = m.getPackageInfo(getPackageName(), 0);
			ApplicationInfo appInfo = m.getApplicationInfo( getPackageName(), 0);

			String versionName = pkgInfo.versionName;
			String appName = (String)m.getApplicationLabel(appInfo);

			if(appName != null && versionName != null)
				initNativeLib(appName, versionName);
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
