// Stand-in for appcompat-v7's AppCompatActivity: the library is served only as an AAR.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
