/*
 * Confirms the sticker dialog: it lets the helper apply the pick and then closes the dialog.
 */
package app.game.ui.helpers;

import android.app.Dialog;
import android.view.View;

import com.galvilin.www.p2048_3d.MainActivity;

public class StickerOkListener implements View.OnClickListener {

    private final MainActivity.StickerDialogHelper helper;
    private final Dialog dialog;

    public StickerOkListener(MainActivity.StickerDialogHelper helper, Dialog dialog) {
        this.helper = helper;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The pick is applied before dismiss, while the helper still holds the selectedIndex that
        // the row clicks set.
        helper.applySelection();
        dialog.dismiss();
    }
}
