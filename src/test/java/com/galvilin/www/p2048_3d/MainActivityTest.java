/*
 * Robolectric tests that drive MainActivity the way a player would. Most tests seed the "Settings"
 * preferences with a saved game, start the activity through its lifecycle, then swipe or tap the
 * touch overlay, click menu items and dialog buttons, and check the board, scores, game count,
 * dialogs, toasts, sounds and drawables. Robolectric resets the preferences and shown dialogs
 * between tests, so each test starts from scratch. The static helpers are shared with
 * SettingsActivityTest. The controller field holds the latest activity, so restart and the in-test
 * teardowns can take it down before another one is built.
 */
package com.galvilin.www.p2048_3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * It is replaced by every start(), so any teardown must run on it before the next start.
     */
    private ActivityController<MainActivity> controller;

    static SharedPreferences prefs() {
        // This is the same preferences file that MainActivity and SettingsActivity use, so values
        // written here are what the activity loads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    // Leaves a 4x4 game in the preferences as saveState would, so that the next start restores it.
    static void saveGame(int[][] board, int score) {
        // Keys carry the board size as a prefix, such as "4score" or "4:item[0][1]", which lets
        // each size keep its own game.
        SharedPreferences.Editor editor = prefs().edit().putInt("Current Board Size", 4)
                .putInt("4score", score).putInt("4highScore", score);
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++) {
                editor.putInt("4:item[" + i + "][" + j + "]", board[i][j]);
                // The copy and undo grids get the same cells as the board, so whichever grid is
                // restored, the board comes back as given.
                editor.putInt("4:copyItem[" + i + "][" + j + "]", board[i][j]);
                editor.putInt("4:undoItem[" + i + "][" + j + "]", board[i][j]);
            }
        // commit is synchronous, so the values are in place before start() reads them.
        editor.commit();
    }

    private MainActivity start() {
        // setup() runs create, start, resume and the making visible, so the activity is fully
        // shown and any start-up dialog is up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private MainActivity restart() {
        // Going through pause and stop is what gives the activity its chance to save before the
        // new instance loads.
        controller.pause().stop().destroy();
        return start();
    }

    static void idle() {
        // This runs the main-looper tasks that are posted or due within the next second, so
        // delayed board updates and dialogs have happened before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // A finger put down on the board and lifted dx, dy px away; (0, 0) is a tap.
    static void touch(MainActivity activity, float dx, float dy) {
        long time = SystemClock.uptimeMillis();
        // Every gesture starts at (150, 150) inside the overlay, with events 20 ms apart. A 300 px
        // move in 40 ms is fast enough for the detector to report a fling.
        activity.touchOverlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 150, 150, 0));
        // The midway move makes the gesture a drag the detector can measure. With dx and dy both
        // 0, the lift comes soon after the down and counts as a single tap.
        activity.touchOverlay.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 150 + dx / 2, 150 + dy / 2, 0));
        activity.touchOverlay.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 150 + dx, 150 + dy, 0));
        idle();
    }

    static int tiles(MainActivity activity) {
        int count = 0;
        // Empty cells hold 0, so this counts the tiles on the board.
        for (int[] row : activity.board)
            for (int value : row)
                if (value != 0) count++;
        return count;
    }

    static boolean mergeSoundPlayed(MainActivity activity) {
        // A merge plays one of two bubble sounds, so either one counts.
        return shadowOf(activity.soundPool).wasResourcePlayed(R.raw.h1_bubble)
                || shadowOf(activity.soundPool).wasResourcePlayed(R.raw.h1_bubble1);
    }

    static AlertDialog latestDialog() {
        // The cast assumes the newest dialog is an AlertDialog; the sticker tests use openStickers
        // for the sticker dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        // Idling after the click lets the work the button posts run before the caller checks it.
        dialog.getButton(button).performClick();
        idle();
    }

    static String message(AlertDialog dialog) {
        // android.R.id.message is the AlertDialog's own message view, which holds the text passed
        // as its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static int[][] copy(int[][] board) {
        int[][] copy = new int[board.length][];
        // Each row is cloned, because a shallow board.clone() would share the row arrays that
        // later moves change.
        for (int i = 0; i < board.length; i++) copy[i] = board[i].clone();
        return copy;
    }

    @Test
    public void firstRunStartsAFourByFourGameWithOneTileAndTheHowToPlay() {
        MainActivity activity = start();
        // With empty preferences the first run takes size 4, places one tile, counts game 1 and
        // shows the how-to-play.
        assertEquals(4, activity.boardSize);
        assertEquals(1, tiles(activity));
        assertEquals(0, activity.score);
        assertEquals(1, activity.gameCount);
        assertEquals(activity.getHowToPlayText(), message(latestDialog()));
    }

    @Test
    public void laterRunRestoresTheSavedBoardScoresAndStickerSet() {
        int[][] board = {{2, 4, 0, 0}, {0, 8, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 2}};
        saveGame(board, 12);
        // The sticker set is stored per board size, under the same prefix as the game.
        prefs().edit().putInt("4stickerIndex", 3).commit();
        MainActivity activity = start();
        assertArrayEquals(board, activity.board);
        assertEquals(12, activity.score);
        assertEquals(12, activity.highScore);
        assertEquals(3, activity.stickerIndex);
        // A restored game opens with no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pausingSavesTheGameForTheNextStartAndBackKeepsItRunning() {
        saveGame(new int[][]{{2, 2, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, 0);
        MainActivity activity = start();
        // A left swipe merges the two 2s into a 4 at [0][0], worth 4 points.
        touch(activity, -300, 0);
        int[][] played = copy(activity.board);
        // Back moves the task behind others instead of finishing, so the game keeps running.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The restart pauses and stops the activity, which saves the game the new instance then
        // loads.
        activity = restart();
        assertArrayEquals(played, activity.board);
        assertEquals(4, activity.score);
    }

    @Test
    public void swipesInEachDirectionSlideMergeScoreAndAddOneTileWithASound() {
        // direction dx, dy, then the cell that the two 2s of the top left corner merge into
        int[][] swipes = {{-300, 0, 0, 0}, {300, 0, 0, 3}, {0, -300, 0, 0}, {0, 300, 3, 0}};
        for (int[] swipe : swipes) {
            // The board has 2s at [0][0], [0][1] and [1][0]. Left merges row 0 into [0][0], right
            // into [0][3], up merges column 0 into [0][0] and down into [3][0].
            saveGame(new int[][]{{2, 2, 0, 0}, {2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, 0);
            MainActivity activity = start();
            touch(activity, swipe[0], swipe[1]);
            assertEquals(4, activity.board[swipe[2]][swipe[3]]);
            assertEquals(4, activity.score);
            // The move leaves two tiles, the merged 4 and the untouched 2, and the new tile makes
            // three.
            assertEquals(3, tiles(activity));
            assertTrue(mergeSoundPlayed(activity));
            // The activity is taken down before the next direction starts a new one and replaces
            // controller.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aTileMergesOnceAMoveAndAMoveThatChangesNothingAddsNoTile() {
        // On a left swipe, row 0 (2, 2, 2) becomes (4, 2): the first pair merges and the new 4
        // does not merge again. Row 1 (2, 4, 0, 4) becomes (2, 8), for a score of 4 + 8 = 12.
        saveGame(new int[][]{{2, 2, 2, 0}, {2, 4, 0, 4}, {0, 0, 0, 0}, {0, 0, 0, 0}}, 0);
        MainActivity activity = start();
        touch(activity, -300, 0);
        assertArrayEquals(new int[]{4, 2}, new int[]{activity.board[0][0], activity.board[0][1]});
        assertArrayEquals(new int[]{2, 8}, new int[]{activity.board[1][0], activity.board[1][1]});
        assertEquals(12, activity.score);

        controller.pause().stop().destroy();
        // A row of 2, 4, 8, 16 on top of empty rows cannot move left or up, so both swipes change
        // nothing and add no tile.
        saveGame(new int[][]{{2, 4, 8, 16}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, 0);
        activity = start();
        touch(activity, -300, 0);
        touch(activity, 0, -300);
        assertEquals(4, tiles(activity));
        // A move shorter than the threshold is no swipe.
        touch(activity, 0, 80);
        assertEquals(4, tiles(activity));
    }

    @Test
    public void undoFromTheMenuOrATapGoesBackOneMoveAndASecondUndoWarns() {
        int[][] board = {{2, 2, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        saveGame(board, 0);
        MainActivity activity = start();
        // A right swipe turns the two 2s into a 4 at [0][3], so the score becomes 4.
        touch(activity, 300, 0);
        // Without "Tap to Undo" a tap does nothing.
        touch(activity, 0, 0);
        assertEquals(4, activity.score);
        shadowOf(activity).clickMenuItem(R.id.backbutton);
        assertArrayEquals(board, activity.board);
        assertEquals(0, activity.score);
        // The first undo succeeds without a message.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(activity).clickMenuItem(R.id.backbutton);
        // Only one move can be undone; the second undo just shows the undo_description toast.
        assertEquals(activity.getString(R.string.undo_description), ShadowToast.getTextOfLatestToast());

        // With "Tap to Undo" on, a tap right after a move brings the board back as it was.
        prefs().edit().putBoolean("Tap to Undo", true).commit();
        activity = restart();
        touch(activity, 300, 0);
        touch(activity, 0, 0);
        assertArrayEquals(board, activity.board);
    }

    @Test
    public void theFirst2048OfAGameShowsTheWinDialogOnce() {
        // A left swipe makes two 2048s from the four 1024s, for a score of 2 × 2048 = 4096.
        saveGame(new int[][]{{1024, 1024, 0, 0}, {1024, 1024, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, 0);
        MainActivity activity = start();
        touch(activity, -300, 0);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.description_you_win), message(latestDialog()));
        assertEquals(4096, activity.score);
        // Whatever this second move does, no second dialog is shown for this game.
        touch(activity, 0, 300);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void infoShowsTheHowToPlay() {
        // A game is saved so that start restores it instead of taking the first-run path.
        saveGame(new int[4][4], 0);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.info_option);
        assertEquals(activity.getHowToPlayText(), message(latestDialog()));
    }

    @Test
    public void aboutShowsTheAppAndBothLinks() {
        saveGame(new int[4][4], 0);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.about_option);
        // The about dialog's custom view holds one group: child 0 is the app name line, and
        // children 1 and 2 are the privacy and terms links, in the order of urls.
        ViewGroup about = (ViewGroup) ((ViewGroup) latestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertTrue(((TextView) about.getChildAt(0)).getText().toString().startsWith(activity.getString(R.string.app_name)));
        int[] urls = {R.string.privacy_policy_url, R.string.terms_url};
        for (int i = 0; i < urls.length; i++) {
            Spanned link = (Spanned) ((TextView) about.getChildAt(i + 1)).getText();
            // The link's URL comes from the transform filters, so it must equal the string
            // resource whatever the visible text says.
            assertEquals(activity.getString(urls[i]), link.getSpans(0, link.length(), URLSpan.class)[0].getURL());
        }
    }

    @Test
    public void newGameStartsAfreshAndCountsItWhileCancelKeepsTheGame() {
        int[][] board = {{2, 4, 8, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        saveGame(board, 40);
        // "ngc" holds the game count that start loads into gameCount.
        prefs().edit().putInt("ngc", 3).commit();
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.newbutton);
        // Cancel leaves the board and the count alone.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(board, activity.board);
        assertEquals(3, activity.gameCount);

        shadowOf(activity).clickMenuItem(R.id.newbutton);
        // Confirm gives a one-tile board with score 0, keeps the high score of 40 and counts game
        // 4.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, tiles(activity));
        assertEquals(0, activity.score);
        assertEquals(40, activity.highScore);
        assertEquals(4, activity.gameCount);
    }

    @Test
    public void pastGame15EveryThirdNewGameGoesThroughTheInterstitial() {
        saveGame(new int[4][4], 0);
        prefs().edit().putInt("ngc", 17).commit();
        MainActivity activity = start();
        // Game 18 shows the ad and starts when it closes; so does game 21, with the ad loaded again.
        for (int game = 18; game <= 21; game++) {
            shadowOf(activity).clickMenuItem(R.id.newbutton);
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(game, activity.gameCount);
            assertEquals(1, tiles(activity));
        }
        // Without an ad ready, the game starts at once and the count waits for the next new game.
        activity.interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
        // Games 22 and 23 are counted as usual. Game 24 falls on an ad turn, so with no ad loaded
        // the board restarts at once and the count stays at 23.
        for (int game = 22; game <= 24; game++) activity.maybeShowInterstitial();
        assertEquals(23, activity.gameCount);
        assertEquals(1, tiles(activity));
    }

    @Test
    public void aPickedLanguageBringsTheScreenBackInItWithTheSameGame() {
        int[][] board = {{2, 4, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        saveGame(board, 6);
        MainActivity activity = start();
        // With no stored choice the labels come in English.
        assertEquals("Score\n6", activity.scoreButton.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.languagebutton);
        AlertDialog languages = latestDialog();
        // The click picks row 1, whose labels read "Puntos", and stores 1 as "Language Selected".
        languages.getListView().performItemClick(null, 1, 1);
        idle();
        assertFalse(languages.isShowing());
        assertEquals(1, prefs().getInt("Language Selected", 0));
        // recreate replaced the activity, so the new instance is fetched from the controller.
        activity = controller.get();
        assertEquals("Puntos\n6", activity.scoreButton.getText().toString());
        assertArrayEquals(board, activity.board);
    }

    @Test
    public void theFirstLaunchTakesTheDeviceLanguageOnlyWhenItIsListed() {
        // "fr" is not in the language list, so the app falls back to English and stores nothing,
        // which is why the default -1 is read back.
        Locale.setDefault(new Locale("fr"));
        assertEquals("Score\n0", start().scoreButton.getText().toString());
        assertEquals(-1, prefs().getInt("Language Selected", -1));
        controller.pause().stop().destroy();
        // "es" is listed at index 1, so the first launch stores that index and shows its labels.
        Locale.setDefault(new Locale("es"));
        assertEquals("Puntos\n0", start().scoreButton.getText().toString());
        assertEquals(1, prefs().getInt("Language Selected", -1));
    }

    static Dialog openStickers(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.stickerbutton);
        // The sticker dialog is found among the shown dialogs by its OK button, because the info
        // message that opens with it can be the latest dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.sticker_ok_button) != null) return dialog;
        throw new AssertionError("no sticker dialog");
    }

    static void pick(Dialog stickers, int set, int button) {
        // The row id is looked up by name: set 3 gives "sticker_type03". Its radio button is
        // clicked, and then the given OK or cancel button.
        stickers.findViewById(stickers.getContext().getResources().getIdentifier("sticker_type0" + set, "id",
                stickers.getContext().getPackageName())).findViewById(R.id.sticker_radio_btn).performClick();
        stickers.findViewById(button).performClick();
        idle();
    }

    @Test
    public void aPickedStickerSetPutsPicturesOnTheTilesAndIsKeptWhileCancelChangesNothing() {
        saveGame(new int[][]{{2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, 0);
        MainActivity activity = start();
        // Before any sticker set has been picked, the menu shows the stickers_icon_new_text icon.
        assertEquals(R.drawable.stickers_icon_new_text, shadowOf(shadowOf(activity).getOptionsMenu()
                .findItem(R.id.stickerbutton).getIcon()).getCreatedFromResId());
        Dialog stickers = openStickers(activity);
        assertEquals(activity.getString(R.string.sticker_info_description), message(latestDialog()));
        pick(stickers, 3, R.id.sticker_ok_button);
        assertFalse(stickers.isShowing());
        assertEquals(3, activity.stickerIndex);
        // Once a set is picked, a tile shows no number; the 2 tile on set 3 gets the
        // sticker_button_3_1 background.
        assertEquals("", activity.tileButtons[0][0].getText().toString());
        assertEquals(R.drawable.sticker_button_3_1, shadowOf(activity.tileButtons[0][0].getBackground()).getCreatedFromResId());

        activity = restart();
        assertEquals(3, activity.stickerIndex);
        assertEquals(R.drawable.stickers_icon, shadowOf(shadowOf(activity).getOptionsMenu()
                .findItem(R.id.stickerbutton).getIcon()).getCreatedFromResId());
        int shown = ShadowDialog.getShownDialogs().size();
        pick(openStickers(activity), 5, R.id.sticker_cancel_button);
        // Opening the stickers again adds only the sticker dialog, with no second info message,
        // and cancelling keeps set 3.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(3, activity.stickerIndex);
    }

    @Test
    public void aTilePastTheLastStickerEndsTheStageWithContinueOrUndo() {
        // The left swipe merges the two 4096s into 8192 while the stored sticker set is 5, and the
        // stage-completed dialog shows.
        int[][] board = {{4096, 4096, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        for (int button : buttons) {
            saveGame(board, 0);
            prefs().edit().putInt("4stickerIndex", 5).commit();
            MainActivity activity = start();
            touch(activity, -300, 0);
            AlertDialog stage = latestDialog();
            assertEquals(activity.getString(R.string.description_stage_completed), message(stage));
            // No swipe while the dialog shows.
            int[][] ended = copy(activity.board);
            touch(activity, 300, 0);
            assertArrayEquals(ended, activity.board);
            click(stage, button);
            // The negative button undoes the merging move, and the positive button goes on with a
            // new one-tile board.
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                assertArrayEquals(board, activity.board);
            } else {
                assertEquals(1, tiles(activity));
            }
            // Either button leaves the board ready for play again.
            assertTrue(activity.boardReady);
            controller.pause().stop().destroy();
        }
    }
}
