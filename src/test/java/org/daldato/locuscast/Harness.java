/*
 * Runs the sound-map server and Icecast as separate processes, keeping one of each in static
 * fields and restarting either only when it is not alive, so tests can stop them to simulate
 * outages. launch seeds a login, grants permissions, and drives MainActivity through create, the
 * permission result, configuration, and start/resume. It returns the controller so tests can
 * continue the lifecycle. All waiting goes through waitFor, which polls a condition while idling
 * Robolectric's main looper, so background work and posted UI updates advance together.
 */
package org.daldato.locuscast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Brings up the sound-map stub and Icecast for the tests and the launcher, and runs the app as a user does. */
final class Harness {

    /**
     * The order matters: tests pass grant results by position, and index 0 is RECORD_AUDIO.
     */
    static final String[] PERMISSIONS = {
        Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Every output line of the sound-map process is appended here from a reader thread. The
     * copy-on-write list lets tests call contains or toString while lines are still arriving.
     */
    static final List<String> stubOutput = new CopyOnWriteArrayList<>();
    static Process stub, icecast;

    static void startStub() throws Exception {
        // A live process is reused. This lets every launch call startStub, and a test that stopped
        // the server gets it back.
        if (stub != null && stub.isAlive()) return;
        // This runs the single-file source with the current JDK's java launcher. The path is
        // relative, so the working directory must be the project root.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SoundmapStub.java", "8090")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // This blocks until the first line, which the server prints only after server.start(), so
        // the port is open by the time this returns.
        stubOutput.add(output.readLine());
        // The rest of the output is drained on its own thread, so a full pipe cannot stall the
        // process.
        new Thread(() -> output.lines().forEach(stubOutput::add)).start();
    }

    static void stopStub() throws Exception {
        // waitFor ensures that the process has exited before the caller expects connections to be
        // refused.
        stub.destroy();
        stub.waitFor();
    }

    static void startIcecast() throws Exception {
        if (icecast != null && icecast.isAlive()) return;
        // Output goes to a file rather than a pipe, so nothing needs to drain it.
        icecast = new ProcessBuilder("icecast2", "-c", "icecast/icecast.xml").redirectErrorStream(true)
                .redirectOutput(new File("target/icecast.out")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(icecast::destroy));
        // Readiness is judged by the status page answering, since icecastStatus gives "" while
        // Icecast is down.
        waitFor(() -> !icecastStatus().isEmpty());
    }

    static void stopIcecast() throws Exception {
        // destroyForcibly kills the process instead of asking it to exit.
        icecast.destroyForcibly();
        icecast.waitFor();
    }

    /** Icecast's status page, which lists the mounts; "" while Icecast is down. */
    static String icecastStatus() {
        // The port is fixed at 8000. Any IOException, such as a refused connection, gives "".
        try (InputStream in = new URL("http://localhost:8000/status-json.xsl").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Starts MainActivity, with a login saved by an earlier run unless name is null, and grants its permissions. */
    static ActivityController<MainActivity> launch(String name, String password) throws Exception {
        startStub();
        startIcecast();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the activity created next reads the login. A null name
        // leaves any login already saved in this test untouched.
        if (name != null)
            app.getSharedPreferences(AppData.PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString("kLogname", name).putString("kLogpass", password).commit();
        // Permissions are granted in the shadow application so that permission checks pass. The
        // result callback is then delivered by hand below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        activity.onRequestPermissionsResult(LocusCast.REQUEST_ALL_PERMISSIONS, PERMISSIONS, new int[] {
            PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        // The activity is started only after it reports that it is configured. The controller is
        // returned once a first fragment is shown.
        waitFor(() -> activity.isConfigured);
        controller.start().resume().visible();
        waitFor(() -> activity.fragment != null);
        return controller;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait is limited to 15 s of wall-clock time. When it runs out, assertTrue fails the
        // test with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Each round idles the looper, which runs what background threads have posted to the
            // main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This final idle also runs when the condition held at once, which is why callers use
        // waitFor(() -> true).
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialogMessage() throws InterruptedException {
        // The latest dialog is shared Robolectric state, so a dialog shown earlier in the same
        // test would satisfy this at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
