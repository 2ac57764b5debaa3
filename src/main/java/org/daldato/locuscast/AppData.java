/*
 * Keeps the app's login, audio, location and stream settings as static fields backed by a private
 * SharedPreferences file. register must run first: it binds the preferences and sets every setting
 * to its default, and the load methods then overwrite groups of fields from storage. A save method
 * does nothing when given the current value; otherwise it sets hasChanged, updates the field and
 * commits the key at once through one of the typed save helpers. hasChanged is shared by all
 * groups, so the config screens reset it with markUnchanged after loading and later read it to
 * tell whether anything was edited.
 */
package org.daldato.locuscast;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AppData {


    final public static String       PREFERENCES = "LocusCastData";

    /**
     * Null until register runs. While it is null, the load methods keep the current field values
     * and the save helpers persist nothing, though the save methods still update the fields.
     */
    static SharedPreferences         preferences;

    public static final int          DEFAULT_LOC_DISTANCE   = 100;
    public static final int          DEFAULT_LOC_TIMEOUT    = 10;
    public static final int          DEFAULT_SAMPLEREATE    = 44100;
    public static final int          DEFAULT_BUFFERSEC      = 3;
    public static final float        DEFAULT_AUDIOQUALITY  = 0.3f;
    /**
     * A value of -1 means the channel count follows the device. It is stored as -1 but resolved to
     * devchannel whenever it is loaded or saved.
     */
    public static final int          DEFAULT_INPUTCHANNEL   = -1;

    public static String             logname;
    public static String             logpass;
    public static int                ausamplerate;
    public static int                aubuffersize;
    public static float              auquality;
    public static int                devchannel;
    public static int                auchannel;
    public static int                locdist;
    public static int                loctime;
    public static boolean            autoreconnect;
    /**
     * Set by any save method that receives a new value, and cleared only by register and
     * markUnchanged.
     */
    public static boolean            hasChanged;

    /**
     * Resets the fields to defaults without reading storage. devchannel starts at one channel
     * until updateDeviceInputChannel reports the device.
     */
    public static void  register(Activity context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        logname = "";
        logpass = "";

        devchannel = 1;
        auchannel  = DEFAULT_INPUTCHANNEL;
        ausamplerate = DEFAULT_SAMPLEREATE;
        aubuffersize = DEFAULT_BUFFERSEC;
        auquality  = DEFAULT_AUDIOQUALITY;

        loctime = DEFAULT_LOC_TIMEOUT;
        locdist = DEFAULT_LOC_DISTANCE;

        autoreconnect = true;
        hasChanged = false;
    }

    static public void markUnchanged() { hasChanged = false; }

    /**
     * Each typed helper writes one key with commit, which writes synchronously, and reports any
     * exception as an error message instead of throwing. The four helpers differ only in the put
     * call.
     */
    static private  void saveString(String key, String value) {
        try {
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, value);
                editor.commit();
            }
        } catch (Exception e) {
            LocusCast.displayError("Failed to save preferences");
        }
    }

    static private  void saveFloat(String key, float value) {
        try {
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat(key, value);
                editor.commit();
            }
        } catch (Exception e) {
            LocusCast.displayError("Failed to save preferences");
        }
    }

    static private  void saveInt(String key, int value) {
        try {
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(key, value);
                editor.commit();
            }
        } catch (Exception e) {
            LocusCast.displayError("Failed to save preferences");
        }
    }

    static private  void saveBoolean(String key, boolean value) {
        try {
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(key, value);
                editor.commit();
            }
        } catch (Exception e) {
            LocusCast.displayError("Failed to save preferences");
        }
    }

    /**
     * Missing keys fall back to empty strings, so isEmpty stays true until a login has been saved.
     */
    static public void loadLogin() {
        if (preferences != null) {
            logname = preferences.getString("kLogname", "");
            logpass = preferences.getString("kLogpass", "");
        }
    }

    /**
     * Returns early only when both inputs equal the stored values; otherwise both are trimmed
     * before being kept and written.
     */
    static public void saveLogin(String name, String pass) {
        if (name.equals(logname) && pass.equals(logpass))
            return;

        hasChanged = true;
        logname = name.trim();
        logpass = pass.trim();
        saveString("kLogname", logname);
        saveString("kLogpass", logpass);
    }

    static public boolean  isEmpty() {
        // True only when both the name and the password are empty, so a name alone counts as a
        // stored login.
        return (logname.isEmpty() && logpass.isEmpty());
    }

    /**
     * Example: with nothing stored, auchannel loads as -1 and becomes devchannel.
     * updateDeviceInputChannel therefore has to be called beforehand for the device's channel
     * count to apply.
     */
    static public void     loadAudioSettings() {
        if (preferences != null) {
            auchannel  = preferences.getInt  ("kAudioChannel",   DEFAULT_INPUTCHANNEL);
            ausamplerate = preferences.getInt  ("kAudioSamplerate", DEFAULT_SAMPLEREATE);
            aubuffersize = preferences.getInt  ("kAudioBufferSize", DEFAULT_BUFFERSEC);
            auquality  = preferences.getFloat("kAudioQuality",   DEFAULT_AUDIOQUALITY);
            if (auchannel == DEFAULT_INPUTCHANNEL)
                auchannel = devchannel;
        }
    }

    static public void     saveAudioInputQuality(float value) {
        if (value != auquality) {
            hasChanged = true;
            auquality = value;
            saveFloat("kAudioQuality", value);
        }
    }

    static public void     saveAudioInputBuffer(int value) {
        if (value != aubuffersize) {
            hasChanged = true;
            aubuffersize = value;
            saveInt("kAudioBufferSize", value);
        }
    }

    // clamp the device channel count to 1..2
    static public void     updateDeviceInputChannel(int channel) {
        // Example: a device reporting 6 channels gives 2, and one reporting 0 gives 1.
        devchannel = Math.max(1, Math.min(channel,  2));
    }

    /**
     * The raw value is what gets stored, so a saved -1 is resolved against the device again on
     * each load, while the field holds the resolved count.
     */
    static public void     saveAudioInputChannel(int value) {
        if (value != auchannel) {
            hasChanged = true;
            auchannel = (value != DEFAULT_INPUTCHANNEL) ? value : devchannel;
            saveInt("kAudioChannel", value);
        }
    }

    static public void     saveAudioInputSamplerate(int value) {
        if (value != ausamplerate) {
            hasChanged = true;
            ausamplerate = value;
            saveInt("kAudioSamplerate", value);
        }
    }

    static public void     loadLocationSettings() {
        if (preferences != null)  {
            locdist = preferences.getInt("kLocationDistance", DEFAULT_LOC_DISTANCE);
            loctime  = preferences.getInt("kLocationTime", DEFAULT_LOC_TIMEOUT);
        }
    }

    static public void     saveLocationTime(int value) {
        if (value != loctime) {
            hasChanged = true;
            loctime = value;
            saveInt("kLocationTime", value);
        }
    }

    static public void     saveLocationDistance(int value) {
        if (value != locdist) {
            hasChanged = true;
            locdist = value;
            saveInt("kLocationDistance", value);
        }
    }

    /**
     * Auto-reconnect is on when the key has never been saved.
     */
    static public void     loadStreamSettings() {
        if (preferences != null)
            autoreconnect = preferences.getBoolean("kStreamAutoReconnect", true);
    }

    static public void     saveStreamAutoReconnect(boolean value) {
        if (value != autoreconnect) {
            hasChanged = true;
            autoreconnect = value;
            saveBoolean("kStreamAutoReconnect", value);
        }
    }

}
