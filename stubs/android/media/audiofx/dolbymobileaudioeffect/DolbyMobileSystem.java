/*
 * Stand-in for the device's system-wide effect engine, which is not rebuilt here: it keeps the
 * effect's state in memory. As with the platform's audio effects, the newest unreleased instance on
 * an audio session has control of the effect, and a released instance can't be used.
 */
package android.media.audiofx.dolbymobileaudioeffect;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class DolbyMobileSystem {
    /** The presets of each category, by Category.toInt(); the same objects on every call. */
    private static final DolbyMobilePreset[][] PRESETS = {
        { new DolbyMobilePreset("Music", false), new DolbyMobilePreset("Music surround", true),
                new DolbyMobilePreset("Music bass", false) },
        { new DolbyMobilePreset("Movie", false), new DolbyMobilePreset("Movie surround", true) },
        { new DolbyMobilePreset("Game", false), new DolbyMobilePreset("Game surround", true) },
        { new DolbyMobilePreset("Voice", false) },
    };
    /** The stand-in device takes stereo input (2 channels, matrix 4) and supports surround profile 1. */
    private static final int IN_CHANS = 2;
    private static final int IN_MATRIX = 4;
    private static final int MSR_MAX_PROFILE = 1;

    /** Unreleased instances, oldest first. */
    private static final List<DolbyMobileSystem> sInstances = new ArrayList<DolbyMobileSystem>();

    private final int mAudioSession;
    private boolean mEnabled = false;
    private boolean mBypass = false;
    private DolbyMobilePreset mCurrentPreset = null;

    public DolbyMobileSystem(int audioSession) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        mAudioSession = audioSession;
        synchronized (sInstances) {
            sInstances.add(this);
        }
    }

    public boolean hasControl() {
        synchronized (sInstances) {
            if (!sInstances.contains(this)) {
                throw new IllegalStateException("hasControl() called on a released effect");
            }
            for (int i = sInstances.size() - 1; i >= 0; i--) {
                if (sInstances.get(i).mAudioSession == mAudioSession) {
                    return sInstances.get(i) == this;
                }
            }
            return false;
        }
    }

    public void release() {
        synchronized (sInstances) {
            sInstances.remove(this);
        }
    }

    public DolbyMobilePreset[] getPresets(DolbyMobilePreset.Category category) {
        return PRESETS[category.toInt()];
    }

    public void applyPreset(DolbyMobilePreset preset) {
        mCurrentPreset = preset;
    }

    public DolbyMobilePreset getCurrentPreset() {
        return mCurrentPreset;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public void setBypass(boolean bypass) {
        mBypass = bypass;
    }

    public boolean getMsrEnable() {
        return mCurrentPreset != null && mCurrentPreset.mMsrEnable;
    }

    public int getTdasInChans() {
        return IN_CHANS;
    }

    public int getTdasInMatrix() {
        return IN_MATRIX;
    }

    public int getMsrMaxProfile() {
        return MSR_MAX_PROFILE;
    }
}
