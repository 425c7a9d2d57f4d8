package unnamed;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioApiCompat {
    private AudioApiCompat() {
    }

    // The same focus as the pre-26 path asks for: AUDIOFOCUS_GAIN.
    public static AudioFocusRequest.Builder createFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static AudioFocusRequest.Builder asFocusRequestBuilder(AudioFocusRequest.Builder builder) {
        return builder;
    }
}
