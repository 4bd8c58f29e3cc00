/*
 * Gives the sticker rows single-choice behaviour by hand: one click handler serves every row's
 * radio button.
 */
package app.game.ui.helpers;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;

import com.galvilin.www.p2048_3d.MainActivity;
import com.galvilin.www.p2048_3d.R;

/**
 * Makes the clicked row's sticker set the pick, numbered from 1 like stickerIndex, and unchecks the
 * other rows.
 */
public class StickerSelectListener implements View.OnClickListener {

    private final MainActivity.StickerDialogHelper helper;
    private final View[] rows;

    public StickerSelectListener(MainActivity.StickerDialogHelper helper, View[] rows, Dialog dialog) {
        this.helper = helper;
        this.rows = rows;
    }

    @Override
    public void onClick(View view) {
        // The position in rows decides the set. For example, a click on the third row's button (i
        // = 2) sets selectedIndex to 3.
        for (int i = 0; i < rows.length; ++i) {
            RadioButton radioButton = rows[i].findViewById(R.id.sticker_radio_btn);
            // The comparison is by identity with the clicked view, so this handler works only when
            // it is attached to each row's sticker_radio_btn. The clicked button is left as it is,
            // and unchecking the others is what keeps one button checked.
            if (radioButton == view) helper.selectedIndex = i + 1;
            else radioButton.setChecked(false);
        }
    }
}
