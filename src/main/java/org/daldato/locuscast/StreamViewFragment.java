/*
 * Runs the streaming screen: a button starts and stops an audio stream through LocusCast, location
 * fixes are forwarded to LocusCast, and two worker threads watch stream health and refresh an info
 * display. The constructor resets the stream state, sets up location and registers this fragment
 * for stream and permission callbacks. onCreate then loads the saved settings into LocusCast, and
 * onCreateView binds the views. streamStart launches location updates, the info thread and the
 * error-check thread. All of these run only while the shared volatile isRunning flag is true, so
 * streamStop ends them by clearing it. Worker threads touch views only through runOnUiThread.
 */
package org.daldato.locuscast;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class StreamViewFragment extends Fragment implements
		View.OnClickListener,
		LocationListener,
        LocusCast.OnStreamListener,
		LocusCast.OnPermissionListener {

    /**
     * Used to post work to the UI thread and to reach resources, window flags and the location
     * service; it is cast to MainActivity when the config panel is opened.
     */
    Activity context;

	Button button;
	TextView message;

	/**
	 * Set from LocusCast.streamID() each time the error-check thread starts.
	 */
	int currentStreamID;
	/**
	 * Counts automatic reconnects in the current run; it is reset to 0 when the error-check thread
	 * starts and capped by MAX_AUTO_RECONNECTION.
	 */
	int reconnectCount;
	/**
	 * Written on the UI thread and read by both worker loops; volatile so those loops see
	 * streamStop clearing it.
	 */
	volatile boolean isRunning;
	boolean isStereo;
    float gain;

    /**
     * Modes of the info display cycled by infoSwitch; INFO_TYPE_END is the mode count used as the
     * modulus, not a mode.
     */
    protected static final int INFO_TYPE_TIME = 0;
    protected static final int INFO_TYPE_BYTES = 1;
    protected static final int INFO_TYPE_PACKET = 2;
    protected static final int INFO_TYPE_END = 3;
    int infoCycle;

	TextView infoType, infoText;
    /**
     * Seconds since the info thread started, advanced once per one-second loop and formatted in
     * infoUpdate.
     */
    long time;

    /**
     * Kinds of rotating status message; MSG_TYPE_END marks the wrap-around point.
     */
    protected static final int MSG_TYPE_LOCATON = 0;
    protected static final int MSG_TYPE_NAME = 1;
    protected static final int MSG_TYPE_URL = 2;
    protected static final int MSG_TYPE_MPOINT = 3;
    protected static final int MSG_TYPE_END = 4;

    LocationManager locationManager;
    String locationProvider;
    /**
     * Set to empty by locationSetup, which the constructor runs, so the equals check in
     * onLocationChanged always has a non-null receiver.
     */
    String locationMessage;

	public StreamViewFragment(Activity context) {
        this.context = context;
        this.streamSetup();
        this.locationSetup();
        LocusCast.setOnStreamListener(this);
        LocusCast.setOnPermissionListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Results come back through OnGrantedAudioPermission and OnGrantedLocationPermission,
        // registered in the constructor.
        LocusCast.askForAllRequiredPermissions();
        if (!LocusCast.isConfigured()) {
            this.streamGetConfiguration();
        }

        AppData.loadLogin();
        AppData.loadAudioSettings();
        AppData.loadStreamSettings();
        AppData.loadLocationSettings();

        // Pushes the loaded audio settings into LocusCast so the next streamInit uses them.
        LocusCast.setChannel(AppData.auchannel);
        LocusCast.setQuality(AppData.auquality);
        LocusCast.setSampleRate(AppData.ausamplerate);
        LocusCast.setBufferDuration(AppData.aubuffersize);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.stream_layout, container, false);

		button = rootView.findViewById(R.id.remote);
        message = rootView.findViewById(R.id.message);

		infoText = rootView.findViewById(R.id.info);
		infoType = rootView.findViewById(R.id.infotype);

        message.setText(LocusCast.getName());

		// Streaming needs saved login data, a configured LocusCast and audio permission.
		button.setEnabled(!AppData.isEmpty() &&
				LocusCast.isConfigured() &&
				LocusCast.hasAudioPermission());
		button.setTextColor(getResources().getColor(
				button.isEnabled() ? R.color.tint : R.color.disable));
		button.setOnClickListener(this);

		Button buttonOpenConfig = rootView.findViewById(R.id.open_config_panel);
		buttonOpenConfig.setOnClickListener(this);

		// Also registers the click on infoText and clears both info views.
		this.infoInit();

		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void OnGrantedAudioPermission(boolean isAccepted) {
		// The button is null until onCreateView has run. A grant enables it under the same
		// conditions as onCreateView.
		if (button != null) {
			button.setEnabled(isAccepted && !AppData.isEmpty() && LocusCast.isConfigured());
			button.setTextColor(context.getResources().getColor(
					button.isEnabled() ? R.color.tint : R.color.disable));
		}
	}

	@Override
	public void OnGrantedLocationPermission(boolean isAccepted) {
		// A grant triggers a new setup only if no provider was found before, for example when
		// setup ran before permission existed.
		if (isAccepted && this.locationProvider == null) {
			this.locationSetup();
		}
	}

    @Override
	public void onClick(View view) {
		switch (view.getId()) {

            case R.id.open_config_panel:
                // The stream is stopped before switching views, so no worker thread keeps running
                // behind the config panel.
                this.streamStop();
                ((MainActivity) context).switchToConfigView();
                break;

            case R.id.info:
                this.infoSwitch();
                break;

            case R.id.remote:
                if (button.isEnabled()) {
                    if (isRunning) this.streamStop(); else this.streamStart();
                }
                break;

        }
	}

    /**
     * Worker threads and location callbacks call this, so the view update is posted to the UI
     * thread.
     */
    public void displayMessage(final String msg) {
        context.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        message.setText(msg);
                    }
                }
        );
    }

    @Override
    public void onStreamIsStopped() {
    }

    @Override
    public void onRequestStopStream() {
        // Routed through streamStop so that isRunning, location updates and the button label all
        // change together.
        this.streamStop();
    }

