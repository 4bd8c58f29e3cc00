/*
 * A settings screen in the chosen language. Each control is loaded from the shared "Settings"
 * preferences and writes its new value back on every change, so MainActivity sees the values when
 * it resumes. Spinners go through bindSpinner, which maps positions to stored ints by an offset.
 * Switches go through bindSwitch, and the seek bar is wired in place.
 */
package com.galvilin.www.p2048_3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import app.game.ui.helpers.LocaleHelper;

/**
 * Shows the settings that MainActivity.onResume reads and writes each change to the "Settings"
 * preferences at once.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * This is the offset for the board size spinner: position 0 stands for size 3, so a stored 5
     * shows as position 2.
     */
    public static final int SMALLEST_BOARD_SIZE = 3;
    /**
     * It is set in onCreate before any bind call reads it, so the binds must come after that
     * assignment.
     */
    public SharedPreferences prefs;

    @Override
    public void attachBaseContext(Context newBase) {
        // MainActivity has stored the language by now, or uses index 0, English, without storing it.
        String[] languageCodes = newBase.getResources().getStringArray(R.array.language_code);
        // The stored index must lie within R.array.language_code for the lookup that follows.
        int selected = newBase.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("Language Selected", 0);
        // The wrapped context has to be attached here, before onCreate inflates anything, so that
        // every resource of this activity comes in the chosen language.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, languageCodes[selected]));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The label from the manifest comes in the device's language, not the chosen one.
        setTitle(R.string.preferences);
        prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);

        // With no stored size the default is 4, which shows as position 1.
        bindSpinner(R.id.board_size_spinner, "Current Board Size", 4, SMALLEST_BOARD_SIZE);
        // The theme is stored as the spinner position itself, so the offset is 0.
        bindSpinner(R.id.theme_spinner, "Theme", 0, 0);

        SeekBar sensitivity = findViewById(R.id.sensitivity_seekbar);
        // The progress is set before the listener is attached, so loading it writes nothing back.
        sensitivity.setProgress(prefs.getInt("Swipe sensitivity", 0));
        sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so every progress step, including one set from code, is
                // stored at once.
                prefs.edit().putInt("Swipe sensitivity", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        bindSwitch(R.id.sound_switch, "Sound", true);
        bindSwitch(R.id.tap_to_undo_switch, "Tap to Undo", false);
    }

    // A spinner's position is the stored int less offset.
    public void bindSpinner(int viewId, final String key, int defaultValue, final int offset) {
        Spinner spinner = findViewById(viewId);
        // Setting the position before attaching the listener means this load triggers no write
        // from here.
        spinner.setSelection(prefs.getInt(key, defaultValue) - offset);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps back to the stored value: position 2 plus offset 3 stores 5.
                prefs.edit().putInt(key, position + offset).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void bindSwitch(int viewId, final String key, boolean defaultValue) {
        Switch toggle = findViewById(viewId);
        // The stored value wins, and the default applies only when the key is absent.
        toggle.setChecked(prefs.getBoolean(key, defaultValue));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is stored at once, so leaving the screen needs no save step.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
