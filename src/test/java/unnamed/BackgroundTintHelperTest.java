/*
 * Checks that BackgroundTintHelper tints a view's background with a SRC_IN colour filter, taking
 * the colour for the view's current drawable state. It also checks that a tint list set on the
 * view itself wins over one given to the helper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTintHelperTest {
    /**
     * The pressed state comes first, then the empty set that matches any state, so an unpressed
     * view takes the second colour.
     */
    private static final int[][] STATES = {{android.R.attr.state_pressed}, {}};

    @Test
    public void tintsTheBackgroundWithTheColourForTheViewsStatePreferringTheViewsOwnTint() {
        TintableView view = new TintableView(RuntimeEnvironment.getApplication());
        ColorDrawable background = new ColorDrawable(Color.WHITE);
        view.setBackground(background);
        BackgroundTintHelper helper = new BackgroundTintHelper(view);

        helper.setBackgroundTintList(new ColorStateList(STATES, new int[] {Color.RED, Color.GREEN}));
        PorterDuffColorFilter filter = (PorterDuffColorFilter) background.getColorFilter();
        // The new view is not pressed, so the empty state set matches and GREEN is chosen, not
        // RED.
        assertEquals(Color.GREEN, filter.getColor());
        assertEquals(PorterDuff.Mode.SRC_IN, filter.getMode());

        view.setBackgroundTintList(new ColorStateList(STATES, new int[] {Color.RED, Color.BLUE}));
        // The background is set again after the view gets its own tint list. The helper's next
        // call then takes BLUE from the view's list over the GREEN passed to it.
        view.setBackground(background);
        helper.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
        assertEquals(Color.BLUE, ((PorterDuffColorFilter) background.getColorFilter()).getColor());
    }
}
