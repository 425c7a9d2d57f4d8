/*
 * Tints a view's background drawable. When a background tint list has been set, applyTint first
 * tries the tint list and mode the view itself reports, held in a reused scratch TintInfo.
 * Otherwise it uses fallbackTint and then backgroundTint. All tinting goes through a shared
 * DrawableManager obtained under a class lock, and setBackgroundTintList stores the list and
 * reapplies at once.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class BackgroundTintHelper {
    public final TintableView view;
    public final DrawableManager tintManager;
    public TintInfo tmpTint;
    public TintInfo backgroundTint;
    public TintInfo fallbackTint;
    public int backgroundResId = -1;

    public BackgroundTintHelper(TintableView view) {
        PorterDuff.Mode defaultMode = DrawableManager.DEFAULT_TINT_MODE;
        DrawableManager manager;
        // preload runs when no instance exists, and the instance is then read while still holding
        // the lock.
        synchronized(DrawableManager.class) {
            if (DrawableManager.instance == null) {
                DrawableManager.preload();
            }

            manager = DrawableManager.instance;
        }

        this.tintManager = manager;
        this.view = view;
    }

    public final void applyTint() {
        TintableView view = this.view;
        Drawable bg = view.getBackground();
        if (bg != null) {
            TintInfo tint;
            if (this.backgroundTint != null) {
                if (this.tmpTint == null) {
                    this.tmpTint = new TintInfo();
                }

                tint = this.tmpTint;
                // The scratch tint is reset on every call so values from the previous call cannot
                // carry over.
                tint.tintList = null;
                tint.hasTintList = false;
                tint.tintMode = null;
                tint.hasTintMode = false;
                view = this.view;
                int marker = ViewSupport.initMarker;
                ColorStateList tintList = ViewTintCompat.getBackgroundTintList(view);
                if (tintList != null) {
                    tint.hasTintList = true;
                    tint.tintList = tintList;
                }

                view = this.view;
                PorterDuff.Mode tintMode = ViewTintCompat.getBackgroundTintMode(view);
                if (tintMode != null) {
                    tint.hasTintMode = true;
                    tint.tintMode = tintMode;
                }

                // The view's own list or mode wins only if at least one was reported; otherwise
                // control falls through to the stored tints.
                if (tint.hasTintList || tint.hasTintMode) {
                    DrawableManager.tintDrawable(bg, tint, this.view.getDrawableState());
                    return;
                }
            }

            // fallbackTint takes precedence over backgroundTint when both are set.
            tint = this.fallbackTint;
            if (tint != null) {
                DrawableManager.tintDrawable(bg, tint, this.view.getDrawableState());
            } else {
                tint = this.backgroundTint;
                if (tint != null) {
                    DrawableManager.tintDrawable(bg, tint, this.view.getDrawableState());
                }
            }

        }
    }

    public final void setBackgroundTintList(ColorStateList tintList) {
        if (tintList != null) {
            if (this.backgroundTint == null) {
                this.backgroundTint = new TintInfo();
            }

            TintInfo tint = this.backgroundTint;
            tint.tintList = tintList;
            tint.hasTintList = true;
        } else {
            // Passing null drops the stored tint, so applyTint then uses only fallbackTint, if
            // any.
            this.backgroundTint = null;
        }

        this.applyTint();
    }
}
