/*
 * Shows and edits the audio input settings: a channel switch, a quality seek bar and a sample-rate
 * spinner, each wired back to AppData. onCreate loads the stored audio settings and clears
 * hasChanged. onCreateView fills the widgets from AppData before attaching their listeners. Each
 * listener passes the new value to the matching AppData save method, which writes only when the
 * value differs.
 */
package org.daldato.locuscast;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

public class ConfigAudioViewFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
                                                                 CompoundButton.OnCheckedChangeListener,
                                                                 AdapterView.OnItemSelectedListener {

    Switch  auchannel;
    SeekBar auquality;
    TextView auqualityV;
    Spinner  ausamplerate;
    Activity context;

    /**
     * Spinner entries. onItemSelected maps a position in this array back to a rate, so the order
     * matters.
     */
    final String[] samplerates = {"8000", "11025", "16000", "22050", "32000", "44100", "48000"};

    ConfigAudioViewFragment(Activity context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppData.loadAudioSettings();
        AppData.markUnchanged();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.config_audio_layout, container, false);

        auchannel = v.findViewById(R.id.auchannel);
        auquality = v.findViewById(R.id.auquality);
        auqualityV = v.findViewById(R.id.auqualityV);

        ausamplerate = v.findViewById(R.id.ausamplerate);

        // Checked means two channels; any other stored count shows as unchecked.
        auchannel.setChecked(AppData.auchannel == 2);
        auchannel.setOnCheckedChangeListener(this);
        // Quality is kept as a float and the seek bar works in tenths. For example, 0.3 becomes
        // progress 3 and the label "0.3".
        auquality.setProgress((int) (AppData.auquality * 10));
        auquality.setOnSeekBarChangeListener(this);
        auqualityV.setText(String.format("%.1f", AppData.auquality));

        // Finds the stored rate by its string form; 44100 is at position 5. A rate not in the list
        // gives -1.
        int spinner_pos = Arrays.asList(samplerates).indexOf(Integer.toString(AppData.ausamplerate));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.samplerate_spinner_item, R.id.samplerate, samplerates);
        adapter.setDropDownViewResource(R.layout.samplerate_spinner_dropdown);
        ausamplerate.setAdapter(adapter);
        ausamplerate.setSelection(spinner_pos, false);
        ausamplerate.setOnItemSelectedListener(this);

        return v;
    }

    @Override
    public void onCheckedChanged(CompoundButton toggle, boolean value) {
        switch (toggle.getId()) {
            case R.id.auchannel:
                // Only 1 or 2 is ever saved here, so after the first toggle the stored channel
                // count no longer follows the device.
                AppData.saveAudioInputChannel(value ? 2 : 1);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromUI) {
        switch (seek.getId()) {
            case R.id.auquality:
                // Updates only the label while dragging; the value is saved when the touch ends.
                auqualityV.setText(String.format("%.1f", value / 10.0f));
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) { }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        int value = seek.getProgress();
        switch (seek.getId()) {
            case R.id.auquality:
                // For example, progress 7 is saved as 0.7.
                AppData.saveAudioInputQuality(value / 10.0f);
                break;
        }
        clearSeekBarMessage(seek);
    }

    private void  clearSeekBarMessage(SeekBar seek) {
        switch (seek.getId()) {
            case R.id.auquality:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selecting the rate that is already stored writes nothing, because the save compares
        // against the current value.
        AppData.saveAudioInputSamplerate(Integer.parseInt(samplerates[position]));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

}
