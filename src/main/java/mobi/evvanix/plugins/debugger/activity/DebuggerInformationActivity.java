/*
 * Shows the debugger information screen: it sets the layout, adds a toolbar whose back arrow
 * finishes the activity, and places a DebuggerInformationFragment in the container.
 */
package mobi.evvanix.plugins.debugger.activity;

import android.os.Bundle;
import android.view.View;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.fragment.DebuggerInformationFragment;

public class DebuggerInformationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monacad_activity_debugger_information);

        initToolbar(R.id.monacad_debugger_information_toolbar, R.string.monacad_evvanix,
                R.drawable.monacad_ic_arrow_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes only this screen, returning to the activity that started it.
                        finish();
                    }
                });

        // Added only on a fresh start; after recreation the fragment manager restores its own copy.
        if (savedInstanceState == null) {
            DebuggerInformationFragment fragment = new DebuggerInformationFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.monacad_debugger_information_container, fragment)
                    .commit();
        }
    }
}
