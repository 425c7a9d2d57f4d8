/*
 * Exposes the app resource's StyleAttributes styleable id array as a static constant.
 */
package unnamed;

import com.mivanex.word_adventure.R;

public final class StyleableIds {
    public static final int[] attributes = R.styleable.StyleAttributes;

    private StyleableIds() {
    }
}
