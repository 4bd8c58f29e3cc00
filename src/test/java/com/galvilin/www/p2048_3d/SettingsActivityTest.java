/*
 * Robolectric tests that change settings through SettingsActivity's own views and check
 * MainActivity after it resumes. The settings helper reproduces the real round trip: a menu click
 * starts the intent, the board pauses, the settings screen runs, and the board resumes before the
 * settings screen is torn down. The test shows that each board size keeps its own game and that
 * the theme, sensitivity, sound and tap-to-undo settings reach the board.
 */
package com.galvilin.www.p2048_3d;

import static com.galvilin.www.p2048_3d.MainActivityTest.copy;
import static com.galvilin.www.p2048_3d.MainActivityTest.idle;
import static com.galvilin.www.p2048_3d.MainActivityTest.mergeSoundPlayed;
import static com.galvilin.www.p2048_3d.MainActivityTest.saveGame;
import static com.galvilin.www.p2048_3d.MainActivityTest.tiles;
import static com.galvilin.www.p2048_3d.MainActivityTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    // Opens Settings from the menu, changes it through its views and goes back to the board.
    private static void settings(ActivityController<MainActivity> main, Consumer<SettingsActivity> change) {
        // The click only records the started intent, so the settings activity has to be built from
        // it below.
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // The board is paused first, as the system would when another activity comes on top.
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // The change is made through the views, so their listeners write the preferences the way a
        // user's change would.
        change.accept(settings.get());
        idle();
        // Settings pauses before the board resumes, matching back navigation.
        // MainActivity.onResume is where the stored values are read and applied.
        settings.pause();
        main.resume();
        settings.stop().destroy();
    }

    /**
     * Position = size - 3, matching SettingsActivity's SMALLEST_BOARD_SIZE offset; size 5 is
     * position 2.
     */
    private static void pickBoardSize(SettingsActivity settings, int size) {
        ((Spinner) settings.findViewById(R.id.board_size_spinner)).setSelection(size - 3);
    }

    @Test
    public void settingsApplyOnTheBoardAndEachSizeKeepsItsGame() {
        int[][] board4 = {{2, 2, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        saveGame(board4, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // The tile text size on the 4×4 board is kept so the return to size 4 can be checked
        // against it.
        float textSize4 = activity.tileButtons[0][0].getTextSize();
        settings(main, settings -> {
            pickBoardSize(settings, 5);
            ((Spinner) settings.findViewById(R.id.theme_spinner)).setSelection(2);
            ((SeekBar) settings.findViewById(R.id.sensitivity_seekbar)).setProgress(60);
            ((CompoundButton) settings.findViewById(R.id.sound_switch)).setChecked(false);
            ((CompoundButton) settings.findViewById(R.id.tap_to_undo_switch)).setChecked(true);
        });
        assertEquals(5, activity.boardSize);
        // Size 5 has no saved game, so it starts fresh with one tile.
        assertEquals(1, tiles(activity));
        // Theme position 2 sets the background to themeColors[2].
        assertEquals(activity.themeColors[2], ((ColorDrawable) activity.fullLayout.getBackground()).getColor());
        int[][] board5 = copy(activity.board);

        // Going back to size 4 restores its saved board and its original tile text size.
        settings(main, settings -> pickBoardSize(settings, 4));
        assertArrayEquals(board4, activity.board);
        assertEquals(textSize4, activity.tileButtons[0][0].getTextSize(), 0.01f);
        // 60 px is a swipe at sensitivity 60; the merge makes no sound with Sound off; a tap undoes.
        touch(activity, -60, 0);
        assertEquals(4, activity.board[0][0]);
        assertFalse(mergeSoundPlayed(activity));
        touch(activity, 0, 0);
        assertArrayEquals(board4, activity.board);

        // Size 5 kept the game it had, so returning to it brings back the same board.
        settings(main, settings -> pickBoardSize(settings, 5));
        assertArrayEquals(board5, activity.board);
    }
}
