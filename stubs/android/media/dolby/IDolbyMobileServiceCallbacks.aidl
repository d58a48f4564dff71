// Stand-in for the device's binder interface through which the service tells its clients of changes.
package android.media.dolby;

interface IDolbyMobileServiceCallbacks {
    void onEffectOnChanged(boolean on);
    void onPresetChanged(int category, int preset);
}
