// Stand-in for the support library's ActionBarActivity, which no registry here serves:
// an Activity whose support action bar is the platform one.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarActivity extends Activity {
	public ActionBar getSupportActionBar() {
		// Gives the platform ActionBar, unlike the support library, which returns its own
		// ActionBar type.
		return getActionBar();
	}
}
