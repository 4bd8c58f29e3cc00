/*
 * Runs a 2048-style sliding tile game on a square board whose size comes from the settings,
 * keeping tile values in int grids and mirroring them onto a grid of buttons laid over empty-cell
 * images. A swipe on a transparent overlay first saves the position for undo. It then slides and
 * merges tiles with one of the four static move methods and spawns a new tile through addTile. The
 * moves start per-tile animations, and their delayed callbacks update the target cells and call
 * refreshBoard once the in-flight counter drops to zero. Scores, boards and the sticker choice are
 * saved in the "Settings" preferences under keys prefixed by the board size, so each size keeps
 * its own game, while menus, dialogs, themes, sounds, ads and review prompts all work on the same
 * activity state.
 */
package com.galvilin.www.p2048_3d;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.game.ui.helpers.LanguageCancelListener;
import app.game.ui.helpers.LanguageSelectListener;
import app.game.ui.helpers.LocaleHelper;
import app.game.ui.helpers.NewGameCancelListener;
import app.game.ui.helpers.NewGameConfirmListener;
import app.game.ui.helpers.OnSwipeTouchListener;
import app.game.ui.helpers.PrivacyPolicyTransformFilter;
import app.game.ui.helpers.StickerCancelListener;
import app.game.ui.helpers.StickerOkListener;
import app.game.ui.helpers.StickerSelectListener;
import app.game.ui.helpers.TermsTransformFilter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Game state lives in public fields so the static move methods and the inner helper can reach it;
 * setupBoard must run before anything indexes the grids, because it allocates them for the current
 * size.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * setupBoard sets rows and columns both to boardSize, so the board is always square.
     */
    public int boardCols, boardRows, boardSize;
    /**
     * board holds tile values with 0 for empty; prevBoard is what addTile last saw, with -1
     * marking a freshly spawned tile; undoBoard is the position before the last swipe.
     */
    public int[][] board, prevBoard, undoBoard, savedBoard;
    /**
     * One button per cell; its view id is boardCols * row + col, which animateMove decodes back
     * into a position.
     */
    public Button[][] tileButtons;
    /**
     * mergeCounts counts animations started from a cell that have not finished; pendingMergeCounts
     * says how many of those finishing callbacks must be ignored because a newer turn took over.
     */
    public byte[][] mergeCounts, pendingMergeCounts;
    /**
     * animationsInFlight drives the final refresh when it returns to zero; gameCount counts games
     * started, drives ads and review prompts, and is saved as "ngc"; swipeThreshold is 100 minus
     * the sensitivity setting.
     */
    public int score, prevScore, animationsInFlight, animDuration, mergesInFlight, gameCount, turnCounter, swipeThreshold,
            prevHighScore, highScore;
    /**
     * Set by setupBoard from the tile size and divided by one of the digit ratios to get each
     * tile's text size.
     */
    public float baseTextSize;
    /**
     * Number of stage images in each sticker set; set n uses entry n - 1, and for set 1 the entry
     * limits how many colour samples the sticker dialog keeps.
     */
    public final int[] stickerCounts = new int[]{14, 14, 13, 14, 12};
    public Button scoreButton, highScoreButton;
    /**
     * Divisors applied to baseTextSize for values under 1000, above 1000 and above 10000, so
     * longer numbers get smaller text.
     */
    public float digit3Ratio, digit4Ratio, digit5Ratio;
    /**
     * Empty-cell backgrounds that never move; animateMove measures slide distances between them.
     */
    public ImageView[][] tileImages;
    /**
     * tileColors is indexed by a tile's power of two minus one; themeColors is indexed by the
     * stored theme number.
     */
    public int[] tileColors, themeColors;
    /**
     * boardLayout holds the cell images and tile buttons; fullLayout holds the whole screen,
     * including the touch overlay.
     */
    public RelativeLayout boardLayout, fullLayout;
    public SoundPool soundPool;
    /**
     * Two merge sounds, played in turn by animateMove.
     */
    public int[] soundIds = new int[2];
    /**
     * Transparent button over the whole layout that receives all touches for swipe detection.
     */
    public Button touchOverlay;
    public AdView adView;
    /**
     * canUndo is cleared by undo and set by each swipe and reset; congratsShown keeps the win
     * dialog to one showing per game and is saved with the game.
     */
    public boolean canUndo, soundEnabled, tapToUndo, congratsShown;
    /**
     * While true, merges add no score, animateMove starts nothing and setScoreText leaves the
     * label alone.
     */
    public boolean scoringPaused = false;
    /**
     * lastSpawned is the value addTile placed last time, or 0 when it placed none; lastSoundId is
     * the index of the sound played last.
     */
    public int lastSpawned = 0, lastSoundId = 0, themeIndex;
    /**
     * Stage images for the current sticker set; entry k is drawn for tile value 2^(k+1).
     */
    public Drawable[] stageDrawables;
    public InterstitialAd interstitialAd;
    /**
     * 1 selects numbered coloured tiles; 2 to 5 select an image sticker set.
     */
    public int stickerIndex = 1;
    /**
     * Cleared while the stage-completed dialog is open so swipes are ignored; its dismiss listener
     * sets it again.
     */
    public boolean boardReady = true;

    // Slides and merges every column towards the top row.
    public static void moveTop(MainActivity activity) {
        int start, prev, mergedTile;
        for (int i = 0; i < activity.boardRows; ++i) {
            // start is the highest slot in this column that can still receive a tile; the grid is
            // square, so the row and column bounds in these loops are interchangeable.
            start = 0;
            for (prev = 1; prev < activity.boardCols; ++prev) {
                // Empty cells are skipped, and so is the slot being filled when the scan reaches
                // it.
                if (start == prev || activity.board[prev][i] == 0) {
                    continue;
                }
                // An empty target takes the tile without advancing start, so the next tile may
                // still merge with it.
                if (activity.board[start][i] == 0) {
                    activity.board[start][i] = activity.board[prev][i];
                    activity.board[prev][i] = 0;
                    activity.animateMove("top", activity.tileButtons[prev][i], activity.tileButtons[start][i], prev, i, false);
                    continue;
                }
                // Equal values merge into the target. Example: column 2,2,4,0 puts 4 in row 0,
                // start then moves to row 1, and the incoming 4 only slides there, ending as
                // 4,4,0,0 rather than 8.
                if (activity.board[start][i] == activity.board[prev][i]) {
                    activity.board[start][i] += activity.board[prev][i];
                    // Each merge adds the new value to the score; showWinDialog is called on every
                    // merge that reaches 2048 but shows its dialog once per game.
                    if (!activity.scoringPaused) {
                        mergedTile = activity.board[start][i];
                        activity.score += mergedTile;
                        if (mergedTile == 2048) {
                            activity.showWinDialog();
                        }
                    }
                    activity.board[prev][i] = 0;
                    activity.animateMove("top", activity.tileButtons[prev][i], activity.tileButtons[start][i], prev, i, true);
                } else {
                    // Different values stack directly behind the target; when that slot is the
                    // tile's own cell, animateMove sees equal ids and does nothing.
                    activity.board[start + 1][i] = activity.board[prev][i];
                    activity.animateMove("top", activity.tileButtons[prev][i], activity.tileButtons[start + 1][i], prev, i, false);
                }
                // The target advances past a filled or merged slot, so a merged value cannot merge
                // again in the same move; the source is cleared only when it is not the new
                // target, because a tile that stacked into its own cell must stay.
                if (prev != ++start) {
                    activity.board[prev][i] = 0;
                }
            }
        }
    }

    // Slides and merges every row towards the last column.
    public static void moveRight(MainActivity activity) {
        int end, prev, mergedTile;
        for (int i = 0; i < activity.boardRows; ++i) {
            // end counts down from the last column and is the slot that can still receive a tile,
            // mirroring start in moveTop.
            end = activity.boardRows - 1;
            for (prev = activity.boardCols - 2; prev >= 0; --prev) {
                if (end == prev || activity.board[i][prev] == 0) {
                    continue;
                }
                // An empty end slot takes the tile and end stays put, so a following equal tile
                // can still merge into it.
                if (activity.board[i][end] == 0) {
                    activity.board[i][end] = activity.board[i][prev];
                    activity.board[i][prev] = 0;
                    activity.animateMove("right", activity.tileButtons[i][prev], activity.tileButtons[i][end], i, prev, false);
                    continue;
                }
                // Example: row 0,4,4,2 keeps the 2 in place, stacks the 4 at column 2, then merges
                // the other 4 into it, giving 0,0,8,2 and adding 8 to the score.
                if (activity.board[i][end] == activity.board[i][prev]) {
                    activity.board[i][end] += activity.board[i][prev];
                    if (!activity.scoringPaused) {
                        mergedTile = activity.board[i][end];
                        activity.score += mergedTile;
                        if (mergedTile == 2048) {
                            activity.showWinDialog();
                        }
                    }
                    activity.board[i][prev] = 0;
                    activity.animateMove("right", activity.tileButtons[i][prev], activity.tileButtons[i][end], i, prev, true);
                } else {
                    // A different value lands one slot left of end, which can be its own cell, in
                    // which case no animation starts.
                    activity.board[i][end - 1] = activity.board[i][prev];
                    activity.animateMove("right", activity.tileButtons[i][prev], activity.tileButtons[i][end - 1], i, prev, false);
                }
                // end moves one slot left; the source is emptied only when it is not that new
                // slot.
                if (prev != --end) {
                    activity.board[i][prev] = 0;
                }
            }
        }
    }

    // Slides and merges every row towards the first column.
    public static void moveLeft(MainActivity activity) {
        int start, prev, mergedTile;
        for (int i = 0; i < activity.boardRows; ++i) {
            // start marks the leftmost slot in this row that can still be filled or merged into.
            start = 0;
            for (prev = 1; prev < activity.boardCols; ++prev) {
                if (start == prev || activity.board[i][prev] == 0) {
                    continue;
                }
                if (activity.board[i][start] == 0) {
                    activity.board[i][start] = activity.board[i][prev];
                    activity.board[i][prev] = 0;
                    activity.animateMove("left", activity.tileButtons[i][prev], activity.tileButtons[i][start], i, prev, false);
                    continue;
                }
                // Example: row 2,0,2,2 merges the third 2 into column 0 to make 4, then slides the
                // last 2 into column 1, giving 4,2,0,0 with 4 added to the score.
                if (activity.board[i][start] == activity.board[i][prev]) {
                    activity.board[i][start] += activity.board[i][prev];
                    if (!activity.scoringPaused) {
                        mergedTile = activity.board[i][start];
                        activity.score += mergedTile;
                        if (mergedTile == 2048) {
                            activity.showWinDialog();
                        }
                    }
                    activity.board[i][prev] = 0;
                    activity.animateMove("left", activity.tileButtons[i][prev], activity.tileButtons[i][start], i, prev, true);
                } else {
                    // A different value lands just right of start; the id check in animateMove
                    // skips it when it is already there.
                    activity.board[i][start + 1] = activity.board[i][prev];
                    activity.animateMove("left", activity.tileButtons[i][prev], activity.tileButtons[i][start + 1], i, prev, false);
                }
                // start advances past the filled slot; the source cell is emptied unless it is
                // that slot.
                if (prev != ++start) {
                    activity.board[i][prev] = 0;
                }
            }
        }
    }

    // Slides and merges every column towards the bottom row.
    public static void moveBottom(MainActivity activity) {
        int end, prev, mergedTile;
        for (int i = 0; i < activity.boardRows; ++i) {
            // end starts at the bottom row and moves up as slots are filled or merged into.
            end = activity.boardRows - 1;
            for (prev = activity.boardCols - 2; prev >= 0; --prev) {
                if (end == prev || activity.board[prev][i] == 0) {
                    continue;
                }
                // An empty bottom slot receives the tile without moving end, leaving room for a
                // merge with the next tile up.
                if (activity.board[end][i] == 0) {
                    activity.board[end][i] = activity.board[prev][i];
                    activity.board[prev][i] = 0;
                    activity.animateMove("bottom", activity.tileButtons[prev][i], activity.tileButtons[end][i], prev, i, false);
                    continue;
                }
                // Example: column 4,0,0,4 merges the top 4 into the bottom one across the gaps,
                // giving 0,0,0,8.
                if (activity.board[end][i] == activity.board[prev][i]) {
                    activity.board[end][i] += activity.board[prev][i];
                    if (!activity.scoringPaused) {
                        mergedTile = activity.board[end][i];
                        activity.score += mergedTile;
                        if (mergedTile == 2048) {
                            activity.showWinDialog();
                        }
                    }
                    activity.board[prev][i] = 0;
                    activity.animateMove("bottom", activity.tileButtons[prev][i], activity.tileButtons[end][i], prev, i, true);
                } else {
                    // A different value settles one row above end.
                    activity.board[end - 1][i] = activity.board[prev][i];
                    activity.animateMove("bottom", activity.tileButtons[prev][i], activity.tileButtons[end - 1][i], prev, i, false);
                }
                // end moves up one row; the source is cleared unless the tile settled in its own
                // cell.
                if (prev != --end) {
                    activity.board[prev][i] = 0;
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        boardLayout = findViewById(R.id.mainLayout);
        // Scores start from a resource default; loadState overwrites them when a saved game
        // exists.
        score = getResources().getInteger(R.integer.default_score);
        prevScore = getResources().getInteger(R.integer.default_score);
        prevHighScore = getResources().getInteger(R.integer.default_score);
        highScore = getResources().getInteger(R.integer.default_score);
        animationsInFlight = 0;
        animDuration = getResources().getInteger(R.integer.anim_duration);
        mergesInFlight = 0;
        scoringPaused = false;
        lastSpawned = 0;
        baseTextSize = 20F;
        // Read as plain fractions with base 1; setupBoard may override the three-digit ratio for
        // larger boards.
        digit3Ratio = getResources().getFraction(R.fraction.digit_3_ratio, 1, 1);
        digit4Ratio = getResources().getFraction(R.fraction.digit_4_ratio, 1, 1);
        digit5Ratio = getResources().getFraction(R.fraction.digit_5_ratio, 1, 1);
        tileColors = getBaseContext().getResources().getIntArray(R.array.yourColors);
        themeColors = getBaseContext().getResources().getIntArray(R.array.theme_colors);
        // Up to six sounds may overlap, which matters when several merges finish together.
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setMaxStreams(6)
                .build();
        soundIds[0] = soundPool.load(getApplicationContext(), R.raw.h1_bubble,1);
        soundIds[1] = soundPool.load(getApplicationContext(), R.raw.h1_bubble1,1);
        canUndo = true;
        gameCount = 0;
        turnCounter = 1;

        // All settings and saved games share the "Settings" preferences file.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int lastBoardSize = prefs.getInt("Current Board Size", -1);
        gameCount = prefs.getInt("ngc", 0);
        boolean isNotFirstTime;
        // No stored size (default -1) means a first run: a 4 by 4 board is built and a fresh game
        // is started further down; otherwise the stored game for that size is restored.
        if (lastBoardSize < 3) {
            setupBoard(4);
            isNotFirstTime = false;
        } else {
            // The sticker set is read before setupBoard because setupBoard ends in
            // updateTileStyles, which picks backgrounds from stickerIndex.
            stickerIndex = prefs.getInt(lastBoardSize + "stickerIndex", 1);
            setupBoard(lastBoardSize);
            loadState(lastBoardSize);
            isNotFirstTime = true;
        }


        // The overlay sits on top of every other view so touches anywhere on the layout reach the
        // swipe listener; animateMove re-adds it after moving tiles to keep it on top.
        touchOverlay = new Button(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = 0;
        params.leftMargin = 0;
        touchOverlay.setLayoutParams(params);
        touchOverlay.setBackgroundColor(Color.TRANSPARENT);
        fullLayout = findViewById(R.id.fullLayout);
        fullLayout.addView(touchOverlay);

        scoreButton = findViewById(R.id.scoreButton);
        highScoreButton = findViewById(R.id.highScore);
        setHighScoreText(highScoreButton,highScore);


        // Every swipe runs in the same order: stop if the stage dialog is open, settle the
        // previous turn's animations, copy the board for undo, move, then spawn. The copy must
        // come before the move, and addTile must come last because it compares the moved board
        // with prevBoard to decide whether anything changed.
        touchOverlay.setOnTouchListener(new OnSwipeTouchListener(MainActivity.this) {

            @Override
            public void onSwipeLeft() {
                if (!boardReady) return;
                startNewTurn();
                copyBoard(board, undoBoard);
                canUndo = true;
                moveLeft(MainActivity.this);
                addTile();
            }

            @Override
            public void onSwipeRight() {
                if (!boardReady) return;
                startNewTurn();
                copyBoard(board, undoBoard);
                canUndo = true;
                moveRight(MainActivity.this);
                addTile();
            }

            @Override
            public void onSwipeTop() {
                if (!boardReady) return;
                startNewTurn();
                copyBoard(board, undoBoard);
                canUndo = true;
                moveTop(MainActivity.this);
                addTile();
            }

            @Override
            public void onSwipeBottom() {
                if (!boardReady) return;
                startNewTurn();
                copyBoard(board, undoBoard);
                canUndo = true;
                moveBottom(MainActivity.this);
                addTile();
            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onClick() {
                if (!tapToUndo)
                    return;
                undo();
            }
        });


        // themeIndex still holds its initial 0 here; onResume applies the stored theme when it
        // differs.
        applyTheme(themeIndex);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is requested only after more than 15 games.
        if (gameCount > 15) adView.loadAd(adRequest);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id));
        // The interstitial is loaded up front so it can be ready when maybeShowInterstitial asks
        // for it.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // A shown interstitial is used up: the next one is loaded for a later game.
                interstitialAd.loadAd(new AdRequest.Builder().build());
                // The reset waits for the ad to close, since maybeShowInterstitial does not reset
                // when it shows one.
                resetGame();
            }

        });

        // A restored game is drawn as it was; a first run counts and starts a new game, maybe
        // behind an ad, and then shows the how-to-play text.
        if (isNotFirstTime)
            refreshBoard();
        else {
            maybeShowInterstitial();
            String messageToDisplay = getString(R.string.info), description = getHowToPlayText(), ok = getString(R.string.ok);
            showInfoDialog(messageToDisplay,description,ok);
        }

        setHighScoreText(highScoreButton, highScore);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Until the sticker dialog has been opened once, its menu item uses a different icon; the
        // flag is cleared in the sticker case below.
        boolean stickersFirstTime = prefs.getBoolean("Stickers First Time", true);
        if (stickersFirstTime) {
            MenuItem stickerButton = menu.findItem(R.id.stickerbutton);
            stickerButton.setIcon(ContextCompat.getDrawable(this, R.drawable.stickers_icon_new_text));
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.languagebutton: {
                // The stored language index is preselected; what a choice or cancel does is left
                // to the listeners.
                final String[] languages = getResources().getStringArray(R.array.language_names);
                SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                int selected = prefs.getInt("Language Selected", 0);
                String title = getString(R.string.language);
                AlertDialog.Builder languageBuilder = new AlertDialog.Builder(this);
                languageBuilder.setTitle(title)
                        .setSingleChoiceItems(languages, selected, new LanguageSelectListener(this, title))
                        .setNegativeButton(getString(R.string.cancel), new LanguageCancelListener(this));
                languageBuilder.create().show();
                break;
            }

            case R.id.stickerbutton: {

                // The helper's selectedIndex holds the choice made in the dialog; stickerIndex
                // changes only when applySelection runs.
                final StickerDialogHelper stickerDialogHelper = new StickerDialogHelper();
                final Dialog stickerDialog = new Dialog(this);
                stickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so the dialog closes only through its own buttons.
                stickerDialog.setCancelable(false);
                stickerDialog.setContentView(R.layout.activity_stickers);
                stickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Button cancelButton = stickerDialog.findViewById(R.id.sticker_cancel_button);
                cancelButton.setOnClickListener(new StickerCancelListener(stickerDialogHelper, stickerDialog));
                Button okButton = stickerDialog.findViewById(R.id.sticker_ok_button);
                okButton.setOnClickListener(new StickerOkListener(stickerDialogHelper, stickerDialog));

                // One row per sticker set, found by ids named sticker_type01 to sticker_type05.
                View[] sticker_array_parent = new View[5];
                for (int idx = 1; idx <= 5; ++idx) {
                    final int index = idx - 1;
                    sticker_array_parent[index] = stickerDialog.findViewById(getResourceId("sticker_type0" + idx, "id", getPackageName()));
                    ViewGroup viewGroup = sticker_array_parent[index].findViewById(R.id.sticker_img_array);
                    int childCount = viewGroup.getChildCount();
                    int deleteCount = 0;
                    // childCount is read before the loop and each removal shifts later children
                    // left, so original child i sits at i - deleteCount. Example: with 15 children
                    // and 12 kept, i = 12 removes child 12, then i = 13 reads the new child 12.
                    for (int i = 0; i < childCount; ++i) {
                        View childView = viewGroup.getChildAt(i - deleteCount);
                        if (i >= stickerCounts[index]) {
                            viewGroup.removeView(childView);
                            ++deleteCount;
                        } else if (idx == 1) {
                            childView.setBackground(getDrawable(R.drawable.glass_button_200p).mutate());
                            int power = (i + 1) % 25, color_index = (power!=0?power-1:power);
                            Objects.requireNonNull(childView.getBackground()).clearColorFilter();
                            Objects.requireNonNull(childView.getBackground()).setColorFilter(new PorterDuffColorFilter(tileColors[color_index], PorterDuff.Mode.MULTIPLY));
                        } else {
                            // Other sets show their stage images, named
                            // sticker_button_set_position.
                            int resId = getResourceId("sticker_button_" + idx + "_" + (i + 1), "drawable", getPackageName());
                            childView.setBackground(getDrawable(resId));
                        }
                    }

                    RadioButton radioButton = sticker_array_parent[index].findViewById(R.id.sticker_radio_btn);
                    // The row of the current set starts checked.
                    if (idx == stickerIndex)
                        radioButton.setChecked(true);
                    radioButton.setOnClickListener(new StickerSelectListener(stickerDialogHelper, sticker_array_parent, stickerDialog));
                }

                stickerDialog.show();

                SharedPreferences prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
                // The first opening also clears the badge flag and shows the sticker explanation
                // once, above the sticker dialog.
                if (prefs.getBoolean("Stickers First Time", true)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("Stickers First Time", false);
                    editor.apply();
                    String title_stickers_info = getString(R.string.stickers_info), value_stickers_info = getString(R.string.sticker_info_description), button_stickers_info = getString(R.string.ok);
                    showInfoDialog(title_stickers_info, value_stickers_info, button_stickers_info);
                }

                break;
            }
            case R.id.backbutton:
                undo();
                break;
            case R.id.newbutton:
                // Starting a new game needs confirmation; the result is handled by the listeners.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
                builder.setTitle(getString(R.string.label_new_game))
                        .setMessage(getString(R.string.description_new_game))
                        .setPositiveButton(getString(R.string.new_game), new NewGameConfirmListener(this))
                        .setNegativeButton(getString(R.string.cancel), new NewGameCancelListener(this));
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.action_settings:
                // Changes made in settings are picked up by onResume when this activity comes back
                // to the front.
                Intent myIntent = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(myIntent);
                break;
            case R.id.info_option: {
                String messageToDisplay = getString(R.string.info), description = getHowToPlayText(), ok = getString(R.string.ok);
                showInfoDialog(messageToDisplay,description,ok);
                return true;
            }
            case R.id.about_option:
            {

                // The about text is built as spans: the app name at 20 sp, the message at 16 sp.
                Context context = getApplicationContext();
                SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
                SpannableString appName = new SpannableString(getResources().getString(R.string.app_name) + "\n");
                AbsoluteSizeSpan appNameSizeSpan = new AbsoluteSizeSpan(20, true);
                appName.setSpan(appNameSizeSpan, 0, appName.length(), 0);
                ssBuilder.append(appName);
                SpannableString aboutMessage = new SpannableString(getString(R.string.about_mesaage) + "\n");
                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(16, true);
                aboutMessage.setSpan(sizeSpan, 0, aboutMessage.length(), 0);
                ssBuilder.append(aboutMessage);

                TextView aboutText = new TextView(context);
                aboutText.setText(ssBuilder);


                TextView tvPrivacyPolicy = new TextView(context);
                tvPrivacyPolicy.setText(getString(R.string.privacy_policy));
                tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                tvPrivacyPolicy.setTextSize(16);
                TextView tvTerms = new TextView(context);
                tvTerms.setText(getString(R.string.terms_of_services));
                tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
                tvTerms.setTextSize(16);
                // Every character matched by the one-character pattern becomes a link, and the
                // transform filter turns it into the target, so the whole label can be tapped.
                Linkify.addLinks(tvPrivacyPolicy, Pattern.compile("."), "", null, new PrivacyPolicyTransformFilter(this));
                Linkify.addLinks(tvTerms, Pattern.compile("."), "", null, new TermsTransformFilter(this));

                LinearLayout linearLayoutAbout = new LinearLayout(this);
                linearLayoutAbout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT  ));
                linearLayoutAbout.addView(aboutText);
                linearLayoutAbout.addView(tvPrivacyPolicy);
                linearLayoutAbout.addView(tvTerms);
                linearLayoutAbout.setOrientation(LinearLayout.VERTICAL);
                // Padding is in pixels on the left and right only.
                final int padding = 45;
                linearLayoutAbout.setPadding(padding,0,padding,0);


                AlertDialog.Builder about = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog);
                about.setTitle(R.string.about)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, null)
                        .setView(linearLayoutAbout)
                        .create()
                        .show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Higher sensitivity lowers the threshold: a sensitivity of 30 gives 70, handed to the
        // swipe listener through its static field.
        swipeThreshold = 100 - prefs.getInt("Swipe sensitivity", 0);
        soundEnabled = prefs.getBoolean("Sound", true);
        prefs.getBoolean("App usage statistics", false);
        final int savedTheme = prefs.getInt("Theme", 0);
        int savedBoardSize = prefs.getInt("Current Board Size", -1);
        tapToUndo = prefs.getBoolean("Tap to Undo", false);
        OnSwipeTouchListener.threshold = swipeThreshold;
        // Without a stored size the board stays at the default of 4.
        if (savedBoardSize==-1) savedBoardSize=4;
        // The size was changed in settings: the running game is saved under the old size before
        // the grids are rebuilt, or it would be lost.
        if (savedBoardSize!=boardSize) {
            saveState(boardSize);
            // The old cells and tiles are removed because setupBoard only adds views.
            boardLayout.removeAllViews();
            prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
            // A missing high score for the new size (-1) means that size was never saved, so its
            // record starts at 0 and a new game is started; otherwise its saved game is loaded.
            int current_high_score = prefs.getInt(savedBoardSize + "highScore", -1);
            stickerIndex = prefs.getInt(savedBoardSize + "stickerIndex", 1);
            setupBoard(savedBoardSize);
            if (current_high_score == -1) {
                this.highScore = 0;
                maybeShowInterstitial();
            } else {
                loadState(savedBoardSize);
                refreshBoard();
            }
            setHighScoreText(highScoreButton,highScore);
            // The new empty-cell images are created untinted, so the current theme is applied to
            // them again.
            applyTheme(themeIndex);
        }

        // A theme change from settings is applied even when the size stayed the same.
        if (savedTheme != themeIndex) applyTheme(savedTheme);
    }

    /**
     * Theme 0 uses fixed greys; any other index takes its board colour from themeColors and
     * darkens it. Example: board colour 200,100,50 gives background 180,90,45, buttons 150,75,37
     * and empty tiles 90,45,22.
     */
    public final void applyTheme(final int savedTheme) {
        int boardColor, backgroundColor, buttonColor, emptyTileColor;
        themeIndex = savedTheme;
        if (savedTheme==0) {
            boardColor = Color.parseColor("#444444");
            backgroundColor = Color.parseColor("#373737");
            buttonColor = Color.parseColor("#000000");
            emptyTileColor = Color.parseColor("#1B1B1B");
        } else {
            boardColor = themeColors[savedTheme];
            backgroundColor = darkenColor(boardColor, 0.9f);
            buttonColor = darkenColor(boardColor, 0.75f);
            emptyTileColor = darkenColor(boardColor, 0.45f);
        }
        // MULTIPLY tints the buttons' existing background images rather than replacing them.
        scoreButton.getBackground().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
        highScoreButton.getBackground().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);

        ColorDrawable colorDrawable = new ColorDrawable(emptyTileColor);
        // Set BackgroundDrawable
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(colorDrawable);
        // The board frame uses the button colour for theme 0 and the empty-tile colour for the
        // others.
        int frameColor = buttonColor;
        if (savedTheme!=0) frameColor = emptyTileColor;
        boardLayout.getBackground().setColorFilter(frameColor, PorterDuff.Mode.MULTIPLY);
        fullLayout.setBackgroundColor(boardColor);
        // Needs tileImages from setupBoard, so it must run after the board exists.
        for (int i = 0; i < boardRows; ++i)
            for (int j = 0; j < boardCols; ++j) {
                tileImages[i][j].getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
            }
    }

    public final void showWinDialog() {
        // congratsShown is reset by resetGame and saved with the game, so a restored game that
        // already reached 2048 does not show the dialog again.
        if (congratsShown) return;
        congratsShown = true;
        String messageToDisplay = getString(R.string.you_win),
                description = getString(R.string.description_you_win),
                ok = getString(R.string.text_continue);
        showInfoDialog(messageToDisplay,description,ok);
    }

    /**
     * Generic one-button dialog used for the win, info and sticker messages; the button only
     * dismisses it.
     */
    public final void showInfoDialog(final String messageToDisplay,final String description, final String ok) {
        AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        infoBuilder.setTitle(messageToDisplay)
                .setMessage(description)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = infoBuilder.create();
        alertDialog.show();
    }

    public final void maybeShowInterstitial() {
        // gameCount is raised before the test. Ads are shown on every third game above 15 except
        // multiples of 60: going from 17 to 18 shows an ad, while 60 resets the game and asks for
        // a review.
        if (++gameCount > 15 && gameCount % 3 == 0 && gameCount % 60 != 0) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                // The count is put back so the next new game tries the ad again at the same
                // number, and this game starts without one.
                Log.d("TAG", "The interstitial wasn't loaded yet.");
                --gameCount;
                resetGame();
            }
        } else {
            resetGame();
            // A review is requested on the tenth game and on every sixtieth.
            if (gameCount==10 || gameCount%60==0) {
                requestReview();
                Log.d("after review","failed");
            }
        }
    }

    public final void resetGame() {
        for (int i = 0; i < boardRows; ++i)
            for (int j = 0; j < boardCols; ++j) {
                board[i][j] = 0;
            }
        score = 0;
        prevScore = 0;
        // prevHighScore follows the current record so an undo before the first swipe keeps it.
        prevHighScore = highScore;
        setScoreText(scoreButton, 0);
        setHighScoreText(highScoreButton,highScore);
        canUndo = true;
        congratsShown = false;
        // A value that differs from the cleared cell makes addTile see a change, so it spawns
        // exactly one starting tile; its scan also resets this entry to 0.
        prevBoard[0][0] = 254;
        addTile();
        // The starting position becomes the undo target, so an immediate undo returns here.
        copyBoard(board, undoBoard);
        refreshBoard();
    }

    /**
     * Asks the Play in-app review service for a flow and launches it only when that request
     * succeeds; a failed request is ignored.
     */
    public void requestReview() {
        ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                // The result does not tell whether a review was given, so nothing is done with it.
                flow.addOnCompleteListener(task2 -> {
                });
            }
        });
    }

    public final void setupBoard(int setTo) {
        // Rows and columns both take the requested size, and every grid is newly allocated,
        // discarding any earlier contents.
        boardSize = setTo;
        int rows = boardSize;
        int cols = boardSize;
        boardRows = rows;
        boardCols = cols;
        board = new int[rows][cols];
        prevBoard = new int[rows][cols];
        undoBoard = new int[rows][cols];
        savedBoard = new int[rows][cols];
        tileButtons = new Button[rows][cols];
        tileImages = new ImageView[rows][cols];
        mergeCounts = new byte[rows][cols];
        pendingMergeCounts = new byte[rows][cols];
        // Geometry example for a 1080 px wide screen and size 4: the board is 1080 - 0.075 * 1080
        // = 999 px, the gap 999 / 4 * 0.06 ≈ 15 px, and each tile (999 - 5 * 15) / 4 ≈ 231 px.
        float boardSide, tileGap, tileSide, sz = boardSize;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float screenWidth = outMetrics.widthPixels;
        boardSide = screenWidth - (0.3f / boardSize) * screenWidth;
        tileGap = boardSide / sz * 0.06f;
        tileSide = (boardSide - (sz + 1) * (tileGap)) / sz;
        // The tile side is turned into dp by dividing by densityDpi / 160, then scaled by 0.9 /
        // size + 1.3, so smaller boards get a larger factor. At 480 dpi a 231 px tile gives 77,
        // times 1.525, about 117.
        baseTextSize = (0.9f / sz + 1.3f) * (tileSide / (getBaseContext().getResources().getDisplayMetrics().densityDpi / 160f));
        // Bigger boards use a larger divisor for values under 1000, which keeps those numbers
        // smaller on smaller tiles; other boards go back to the default one.
        digit3Ratio = getResources().getFraction(R.fraction.digit_3_ratio, 1, 1);
        // The checks run in order, so a 9 by 9 board ends at 4.0 and a 5 by 5 board at 3.4.
        if (sz > 4) digit3Ratio = 3.4f;
        if (sz > 6) digit3Ratio = 3.6f;
        if (sz > 8) digit3Ratio = 4.0f;
        LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams((int) boardSide, (int) boardSide);
        boardLayout.setLayoutParams(boardParams);

        String resourceName;
        // Empty cells are added first so the tile buttons added later are drawn above them.
        for (int i = 0; i < boardRows; ++i) {
            for (int j = 0; j < boardCols; ++j) {
                // empty cell backgrounds
                tileImages[i][j] = new ImageView(this);

                RelativeLayout.LayoutParams tileParams = new RelativeLayout.LayoutParams((int) tileSide, (int) tileSide);
                // Each cell sits one gap from the edge plus whole steps of tile plus gap; with the
                // numbers above, row 2 starts at about 2 * 246 + 15 = 507 px.
                tileParams.topMargin = (int) ((tileSide + tileGap) * (i) + tileGap);
                tileParams.leftMargin = (int) ((tileSide + tileGap) * (j) + tileGap);
                tileImages[i][j].setLayoutParams(tileParams);
                tileImages[i][j].setBackground(getDrawable(R.drawable.empty_button_200p));
                tileImages[i][j].setScaleType(ImageView.ScaleType.FIT_CENTER);
                tileImages[i][j].setAdjustViewBounds(true);
                boardLayout.addView(tileImages[i][j]);
            }
        }

        // The same geometry is computed again from fresh display metrics and gives the same values
        // as above.
        sz = boardSize;
        outMetrics = new DisplayMetrics();
        display = getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        boardSide = screenWidth - (0.3f / boardSize) * screenWidth;
        tileGap = boardSide / sz * 0.06f;
        tileSide = (boardSide - (sz + 1) * (tileGap)) / sz;

        // The background image is chosen by tile size; see buildButtonDrawableName.
        resourceName = buildButtonDrawableName("glass_button_", tileSide);
        int resId = getResourceId(resourceName, "drawable", getPackageName());

        for (int i = 0; i < boardRows; ++i) {
            for (int j = 0; j < boardCols; ++j) {
                // tile buttons on top of the empty cells
                tileButtons[i][j] = new Button(this);
                // animateMove turns this id back into a row and column with division and remainder
                // by boardCols.
                tileButtons[i][j].setId(boardCols * i + j);

                RelativeLayout.LayoutParams tileParams = new RelativeLayout.LayoutParams((int) tileSide, (int) tileSide);
                tileParams.topMargin = (int) ((tileSide + tileGap) * (i) + tileGap);
                tileParams.leftMargin = (int) ((tileSide + tileGap) * (j) + tileGap);
                tileButtons[i][j].setLayoutParams(tileParams);

                tileButtons[i][j].setScaleX(1.01f);
                tileButtons[i][j].setScaleY(1.01f);

                // mutate gives each tile its own drawable state, so the colour filter set on one
                // tile does not tint the others.
                Drawable background = getDrawable(resId).mutate();
                tileButtons[i][j].setBackground(background);

                // Every tile starts with the three-digit size; updateTile changes it by value.
                tileButtons[i][j].setTextSize(baseTextSize / digit3Ratio);
                tileButtons[i][j].setText("");
                tileButtons[i][j].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tileButtons[i][j].setTextColor(Color.WHITE);

                boardLayout.addView(tileButtons[i][j]);

            }
        }

        // Applies the current sticker set to the new buttons, so it has to follow their creation.
        updateTileStyles();
    }

    @Override
    public void onBackPressed() {
        // The task goes to the background instead of the activity finishing, so the game stays as
        // it is.
        moveTaskToBack(true);
    }

    @Override
    public void onDestroy() {
        //Before the activity is destroyed.
        saveState(boardSize);
        // The size is saved so onCreate rebuilds the same board and onResume can tell when
        // settings changed it.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Current Board Size", boardSize);
        editor.apply();
        // Frees the loaded sounds; the pool is not used after this.
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The game is saved on every pause, so it survives the process being ended in the
        // background; onCreate and onResume read the same keys.
        saveState(boardSize);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Current Board Size", boardSize);
        editor.apply();
        super.onPause();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the chosen language code, passed through
        // LocaleHelper.setLocale, sets the base context that later string lookups use.
        String[] languageCodes = newBase.getResources().getStringArray(R.array.language_code);
        final SharedPreferences prefs = newBase.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int selected = prefs.getInt("Language Selected", -1);
        // With no stored choice, the device language is looked up in the code list and stored only
        // when it matches.
        if (selected==-1) {
            String lang = Locale.getDefault().getLanguage();
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < languageCodes.length; i++) {
                if (languageCodes[i].equals(lang)) {
                    selected = i;
                    editor.putInt("Language Selected", selected);
                    editor.apply();

                    break;
                }
                // While scanning, the index of "en" is remembered as the fallback for an unmatched
                // device language.
                if (languageCodes[i].equals("en")) {
                    selected = i;
                }
            }
            // With no match and no "en" entry, the first language is used.
            if (selected==-1) selected=0;
        }
        super.attachBaseContext(LocaleHelper.setLocale(newBase, languageCodes[selected]));
    }

    public String getHowToPlayText() {
        // Three titled sections separated by blank lines: how to play, preferences and stickers.
        return getString(R.string.how_to_play) +" "+ getString(R.string.how_to_play_desc) + "\n\n"+
                getString(R.string.preferences) + ": "+ getString(R.string.preferences_desc)+ "\n\n"+
                getString(R.string.stickers_info) + ": "+ getString(R.string.sticker_info_description);
    }

    public int getResourceId(String pVariableName, String pResourcename, String pPackageName) {
        try {
            // getIdentifier returns 0 for a name it cannot find; the catch returns -1 when the
            // lookup throws.
            return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public String buildButtonDrawableName(String prefix, float buttonSize) {
        int roundToNearest = 25;
        // Rounds down to a multiple of 25, adds 50 and clamps to 50..250. Example: 140 px gives
        // 125 + 50 = 175, so glass_button_175p; 231 px gives 275, clamped to glass_button_250p.
        int buttonSize_int = ((int) buttonSize/ roundToNearest)* roundToNearest + 2* roundToNearest;
        if (buttonSize_int<2* roundToNearest) buttonSize_int=2* roundToNearest;
        if (buttonSize_int>10* roundToNearest) buttonSize_int=10* roundToNearest;
        return prefix + buttonSize_int + "p";
    }

    public final void updateTileStyles() {
        // No tile size is stored, so set 1 recomputes it the same way setupBoard does to choose
        // the glass background.
        if (stickerIndex == 1) {
            float sz = boardSize;
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float boardSide, tileGap, tileSide, screenWidth = outMetrics.widthPixels;
            boardSide = screenWidth - (0.3f / boardSize) * screenWidth;
            tileGap = boardSide / sz * 0.06f;
            tileSide = (boardSide - (sz + 1) * (tileGap)) / sz;
            String resourceName = buildButtonDrawableName("glass_button_", tileSide);
            int resId = getResourceId(resourceName, "drawable", getPackageName());
            for (int i = 0; i < boardRows; ++i)
                for (int j = 0; j < boardCols; ++j) {
                    Drawable background = getDrawable(resId).mutate();
                    tileButtons[i][j].setBackground(background);
                }
        } else {
            // Image i of the set is stored at i - 1; set 2 with 14 images covers tile values 2 up
            // to 16384.
            stageDrawables = new Drawable[stickerCounts[stickerIndex-1]];
            for (int i = 1; i <= stickerCounts[stickerIndex-1]; ++i) {
                String resourcePath = "sticker_button_" + stickerIndex + "_" + i;
                int resId = getResourceId(resourcePath, "drawable", getPackageName());
                stageDrawables[i - 1] = getDrawable(resId);
            }
            for (int i = 0; i < boardRows; ++i)
                for (int j = 0; j < boardCols; ++j) {
                    // Tile text is cleared because updateTile sets text only for set 1.
                    tileButtons[i][j].setText("");
                }
        }
    }

    public final void updateTile(int i, int j) {
        if (board[i][j] != 0) {
            if (stickerIndex == 1) {
                // Picks the color from the tile's power of two, wrapping every 25 powers. For
                // example, 2 gives power 1 and index 0, and 8 gives power 3 and index 2. A value of
                // 2^25 wraps to power 0, which also maps to index 0.
                int power = (int) ((Math.log(board[i][j])) / Math.log(2)) % 25, color_index = (power!=0?power-1:power);
                tileButtons[i][j].getBackground().clearColorFilter();
                tileButtons[i][j].getBackground().setColorFilter(new PorterDuffColorFilter(tileColors[color_index], PorterDuff.Mode.MULTIPLY));
                tileButtons[i][j].setText(String.valueOf(board[i][j]));
                // Values are powers of two, so 1000 itself never occurs: 512 uses the three-digit
                // divisor, 1024 the four-digit one and 16384 the five-digit one.
                if (board[i][j]<1000)
                    tileButtons[i][j].setTextSize(baseTextSize / digit3Ratio);
                if (board[i][j]>1000)
                    tileButtons[i][j].setTextSize(baseTextSize / digit4Ratio);
                if (board[i][j]>10000)
                    tileButtons[i][j].setTextSize(baseTextSize / digit5Ratio);
            } else {
                // Image index is the power of two minus one: 2 gives 0, 4 gives 1.
                int stageIndex = (int) ((Math.log(board[i][j])) / Math.log(2)) - 1;
                // A tile beyond the last image of the set finishes the stage; for set 5 with 12
                // images that is 8192.
                if (stageIndex < stageDrawables.length) {
                    Drawable background = stageDrawables[stageIndex].mutate();
                    tileButtons[i][j].setBackground(background);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog);
                    builder.setTitle(getString(R.string.label_stage_completed))
                            .setMessage(getString(R.string.description_stage_completed))
                            .setPositiveButton(getString(R.string.text_continue), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    resetGame();
                                }
                            })
                            .setNegativeButton(getString(R.string.undo), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    undo();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            boardReady = true;
                        }
                    });
                    // Swipes are ignored until the dialog is dismissed; continuing starts a new
                    // game and the other button undoes the last move.
                    boardReady = false;
                    alert.show();
                }
            }
            // A freshly spawned tile bounces once, and its mark is replaced by the real value so
            // later refreshes do not repeat it.
            if (prevBoard[i][j] == -1) {
                prevBoard[i][j] = board[i][j];
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.bounce);
                animation.setDuration(animDuration / 2);

                tileButtons[i][j].startAnimation(animation);
            }
            tileButtons[i][j].setVisibility(View.VISIBLE);
        } else {
            // Empty cells hide their button so the empty-cell image shows through.
            tileButtons[i][j].setVisibility(View.GONE);
            tileButtons[i][j].invalidate();
        }
    }

    // Saves the scores for undo and settles animations still running from the previous move.
    public void startNewTurn() {
        prevScore = score;
        prevHighScore = highScore;
        // If the last move's animations are still running, their callbacks would overwrite this
        // turn's views later. Each cell with pending callbacks has its animation stopped and its
        // count copied into pendingMergeCounts so those callbacks return early, and the board is
        // redrawn at once from the current values.
        if (animationsInFlight != 0) {
            turnCounter++;
            for (int i = 0; i < boardRows; i++)
                for (int j = 0; j < boardCols; j++) {
                    if (mergeCounts[i][j] != 0) {
                        tileButtons[i][j].clearAnimation();
                        pendingMergeCounts[i][j] = mergeCounts[i][j];
                    }
                }
            refreshBoard();
        }
    }

    public void setScoreText(Button scoreButton, int scoreToDisplay) {
        // Nothing changes while scoring is paused, including the high-score check below.
        if (scoringPaused) return;
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        // Two lines: the label at 12 sp and the value at 20 sp, in bold.
        SpannableString buttonTitle = new SpannableString(getResources().getString(R.string.score)+"\n");
        AbsoluteSizeSpan titleSizeSpan = new AbsoluteSizeSpan(12, true);
        buttonTitle.setSpan(titleSizeSpan, 0, buttonTitle.length(), 0);
        ssBuilder.append(buttonTitle);
        SpannableString buttonValue = new SpannableString(String.valueOf(scoreToDisplay));
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(20, true);
        buttonValue.setSpan(sizeSpan, 0, buttonValue.length(), 0);
        ssBuilder.append(buttonValue);
        scoreButton.setText(ssBuilder, TextView.BufferType.SPANNABLE);
        scoreButton.setTypeface(null, Typeface.BOLD);
        // The record is raised here, so any refresh that shows a higher score also updates the
        // high score.
        if (score>highScore) {
            highScore = score;
            setHighScoreText(highScoreButton,score);
        }
    }

    /**
     * Same two-line layout as the score, with no record check.
     */
    public void setHighScoreText(Button scoreButton, int scoreToDisplay) {
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        SpannableString buttonTitle = new SpannableString(getResources().getString(R.string.highScore)+"\n");
        AbsoluteSizeSpan titleSizeSpan = new AbsoluteSizeSpan(12, true);
        buttonTitle.setSpan(titleSizeSpan, 0, buttonTitle.length(), 0);
        ssBuilder.append(buttonTitle);
        SpannableString buttonValue = new SpannableString(String.valueOf(scoreToDisplay));
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(20, true);
        buttonValue.setSpan(sizeSpan, 0, buttonValue.length(), 0);
        ssBuilder.append(buttonValue);
        scoreButton.setText(ssBuilder, TextView.BufferType.SPANNABLE);
        scoreButton.setTypeface(null, Typeface.BOLD);
    }

    public final int addTile() {
        lastSpawned = 0;
        boolean boardUnchanged = true;
        List<Integer> emptyRows = new ArrayList<>(), emptyCols = new ArrayList<>();
        int listSize = 0, randomNum, row, col, value_to_place;
        // Check if the board has no changes and if so don't insert a tile next
        for (int i = 0; i < boardRows; ++i) {
            for (int j = 0; j < boardCols; ++j) {
                // prevBoard is brought in line with board during the same pass, so the next call
                // compares against this state.
                if (board[i][j] != prevBoard[i][j]) {
                    prevBoard[i][j] = board[i][j];
                    boardUnchanged = false;
                }

                // Empty cells are gathered as parallel row and column lists.
                if (board[i][j] == 0) {
                    emptyRows.add(listSize, i);
                    emptyCols.add(listSize, j);
                    listSize++;
                }
            }
        }
        // A move that changed nothing spawns no tile; the count of empty cells is still returned.
        if (boardUnchanged) return listSize;
        // One spawn in ten is a 4, the rest are 2.
        if (new Random().nextInt(10) == 9) value_to_place = 4;
        else value_to_place = 2;

        // Every empty cell has the same chance of receiving the new tile.
        randomNum = new Random().nextInt(listSize);

        row = emptyRows.get(randomNum);
        col = emptyCols.get(randomNum);
        board[row][col] = value_to_place;
        lastSpawned = value_to_place;
        // The -1 mark makes updateTile play the bounce for this cell.
        prevBoard[row][col] = -1;
        // Returns the number of empty cells left after the spawn.
        return listSize - 1;
    }

    public void undo() {
        // Only one step is stored: a repeat shows the notice but the restore still runs, landing
        // on the same position again.
        if (!canUndo) Toast.makeText(this, getString(R.string.undo_description), Toast.LENGTH_SHORT).show();
        canUndo = false;
        score = prevScore;
        highScore = prevHighScore;
        // prevBoard is restored too, so the next addTile compares against the restored board and
        // no bounce is replayed.
        copyBoard(undoBoard, prevBoard);
        copyBoard(undoBoard, board);
        refreshBoard();
        setHighScoreText(highScoreButton,highScore);
    }

    public final void refreshBoard() {
        // The score goes first because setScoreText may raise the high score.
        setScoreText(scoreButton, score);
        for (int i = 0; i < boardRows; ++i) {
            for (int j = 0; j < boardCols; ++j) {
                updateTile(i, j);
            }
        }
    }

    /**
     * Both arrays must be at least boardRows by boardCols.
     */
    public void copyBoard(int[][] from, int[][] to) {
        for (int i = 0; i < boardRows; ++i) {
            for (int j = 0; j < boardCols; ++j) {
                to[i][j] = from[i][j];
            }
        }
    }

    /**
     * setupBoard(size) must have run first, since the grids are filled by index; missing keys read
     * as 0, giving an empty board. The result is true in every case.
     */
    public boolean loadState(int size) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        highScore = prefs.getInt(size + "highScore", 0);
        score = prefs.getInt(size + "score", 0);
        prevScore = prefs.getInt(size + "prevScore", 0);
        prevHighScore = prefs.getInt(size + "prevHighScore", 0);
        congratsShown = prefs.getBoolean(size + "congratsFlag", false);
        stickerIndex = prefs.getInt(size + "stickerIndex", 1);
        for (int i = 0; i < size; i++)
            for (int j = 0; j < size; j++) {
                board[i][j] = prefs.getInt(size + ":item[" + i + "][" + j + "]", 0);
                prevBoard[i][j] = prefs.getInt(size + ":copyItem[" + i + "][" + j + "]", 0);
                undoBoard[i][j] = prefs.getInt(size + ":undoItem[" + i + "][" + j + "]", 0);
            }
        return true;
    }

    /**
     * Keys mirror loadState; the game count is stored once under "ngc" for all sizes.
     */
    public void saveState(int size) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(size + "highScore", highScore);
        editor.putInt(size + "score", score);
        editor.putInt(size + "prevScore", prevScore);
        editor.putInt(size + "prevHighScore", prevHighScore);
        editor.putBoolean(size + "congratsFlag", congratsShown);
        editor.putInt("ngc", gameCount);
        editor.putInt(size + "stickerIndex", stickerIndex);
        for (int i = 0; i < size; i++)
            for (int j = 0; j < size; j++) {
                editor.putInt(size + ":item[" + i + "][" + j + "]", board[i][j]);
                editor.putInt(size + ":copyItem[" + i + "][" + j + "]", prevBoard[i][j]);
                editor.putInt(size + ":undoItem[" + i + "][" + j + "]", undoBoard[i][j]);
            }
        editor.apply();
    }

    public final int darkenColor(int color, float factor) {
        // Each channel is scaled and truncated, and Color.rgb makes the result fully opaque.
        int r = (int)(Color.red(color) * factor);
        int g = (int)(Color.green(color) * factor);
        int b = (int)(Color.blue(color) * factor);
        return Color.rgb(r, g, b);
    }


    public final void animateMove(final String direction, final Button fromButton, final Button toButton, final int r, final int c, final boolean isItMerge) {
        // A tile that stays in its own cell needs no animation or counting.
        if (fromButton.getId() == toButton.getId()) return;
        if (scoringPaused) return;

        fromButton.clearAnimation();
        // Each started animation is counted per board and per source cell; the delayed callback
        // below undoes these counts.
        ++animationsInFlight;
        ++mergeCounts[r][c];
        if (isItMerge) ++mergesInFlight;
        final byte dir;
        final int distance;
        final int targetRow, targetCol;
        // Recovers the target position from the id set in setupBoard.
        targetRow = toButton.getId() / boardCols;
        targetCol = toButton.getId() % boardCols;
        // Direction codes: 0 down, 1 up, 2 left, 3 right; any other text gives no movement.
        switch (direction) {
            case "top":
                dir = 1;
                break;
            case "bottom":
                dir = 0;
                break;
            case "right":
                dir = 3;
                break;
            case "left":
                dir = 2;
                break;
            default:
                dir = -1;
        }
        switch (dir) {
            case 0:
            case 1:
                // Distances come from the empty-cell images, which never move. Example: with 231
                // px tiles and 15 px gaps, moving from row 3 to row 0 gives -3 * 246 = -738 px.
                distance = (int) tileImages[targetRow][targetCol].getY() - (int) tileImages[r][c].getY();
                break;
            case 2:
            case 3:
                distance = (int) tileImages[targetRow][targetCol].getX() - (int) tileImages[r][c].getX();
                break;
            default:
                distance = 0;
                break;
        }

        // Re-adding the tile puts it last in the layout, so it slides above the other tiles.
        boardLayout.removeView(fromButton);
        boardLayout.addView(fromButton);
        // The overlay is then re-added so it stays above the moved tile and keeps receiving
        // touches.
        fullLayout.removeView(touchOverlay);
        fullLayout.addView(touchOverlay);

        TranslateAnimation animation = null;
        switch (dir) {
            case 0:
                animation = new TranslateAnimation(0, 0, 0, distance);
                break;
            case 1:
                animation = new TranslateAnimation(0, 0, 0, distance);
                break;
            case 2:
            case 3:
                animation = new TranslateAnimation(0, distance, 0, 0);
                break;
            default:
                animation = new TranslateAnimation(0, 0, 0, 0);
                break;
        }
        animation.setDuration(animDuration);// animation duration in ms

        fromButton.setVisibility(View.INVISIBLE);
        // A tile still marked as freshly spawned loses that mark when it moves, so its bounce is
        // not replayed later.
        if (prevBoard[r][c] == -1) prevBoard[r][c] = board[r][c];
        fromButton.setVisibility(View.VISIBLE);
        fromButton.startAnimation(animation);
        final Animation animation_merge = AnimationUtils.loadAnimation(this, R.anim.btn_merge);
        animation_merge.setDuration(animDuration/2);
        // The callback runs after the slide has had its full duration.
        fromButton.postOnAnimationDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Counters drop before the superseded check, so animationsInFlight still
                        // reaches zero after startNewTurn has taken over.
                        --animationsInFlight;
                        --mergeCounts[r][c];
                        // This animation belonged to an older turn that startNewTurn already
                        // redrew, so the views are left alone.
                        if (pendingMergeCounts[r][c]>0) {
                            --pendingMergeCounts[r][c];
                            return;
                        }
                        fromButton.clearAnimation();
                        fromButton.setVisibility(View.GONE);
                        fromButton.invalidate();
                        tileButtons[r][c].setText("");
                        int i = toButton.getId() / boardCols;
                        int j = toButton.getId() % boardCols;
                        // Merges alternate between the two sounds and pulse the target; the merged
                        // value appears at the final refresh.
                        if (isItMerge) {
                            --mergesInFlight;
                            if (soundEnabled) {
                                lastSoundId = (lastSoundId + 1) % soundIds.length;
                                soundPool.play(soundIds[lastSoundId], 1f, 1f, 1, 0, 1f);
                            }
                            toButton.startAnimation(animation_merge);
                        } else
                            updateTile(i, j);
                        // The last finishing animation redraws the whole board, which also shows
                        // the tile spawned by addTile.
                        if (animationsInFlight == 0) {
                            refreshBoard();
                        }
                    }
                },
                (long) animDuration
        );
    }

    /**
     * Inner class, so it reads and writes this activity's stickerIndex directly; the sticker
     * dialog's listeners work through it.
     */
    public class StickerDialogHelper {
        // The sticker set picked in the dialog, numbered like stickerIndex.
        public int selectedIndex = stickerIndex;

        /**
         * updateTileStyles must run first, since refreshBoard draws sticker tiles from the
         * stageDrawables it loads.
         */
        public void applySelection() {
            stickerIndex = selectedIndex;
            updateTileStyles();
            refreshBoard();
        }
    }

}
