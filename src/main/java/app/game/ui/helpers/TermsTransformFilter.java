/*
 * Gives every piece of text that Linkify matches the terms of service URL from the string
 * resources. The link target stays fixed whatever language the visible words are in.
 */
package app.game.ui.helpers;

import android.text.util.Linkify;

import com.galvilin.www.p2048_3d.MainActivity;
import com.galvilin.www.p2048_3d.R;

import java.util.regex.Matcher;

/**
 * Links the matched text to the terms of service.
 */
public class TermsTransformFilter implements Linkify.TransformFilter {

    private final MainActivity activity;

    public TermsTransformFilter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public String transformUrl(Matcher match, String url) {
        return activity.getString(R.string.terms_url);
    }
}
