/*
 * Checks, one test per channel method, the replies and side effects of the MainActivity calls that
 * need no order server. These are the overlay permission check and request, the running checks
 * read from ActivityManager, the looping sound with its volume raise and restore, and
 * START_BG_SERVICE refusing a missing userId. Each call goes through Device.call, which returns
 * the reply the Dart side would get.
 */
package io.gardetec.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import io.gardetec.wallet.services.BackgroundService;
import io.gardetec.wallet.services.Device;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** The channel jobs that MainActivity answers by itself. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity and
     * managers taken from it.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    private final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void checkPermissionRepliesWhetherTheAppMayDrawOverlays() {
        // The reply is false until the shadow settings allow overlays.
        assertEquals(false, Device.call(activity, "CHECK_PERMISSION", null));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, Device.call(activity, "CHECK_PERMISSION", null));
    }

    @Test
    public void getPermissionOpensTheOverlaySettingsForThisPackage() {
        Device.call(activity, "GET_PERMISSION", null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        // The settings screen is aimed at this package through a package: URI, and the test
        // expects request code 111.
        assertEquals("package:io.gardetec.wallet", started.intent.getDataString());
        assertEquals(111, started.requestCode);
    }

    @Test
    public void serviceIsRunningRepliesWhetherBackgroundServiceRuns() {
        assertEquals(false, Device.call(activity, "SERVICE_IS_RUNNING", null));
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(activity, BackgroundService.class);
        // The reply follows ActivityManager's list of running services: it turns true once
        // BackgroundService's component is listed.
        shadowOf(activityManager).setServices(List.of(service));
        assertEquals(true, Device.call(activity, "SERVICE_IS_RUNNING", null));
    }

    @Test
    public void appIsRunningRepliesWhetherATaskOfThisAppRuns() {
        assertEquals(false, Device.call(activity, "APP_IS_RUNNING", null));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(activity, MainActivity.class);
        // A task counts when its base activity is MainActivity.
        shadowOf(activityManager).setTasks(List.of(task));
        assertEquals(true, Device.call(activity, "APP_IS_RUNNING", null));
    }

    @Test
    public void playSoundLoopsAtFullVolumeThenStopsAfterAMinute() {
        playSound();
        // In looper time, not real time, after 60 s the player is gone and the volume set before
        // playing is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(activity.getMp());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void stopSoundStopsTheSoundAndPutsTheVolumeBack() {
        playSound();
        Device.call(activity, "STOP_SOUND", null);
        assertNull(activity.getMp());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Played twice: the first player stops, and the volume put back is the one from before both.
        playSound();
        // A second PLAY_SOUND comes while the first sound plays, and the stop must still restore
        // 4, not the maximum set by the first play.
        Device.call(activity, "PLAY_SOUND", null);
        Device.call(activity, "STOP_SOUND", null);
        assertNull(activity.getMp());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void playSound() {
        // setUp(null) readies Picasso and the media info MediaPlayer needs, and returns before it
        // touches any server URL.
        Device.setUp(null);
        // The volume is set apart from the maximum, so the raise to the maximum and the later
        // restore can be told apart.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        Device.call(activity, "PLAY_SOUND", null);
        assertTrue(activity.getMp().isPlaying());
        assertTrue(activity.getMp().isLooping());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void startBgServiceWithoutUserIdRepliesAnErrorAndStartsNothing() {
        Object reply = Device.call(activity, "START_BG_SERVICE", "{\"address\":\"0xab\"}");
        // The reply also serves as the assertion message, so a failure shows what came back.
        assertTrue(reply.toString(), reply.toString().startsWith("error: ") && reply.toString().contains("userId"));
        // The error reply must come without any service start being queued.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }
}
