/*
 * Lets MainActivity hand off Back. While the host fragment's child back stack has entries, one
 * entry is popped and the press is consumed. With an empty stack it returns false, so the activity
 * handles Back itself.
 */
package callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * What MainActivity asks the fragment that it shows: Back goes back one level of the host
 * fragment's own back stack before it leaves the activity.
 */
public class MainActivityCallback {
    public final MainActivity activity;
    public final Fragment hostFragment;

    public MainActivityCallback(MainActivity activity, Fragment hostFragment) {
        this.activity = activity;
        this.hostFragment = hostFragment;
    }

    /**
     * Returns true when Back was used up here.
     */
    public boolean onBackPressed() {
        FragmentManager childManager = this.hostFragment.getChildFragmentManager();
        if (childManager.getBackStackEntryCount() > 0) {
            // The pop is queued, not run at once.
            childManager.popBackStack();
            return true;
        }
        return false;
    }
}
