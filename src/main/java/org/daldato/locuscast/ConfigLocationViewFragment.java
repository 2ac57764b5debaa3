/*
 * Shows and edits the location update distance and time using two seek bars. Each bar's progress
 * is the stored value itself, with distance in meters and time in seconds. onCreate loads the
 * location settings and clears hasChanged, and onCreateView sets the labels and progress before
 * attaching listeners. While a bar moves, its descriptive text shows a readable form of the value.
 * When the touch ends, the value is saved through AppData and the text returns to the unit hint.
 */
package org.daldato.locuscast;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class ConfigLocationViewFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    Activity context;
    TextView locdistT;
    TextView locdistV;

    TextView loctimeT;
    TextView loctimeV;

    SeekBar locdist;
    SeekBar loctime;

    ConfigLocationViewFragment(Activity context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppData.loadLocationSettings();
        AppData.markUnchanged();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.config_location_layout, container, false);

        locdist  = v.findViewById(R.id.locdist);
        locdistT = v.findViewById(R.id.locdistT);
        locdistV = v.findViewById(R.id.locdistV);

        loctime  = v.findViewById(R.id.loctime);
        loctimeT = v.findViewById(R.id.loctimeT);
        loctimeV = v.findViewById(R.id.loctimeV);

        locdistV.setText(Integer.toString(AppData.locdist));
        loctimeV.setText(Integer.toString(AppData.loctime));

        loctime.setProgress(AppData.loctime);
        loctime.setOnSeekBarChangeListener(this);

        locdist.setProgress(AppData.locdist);
        locdist.setOnSeekBarChangeListener(this);

        return v;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromUI) {
        switch (seek.getId()) {
            case R.id.locdist:
                // Example: 0 shows "all movements", 850 shows "850 meters", and 2500 shows "2
                // kilometers" because integer division drops the remainder.
                if (value == 0)
                    locdistT.setText("all movements");
                else if (value / 1000 == 0)
                    locdistT.setText(String.format("%d meters",  value));
                else
                    locdistT.setText(String.format("%d kilometers",  value / 1000));
                locdistV.setText(Integer.toString(value));
                break;
            case R.id.loctime:
                // Example: 45 shows "45 seconds" and 75 shows "01 minute 15 seconds".
                if (value / 60 == 0)
                    loctimeT.setText(String.format("%02d seconds", value % 60));
                else
                    loctimeT.setText(String.format("%02d minute %02d seconds", value / 60, value % 60));
                loctimeV.setText(Integer.toString(value));
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) { }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        int value = seek.getProgress();
        switch (seek.getId()) {
            case R.id.locdist:
                // Saves only when the value differs from AppData's current one, which also sets
                // hasChanged.
                AppData.saveLocationDistance(value);
                locdistV.setText(Integer.toString(value));
                break;
            case R.id.loctime:
                AppData.saveLocationTime(value);
                loctimeV.setText(Integer.toString(value));
                break;
        }
        // Replaces the readable text shown while dragging with the unit hint.
        clearSeekBarMessage(seek);
    }

    private void  clearSeekBarMessage(SeekBar seek) {
        switch (seek.getId()) {
            case R.id.locdist:
                locdistT.setText("in meters (set 0 to specify all movements)");
                break;
            case R.id.loctime:
                loctimeT.setText("in seconds");
                break;
        }
    }

}
