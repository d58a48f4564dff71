/*
 * Stand-in for the device's effect preset: a named set of effect settings in one category. The real
 * one belongs to the device's effect engine, which is not rebuilt here.
 */
package android.media.audiofx.dolbymobileaudioeffect;

public class DolbyMobilePreset {
    /** The kinds of content that a preset is made for, numbered in this order. */
    public enum Category {
        MUSIC, MOVIE, GAME, VOICE;

        public static Category FromInt(int value) {
            if (value < 0 || value >= values().length) {
                throw new IllegalArgumentException("Unknown preset category " + value);
            }
            return values()[value];
        }

        public int toInt() {
            return ordinal();
        }
    }

    private final String mDisplayName;
    /** Whether the preset switches the mobile surround on. */
    final boolean mMsrEnable;

    DolbyMobilePreset(String displayName, boolean msrEnable) {
        mDisplayName = displayName;
        mMsrEnable = msrEnable;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
