/*
 * An immutable set of audio settings, fixed by the constructor: speakerphone and stay-awake
 * switches, plus int codes for content type, usage, focus and mode.
 */
package unnamed;

public final class AudioConfig {
    public final boolean speakerphoneOn;
    public final boolean stayAwake;
    public final int contentType;
    public final int usageType;
    public final int audioFocus;
    public final int audioMode;

    public AudioConfig(boolean speakerphoneOn, boolean stayAwake, int contentType, int usageType, int audioFocus,
            int audioMode) {
        this.speakerphoneOn = speakerphoneOn;
        this.stayAwake = stayAwake;
        this.contentType = contentType;
        this.usageType = usageType;
        this.audioFocus = audioFocus;
        this.audioMode = audioMode;
    }
}
