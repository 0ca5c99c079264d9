// Stand-in for the app's compatibility base activity: a plain Activity.
package compat;

import android.app.Activity;

public class BaseActivity extends Activity {
}
