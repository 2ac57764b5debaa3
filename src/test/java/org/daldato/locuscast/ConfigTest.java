/*
 * Drives the configuration, audio and location panels against the sound-map server and Icecast
 * that Harness starts. It covers login and autoconfig, tab switching, saving settings, restoring
 * them in a fresh activity, the configuration dialog, and the audio permission result. Values are
 * checked in the views, in the app's SharedPreferences file and, for some, in LocusCast's static
 * state. The helpers click, login and drag reproduce user input, then poll with Harness.waitFor so
 * posted work has run before the assertions.
 */
package org.daldato.locuscast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * This is the preferences file the app reads and writes through AppData.PREFERENCES, so tests
     * can read saved values directly.
     */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppData.PREFERENCES, Context.MODE_PRIVATE);
    }

    static void click(MainActivity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // When the condition is already true, waitFor still idles the main looper once, so work
        // posted by the click has run before the caller asserts.
        Harness.waitFor(() -> true);
    }

    static void login(MainActivity a, String name, String password) throws Exception {
        ((EditText) a.findViewById(R.id.logname)).setText(name);
        ((EditText) a.findViewById(R.id.logpass)).setText(password);
        click(a, R.id.login);
        // The login runs on configView.thread, and the field is null again once the attempt has
        // ended. The tests below rely on this after both successful and failed attempts.
        Harness.waitFor(() -> a.configView.thread == null);
    }

    /**
     * This calls the listener's start and stop tracking callbacks around the progress changes, as
     * a finger drag does. setProgress alone only updates the label; the value is saved on release,
     * as the location test shows.
     */
    static void drag(SeekBar bar, SeekBar.OnSeekBarChangeListener listener, int... values) {
        listener.onStartTrackingTouch(bar);
        for (int value : values) bar.setProgress(value);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void startWithSavedLoginRunsAutoconfigAndShowsTheStream() throws Exception {
        // The sound-map server accepts the intruder account, so autoconfig succeeds and the stream
        // panel shows its stream name. Only Icecast refuses this account's source password later
        // (see StreamTest).
        MainActivity a = Harness.launch("intruder", "open").get();
        assertSame(a.streamView, a.fragment);
        assertEquals("Refused source", Harness.text(a, R.id.message));
        assertTrue(a.findViewById(R.id.remote).isEnabled());
    }

    @Test
    public void loginFromConfigPanelSavesItAndShowsTheStream() throws Exception {
        MainActivity a = Harness.launch(null, null).get();
        // The password is typed with spaces around it, and the value saved in the preferences is
        // trimmed to "riverside".
        login(a, "walker", " riverside ");
        assertSame(a.streamView, a.fragment);
        assertEquals("Along the river", Harness.text(a, R.id.message));
        assertEquals("walker", preferences().getString("kLogname", ""));
        assertEquals("riverside", preferences().getString("kLogpass", ""));
    }

    @Test
    public void loginFailuresKeepTheOldLogin() throws Exception {
        MainActivity a = Harness.launch("walker", "riverside").get();
        click(a, R.id.open_config_panel);
        // With a saved login, loginfo shows the heading followed by " :", a newline and the stream
        // name from autoconfig.
        assertEquals("Soundmap account :\nAlong the river", Harness.text(a, R.id.loginfo));

        login(a, "walker", "wrong");
        // The server's 403 error text appears in a dialog. The saved password, the stream name and
        // the config panel all stay as they were.
        assertEquals("Wrong password for walker", Harness.dialogMessage());
        assertEquals("riverside", preferences().getString("kLogpass", ""));
        assertEquals("Along the river", LocusCast.getName());
        assertSame(a.configView, a.fragment);

        // Clearing the recorded dialogs means the null check below proves that the blank-password
        // attempt showed none.
        ShadowAlertDialog.reset();
        EditText password = a.findViewById(R.id.logpass);
        password.setText("  ");
        // The send action on the keyboard also submits. A password of spaces ends the attempt with
        // no dialog, and the progress bar is left at alpha 0.
        password.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Harness.waitFor(() -> a.configView.thread == null);
        assertEquals(0f, ((ProgressBar) a.findViewById(R.id.logprogress)).getAlpha(), 0f);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the server process stopped, the connection failure is reported with host and port.
        // The server is started again so later tests in this JVM find it running.
        Harness.stopStub();
        login(a, "walker", "riverside");
        assertEquals("Cannot connect to 127.0.0.1:8090: Connection refused", Harness.dialogMessage());
        Harness.startStub();
    }

    @Test
    public void tabsAndConfigButtonSwitchPanels() throws Exception {
        MainActivity a = Harness.launch("walker", "riverside").get();
        click(a, R.id.open_audio_panel);
        assertSame(a.audioView, a.fragment);
        assertNotNull(a.findViewById(R.id.auquality));
        click(a, R.id.open_location_panel);
        assertNotNull(a.findViewById(R.id.locdist));
        click(a, R.id.open_config_panel);
        assertNotNull(a.findViewById(R.id.logname));
        click(a, R.id.open_stream_panel);
        assertNotNull(a.findViewById(R.id.remote));
        // The stream panel's own config button, found through its fragment's view, switches to the
        // config panel just as the tab does.
        a.streamView.getView().findViewById(R.id.open_config_panel).performClick();
        Harness.waitFor(() -> true);
        assertSame(a.configView, a.fragment);
        assertNotNull(a.findViewById(R.id.logname));
    }

    @Test
    public void audioSettingsAreSavedAndReachTheEncoder() throws Exception {
        MainActivity a = Harness.launch("walker", "riverside").get();
        click(a, R.id.open_audio_panel);
        ((Switch) a.findViewById(R.id.auchannel)).setChecked(true);
        SeekBar quality = a.findViewById(R.id.auquality);
        // Progress 7 is labelled 0.7 at once. The drag then saves it as 0.7f, the switch saves 2
        // channels, and spinner index 6 saves 48000 Hz.
        quality.setProgress(7);
        assertEquals("0.7", Harness.text(a, R.id.auqualityV));
        drag(quality, a.audioView, 7);
        ((Spinner) a.findViewById(R.id.ausamplerate)).setSelection(6);
        Harness.waitFor(() -> true);
        assertEquals(2, preferences().getInt("kAudioChannel", 0));
        assertEquals(0.7f, preferences().getFloat("kAudioQuality", 0), 0f);
        assertEquals(48000, preferences().getInt("kAudioSamplerate", 0));

        click(a, R.id.open_stream_panel);
        // After the switch back to the stream panel, the configuration text LocusCast reports
        // lists the new rate, channel count and quality.
        String configuration = LocusCast.getUserConfiguration();
        assertTrue(configuration, configuration.contains("sample rate: 48000 Hz\nchannels: 2\nquality: 0.7"));
    }

    @Test
    public void locationSlidersShowLabelsAndSaveOnRelease() throws Exception {
        MainActivity a = Harness.launch("walker", "riverside").get();
        click(a, R.id.open_location_panel);
        SeekBar distance = a.findViewById(R.id.locdist);
        // The distance label reads "all movements" for 0 and "250 meters" for 250. 2500 reads "2
        // kilometers", so the leftover 500 m is not shown.
        distance.setProgress(0);
        assertEquals("all movements", Harness.text(a, R.id.locdistT));
        distance.setProgress(250);
        assertEquals("250 meters", Harness.text(a, R.id.locdistT));
        distance.setProgress(2500);
        assertEquals("2 kilometers", Harness.text(a, R.id.locdistT));
        drag(distance, a.locationView, 2500);
        // On release, the label goes back to its hint text and the value is saved.
        assertEquals("in meters (set 0 to specify all movements)", Harness.text(a, R.id.locdistT));
        assertEquals(2500, preferences().getInt("kLocationDistance", 0));

        SeekBar time = a.findViewById(R.id.loctime);
        time.setProgress(45);
        assertEquals("45 seconds", Harness.text(a, R.id.loctimeT));
        time.setProgress(75);
        // 75 s shows as a two-digit minute count, "01", followed by the remaining 15 seconds.
        assertEquals("01 minute 15 seconds", Harness.text(a, R.id.loctimeT));
        drag(time, a.locationView, 75);
        assertEquals("in seconds", Harness.text(a, R.id.loctimeT));
        assertEquals(75, preferences().getInt("kLocationTime", 0));
    }

    @Test
    public void settingsAndLoginSurviveARestart() throws Exception {
        MainActivity a = Harness.launch("walker", "riverside").get();
        click(a, R.id.open_config_panel);
        ((Switch) a.findViewById(R.id.autoreconnect)).setChecked(false);
        // The switch updates AppData.autoreconnect at once, not only the preferences.
        assertFalse(AppData.autoreconnect);
        click(a, R.id.open_audio_panel);
        ((Switch) a.findViewById(R.id.auchannel)).setChecked(true);
        drag(a.findViewById(R.id.auquality), a.audioView, 9);
        ((Spinner) a.findViewById(R.id.ausamplerate)).setSelection(2);
        click(a, R.id.open_location_panel);
        drag(a.findViewById(R.id.locdist), a.locationView, 40);
        drag(a.findViewById(R.id.loctime), a.locationView, 30);

        // The second launch writes no login, so b must restore the login and every setting from
        // what activity a saved. Its stream panel showing the stream name proves that autoconfig
        // ran with the restored login.
        MainActivity b = Harness.launch(null, null).get();
        assertSame(b.streamView, b.fragment);
        assertEquals("Along the river", Harness.text(b, R.id.message));
        click(b, R.id.open_config_panel);
        assertEquals("walker", Harness.text(b, R.id.logname));
        assertFalse(((Switch) b.findViewById(R.id.autoreconnect)).isChecked());
        click(b, R.id.open_audio_panel);
        assertTrue(((Switch) b.findViewById(R.id.auchannel)).isChecked());
        assertEquals(9, ((SeekBar) b.findViewById(R.id.auquality)).getProgress());
        // Spinner index 2 holds the entry "16000", and the selected item is a string.
        assertEquals("16000", ((Spinner) b.findViewById(R.id.ausamplerate)).getSelectedItem());
        click(b, R.id.open_location_panel);
        assertEquals(40, ((SeekBar) b.findViewById(R.id.locdist)).getProgress());
        assertEquals(30, ((SeekBar) b.findViewById(R.id.loctime)).getProgress());
    }

    @Test
    public void configurationDialogShowsAndCopiesTheConfiguration() throws Exception {
        MainActivity a = Harness.launch("walker", "riverside").get();
        click(a, R.id.dump_configuration);
        String message = Harness.dialogMessage();
        // The dialog text opens with the version and the account fields from autoconfig, and it
        // later lists the native library lines.
        assertTrue(message, message.startsWith("LocusCast version\n2.3.0\n\nuser: walker\nstream id: 7\nstream name: Along the river"));
        assertTrue(message, message.contains("LocusCast 2.3.0 native library\nXiph.Org libVorbis"));
        // The positive button copies the same text that LocusCast.getUserConfiguration returns to
        // the clipboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> true);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LocusCast.getUserConfiguration(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void audioRefusedDisablesStartAndGrantedEnablesIt() throws Exception {
        MainActivity a = Harness.launch("walker", "riverside").get();
        // Results are matched by position in Harness.PERMISSIONS, so the single DENIED result is
        // RECORD_AUDIO while both location permissions are granted. This disables the Start button
        // (remote).
        a.onRequestPermissionsResult(LocusCast.REQUEST_ALL_PERMISSIONS, Harness.PERMISSIONS, new int[] {
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertFalse(a.findViewById(R.id.remote).isEnabled());
        // A later grant under the audio-only request code enables the button again.
        a.onRequestPermissionsResult(LocusCast.REQUEST_AUDIO_PERMISSION, new String[] { Harness.PERMISSIONS[0] },
            new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(a.findViewById(R.id.remote).isEnabled());
    }
}
