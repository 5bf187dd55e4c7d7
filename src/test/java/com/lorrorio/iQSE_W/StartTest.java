package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashShowsTextFillsBarAndOpensMainView() throws Exception {
        new Phone(true);
        ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        Start start = controller.get();
        TextView text = start.findViewById(R.id.StartText);
        assertFalse(V.GetString("T0101").isEmpty());
        assertEquals(V.GetString("T0101"), text.getText().toString());

        ProgressBar bar = start.findViewById(R.id.StartProgressBar);
        Intent next = null;
        int shown = 0;
        for (int i = 0; i < 1000 && next == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            shown = Math.max(shown, bar.getProgress());
            next = shadowOf(start).getNextStartedActivity();
        }
        assertNotNull("MainView was not opened", next);
        assertEquals(MainView.class.getName(), next.getComponent().getClassName());
        assertTrue(shown >= bar.getMax() - 1);
        assertTrue(start.isFinishing());
        assertTrue(V.Permissions);
    }
}
