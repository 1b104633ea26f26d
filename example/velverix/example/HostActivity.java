package velverix.example;

import android.app.Activity;

/**
 * The host app's launcher activity: what a notification click opens when it leads to the app.
 */
public class HostActivity extends Activity {
}
