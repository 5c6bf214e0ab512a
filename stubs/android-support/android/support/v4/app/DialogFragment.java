// Stand-in for the Android Support Library class android.support.v4.app.DialogFragment
// (support-v4), which can't be had here; it is the framework's android.app.DialogFragment, so
// show(FragmentManager, String) takes AppCompatActivity.getSupportFragmentManager().
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
