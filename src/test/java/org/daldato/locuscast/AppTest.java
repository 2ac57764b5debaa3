/*
 * Exercises MainActivity under Robolectric: the first-run path from the splash to the config
 * panel, leaving and returning while the splash fade is running, and the share button's choice
 * between a Twitter activity and a browser intent. None of these tests starts the sound-map or
 * Icecast processes through Harness.launch. Each test builds the activity itself and idles the
 * main looper by hand, so posted UI steps run only when the test idles it.
 */
package org.daldato.locuscast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startWithoutLoginShowsSplashThenConfigPanel() throws Exception {
        // Only create() has run, so the splash (confView) is still showing and the main view is
        // gone; start and resume come after configuration ends.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = controller.get();
        assertEquals(View.VISIBLE, a.confView.getVisibility());
        assertEquals(View.GONE, a.mainView.getVisibility());
        // Harness.waitFor idles the main looper between polls, so work posted during configuration
        // can run while it waits.
        Harness.waitFor(() -> a.isConfigured);
        controller.start().resume().visible();
        // This idle runs the posted splash-to-main transition, so the assertions below see its end
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.confView.getVisibility());
        assertEquals(View.VISIBLE, a.mainView.getVisibility());
        assertSame(a.configView, a.fragment);
        // With no saved login, the loginfo label shows only the heading, with no stream name, and
        // the name field is empty.
        assertEquals("Soundmap account", ((TextView) a.findViewById(R.id.loginfo)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.logname)).getText().toString());
    }

    @Test
    public void leavingDuringTheSplashFadeShowsThePanelOnReturn() throws Exception {
        // With the choreographer paused, frame callbacks do not run, so the splash fade cannot
        // finish during the idles below and the activity is stopped mid-fade.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = controller.get();
        Harness.waitFor(() -> a.isConfigured);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The activity is paused and stopped 500 ms into the fade and then spends 3 s in the
        // background. After restart, the main view and the config panel must still be shown
        // although the fade never finished.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.restart().resume();
        assertEquals(View.VISIBLE, a.mainView.getVisibility());
        assertTrue(a.configView.isAdded());
    }

    @Test
    public void shareSendsToTwitterAppElseToTheWebForm() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.send_tweet).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.ic_twitter.android.PostActivity", sent.getComponent().getClassName());
        assertEquals("#locustream soundmap, ", sent.getStringExtra(Intent.EXTRA_TEXT));

        // This registers a browser activity with an https VIEW filter, so the fallback intent has
        // a target once activity checking is on.
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no registered activity resolves. The Twitter intent now fails, and the app sends a
        // VIEW intent that the browser filter resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.send_tweet).performClick();
        sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // The fallback carries the share text as the text query parameter of the URL instead of
        // EXTRA_TEXT.
        assertEquals("#locustream soundmap, ", sent.getData().getQueryParameter("text"));
    }
}
