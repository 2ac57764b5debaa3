package org.daldato.locuscast;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: Robolectric launches MainActivity, which runs until its main view
 * shows; the texts on screen are then printed. Run with `mvn test -Dtest=AppLauncher` (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (!a.isConfigured) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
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
