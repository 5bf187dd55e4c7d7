package com.lorrorio.iQSE_W;

import android.app.Activity;

/** Opens the settings screens as a user would. */
final class Screens {
    private Screens() {
    }

    /** Connects to the module, dated and with its engine running, and opens the screen that
     * this menu item starts. */
    static <T extends Activity> T open(Phone phone, int item, Class<T> screen) throws Exception {
        // A dated module: the app writes no date code first. With the engine running, connect()
        // returns once the app polls live data (V keeps the speed from an earlier test, so it is
        // cleared).
        for (int i = 75; i <= 80; i++) phone.module.image[i] = 1;
        phone.module.engineRpm = 4000;
        V.CurrRPM = 0;
        phone.connect();
        Phone.tap(phone.main.findViewById(item));
        return phone.open(screen);
    }
}
