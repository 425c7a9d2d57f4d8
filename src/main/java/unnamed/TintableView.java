package unnamed;

import android.content.Context;
import android.view.View;

// A view whose background BackgroundTintHelper tints.
public class TintableView extends View {
    public TintableView(Context context) {
        super(context);
    }
}
