/*
 * Closes the sticker dialog without touching the helper, so a row picked before cancelling never
 * becomes the stickerIndex.
 */
package app.game.ui.helpers;

import android.app.Dialog;
import android.view.View;

import com.galvilin.www.p2048_3d.MainActivity;

public class StickerCancelListener implements View.OnClickListener {

    private final Dialog dialog;

    public StickerCancelListener(MainActivity.StickerDialogHelper helper, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
