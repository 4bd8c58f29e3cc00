/*
 * Takes a tap on a list row as the language choice: it stores the row's position and then rebuilds
 * the activity so the choice is applied.
 */
package app.game.ui.helpers;

import android.content.Context;
import android.content.DialogInterface;

import com.galvilin.www.p2048_3d.MainActivity;

/**
 * Stores the picked language and recreates the activity, whose attachBaseContext then applies it. The game
 * is saved on the way down and loaded on the way up.
 */
public class LanguageSelectListener implements DialogInterface.OnClickListener {

    private final MainActivity activity;

    public LanguageSelectListener(MainActivity activity, String title) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The position is stored as the index that attachBaseContext looks up in
        // R.array.language_code. apply() updates the in-memory preferences at once, so the
        // recreated activity reads the new index even before the write reaches disk.
        activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putInt("Language Selected", which)
                .apply();
        dialog.dismiss();
        activity.recreate();
    }
}
