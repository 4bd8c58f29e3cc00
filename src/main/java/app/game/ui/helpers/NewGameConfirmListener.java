/*
 * Sends a confirmed new game to MainActivity.maybeShowInterstitial, which, as the tests show,
 * counts the game and starts a fresh one-tile board.
 */
package app.game.ui.helpers;

import android.content.DialogInterface;

import com.galvilin.www.p2048_3d.MainActivity;

/**
 * Starts the new game through the game count, the interstitial and the review request.
 */
public class NewGameConfirmListener implements DialogInterface.OnClickListener {

    private final MainActivity activity;

    public NewGameConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener does not dismiss the dialog itself.
        activity.maybeShowInterstitial();
    }
}
