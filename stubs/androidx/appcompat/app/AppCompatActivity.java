package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which no registry here serves. The app's
 * activities call only members of android.app.Activity, so this is a plain subclass of it.
 */
public class AppCompatActivity extends Activity {
}
