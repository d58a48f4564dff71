/*
 * Drives the effect service under Robolectric through its binder, broadcasts and public methods,
 * and checks what it leaves behind: system properties, shared preferences, notifications, toasts
 * and callbacks. startService creates the service without a start command, binds it with the
 * interface's action and keeps the controller, service and binder in fields that restartService
 * replaces. Work the service posts to the main looper runs only when a test calls idle, so most
 * checks that follow a callback, broadcast or notification come after it.
 */
package com.android.dolbymobileaudioeffect;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.dolbymobileaudioeffect.DolbyMobileSystem;
import android.media.dolby.IDolbyMobileServiceCallbacks;
import android.media.dolby.IDolbyMobileSystemInterface;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DolbyMobileAudioEffectServiceTest {
    /**
     * The one action onBind answers; start shows that any other action gets a null binder.
     */
    private static final String ACTION = "android.media.dolby.IDolbyMobileSystemInterface";

    /**
     * Broadcasts, system services and preferences all go through this application, so they reach
     * the service created in the same application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<DolbyMobileAudioEffectService> controller;
    private DolbyMobileAudioEffectService service;
    private IDolbyMobileSystemInterface binder;

    /** A client of the binder that records what it hears. */
    private static class Client extends IDolbyMobileServiceCallbacks.Stub {
        /**
         * Kept in arrival order; tests compare whole lists, so a repeated or missing callback
         * fails them.
         */
        final List<String> heard = new ArrayList<String>();

        @Override
        public void onEffectOnChanged(boolean on) {
            heard.add("effect " + on);
        }

        @Override
        public void onPresetChanged(int category, int preset) {
            heard.add("preset " + category + " " + preset);
        }
    }

    private void startService() {
        controller = Robolectric.buildService(DolbyMobileAudioEffectService.class).create();
        service = controller.get();
        // asInterface on a binder from the same process returns the local object, so calls run
        // directly on the test thread without marshalling.
        binder = IDolbyMobileSystemInterface.Stub.asInterface(service.onBind(new Intent(ACTION)));
        // Runs whatever onCreate posted before the first test step.
        idle();
    }

    private void restartService() {
        // Destroying first lets the new instance start from what the old one saved, which
        // globalSettings and modeSwitch rely on.
        controller.destroy();
        startService();
    }

    private Client registerClient() throws Exception {
        Client client = new Client();
        binder.registerCallback(client);
        return client;
    }

    private static void idle() {
        // Runs every message already due without moving the clock; delayed messages need idleFor,
        // as in playbackNotification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        // Robolectric delivers the broadcast through the main looper, so receivers run only in the
        // following idle.
        context.sendBroadcast(intent);
        idle();
    }

    private void plugHeadset(int state) {
        // State 1 means plugged in and 0 unplugged, as the platform's headset broadcast defines.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    private static RunningAppProcessInfo process(String name, int importance) {
        // The pid and package list are left empty; the refusal checks look only at the name and
        // importance.
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 0, null);
        info.importance = importance;
        return info;
    }

    private void setProcesses(RunningAppProcessInfo... processes) {
        // Replaces the whole list; calling it with no arguments clears it.
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(processes));
    }

    private Notification shownNotification() {
        // 1357 is the playback notification's id, apart from the foreground one (id 1); null means
        // it isn't showing.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1357);
    }

    private SharedPreferences preferences() {
        // The preferences file the service writes; the keys read below are dolby_effect_on and
        // last_preset_category.
        return context.getSharedPreferences("GlobalDolbyEffect", Context.MODE_PRIVATE);
    }

    // The system starts the service, which switches the effect on by default, runs in the
    // foreground and stays sticky; only the interface's action binds.
    @Test
    public void start() {
        startService();
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertEquals("on", SystemProperties.get("dolby.dm.state"));
        // The foreground notification uses id 1, so it never clashes with the playback one checked
        // through shownNotification.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(service.onBind(new Intent(ACTION)) instanceof IDolbyMobileSystemInterface);
        assertNull(service.onBind(new Intent("other.action")));
    }

    // Clients hear only real changes, and only while registered.
    @Test
    public void effectOnOff() throws Exception {
        startService();
        Client client = registerClient();
        binder.setEffectOn(false);
        idle();
        assertFalse(binder.getEffectOn());
        assertEquals("off", SystemProperties.get("dolby.dm.state"));
        binder.setEffectOn(true);
        // The second call changes nothing, so heard gets one "effect true", ending as [effect
        // false, effect true].
        binder.setEffectOn(true);
        idle();
        assertTrue(binder.getEffectOn());
        assertEquals("on", SystemProperties.get("dolby.dm.state"));
        assertEquals(Arrays.asList("effect false", "effect true"), client.heard);

        binder.unregisterCallback(client);
        binder.setEffectOn(false);
        idle();
        // Still 2 entries: after unregistering, the switch to off is not reported.
        assertEquals(2, client.heard.size());
    }

    @Test
    public void presets() throws Exception {
        startService();
        Client client = registerClient();
        // Counts the presets of the start category, 0, which modeSwitch and recovery also rely on.
        int count = binder.numPresets();
        assertTrue(count > 1);
        for (int i = 0; i < count; i++) {
            assertNotNull(binder.presetName(i));
        }
        // One past the last index gives null instead of throwing.
        assertNull(binder.presetName(count));

        binder.selectPreset(1);
        idle();
        assertEquals(1, binder.currentPreset());
        // An index equal to count is out of range and ignored: the preset stays 1 and no second
        // callback is sent, so heard is just "preset 0 1".
        binder.selectPreset(count);
        idle();
        assertEquals(1, binder.currentPreset());
        assertEquals(Arrays.asList("preset 0 1"), client.heard);
    }

    // An unknown category is counted as 0 and leaves the current one in place.
    @Test
    public void categories() throws Exception {
        startService();
        int musicCount = binder.numPresets();
        binder.setPresetCategory(1);
        assertEquals(1, binder.getPresetCategory());
        assertEquals(binder.numPresetsPerCategory(1), binder.numPresets());
        // Category 1 (movie) has another preset count than category 0, so numPresets follows the
        // selected category.
        assertNotEquals(musicCount, binder.numPresets());

        // Asking about another category doesn't switch to it.
        assertEquals(musicCount, binder.numPresetsPerCategory(0));
        assertEquals(1, binder.getPresetCategory());
        assertEquals(0, binder.numPresetsPerCategory(9));
        binder.setPresetCategory(9);
        assertEquals(1, binder.getPresetCategory());
        assertEquals(binder.numPresetsPerCategory(1), binder.numPresets());
    }

    // The global settings are kept and read back by the next start.
    @Test
    public void globalSettings() throws Exception {
        startService();
        binder.setGlobalAudioPreset(2);
        binder.setGlobalAudioHeadsetByPass(true);
        binder.setGlobalAudioSpeakerByPass(true);
        binder.setGlobalVideoPreset(1);
        binder.setGlobalVideoHeadsetByPass(true);
        binder.setGlobalVideoSpeakerByPass(true);
        binder.setGlobalEffectOn(false);
        // Read with a default of true, so false proves the value was written at once, before any
        // restart.
        assertFalse(preferences().getBoolean("dolby_effect_on", true));

        restartService();
        assertFalse(binder.getGlobalEffectOn());
        assertEquals(2, binder.getGlobalAudioPreset());
        assertTrue(binder.getGlobalAudioHeadsetByPass());
        assertTrue(binder.getGlobalAudioSpeakerByPass());
        assertEquals(1, binder.getGlobalVideoPreset());
        assertTrue(binder.getGlobalVideoHeadsetByPass());
        assertTrue(binder.getGlobalVideoSpeakerByPass());
        // The stored global switch, off, is applied on start, so the state property is off without
        // any setEffectOn call.
        assertEquals("off", SystemProperties.get("dolby.dm.state"));
    }

    // The mode picks the category, then a preset or the bypass by the output.
    @Test
    public void modeSwitch() throws Exception {
        startService();
        // With no headset plugged, mode 1 gives category 1 and its preset 0.
        assertTrue(service.changedolbymode(1));
        assertEquals(1, binder.getPresetCategory());
        assertEquals(0, binder.currentPreset());
        // The chosen category is saved and, after restart, read back as the start category.
        assertEquals(1, preferences().getInt("last_preset_category", 0));
        restartService();
        assertEquals(1, binder.getPresetCategory());

        plugHeadset(1);
        binder.setGlobalVideoPreset(1);
        assertTrue(service.changedolbymode(1));
        // With a headset in, the mode takes the global video preset, 1.
        assertEquals(1, binder.currentPreset());

        binder.setPresetCategory(0);
        binder.selectPreset(2);
        binder.setGlobalAudioHeadsetByPass(true);
        assertTrue(service.changedolbymode(0));
        // With the audio headset bypass on, the mode keeps the preset chosen by hand, 2.
        assertEquals(2, binder.currentPreset());
        binder.setGlobalAudioHeadsetByPass(false);
        assertTrue(service.changedolbymode(0));
        // With the bypass off, the global audio preset, still 0, replaces it.
        assertEquals(0, binder.currentPreset());
    }

    @Test
    public void modeSwitchRefused() throws Exception {
        startService();
        setProcesses(process("com.android.phone", IMPORTANCE_FOREGROUND));
        // The phone process refuses both modes, whether in front or just visible.
        assertFalse(service.changedolbymode(0));
        setProcesses(process("com.android.phone", IMPORTANCE_VISIBLE));
        assertFalse(service.changedolbymode(1));

        setProcesses(process("com.huawei.android.WeatherWallpaper", IMPORTANCE_VISIBLE),
                process("com.android.launcher2", IMPORTANCE_FOREGROUND));
        // A visible wallpaper process doesn't block a switch, but the launcher in front refuses
        // mode 1 while mode 0 still passes.
        assertFalse(service.changedolbymode(1));
        assertTrue(service.changedolbymode(0));

        setProcesses();
        binder.setEffectOn(false);
        // With no processes listed, the switch still fails while the effect is off.
        assertFalse(service.changedolbymode(0));
    }

    // The notification shows only while a headset is in, media plays, the effect is on and no
    // blacklisted app is in front.
    @Test
    public void playbackNotification() throws Exception {
        startService();
        plugHeadset(1);
        // 1 marks playback starting and 0 stopping; the notification is posted on the looper.
        service.notifydolbystatus(1);
        idle();
        Notification notification = shownNotification();
        assertEquals(context.getString(R.string.dolby_mobile_settings),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.audio_effect),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent carries the current category; -1 tells a missing extra from category
        // 0.
        assertEquals(0, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("dolbycategory", -1));

        service.changedolbymode(1);
        // Advances the clock a second and runs what falls due, so an update posted with a delay of
        // up to a second appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        notification = shownNotification();
        assertEquals(context.getString(R.string.video_effect),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("dolbycategory", -1));

        service.notifydolbystatus(0);
        idle();
        assertNull(shownNotification());
        service.notifydolbystatus(1);
        idle();
        // Headset plugs and the global switch show or hide the notification without another
        // playback call.
        plugHeadset(0);
        assertNull(shownNotification());
        plugHeadset(1);
        assertNotNull(shownNotification());
        binder.setGlobalEffectOn(false);
        assertNull(shownNotification());

        service.notifydolbystatus(0);
        binder.setEffectOn(false);
        service.notifydolbystatus(1);
        idle();
        // Playback starting while the effect is off shows nothing.
        assertNull(shownNotification());
        service.notifydolbystatus(0);
        binder.setEffectOn(true);
        setProcesses(process("com.android.phone", IMPORTANCE_FOREGROUND));
        service.notifydolbystatus(1);
        idle();
        // Playback starting while the phone is in front shows nothing.
        assertNull(shownNotification());
    }

    // The checkstatus command, or any call, makes the effect again with the state that clients were
    // last told.
    @Test
    public void recovery() throws Exception {
        startService();
        binder.selectPreset(1);
        idle();
        // A newer instance on session 0 takes control from the service's instance, by the rule in
        // DolbyMobileSystem.
        DolbyMobileSystem other = new DolbyMobileSystem(0);
        broadcast(new Intent("com.dolby.dm.srvcmd.checkstatus"));
        assertFalse(other.hasControl());
        assertTrue(binder.getEffectOn());
        // The new instance gets back the effect state and preset 1 that clients were last told.
        assertEquals(1, binder.currentPreset());

        other = new DolbyMobileSystem(0);
        // A plain binder call takes control back from the newer instance too.
        assertTrue(binder.getEffectOn());
        assertFalse(other.hasControl());
    }

    @Test
    public void upmixerProperty() throws Exception {
        startService();
        // The start preset, Music, leaves surround off.
        assertEquals("off", SystemProperties.get("dolby.dm.msrupmixer.state"));
        binder.selectPreset(1);
        binder.setEffectByPass(false);
        // Preset 1 of the music category, Music surround, turns surround on, and clearing the
        // bypass publishes it.
        assertEquals("on", SystemProperties.get("dolby.dm.msrupmixer.state"));
    }

    @Test
    public void stop() throws Exception {
        startService();
        Client client = registerClient();
        plugHeadset(1);
        service.notifydolbystatus(1);
        idle();
        assertNotNull(shownNotification());

        controller.destroy();
        // Destroying the service shows a toast and removes the playback notification.
        assertEquals(context.getString(R.string.remote_service_stopped), ShadowToast.getTextOfLatestToast());
        assertNull(shownNotification());
        assertFalse(binder.getEffectOn());
        binder.setEffectOn(false);
        idle();
        // After destroy, binder calls still return, but the effect reads off and no callbacks are
        // sent.
        assertTrue(client.heard.isEmpty());
        plugHeadset(1);
        // A later headset plug no longer brings the notification back.
        assertNull(shownNotification());
    }
}
