// Stand-in for the device's binder interface that the service offers to other apps.
package android.media.dolby;

import android.media.dolby.IDolbyMobileServiceCallbacks;

interface IDolbyMobileSystemInterface {
    boolean getEffectOn();
    void setEffectOn(boolean on);
    int currentPreset();
    void selectPreset(int aPreset);
    void setPresetCategory(int aCategory);
    int getPresetCategory();
    int numPresets();
    int numPresetsPerCategory(int aCategory);
    String presetName(int aPreset);
    void registerCallback(IDolbyMobileServiceCallbacks cb);
    void unregisterCallback(IDolbyMobileServiceCallbacks cb);
    void setEffectByPass(boolean byPass);
    boolean getGlobalEffectOn();
    void setGlobalEffectOn(boolean on);
    int getGlobalAudioPreset();
    void setGlobalAudioPreset(int preset);
    boolean getGlobalAudioHeadsetByPass();
    void setGlobalAudioHeadsetByPass(boolean byPass);
    boolean getGlobalAudioSpeakerByPass();
    void setGlobalAudioSpeakerByPass(boolean byPass);
    int getGlobalVideoPreset();
    void setGlobalVideoPreset(int preset);
    boolean getGlobalVideoHeadsetByPass();
    void setGlobalVideoHeadsetByPass(boolean byPass);
    boolean getGlobalVideoSpeakerByPass();
    void setGlobalVideoSpeakerByPass(boolean byPass);
}
