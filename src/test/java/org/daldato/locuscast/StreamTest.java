/*
 * Streams from MainActivity to the running Icecast and checks Icecast's status page for the
 * account's mount, its format, and its removal on stop. Robolectric's AudioRecord shadow is fed a
 * sine tone at real-time pace. Tests also cover the on-screen readout, location uploads to the
 * sound-map server, broken connections with and without auto reconnect, the restart notice, and
 * stopping on pause or low memory. After every test the stream is stopped and the test waits until
 * encoding ends, so no stream carries over into the next test.
 */
package org.daldato.locuscast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Switch;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    @Before
    public void microphone() {
        // a tone, delivered in real time as a microphone does
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The phase is kept across reads, so the tone runs on without a break between buffers.
            double phase;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // The sleep matches the play time of the requested shorts over all channels.
                    // For example, 4410 shorts at 2 channels and 22050 Hz sleep 100 ms.
                    Thread.sleep(size * 1000L / record.getChannelCount() / record.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                // The phase advances 0.06 radians for each short, and the amplitude is 8000 out of
                // the 32767 range.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(phase += 0.06));
                return size;
            }
        });
    }

    @After
    public void stopStream() throws Exception {
        // JUnit runs this after failed tests too.
        LocusCast.stopStream();
        Harness.waitFor(() -> !LocusCast.streamIsEncoding());
    }

    static MainActivity startStreaming(ActivityController<MainActivity> controller) throws Exception {
        MainActivity a = controller.get();
        a.findViewById(R.id.remote).performClick();
        // The stream counts as started only once Icecast lists the mount /river.ogg, not when the
        // click returns.
        Harness.waitFor(() -> Harness.icecastStatus().contains("/river.ogg"));
        assertEquals("Stop", Harness.text(a, R.id.remote));
        return a;
    }

    static void assertStopped(MainActivity a) throws Exception {
        // The encoder and the button label must both settle before the test checks that Icecast
        // has dropped the mount.
        Harness.waitFor(() -> !LocusCast.streamIsEncoding() && Harness.text(a, R.id.remote).equals("Start"));
        Harness.waitFor(() -> !Harness.icecastStatus().contains("/river.ogg"));
    }

    @Test
    public void streamMountsOggVorbisAtTheChosenSettingsUntilStopped() throws Exception {
        // These are saved before launch so the app reads them at start. The status page then shows
        // that Icecast received 2 channels at 22050 Hz.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppData.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt("kAudioSamplerate", 22050).putInt("kAudioChannel", 2).commit();
        MainActivity a = startStreaming(Harness.launch("walker", "riverside"));
        String status = Harness.icecastStatus();
        assertTrue(status, status.contains("\"audio_channels\":2,\"audio_samplerate\":22050"));
        assertTrue(status, status.contains("\"server_type\":\"application/ogg\""));
        long bytes = LocusCast.streamGetTransferedBytes(), packets = LocusCast.streamGetTransferedPackets();
        // The byte and packet counters must keep growing after the mount appears, which shows that
        // data is still flowing.
        Harness.waitFor(() -> LocusCast.streamGetTransferedBytes() > bytes && LocusCast.streamGetTransferedPackets() > packets);

        a.findViewById(R.id.remote).performClick();
        assertStopped(a);
    }

    @Test
    public void wrongSourcePasswordShowsIcecastsRefusal() throws Exception {
        // This account passes the sound-map login, but Icecast refuses its source password. The
        // 401 status line is shown and the stream stays stopped.
        MainActivity a = Harness.launch("intruder", "open").get();
        a.findViewById(R.id.remote).performClick();
        assertEquals("Icecast refused the stream /refused.ogg: HTTP/1.0 401 Authentication Required", Harness.dialogMessage());
        assertFalse(LocusCast.streamIsRunning());
        assertEquals("Start", Harness.text(a, R.id.remote));
    }

    @Test
    public void readoutShowsTimeBytesAndPacketsThenClears() throws Exception {
        MainActivity a = startStreaming(Harness.launch("walker", "riverside"));
        // The readout starts as elapsed time, and each click cycles it from time to bytes to
        // packets and back to time.
        Harness.waitFor(() -> Harness.text(a, R.id.info).equals("00:00:01"));
        a.findViewById(R.id.info).performClick();
        assertTrue(Harness.text(a, R.id.infotype), Harness.text(a, R.id.infotype).endsWith(" bytes"));
        a.findViewById(R.id.info).performClick();
        assertEquals("packets", Harness.text(a, R.id.infotype));
        assertEquals(Long.toString(LocusCast.streamGetTransferedPackets()), Harness.text(a, R.id.info));
        a.findViewById(R.id.info).performClick();
        assertTrue(Harness.text(a, R.id.info).startsWith("00:00:0"));
        a.findViewById(R.id.remote).performClick();
        assertStopped(a);
        // After the stop, both the value and its unit label are cleared.
        Harness.waitFor(() -> Harness.text(a, R.id.info).isEmpty() && Harness.text(a, R.id.infotype).isEmpty());
    }

    static void simulateLocation(MainActivity a, double latitude, double longitude) {
        // The fix is made for the provider the stream panel uses, so the shadow LocationManager
        // delivers it to the panel's listener.
        Location location = new Location(a.streamView.locationProvider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void locationsWhileStreamingReachTheServer() throws Exception {
        MainActivity a = startStreaming(Harness.launch("walker", "riverside"));
        simulateLocation(a, 45.4642, 9.19);
        // The upload is confirmed by the line the sound-map process prints when it accepts a
        // location for stream 7.
        Harness.waitFor(() -> Harness.stubOutput.contains("location of stream 7: 45.464200 9.190000"));
        assertEquals("latitude: 45.4642 - longitude: 9.19000", Harness.text(a, R.id.message));

        // the default minimum time is 10 seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only 2 s of looper time have passed since the first fix, so this fix is not sent to the
        // server.
        simulateLocation(a, 46, 9.19);
        Harness.waitFor(() -> true);
        // The joined output is searched for any line with this latitude, whatever its longitude.
        assertFalse(Harness.stubOutput.toString().contains("location of stream 7: 46"));

        Harness.stopStub();
        // With the server down and the clock moved 11 s further, the next fix is sent, and the
        // failed upload is reported in the message line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        simulateLocation(a, 46, 9.19);
        Harness.waitFor(() -> Harness.text(a, R.id.message).equals(
                "Failed to save your location:\nCannot connect to 127.0.0.1:8090: Connection refused"));
        Harness.startStub();
    }

    @Test
    public void watcherStopsABrokenStreamWithoutAutoReconnect() throws Exception {
        // Auto reconnect is turned off before launch so the watcher stops instead of remounting.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppData.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("kStreamAutoReconnect", false).commit();
        MainActivity a = startStreaming(Harness.launch("walker", "riverside"));
        // Killing Icecast during the stream makes the watcher show "Broken connection" and stop
        // the stream.
        Harness.stopIcecast();
        assertEquals("Broken connection", Harness.dialogMessage());
        assertStopped(a);
    }

    @Test
    public void watcherRemountsWithAutoReconnect() throws Exception {
        MainActivity a = startStreaming(Harness.launch("walker", "riverside"));
        Harness.stopIcecast();
        Harness.startIcecast();
        Harness.waitFor(() -> Harness.icecastStatus().contains("/river.ogg"));
        // With no saved autoreconnect setting, the watcher remounts the stream after Icecast is
        // back, and it counts one reconnect.
        assertEquals(1, a.streamView.reconnectCount);
        assertTrue(LocusCast.streamIsRunning());
        a.findViewById(R.id.remote).performClick();
        assertStopped(a);
    }

    @Test
    public void changingASettingWhileStreamingShowsTheRestartNotice() throws Exception {
        MainActivity a = startStreaming(Harness.launch("walker", "riverside"));
        a.findViewById(R.id.open_config_panel).performClick();
        // The switch is looked up only after the config panel's views are attached.
        Harness.waitFor(() -> a.findViewById(R.id.autoreconnect) != null);
        ((Switch) a.findViewById(R.id.autoreconnect)).setChecked(false);
        a.findViewById(R.id.open_stream_panel).performClick();
        // The notice appears when the user returns to the stream panel after changing a setting
        // while the stream is running.
        assertEquals("changes will take effect when stream restarts", Harness.dialogMessage());
        a.findViewById(R.id.remote).performClick();
        assertStopped(a);
    }

    @Test
    public void pauseAndLowMemoryStopTheStream() throws Exception {
        ActivityController<MainActivity> controller = Harness.launch("walker", "riverside");
        MainActivity a = startStreaming(controller);
        // Pausing the activity is enough to stop the stream.
        controller.pause();
        assertStopped(a);
        controller.resume();
        // After resume, the same activity can start a new stream.
        startStreaming(controller);
        a.onLowMemory();
        // onLowMemory stops the stream and explains why in a dialog.
        assertEquals("Memory warning.\nLocusCast has stopped the stream, Please reconnect.", Harness.dialogMessage());
        assertStopped(a);
    }
}
