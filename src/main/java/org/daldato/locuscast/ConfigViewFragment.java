/*
 * Shows the login form and the auto-reconnect switch, and runs the login in a background thread.
 * Pressing the send key or the login button starts one worker thread, which passes the trimmed
 * name and password to LocusCast.autoconfig. On success the login is saved, the stream is stopped
 * and the activity switches to the stream view; otherwise the last error is shown. The progress
 * bar becomes visible when a login starts and is hidden again on the UI thread when the worker
 * finishes. hasChanged is cleared on creation and checked when the view is destroyed, so a running
 * stream shows a warning that edits apply only after it restarts.
 */
package org.daldato.locuscast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

public class ConfigViewFragment extends Fragment  implements Runnable,
                                                             View.OnClickListener,
                                                             CompoundButton.OnCheckedChangeListener,
                                                             TextView.OnEditorActionListener {

    EditText logname;
    EditText logpass;
    TextView loginfo;
    ProgressBar progress;
    Switch autoreconnect;
    Activity context;
    /**
     * Non-null while a login attempt runs. The worker clears it as its last step so the next send
     * can start a new attempt.
     */
    Thread thread;

    ConfigViewFragment(Activity context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppData.loadLogin();
        AppData.loadStreamSettings();
        // Clearing the flag after loading means only edits made from this point count as changes.
        AppData.markUnchanged();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.config_layout, container, false);

        v.setBackgroundColor(Color.TRANSPARENT);

        logname = v.findViewById(R.id.logname);
        logpass = v.findViewById(R.id.logpass);

        loginfo = v.findViewById(R.id.loginfo);
        progress= v.findViewById(R.id.logprogress);

        logname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        logname.setText(AppData.logname);
        logpass.setText(AppData.logpass);
        logpass.setOnEditorActionListener(this);
        displayLogin();

        autoreconnect = v.findViewById(R.id.autoreconnect);
        autoreconnect.setChecked(AppData.autoreconnect);
        autoreconnect.setOnCheckedChangeListener(this);

        v.findViewById(R.id.login).setOnClickListener(this);
        return v;
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();

        // some settings changes only apply when the stream restarts
        if ((AppData.hasChanged) && LocusCast.streamIsEncoding()) {
            LocusCast.displayError("changes will take effect when stream restarts");
        }
    }


    @Override
    public boolean onEditorAction(TextView v, int id, KeyEvent event) {
        if (id == EditorInfo.IME_ACTION_SEND) {
            progress.setAlpha(1.0f);
            // A second send during a running login only shows the progress bar again; no second
            // thread starts.
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.login:
                // The button reuses the keyboard send path and passes the password field, so the
                // keyboard is hidden from that field.
                onEditorAction(logpass, EditorInfo.IME_ACTION_SEND, null);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton toggle, boolean value) {
        switch (toggle.getId()) {
            case R.id.autoreconnect:
                AppData.saveStreamAutoReconnect(value);
                break;
        }
    }

    /**
     * The text is posted to the UI thread, so this method can also be called from the worker.
     */
    void displayLogin() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String user = context.getString(R.string.login_info);
                // Appends the account name from LocusCast only when a login is stored.
                if (!AppData.isEmpty())
                    user += String.format(" :\n%s", LocusCast.getName());
                progress.setAlpha(0.0f);
                loginfo.setText(user);
            }
        });

    }

    @Override
    public void run() {

        String name = logname.getText().toString().trim();
        String pass = logpass.getText().toString().trim();

        // If either field is empty, no login is attempted and the worker only hides the progress
        // bar.
        if (!name.isEmpty() && !pass.isEmpty()) {
                if (LocusCast.autoconfig(name, pass)) {
                    AppData.saveLogin(name, pass);
                    // Stops the current stream before switching to the stream view.
                    LocusCast.stopStream();
                    ((MainActivity)context).switchToStreamView();
                }
                else
                    LocusCast.displayError(LocusCast.getLastError());
            }

            // Views may only be changed on the UI thread, so hiding the bar is posted there from
            // the worker.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setAlpha(0.0f);
                }
            });

        thread = null;
    }
}
