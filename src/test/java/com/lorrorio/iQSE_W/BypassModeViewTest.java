/*
 * Checks the bypass screen, which is opened from the main screen's bypass image. Its switch image
 * starts on the off drawable, a tap on the switch turns it to the on drawable, and the module's
 * byte 1 must then gain its 0x80 bit.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BypassModeViewTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.close();
    }

    /**
     * Robolectric records which drawable resource a background was created from, so the test
     * compares resource ids rather than bitmaps.
     */
    private static int shown(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void bypassTurnedOnReachesTheModule() throws Exception {
        phone = Phone.launch();
        BypassModeView bypass = Screens.open(phone, R.id.BypassImage, BypassModeView.class);
        View image = bypass.findViewById(R.id.BypassSwitchImage);
        assertEquals(R.drawable.bypass_off, shown(image));

        Phone.tap(bypass.findViewById(R.id.BypassSwitch));
        assertEquals(R.drawable.bypass_on, shown(image));
        // The tap only changes the screen at once; reaching the module takes the app's UDP loop,
        // so the bit is polled for up to 10 s.
        phone.runUntil(() -> (phone.module.image[1] & 0x80) != 0, 10000);
    }
}
