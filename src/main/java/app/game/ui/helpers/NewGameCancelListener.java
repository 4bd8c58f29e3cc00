/*
 * Dismisses the dialog on its button and leaves the current board, score and game count as they
 * were.
 */
package app.game.ui.helpers;

import android.content.DialogInterface;

import com.galvilin.www.p2048_3d.MainActivity;

public class NewGameCancelListener implements DialogInterface.OnClickListener {

    public NewGameCancelListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
