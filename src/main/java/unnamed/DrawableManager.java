package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class DrawableManager {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
    public static DrawableManager instance;

    public static synchronized void preload() {
        if (instance == null) {
            instance = new DrawableManager();
        }
    }

    // Sets a colour filter from the tint list's colour for the state and the tint mode (SRC_IN
    // when none is given); with neither set, the drawable keeps no filter.
    public static void tintDrawable(Drawable drawable, TintInfo tint, int[] state) {
        ColorStateList tintList = tint.hasTintList ? tint.tintList : null;
        PorterDuff.Mode tintMode = tint.hasTintMode ? tint.tintMode : DEFAULT_TINT_MODE;
        if (tintList != null && tintMode != null) {
            drawable.setColorFilter(new PorterDuffColorFilter(tintList.getColorForState(state, 0), tintMode));
        } else {
            drawable.clearColorFilter();
        }
    }
}
