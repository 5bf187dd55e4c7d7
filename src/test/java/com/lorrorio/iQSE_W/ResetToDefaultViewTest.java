/*
 * Tests the reset-to-defaults screen. open moves the module's image away from the defaults and
 * opens the screen through Screens.open. Yes must write the defaults, compared against the image
 * of a freshly built ModuleStandIn. No must leave both the module's image and the app's values as
 * they were read on connecting.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.ModuleStandIn;

@RunWith(RobolectricTestRunner.class)
public class ResetToDefaultViewTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.close();
    }

    /** Connects to a module set up away from the defaults and opens the reset screen. */
    private ResetToDefaultView open() throws Exception {
        phone = Phone.launch();
        byte[] image = phone.module.image;
        image[1] |= (byte) 0x80;                   // bypass on
        image[5] = 2;                              // PPR
        // Big-endian period 0x2EE0 = 12000, and 30000000 / 12000 = 2500 rpm.
        image[7] = 0x2E; image[8] = (byte) 0xE0;   // first RPM 2500
        // Period 0x09C4 = 2500, and 30000000 / 2500 = 12000 rpm.
        image[9] = 0x09; image[10] = (byte) 0xC4;  // last RPM 12000
        for (int i = 25; i < 45; i++) image[i] = 70;
        return Screens.open(phone, R.id.ResetImage, ResetToDefaultView.class);
    }

    @Test
    public void yesWritesTheDefaultsToTheModule() throws Exception {
        ResetToDefaultView reset = open();
        Phone.tap(reset.findViewById(R.id.Reset_YES));
        assertTrue(reset.isFinishing());
        byte[] image = phone.module.image;
        byte[] fresh = new ModuleStandIn(Phone.MODULE_HOST).image;
        // Waits for the PPR byte to return to 0 as a sign that the reset write has arrived.
        phone.runUntil(() -> image[5] == 0, 10000);
        assertEquals(0, image[1] & 0x80);
        // The comparison covers bytes 2..5 and 7..74. Byte 1 is checked only for the bypass bit
        // above, and bytes 75 on hold the date set by Screens.open.
        assertArrayEquals(Arrays.copyOfRange(fresh, 2, 6), Arrays.copyOfRange(image, 2, 6));
        assertArrayEquals(Arrays.copyOfRange(fresh, 7, 75), Arrays.copyOfRange(image, 7, 75));
    }

    @Test
    public void noChangesNothing() throws Exception {
        ResetToDefaultView reset = open();
        // The copy is taken before the tap, so any later write to the image would show up as a
        // difference.
        byte[] before = phone.module.image.clone();
        Phone.tap(reset.findViewById(R.id.Reset_NO));
        assertTrue(reset.isFinishing());
        phone.run(2000);
        assertArrayEquals(before, phone.module.image);
        // V keeps the PPR and first RPM read from the module on connecting.
        assertEquals(2, V.PPR);
        assertEquals(2500, V.MinRPM);
    }
}
