/*
 * A FontLoader that forwards every lifecycle, audio, font and accessor call to another loader. It
 * returns whatever that loader returns and adds no behaviour of its own, so a call made on either
 * loader has the same effect.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

// The FontLoader that createForOrientation returns: it hands each hook on to the loader it wraps.
public final class OrientationFontLoader extends FontLoader {
    /**
     * Every override reads only this field. The getters hand out the wrapped loader's own holders,
     * so both loaders share the same player, result holder and data source.
     */
    public final FontLoader wrapped;

    public OrientationFontLoader(FontLoader wrapped) {
        // The wrapped loader is passed to FontLoader's constructor as well as being kept here.
        super(wrapped);
        this.wrapped = wrapped;
    }

    @Override
    public void onStart() {
        wrapped.onStart();
    }

    @Override
    public void setSpeakerphoneOn(boolean enabled) {
        wrapped.setSpeakerphoneOn(enabled);
    }

    @Override
    public void applyAudioConfig(AudioConfig config) {
        wrapped.applyAudioConfig(config);
    }

    @Override
    public void onReset() {
        wrapped.onReset();
    }

    @Override
    public Typeface createFromProvider(Context context, FontRequest request, Resources resources, int style) {
        return wrapped.createFromProvider(context, request, resources, style);
    }

    @Override
    public Typeface createFromFontFiles(Context context, FontFile[] fonts, int style) {
        return wrapped.createFromFontFiles(context, fonts, style);
    }

    @Override
    public String decodeBytes(byte[] bytes, int offset, int length) throws FontException {
        // A FontException from the wrapped loader passes through unchanged.
        return wrapped.decodeBytes(bytes, offset, length);
    }

    @Override
    public int queryFontId(String name, byte[] bytes, int offset, int length) {
        return wrapped.queryFontId(name, bytes, offset, length);
    }

    @Override
    public AudioConfig getAudioConfig() {
        return wrapped.getAudioConfig();
    }

    @Override
    public PlayerController getStateHolder() {
        return wrapped.getStateHolder();
    }

    @Override
    public BooleanStateFlow getResultHolder() {
        return wrapped.getResultHolder();
    }

    @Override
    public DataSource getDataSource() {
        return wrapped.getDataSource();
    }

    @Override
    public void onPause() {
        wrapped.onPause();
    }

    @Override
    public boolean isPlaying() {
        return wrapped.isPlaying();
    }
}
