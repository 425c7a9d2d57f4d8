package unnamed;

import android.media.AudioManager;

import com.mivanex.word_adventure.MainActivity;

// Keeps activity.focusHeld in step with the focus the system gives or takes away.
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final MainActivity activity;

    public AudioFocusListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Losses are negative (AUDIOFOCUS_LOSS...), gains positive (AUDIOFOCUS_GAIN...).
        if (focusChange < 0) {
            activity.focusHeld = false;
        } else if (focusChange > 0) {
            activity.focusHeld = true;
        }
    }
}
