package mobi.evvanix.plugins.debugger.fragment;

import android.app.Fragment;
import android.content.Context;

/**
 * Base class for the debugger's fragments
 */
public class BaseFragment extends Fragment {


    /**
     * Valid only while attached to an activity; getActivity() is null otherwise and this throws.
     */
    protected Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }
}
