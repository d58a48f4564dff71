/*
 * Runs a long-lived service that owns one DolbyMobileSystem effect instance and exposes it to
 * bound clients through the IDolbyMobileSystemInterface binder. Binder stubs take
 * mLockDolbyContext before calling private helpers, and most helpers first call validateDmEffect,
 * which rebuilds the effect from the last broadcast state when control is lost. State changes are
 * posted to a Handler that compares them with the last broadcast values and notifies registered
 * callbacks only on a change. Persisted settings drive changedolbymode, which applies audio mode
 * (0) or video mode (1) according to headset state and a package blacklist.
 */
package com.android.dolbymobileaudioeffect;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.dolbymobileaudioeffect.DolbyMobilePreset;
import android.media.audiofx.dolbymobileaudioeffect.DolbyMobileSystem;
import android.media.dolby.IDolbyMobileServiceCallbacks;
import android.media.dolby.IDolbyMobileSystemInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class DolbyMobileAudioEffectService extends Service
{
    /**
     * createDolbyMobile creates the effect disabled with this value; onCreate then switches it to
     * the persisted global setting.
     */
    private final boolean mEffectOnOnStartup = false;
    private final boolean mSetEffectOnByEnable = true;
    /**
     * The values last delivered to callbacks. The handler compares fresh state against them, and
     * recreateDmEffect uses them to restore a rebuilt effect.
     */
    private boolean lastEffectOn = true;
    private int lastPresetCategory = 0;
    private int lastPreset = 0;

    /**
     * Persisted global switch, default true. It is loaded by loadGlobalParameters and applied once
     * in onCreate. setGlobalDolbyEffectOn changes only this field and the notification.
     */
    private boolean mGlobalDolbyEffectOn = true;
    /**
     * 0 or 1, written only by message 2013 in the handler. Together with mIsHeadset it decides
     * whether the notification is shown.
     */
    private int mIsMediaFilePlaying = 0;
    /**
     * Copy of the headset plug "state" extra, 0 until the first broadcast arrives. A value of 1
     * selects the headset branch in changedolbymode and lets the notification show.
     */
    private int mIsHeadset = 0;

    /**
     * Audio-mode settings. The preset index is applied only on the headset path; the speaker path
     * always uses preset 0.
     */
    private int   mGlobalAudioEffectPreset = 0;
    private boolean mGlobalAudioHeadsetByPass = false;
    private boolean mGlobalAudioSpeakerByPass = false;

    /**
     * Video-mode counterparts of the audio settings, applied by changedolbymode when mode is 1.
     */
    private int   mGlobalVideoEffectPreset = 0;
    private boolean mGlobalVideoHeadsetByPass = false;
    private boolean mGlobalVideoSpeakerByPass = false;

    /**
     * Mode last applied by changedolbymode (0 audio, 1 video), persisted and replayed in onCreate.
     * It is separate from lastPresetCategory, which tracks the effect category last broadcast.
     */
    private int mLastPresetCategory = 0;
    /**
     * Stays null until loadGlobalParameters runs; both save helpers skip writing while it is null.
     */
    public SharedPreferences mDolbySharedPreferences = null;

    /**
     * Process names taken from blockpackage tags in R.xml.blacklist. If any of them is foreground
     * or visible, mode switching and the notification are suppressed.
     */
    private List<String> mBlackList = new ArrayList<String>();

    // Service object context
    private final Object mLockDolbyContext       = new Object();
    /**
     * Replaced by recreateDmEffect whenever control is lost. Binder and handler code reach it
     * under mLockDolbyContext.
     */
    private DolbyMobileSystem mDolbyMobile                 = null;
    DolbyMobilePreset.Category mDolbyMobilePresetCategory  = DolbyMobilePreset.Category.MUSIC;
    /**
     * Presets of the current category. This array is the index space used by selectPreset,
     * currentPreset and presetName, and it is reloaded each time the category is set.
     */
    private DolbyMobilePreset[] mDolbyMobilePresets        = null;
    static {
        // Loaded when the class initialises so that the native registerDolby method can link
        // before onCreate calls it.
        System.loadLibrary("dolbymobileaudioeffect_jni");
        Log.i("DMService", "libdolbymobileaudioeffect_jni.so library is successfully loaded");
    }

    // Callbacks from clients
    private final Object mLockCallbacks = new Object();
    /**
     * RemoteCallbackList drops clients whose process dies. mLockCallbacks serialises broadcasts
     * because beginBroadcast and finishBroadcast pairs must not overlap.
     */
    final RemoteCallbackList<IDolbyMobileServiceCallbacks> mCallbacks =
            new RemoteCallbackList<IDolbyMobileServiceCallbacks>();

    /**
     * Native hook that receives the service instance once, during onCreate.
     */
    public native static void registerDolby(Object obj);

    /**
     * Handles two actions. The check-status command runs validateDmEffect, rebuilding the effect
     * if control was lost. A headset plug records the new state and refreshes the notification.
     * Any exception is logged so the receiver itself never throws.
     */
    private BroadcastReceiver intentReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String action = intent.getAction();
                Log.d("DMService", "intentReceiver_.onReceive " + action);
                if ("com.dolby.dm.srvcmd.checkstatus".equals(action)) {
                    validateDmEffect();
                } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    mIsHeadset = intent.getIntExtra("state", 0);
                    popDolbyNotification();
                }
            }catch (Exception e) {
                Log.e("DMService", "Exception found in DMService::onReceive()");
                e.printStackTrace();
            }
        }
    };

    /************************************************************************************/
    /* Binder                                                                           */
    /************************************************************************************/
    private final IDolbyMobileSystemInterface.Stub mBinder = new IDolbyMobileSystemInterface.Stub() {
        /************************************************************************************/
        /* Control                                                                          */
        /************************************************************************************/
        // getEffectOn: get (boolean) on state of the audio effect
        // setEffectOn: set (boolean) on state of the audio effect
        public boolean getEffectOn() {
            // Each stub takes mLockDolbyContext so binder threads and the handler never interleave
            // effect calls. audioEffectEnabled may rebuild the effect first and returns false if
            // it still cannot be validated.
            Log.i("DMService", "IDolbyMobileSystemInterface.getEffectOn()");
            synchronized (mLockDolbyContext) {
                return audioEffectEnabled();
            }
        }
        public void setEffectOn(boolean on) {
            Log.i("DMService", "IDolbyMobileSystemInterface.setEffectOn(" + on + ")");
            synchronized (mLockDolbyContext) {
                // Posting message 1 after the change lets the handler broadcast onEffectOnChanged,
                // but only when the result differs from lastEffectOn.
                enableAudioEffect(on);
                // EFFECT_ON_OFF_MSG
                mHandler.sendEmptyMessage(1);
            }
        }

        // currentPreset: get (integer) the "current" preset (index in to the array of presets)
        // selectPreset:  set (integer) the "current" preset (index in to the array of presets)
        public int currentPreset() {
            Log.i("DMService", "IDolbyMobileSystemInterface.currentPreset()");
            synchronized (mLockDolbyContext) {
                // Returns -1 when the effect's current preset is not an element of the current
                // category's array.
                return currentAudioEffectPreset();
            }
        }
        public void selectPreset(int aPreset) {
            Log.i("DMService", "IDolbyMobileSystemInterface.selectPreset(" + aPreset + ")");
            synchronized (mLockDolbyContext) {
                // An index at or above the array length is ignored, yet message 2 is still posted;
                // the handler then finds no change and sends nothing.
                selectAudioEffectPreset(aPreset);
                // PRESET_MSG
                mHandler.sendEmptyMessage(2);
            }
        }

        // getPresetCategory: get (integer) the current preset category
        // setPresetCategory: set (integer) current preset category
        public void setPresetCategory(int aCategory){
            Log.i("DMService", "IDolbyMobileSystemInterface.setPresetCategory(" + aCategory + ")");
            synchronized (mLockDolbyContext) {
                // Reloads the preset array for the new category but posts no message, so clients
                // hear of the category change at the next message 2.
                setAudioEffectPresetCategory(aCategory);
            }
        }

        public int getPresetCategory(){
            synchronized (mLockDolbyContext) {
                return getAudioEffectPresetCategory();
            }
        }

        // Preset methods
        // numPresets: get (integer) number of presets in array
        public int numPresets() {
            Log.i("DMService", "IDolbyMobileSystemInterface.numPresets()");
            synchronized (mLockDolbyContext) {
                // Counts presets in the current category only.
                return getNumAudioEffectPresets();
            }
        }
        public int numPresetsPerCategory(int aCategory) {
            Log.i("DMService", "IDolbyMobileSystemInterface.numPresetsPerCategory(" + aCategory + ")");
            synchronized (mLockDolbyContext) {
                // Looks up another category's presets without changing the current one; returns 0
                // if the lookup throws.
                return getNumAudioEffectPresets(aCategory);
            }
        }
        // presetName: get (String) name of the preset at the given index
        public String presetName(int aPreset) {
            synchronized (mLockDolbyContext) {
                // Null when the index is at or beyond the current array length.
                String name = getAudioEffectPresetName(aPreset);
                Log.i("DMService", "DolbyMobileAudioEffectService.presetName(" + aPreset + ") = " + name);
                return name;
            }
        }

        // registerCallback: register client callback
        // unregisterCallback: unregister client callback
        public void registerCallback(IDolbyMobileServiceCallbacks cb) {
            // Null callbacks are ignored. RemoteCallbackList keys entries by binder, so
            // registering the same client twice keeps one entry.
            if (cb != null) {
                synchronized(mLockCallbacks) {
                    mCallbacks.register(cb);
                }
            }
        }
        public void unregisterCallback(IDolbyMobileServiceCallbacks cb) {
            if (cb != null) {
                synchronized(mLockCallbacks) {
                    mCallbacks.unregister(cb);
                }
            }
        }

        @Override
        public void setEffectByPass(boolean byPass) {
            synchronized (mLockDolbyContext) {
                // Changes only the bypass flag, not the enabled state, and posts no message. The
                // system properties are still republished.
                bypassAudioEffect(byPass);
            }
        }

        @Override
        public boolean getGlobalEffectOn() {
            synchronized (mLockDolbyContext) {
                // The global getters and setters only read or write fields and preferences. The
                // effect itself picks up new values at the next changedolbymode call.
                return getGlobalDolbyEffectOn();
            }
        }

        @Override
        public void setGlobalEffectOn(boolean on) {
            synchronized (mLockDolbyContext) {
                // Persists the switch and shows or hides the notification; it does not enable or
                // disable the effect (setEffectOn does that).
                setGlobalDolbyEffectOn(on);
            }
        }

        @Override
        public int getGlobalAudioPreset() {
            synchronized (mLockDolbyContext) {
                return getGlobalAudioEffectPreset();
            }
        }

        @Override
        public void setGlobalAudioPreset(int preset) {
            synchronized (mLockDolbyContext) {
                setGlobalAudioEffectPreset(preset);
            }
        }

        @Override
        public boolean getGlobalAudioHeadsetByPass() {
            synchronized (mLockDolbyContext) {
                return getGlobalAudioEffectHeadsetByPass();
            }
        }

        @Override
        public void setGlobalAudioHeadsetByPass(boolean byPass) {
            synchronized (mLockDolbyContext) {
                setGlobalAudioEffectHeadsetByPass(byPass);
            }
        }

        @Override
        public boolean getGlobalAudioSpeakerByPass() {
            synchronized (mLockDolbyContext) {
                return getGlobalAudioEffectSpeakerByPass();
            }
        }

        @Override
        public void setGlobalAudioSpeakerByPass(boolean byPass) {
            synchronized (mLockDolbyContext) {
                setGlobalAudioEffectSpeakerByPass(byPass);
            }
        }

        @Override
        public int getGlobalVideoPreset() {
            synchronized (mLockDolbyContext) {
                return getGlobalVideoEffectPreset();
            }
        }

        @Override
        public void setGlobalVideoPreset(int preset) {
            synchronized (mLockDolbyContext) {
                setGlobalVideoEffectPreset(preset);
            }
        }

        @Override
        public boolean getGlobalVideoHeadsetByPass() {
            synchronized (mLockDolbyContext) {
                return getGlobalVideoEffectHeadsetByPass();
            }
        }

        @Override
        public void setGlobalVideoHeadsetByPass(boolean byPass) {
            synchronized (mLockDolbyContext) {
                setGlobalVideoEffectHeadsetByPass(byPass);
            }
        }

        @Override
        public boolean getGlobalVideoSpeakerByPass() {
            synchronized (mLockDolbyContext) {
                return getGlobalVideoEffectSpeakerByPass();
            }
        }

        @Override
        public void setGlobalVideoSpeakerByPass(boolean byPass) {
            synchronized (mLockDolbyContext) {
                setGlobalVideoEffectSpeakerByPass(byPass);
            }
        }

    };

    // When the state changes, send a notification to the clients.  All registered clients are sent
    // the last known state.
    private final Handler mHandler = new Handler() {
        // Runs on the looper of the thread that built the service. Messages 1 and 2 broadcast
        // state changes, 2001 refreshes the notification, and 2013 records playback status.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Log.d("DMService", "handling the EFFECT_ON_OFF_MSG message...");
                    // Obtain the current state.
                    final boolean isEffectOn;
                    synchronized (mLockDolbyContext) {
                        // Read under the context lock; this call may rebuild the effect if control
                        // was lost.
                        isEffectOn = audioEffectEnabled();
                    }

                    // Only send if the state has changed.
                    if (isEffectOn != lastEffectOn) {
                        synchronized(mLockCallbacks) {
                            // Callbacks are snapshotted between beginBroadcast and
                            // finishBroadcast. A RemoteException from a dead client is skipped so
                            // the rest still get the call.
                            final int N = mCallbacks.beginBroadcast();
                            for (int i=0; i<N; i++) {
                                try {
                                    mCallbacks.getBroadcastItem(i).onEffectOnChanged(isEffectOn);
                                } catch (RemoteException e) {
                                    // The RemoteCallbackList will take care of removing
                                    // the dead object for us.
                                }
                            }
                            mCallbacks.finishBroadcast();
                        }
                        // Updated only after a broadcast, so the next message is compared against
                        // what clients actually received.
                        lastEffectOn = isEffectOn;
                    }
                }
                break;

                case 2: {
                    Log.d("DMService", "handling the PRESET_MSG message...");
                    // Obtain the current state.
                    int presetCategory = 0;
                    int preset = 0;
                    synchronized (mLockDolbyContext) {
                        presetCategory = getAudioEffectPresetCategory();
                        preset         = currentAudioEffectPreset();
                    }

                    // Only send if the state has changed.
                    if (presetCategory != lastPresetCategory) {
                        synchronized(mLockCallbacks) {
                            final int N = mCallbacks.beginBroadcast();
                            for (int i=0; i<N; i++) {
                                try {
                                    mCallbacks.getBroadcastItem(i).onPresetChanged(presetCategory, preset);
                                } catch (RemoteException e) {
                                    // The RemoteCallbackList will take care of removing
                                    // the dead object for us.
                                }
                            }
                            mCallbacks.finishBroadcast();
                        }
                        lastPresetCategory = presetCategory;
                        lastPreset         = preset;
                    } else if (preset != lastPreset) {
                        synchronized(mLockCallbacks) {
                            final int N = mCallbacks.beginBroadcast();
                            for (int i=0; i<N; i++) {
                                try {
                                    mCallbacks.getBroadcastItem(i).onPresetChanged(presetCategory, preset);
                                } catch (RemoteException e) {
                                    // The RemoteCallbackList will take care of removing
                                    // the dead object for us.
                                }
                            }
                            mCallbacks.finishBroadcast();
                        }
                        lastPreset = preset;
                    }
                }
                break;

                case 2001: {
                    // Delayed refresh that changedolbymode schedules after applying a mode.
                    popDolbyNotification();
                    break;
                }

                case 2013: {
                    // Playback start when not already playing: the flag is set first. If the
                    // effect is off or a blacklisted app is visible, the break exits the whole
                    // switch and skips the notification while the flag stays 1. An exception in
                    // the check is logged and the code falls through to the notification.
                    if (1 == msg.arg1
                            && 0 == mIsMediaFilePlaying) {
                        mIsMediaFilePlaying = 1;

                        try {
                            if (!mBinder.getEffectOn()
                                    || isNeedFiltered()) {
                                break;
                            }
                        } catch (Exception e) {
                            Log.e("DolbyMobileAudioEffectService", "notifydolbystatus() failed.");
                        }
                    } else if (0 == msg.arg1
                            && 1 == mIsMediaFilePlaying) {
                        mIsMediaFilePlaying = 0;
                    }
                    popDolbyNotification();
                    break;
                }

                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Always cancels id 1357 first, so a call made while either flag is 0 simply removes the
     * notification. When both flags are 1 the notification is rebuilt from the current category.
     */
    private void popDolbyNotification() {
        try {
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1357);

            if (1 == mIsHeadset && 1 == mIsMediaFilePlaying) {
                // Goes through the binder stub, so it takes the context lock. Category 0 shows the
                // audio text and any other value shows the video text.
                int category = mBinder.getPresetCategory();
                CharSequence contentText;
                if (0 == category) {
                    contentText = getString(R.string.audio_effect);
                } else {
                    contentText = getString(R.string.video_effect);
                }

                Intent notificationIntent = new Intent("com.huawei.android.globaldolbyeffect.DolbyEffectAlertDialog");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("dolbycategory", category);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, so the category passed to the activity stays current.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Built as ongoing so the user cannot swipe it away; only a cancel of id 1357
                // removes it.
                Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.dolby_mobile_settings))
                .setContentText(contentText)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_notification))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentIntent(contentIntent)
                .setOngoing(true).build();

                notificationManager.notify(1357, notification);
            }
        } catch (Exception e) {
            Log.e("DolbyMobileAudioEffectService", "popDolbyNotification() failed.");
        }
    }

    /**
     * Can be called from any thread. It hands the status to the handler as message 2013, so
     * mIsMediaFilePlaying is only ever changed on the handler thread.
     */
    public void notifydolbystatus(int status) {
        Message msg = mHandler.obtainMessage();
        msg.arg1 = status;
        msg.what = 2013;
        mHandler.sendMessage(msg);
    }

    /**
     * Returns false only when the guard rejects the mode; otherwise true, even if a later step
     * threw. Modes other than 0 and 1 apply nothing but still schedule the refresh. Example: mode
     * 0, headset 1, headset bypass false, stored preset 2 gives setEffectByPass(false), then
     * selectPreset(2), and persists 0.
     */
    public boolean changedolbymode(int mode) {
        try {
            // 0: audio, 1: video
            if (0 == mode) {
                if (!mBinder.getEffectOn()
                        || isNeedFiltered()) {
                    return false;
                }

                // The category is set before any preset so that selectPreset indexes the new
                // category's array. The mode value is passed straight through as the effect
                // category number.
                mBinder.setPresetCategory(mode);

                if (1 == mIsHeadset) {
                    if (mGlobalAudioHeadsetByPass) {
                        // The bypass path calls no selectPreset, so no message 2 is posted and
                        // clients are not told of the category change.
                        mBinder.setEffectByPass(true);
                    } else {
                        mBinder.setEffectByPass(false);
                        mBinder.selectPreset(mGlobalAudioEffectPreset);
                    }
                } else {
                    if (mGlobalAudioSpeakerByPass) {
                        mBinder.setEffectByPass(true);
                    } else {
                        // Speaker path: preset 0 is applied, then bypass is cleared. The video
                        // branch does the same in the opposite order and ends in the same state.
                        mBinder.selectPreset(0);
                        mBinder.setEffectByPass(false);
                    }
                }

                setLastPresetCategory(mode);
            } else if (1 == mode) {
                if (!mBinder.getEffectOn()
                        || isNeedFiltered()
                        || isWeatherPaper()) {
                    return false;
                }

                mBinder.setPresetCategory(mode);

                if (1 == mIsHeadset) {
                    if (mGlobalVideoHeadsetByPass) {
                        mBinder.setEffectByPass(true);
                    } else {
                        mBinder.setEffectByPass(false);
                        mBinder.selectPreset(mGlobalVideoEffectPreset);
                    }
                } else {
                    if (mGlobalVideoSpeakerByPass) {
                        mBinder.setEffectByPass(true);
                    } else {
                        mBinder.setEffectByPass(false);
                        mBinder.selectPreset(0);
                    }
                }

                setLastPresetCategory(mode);
            }

            Message msg = new Message();
            msg.what = 2001;
            // The notification is refreshed one second later, after the preset and bypass calls
            // have settled.
            mHandler.sendMessageDelayed(msg, 1000);
        } catch (Exception e) {
            Log.e("DolbyMobileAudioEffectService", "changedolbymode() FAILED.");
        }

        return true;
    }

    /************************************************************************************/
    /* Overrides                                                                        */
    /************************************************************************************/
    @Override
    public void onCreate() {
        // The order matters. The effect exists before preferences are applied, the blacklist is
        // loaded before changedolbymode consults it, and lastEffectOn is aligned so the handler's
        // baseline matches the enabled state set here.
        Log.i("DMService", "DolbyMobileAudioEffectService.onCreate()");
        // Passing null gives session 0 and MUSIC with the effect disabled, so later steps always
        // find an instance (or a null that validateDmEffect rebuilds).
        createDolbyMobile(null);

        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.dolby.dm.srvcmd.checkstatus");
        commandFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Headset plug is a sticky broadcast, so the current headset state arrives soon after
        // registration and fills mIsHeadset.
        registerReceiver(intentReceiver_, commandFilter);

        loadGlobalParameters();
        loadBlackList();
        registerDolby(this);
        enableAudioEffect(mGlobalDolbyEffectOn);
        lastEffectOn = mGlobalDolbyEffectOn;
        // May return false if the guard rejects the mode; the effect then keeps the category set
        // by createDolbyMobile.
        changedolbymode(mLastPresetCategory);
        setAsForegroundService();

    }

    @Override
    public void onDestroy() {
        // Disable and release run inside try so that a failure here still lets the remaining
        // teardown run.
        Log.i("DMService", "DolbyMobileAudioEffectService.onDestroy()");
        // Disable and release the audio effect instance.
        synchronized (mLockDolbyContext) {
            try {
                mDolbyMobile.setEnabled(false);
                mDolbyMobile.release();
            } catch (Exception e) {
               Log.e("DolbyMobileAudioEffectService", "onDestroy() failed.");
            }
        }

        // Empty the client list.
        synchronized(mLockCallbacks) {
            // Unregisters every client so no further callbacks are delivered.
            mCallbacks.kill();
        }

        // Clear all messages.
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(2001);

        Toast.makeText(this, R.string.remote_service_stopped, Toast.LENGTH_SHORT).show();
        unregisterReceiver(intentReceiver_);

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1357);
        // Removes the foreground notification with id 1 set by setAsForegroundService.
        stopForeground(true);
    }

    /************************************************************************************/
    /* Dolby Mobile Native Audio Effect control                                         */
    /************************************************************************************/
    @Override
    public int onStartCommand(Intent callerIntent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it is killed; the intent is
        // not used.
        Log.i("DMService", "DolbyMobileAudioEffectService.onStartCommand()");

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only a bind whose action equals the interface class name receives the binder; any other
        // action gets null and no connection.
        Log.i("DMService", "DolbyMobileAudioEffectService.onBind()");
        // Return the interface
        if (IDolbyMobileSystemInterface.class.getName().equals(intent.getAction())) {
            return mBinder;
        } else {
            Log.e("DMService", "/DolbyMobileAudioEffectService.onBind() - return null");
            return null;
        }
    }

    /**
     * With a caller intent, the session id and content type are read from AudioEffect extras, and
     * any unknown type maps to MUSIC. The package name is only logged. onCreate passes null, so
     * session 0 and MUSIC are used.
     */
    private void createDolbyMobile(Intent callerIntent) {
        Log.i("DMService", "createDolbyMobile()");
        int audioSessionId = 0;
        DolbyMobilePreset.Category intentMediaContentType = DolbyMobilePreset.Category.MUSIC;
        if (callerIntent != null) {
            Log.i("DMService", "(callerIntent != null)");
            Bundle intentExtras = callerIntent.getExtras();
            if (intentExtras != null) {
                if (intentExtras.containsKey(AudioEffect.EXTRA_AUDIO_SESSION)) {
                    audioSessionId = intentExtras.getInt(AudioEffect.EXTRA_AUDIO_SESSION);
                    Log.i("DMService", "AudioEffect.EXTRA_AUDIO_SESSION = " + audioSessionId);
                }

                if (intentExtras.containsKey(AudioEffect.EXTRA_PACKAGE_NAME)) {
                    String audioSessionPkgName = intentExtras.getString(AudioEffect.EXTRA_PACKAGE_NAME);
                    Log.i("DMService", "AudioEffect.EXTRA_PACKAGE_NAME = " + audioSessionPkgName);
                }

                if (intentExtras.containsKey(AudioEffect.EXTRA_CONTENT_TYPE)) {
                    final int callerMediaContentType = intentExtras.getInt(AudioEffect.EXTRA_CONTENT_TYPE);
                    switch (callerMediaContentType) {
                      case AudioEffect.CONTENT_TYPE_MUSIC:
                          intentMediaContentType = DolbyMobilePreset.Category.MUSIC;
                          break;

                      case AudioEffect.CONTENT_TYPE_MOVIE:
                          intentMediaContentType = DolbyMobilePreset.Category.MOVIE;
                          break;

                      case AudioEffect.CONTENT_TYPE_GAME:
                          intentMediaContentType = DolbyMobilePreset.Category.GAME;
                          break;

                      case AudioEffect.CONTENT_TYPE_VOICE:
                          intentMediaContentType = DolbyMobilePreset.Category.VOICE;
                          break;

                      default:
                          Log.i("DolbyMobileSystemInterface", "dolby.media.extra.AUDIO_CATEGORY = UNKNOWN (setting as MUSIC)");
                          break;
                    }
                    Log.i("DMService", "DolbyMobilePreset.Category = " + intentMediaContentType.toString());
                }
            }
        }

        // Create the audio effect instance
        try {
            synchronized (mLockDolbyContext) {
                // Sets up the effect under the lock: create it, set the category (which loads the
                // preset array), clear bypass, disable, publish properties, and apply the first
                // preset if one exists. The broadcast baselines are then reset to match this
                // state.
                mDolbyMobile = new DolbyMobileSystem(audioSessionId);
                setAudioEffectPresetCategory(intentMediaContentType.toInt());
                mDolbyMobile.setBypass(false);
                enableAudioEffect(mEffectOnOnStartup);
                setSystemProperties();
                if (mDolbyMobilePresets.length > 0) {
                    mDolbyMobile.applyPreset(mDolbyMobilePresets[0]);
                }
                lastEffectOn     = mEffectOnOnStartup;
                lastPresetCategory = intentMediaContentType.toInt();
                lastPreset         = 0;
            }
        } catch (ClassNotFoundException exp) {
            Log.i("DMService", "DolbyMobile() FAILED! ClassNotFoundException");
        } catch (InstantiationException exp) {
            Log.i("DMService", "DolbyMobile() FAILED! InstantiationException");
        } catch (IllegalAccessException exp) {
            Log.i("DMService", "DolbyMobile() FAILED! IllegalAccessException");
        } catch (NoSuchMethodException exp) {
            Log.i("DMService", "DolbyMobile() FAILED! NoSuchMethodException");
        } catch (InvocationTargetException exp) {
            Log.i("DMService", "DolbyMobile() FAILED! InvocationTargetException");
        }
    }

    /**
     * Publishes two system properties from the current effect state. Enable and bypass changes
     * call this so the properties follow them.
     */
    private void setSystemProperties(){
        Log.i("DMService", "setSystemProperties()");
        setDmStateSystemProperty();
        setDmMsrUpmixerSystemProperty();
    }

    private void setDmStateSystemProperty(){
        Log.i("DMService", "setDmStateSystemProperty()");
        String curDmState="off";
        if (audioEffectEnabled()) {
            curDmState="on";
        }
         // "on" only when audioEffectEnabled returns true; a failed validation also yields "off".
         SystemProperties.set("dolby.dm.state", curDmState);
    }

    private void setDmMsrUpmixerSystemProperty(){
        Log.i("DMService", "setDmMsrUpmixerSystemProperty()");
        // The upmixer property is "on" only when surround is enabled, input matrix is 4, input
        // channels are 17 or 2, and max profile is at least 1. Example: enabled, matrix 4,
        // channels 2, profile 1 gives "on"; channels 6 gives "off".
        int dmMsrMaxProfile=getDmMsrMaxProfile();

        boolean dmMsrEnable=getMobileSurroundEnable();

        int dmInChans = getDmInChans();

        int dmInMatrix = getDmInMatrix();

        // Upmixer is only supported for these input channel configurations
        boolean dmSupportMsrUpmixer = (
                (17==dmInChans )
                |(2==dmInChans )
                );
        String curMsrUpmixerState="off";
        if( dmMsrEnable
            && (4==dmInMatrix)
            && dmSupportMsrUpmixer
            && (1<=dmMsrMaxProfile)
          ) {
            curMsrUpmixerState="on";
        }
        SystemProperties.set("dolby.dm.msrupmixer.state", curMsrUpmixerState);
    }

    /**
     * These four readers call the effect directly with no validation, so they need mDolbyMobile to
     * be non-null.
     */
    private int getDmInChans() {
        return mDolbyMobile.getTdasInChans();
    }

    private boolean getMobileSurroundEnable() {
        return mDolbyMobile.getMsrEnable();
    }

    private int getDmInMatrix(){
        return mDolbyMobile.getTdasInMatrix();
    }

    private int getDmMsrMaxProfile(){
        return mDolbyMobile.getMsrMaxProfile();
    }


    /**
     * Returns false, without asking the effect, when validation and any rebuild fail.
     */
    private boolean audioEffectEnabled(){
        boolean enabled = false;
        if(validateDmEffect()) {
            enabled = mDolbyMobile.getEnabled();
        } else {
            Log.e("DMService", "Dolby Mobile effect is not valid.");
        }
        return enabled;
    }

    /**
     * System properties are republished even when validation fails. Exceptions are logged and
     * never propagate to binder callers.
     */
    private void enableAudioEffect(boolean aEnable) {
        try {
            if(validateDmEffect()) {
                mDolbyMobile.setEnabled(aEnable);
            } else {
                Log.e("DMService", "Dolby Mobile effect is not valid.");
            }
            setSystemProperties();
        } catch (Exception e) {
            Log.e("DolbyMobileAudioEffectService", "enableAudioEffect() failed.");
        }
    }

    /**
     * Validates first; the properties are refreshed whether or not the bypass call was made.
     */
    private void bypassAudioEffect(boolean aBypass) {
        if(validateDmEffect()) {
            mDolbyMobile.setBypass(aBypass);
        } else {
            Log.e("DMService", "Dolby Mobile effect is not valid.");
        }
        setSystemProperties();
    }

    /**
     * Matches by reference identity against the current array, with no validation. It returns -1
     * when the current preset is not the same object as any element, for example after the
     * category changed without a new preset being applied.
     */
    private int currentAudioEffectPreset(){
        DolbyMobilePreset currentDolbyMobilePreset = mDolbyMobile.getCurrentPreset();
        for(int i=0; i<mDolbyMobilePresets.length; i++){
            if(currentDolbyMobilePreset == mDolbyMobilePresets[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Indexes at or beyond the array length are ignored without logging.
     */
    private void selectAudioEffectPreset(int aPreset) {
        if(validateDmEffect()) {
            if(mDolbyMobilePresets.length > aPreset) {
                mDolbyMobile.applyPreset(mDolbyMobilePresets[aPreset]);
            }
        } else {
            Log.e("DMService", "Dolby Mobile effect is not valid.");
        }
    }

    // setAudioEffectPresetCategory: set category (Music/Movie/Game/Voice) (int)
    // getAudioEffectPresetCategory: get category (Music/Movie/Game/Voice) (int)
    private void setAudioEffectPresetCategory(int aCategory) {
        // The category field is assigned before getPresets runs. If either call throws, the error
        // is logged and the fields keep whatever was assigned before the failure.
        try {
            mDolbyMobilePresetCategory = DolbyMobilePreset.Category.FromInt(aCategory);
            mDolbyMobilePresets = mDolbyMobile.getPresets(mDolbyMobilePresetCategory);
        } catch (Exception e) {
            Log.e("DolbyMobileAudioEffectService", "setAudioEffectPresetCategory() failed.");
        }
    }
    /**
     * Reads the cached field rather than asking the effect.
     */
    private int getAudioEffectPresetCategory() {
        return mDolbyMobilePresetCategory.toInt();
    }

    /**
     * Length of the cached array for the current category.
     */
    private int getNumAudioEffectPresets() {
        return mDolbyMobilePresets.length;
    }

    /**
     * Uses a separate lookup so the cached category and array are not touched.
     */
    private int getNumAudioEffectPresets(int aCategory) {
        int length = 0;
        try {
            final DolbyMobilePreset.Category category = DolbyMobilePreset.Category.FromInt(aCategory);
            length = mDolbyMobile.getPresets(category).length;
        } catch (Exception e) {
            Log.e("DolbyMobileAudioEffectService", "getNumAudioEffectPresets() failed.");
        }

        return length;
    }

    /**
     * The lookup reads only the cached array and does not validate the effect.
     */
    private String getAudioEffectPresetName(int aPreset) {
        if(mDolbyMobilePresets.length > aPreset) {
            return mDolbyMobilePresets[aPreset].getDisplayName();
        } else {
            return null;
        }
    }

    /**
     * Returns true when the current instance has control or a rebuild succeeds. It returns false
     * on a failed rebuild or an exception, which callers treat as "not valid".
     */
    private boolean validateDmEffect() {
        boolean ret = false;
        try {
            if( mDolbyMobile != null ) {
                ret = mDolbyMobile.hasControl();
            }
            if (!ret) {
                Log.e("DMService", "Cannot control the DmEffect, trying to recreate...");
                ret = recreateDmEffect();
            }
        } catch (Exception e) {
            Log.e("DolbyMobileAudioEffectService", "validateDmEffect() failed.");
        }

        return ret;
    }

    /**
     * Releases the old instance and creates a new one on session 0, then restores the last
     * broadcast state: no bypass, the last enabled value, the last category, then the last preset
     * index. It returns true only if every step completes.
     */
    private boolean recreateDmEffect() {
        boolean ret = false;
        // Create the audio effect instance again and restore the last known state
        try {
            if( mDolbyMobile != null ) {
                mDolbyMobile.release();
            }

            mDolbyMobile = new DolbyMobileSystem(0);

            Log.i("DMService", "recreateDmEffect(): lastEffectOn = " + lastEffectOn);
            mDolbyMobile.setBypass(false);
            // enableAudioEffect validates again, so the new instance is checked for control before
            // it is enabled.
            enableAudioEffect(lastEffectOn);
            setAudioEffectPresetCategory(lastPresetCategory);
            // lastPreset indexes the array just loaded for lastPresetCategory.
            mDolbyMobile.applyPreset(mDolbyMobilePresets[lastPreset]);
            ret = true;
        } catch (Exception e) {
            Log.e("DMService", "Exception in recreateDmEffect.");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the persisted field, not the effect's enabled state.
     */
    private boolean getGlobalDolbyEffectOn() {
        return mGlobalDolbyEffectOn;
    }

    /**
     * Turning the switch on only shows the notification if a headset is in and media is playing,
     * because popDolbyNotification checks both.
     */
    private void setGlobalDolbyEffectOn(boolean on) {
        mGlobalDolbyEffectOn = on;
        saveDolbySharedPreferences("dolby_effect_on", on);

        // Dolby Mobile notification
        if (on) {
            popDolbyNotification();
        } else {
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1357);
        }
    }

    private int getGlobalAudioEffectPreset() {
        return mGlobalAudioEffectPreset;
    }

    /**
     * Stored under the headset key because changedolbymode uses this preset only on the headset
     * path.
     */
    private void setGlobalAudioEffectPreset(int preset) {
        mGlobalAudioEffectPreset = preset;
        saveDolbySharedPreferences("audio_headset_preset", preset);
    }

    private boolean getGlobalAudioEffectHeadsetByPass() {
        return mGlobalAudioHeadsetByPass;
    }

    private void setGlobalAudioEffectHeadsetByPass(boolean byPass) {
        mGlobalAudioHeadsetByPass = byPass;
        saveDolbySharedPreferences("audio_headset_bypass", byPass);
    }

    private boolean getGlobalAudioEffectSpeakerByPass() {
        return mGlobalAudioSpeakerByPass;
    }

    private void setGlobalAudioEffectSpeakerByPass(boolean byPass) {
        mGlobalAudioSpeakerByPass = byPass;
        saveDolbySharedPreferences("audio_speaker_bypass", byPass);
    }

    private int getGlobalVideoEffectPreset() {
        return mGlobalVideoEffectPreset;
    }

    private void setGlobalVideoEffectPreset(int preset) {
        mGlobalVideoEffectPreset = preset;
        saveDolbySharedPreferences("video_headset_preset", preset);
    }

    private boolean getGlobalVideoEffectHeadsetByPass() {
        return mGlobalVideoHeadsetByPass;
    }

    private void setGlobalVideoEffectHeadsetByPass(boolean byPass) {
        mGlobalVideoHeadsetByPass = byPass;
        saveDolbySharedPreferences("video_headset_bypass", byPass);
    }

    private boolean getGlobalVideoEffectSpeakerByPass() {
        return mGlobalVideoSpeakerByPass;
    }

    private void setGlobalVideoEffectSpeakerByPass(boolean byPass) {
        mGlobalVideoSpeakerByPass = byPass;
        saveDolbySharedPreferences("video_speaker_bypass", byPass);
    }

    /**
     * Called only after a mode has been applied, so onCreate replays the last mode that passed the
     * guard.
     */
    private void setLastPresetCategory(int category) {
        mLastPresetCategory = category;
        saveDolbySharedPreferences("last_preset_category", category);
    }

    /**
     * commit writes synchronously. While preferences are not loaded, the value stays only in
     * memory.
     */
    private void saveDolbySharedPreferences(String key, int value) {
        if (mDolbySharedPreferences != null) {
            final SharedPreferences.Editor edit = mDolbySharedPreferences.edit();
            try {
                edit.putInt(key, value);
                edit.commit();
            } catch (Exception e) {
                Log.e("DolbyMobileAudioEffectService", "UnsupportedOperationException.");
            }
        }
    }

    /**
     * Boolean variant; same null check and commit behaviour as the int version.
     */
    private void saveDolbySharedPreferences(String key, boolean value) {
        if (mDolbySharedPreferences != null) {
            final SharedPreferences.Editor edit = mDolbySharedPreferences.edit();
            try {
                edit.putBoolean(key, value);
                edit.commit();
            } catch (Exception e) {
                Log.e("DolbyMobileAudioEffectService", "UnsupportedOperationException.");
            }
        }
    }

    /**
     * Missing keys fall back to effect on, presets 0, no bypass and category 0. An exception stops
     * loading at that key and keeps earlier values.
     */
    private void loadGlobalParameters() {
        mDolbySharedPreferences = getSharedPreferences("GlobalDolbyEffect", Context.MODE_PRIVATE);

        if (mDolbySharedPreferences != null) {
            try {
                mGlobalDolbyEffectOn = mDolbySharedPreferences.getBoolean("dolby_effect_on", true);

                mGlobalAudioEffectPreset = mDolbySharedPreferences.getInt("audio_headset_preset", 0);
                mGlobalAudioHeadsetByPass = mDolbySharedPreferences.getBoolean("audio_headset_bypass", false);
                mGlobalAudioSpeakerByPass = mDolbySharedPreferences.getBoolean("audio_speaker_bypass", false);

                mGlobalVideoEffectPreset = mDolbySharedPreferences.getInt("video_headset_preset", 0);
                mGlobalVideoHeadsetByPass = mDolbySharedPreferences.getBoolean("video_headset_bypass", false);
                mGlobalVideoSpeakerByPass = mDolbySharedPreferences.getBoolean("video_speaker_bypass", false);

                mLastPresetCategory = mDolbySharedPreferences.getInt("last_preset_category", 0);
            } catch (Exception e) {
                Log.e("DolbyMobileAudioEffectService", "Load global parameters failed.");
            }
        }
    }

    /**
     * Walks the parser events and adds the first attribute value of each blockpackage start tag. A
     * parse error keeps the entries read so far, and the parser is closed in every case.
     */
    private void loadBlackList() {
        XmlResourceParser xml = getResources().getXml(R.xml.blacklist);
        try {
            while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlPullParser.START_TAG) {
                    if (xml.getName().equals("blockpackage")) {
                        mBlackList.add(xml.getAttributeValue(0));
                    }
                }

                xml.next();
            }
        } catch (Exception e) {
            Log.e("DolbyMobileAudioEffectService", "loadBlackList() failde.");
        } finally {
            xml.close();
        }
    }

    /**
     * True if any foreground or visible process has a blacklisted name. A null process list counts
     * as no match.
     */
    private boolean isNeedFiltered() {
        List<RunningAppProcessInfo> procInfos
          = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (procInfos != null) {
            for (final RunningAppProcessInfo procInfo : procInfos) {
                if ((RunningAppProcessInfo.IMPORTANCE_FOREGROUND == procInfo.importance
                        || RunningAppProcessInfo.IMPORTANCE_VISIBLE == procInfo.importance)
                        && mBlackList.contains(procInfo.processName)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * True only when the named wallpaper process is visible and one of the two named launcher
     * processes is in the foreground in the same snapshot.
     */
    private boolean isWeatherPaper() {
        boolean hasWeather = false;
        boolean hasLauncher = false;
        List<RunningAppProcessInfo> procInfos
          = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (procInfos != null) {
            for (final RunningAppProcessInfo procInfo : procInfos) {
                if (RunningAppProcessInfo.IMPORTANCE_VISIBLE == procInfo.importance
                        && procInfo.processName.equals("com.huawei.android.WeatherWallpaper")) {
                    hasWeather = true;
                }

                if (RunningAppProcessInfo.IMPORTANCE_FOREGROUND == procInfo.importance
                        && (procInfo.processName.equals("com.huawei.android.launcher")
                                || procInfo.processName.equals("com.android.launcher2"))) {
                    hasLauncher = true;
                }
            }

            if (hasWeather && hasLauncher) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses id 1 with an empty notification, separate from the status notification id 1357, so
     * cancelling one does not affect the other.
     */
    private void setAsForegroundService() {
        startForeground(1, new Notification.Builder(this).build());
    }

}
