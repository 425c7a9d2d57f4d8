package unnamed;

import android.content.Context;

import com.mivanex.word_adventure.MainActivity;

import java.util.function.Supplier;

// Supplies a system service of the activity to a LazyService; kind 0 is the AudioManager.
public final class ContextProvider implements Supplier<Object> {
    public final int kind;
    public final MainActivity activity;

    public ContextProvider(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object get() {
        return activity.getSystemService(Context.AUDIO_SERVICE);
    }
}
