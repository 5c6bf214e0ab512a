// Stand-in for the Android Support Library class android.support.v7.app.AppCompatActivity
// (appcompat-v7), which can't be had here; it hands the work on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Unlike the support library, this returns the framework FragmentManager.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    // MENU goes to the activity's own key handling before the action bar has it.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                && event.dispatch(this, getWindow().getDecorView().getKeyDispatcherState(), this)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
