package org.daldato.locuscast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: brings up the sound-map stub, then Robolectric launches MainActivity
 * (with the login that -Dlogname and -Dlogpass give saved, as by an earlier run, and its
 * permissions granted), which runs until its main view shows; the texts on screen are then
 * printed. Run with `mvn test -Dtest=AppLauncher` (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity a = Harness.launch(System.getProperty("logname"), System.getProperty("logpass")).get();
        System.out.println("MainActivity is up, showing " + a.fragment.getClass().getSimpleName() + ":");
        print(a.mainView);
    }

    static void print(View view) {
        if (view instanceof TextView)
            System.out.println("  [" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
