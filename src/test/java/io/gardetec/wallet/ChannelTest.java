package io.gardetec.wallet;

import static org.junit.Assert.assertEquals;

import io.gardetec.wallet.services.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** The channel jobs that MainActivity answers by itself. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void checkPermissionRepliesWhetherTheAppMayDrawOverlays() {
        assertEquals(false, Device.call(activity, "CHECK_PERMISSION", null));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, Device.call(activity, "CHECK_PERMISSION", null));
    }
}
