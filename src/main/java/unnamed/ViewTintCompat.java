/*
 * Static wrappers that read a view's background tint list and tint mode straight from the View
 * API, with no fallback or caching.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;

// The view's own framework background tint.
public final class ViewTintCompat {
    private ViewTintCompat() {
    }

    public static ColorStateList getBackgroundTintList(View view) {
        return view.getBackgroundTintList();
    }

    public static PorterDuff.Mode getBackgroundTintMode(View view) {
        return view.getBackgroundTintMode();
    }
}