// ************************************************************************
// 		S T R E A M    C O N T R O L
// ************************************************************************

	void streamSetup() {
		currentStreamID = 0;
		reconnectCount = 0;

		isRunning = false;
        // streamStart and streamStop recompute this from LocusCast.getChannel().
        isStereo = AppData.auchannel == 2;
        gain = 1F;
	}

    void streamButtonUpdate() {
        context.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The label reflects isRunning at the moment the runnable runs, not when
                        // it was posted.
                        final String label = context.getString(isRunning ? R.string.stop : R.string.start);
                        button.setText(label);
                    }
                }
        );
    }

	/**
	 * isRunning becomes true only if both streamInit and streamStart succeed. The side tasks start
	 * only after that, because both worker loops exit at once while the flag is false.
	 */
	void streamStart() {
		if (isRunning) return;
        isStereo = LocusCast.getChannel() == 2;

        boolean init = LocusCast.streamInit();
        if (init) {
            init = LocusCast.streamStart();
        }

		isRunning = init;
        if (isRunning) {
            displayMessage("Initialize audio encoder");
            this.locationStart();
            this.infoStart();
            this.streamButtonUpdate();
            this.streamCheckForError();
        }
        else {
            LocusCast.displayError(LocusCast.getLastError());
        }
    }

	/**
	 * Synchronized because both the UI thread and the error-check thread call it. The isRunning
	 * guard turns a second call into a no-op, and clearing the flag first ends both worker loops.
	 */
	synchronized void streamStop() {
		if (!isRunning) return;
        isStereo = LocusCast.getChannel() == 2;
		isRunning = false;
	    this.locationStop();
        LocusCast.streamStop();
        // wait until the encoder has finished
        while (LocusCast.streamIsEncoding()) ;
        // Listeners are notified only after encoding has ended.
        LocusCast.notifyStreamIsStopped();
        this.streamButtonUpdate();
	}

	/**
	 * Each pass checks that the stream is running and encoding, sleeps CHECK_LIVE_SLEEP_MS, then
	 * checks that the stream is still mounted.
	 */
	void streamCheckForError() {
		Thread t = new Thread(
            new Runnable() {
			    @Override
			    public void run() {
				    String error;
				    reconnectCount = 0;
				    currentStreamID = LocusCast.streamID();

				    while (isRunning) {

					    // The error path calls streamStop, which clears isRunning, so the mount
					    // check after the sleep is skipped and the loop ends.
					    if (isRunning && (
                                !LocusCast.streamIsRunning() ||
                                !LocusCast.streamIsEncoding()))
                        {

						    error = LocusCast.getLastError();
						    // A fixed message is used when LocusCast reports no error text.
						    if (error.isEmpty()) {
							    error = "Audio encoder stopped unexpectedly";
						    }

						    LocusCast.displayError(error);
						    streamStop();
					    }

					    try { Thread.sleep(LocusCast.CHECK_LIVE_SLEEP_MS);
					    } catch (InterruptedException e) {
					    }

					    // isRunning is checked again because streamStop may have run during the
					    // sleep.
					    if (isRunning && !LocusCast.streamIsMounted()) {

						    // reconnectCount is not reset within a run: with a limit of 2, the
						    // first two lost mounts reconnect and the third stops the stream.
						    if (AppData.autoreconnect && reconnectCount < LocusCast.MAX_AUTO_RECONNECTION) {
							    // LocusCast is restarted directly instead of through streamStop
							    // and streamStart, so isRunning, the location updates and the info
							    // thread are left untouched.
							    LocusCast.streamStop();
							    LocusCast.streamStart();
							    ++ reconnectCount;
						    }
						    else {
							    LocusCast.displayError("Broken connection");
							    streamStop();
						    }

					    }
				    }
			    }
		    }
		);
		t.start();
	}

	void streamGetConfiguration() {
		AppData.loadLogin();
		if (!AppData.isEmpty() && !LocusCast.autoconfig(AppData.logname, AppData.logpass)) {
			LocusCast.displayError(LocusCast.getLastError());
		}
	}

// ************************************************************************
// 		I N F O R M A T I O N    D I S P L A Y
// ************************************************************************

	void infoInit() {
		this.infoCycle = INFO_TYPE_TIME;
		infoText.setOnClickListener(this);
		this.infoStop();
	}

	/**
	 * Refreshes the info views every second and changes the status message every seventh second.
	 */
	void infoStart() {
		Thread t = new Thread(
			new Runnable() {
				@Override
				public void run() {

					time = 0;
					int msgcycle = MSG_TYPE_LOCATON;

					// Thread.interrupted clears the flag. An InterruptedException from the sleep
					// is swallowed and the loop tests isRunning again.
					while (!Thread.interrupted() && isRunning) {
						try {
							infoUpdate();
							Thread.sleep(1000);
							++ time;

                            // displays 4 messages for 7 seconds each
                            if (time % 7 == 0) {
                                // Trace: at time 7 msgcycle becomes NAME, at 14 URL, at 21 MPOINT,
                                // and at 28 it reaches END and wraps to LOCATON.
                                ++msgcycle;
                                if (msgcycle == MSG_TYPE_END) {
                                    msgcycle = MSG_TYPE_LOCATON;
                                }
                                switch (msgcycle) {

                                    case MSG_TYPE_LOCATON:
                                        // Shows an empty text if no location fix has arrived yet.
                                        displayMessage(locationMessage);
                                        break;
                                    case MSG_TYPE_NAME:
                                        displayMessage(String.format("stream name\n%s", LocusCast.getName()));
                                        break;
                                    case MSG_TYPE_URL:
                                        displayMessage(String.format("stream url\n%s", LocusCast.getUrl()));
                                        break;
									case MSG_TYPE_MPOINT:
										displayMessage(String.format("mountpoint\n%s", LocusCast.getMountpoint()));
										break;

                                }
                            }

						} catch (InterruptedException ie) {
						}
					}

					// Clears the views and the keep-screen-on flag once the loop ends.
					infoStop();
				}
			}
		);
		t.start();
	}

	void infoUpdate() {
		context.runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					String ftext;
					String ttext = "";

					switch(infoCycle) {

						case INFO_TYPE_PACKET: {
							long packets = LocusCast.streamGetTransferedPackets();
							ftext = String.format("%d", packets);
							ttext = "packets";
						} break;

						case INFO_TYPE_BYTES: {
							long bytes = LocusCast.streamGetTransferedBytes();
							// formatFileSize gives a readable size, while ttext holds the exact
							// count with grouping, e.g. 1234567 becomes "1,234,567 bytes" in a
							// locale using commas.
							ftext = Formatter.formatFileSize(context, bytes);
							ttext = String.format("%,d bytes", bytes);
						} break;

						// Covers INFO_TYPE_TIME; ttext stays empty, so the type label is blank.
						default:
							ftext = LocusCast.timeFormattedWithSecond(time);

					}

					infoText.setText(ftext);
					infoType.setText(ttext);
				}
			}
		);
	}

	void infoStop() {
		context.runOnUiThread(
			new Runnable() {
				@Override
				public void run() {

					infoText.setText("");
					infoType.setText("");
					context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		);
	}

	void infoSwitch() {
		if (isRunning) {
			// The pre-increment happens before the modulus, so 2 goes to 3 % 3 = 0. The cycle runs
			// 0, 1, 2, 0 and changes only while streaming.
			infoCycle = ++infoCycle % INFO_TYPE_END;
			infoUpdate();
		}
	}

// ************************************************************************
// 		L O C A T I O N    S E R V I C E
// ************************************************************************

	public void locationSetup() {
		// If the service lookup throws, the manager is left null and the provider below becomes
		// null as well.
		try {
            this.locationMessage = "";
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		} catch (Exception ex) {
            this.locationManager = null;
            LocusCast.displayError(ex.getMessage());
		}

        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_FINE);
        c.setPowerRequirement(Criteria.POWER_LOW);
        c.setSpeedRequired(true);
		// With enabledOnly true, getBestProvider returns only a currently enabled provider
		// matching the criteria, or null.
		this.locationProvider = this.locationManager != null ?
                this.locationManager.getBestProvider(c, true) : null;
	}

	public void locationStart() {
		// Without location permission, nothing is requested and no error is shown.
		if (LocusCast.hasLocationPermission()) {
			if (this.locationProvider != null) {
				locationManager.requestLocationUpdates(
						this.locationProvider,
		  				AppData.loctime * 1000L, AppData.locdist, this);
			}
			else {
				LocusCast.displayError("No Location Providers currently available");
			}
		}
	}

	public void locationStop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
	}

	@Override
	public void onLocationChanged(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        String message;
		// Every fix is sent; the message shows either the coordinates or LocusCast's last error.
		if (LocusCast.sendLocation(latitude, longitude))
		{
			// %g prints six significant digits, so 45.5 appears as 45.5000.
			message = String.format(
				"latitude: %g - longitude: %g",
				latitude, longitude);
		}
		else {
			message = "Failed to save your location:\n" + LocusCast.getLastError();
		}
        // The message is shown and stored only when it differs from the last one, so repeated
        // identical fixes do not overwrite the rotating messages.
        if (!this.locationMessage.equals(message)) {
            displayMessage(String.format("%s", message));
            this.locationMessage = message;
        }
	}

	/**
	 * Provider status callbacks are required by LocationListener and do nothing here.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

}
