/*
 * Builds the debugger's about screen. It inflates a layout and fills its text views with the
 * plugin name and version, a build time, the Cordova and CLI versions and the package name. It
 * also adds one row per installed plugin and wires three links that open external pages through
 * moveTo. The build time is read by reflection from the host app's BuildConfig, so the screen
 * still renders when that field is missing. mRootView is assigned first in onCreateView, and
 * setPluginViews relies on it.
 */
package mobi.evvanix.plugins.debugger.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.EvvanixDebuggerPlugin;
import mobi.evvanix.plugins.debugger.manager.PluginManager;
import mobi.evvanix.plugins.debugger.model.Plugin;
import org.apache.cordova.CordovaWebView;

public class DebuggerInformationFragment extends BaseFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.monacad_fragment_debugger_info, null);
        // A missing BuildConfig class or TIMESTAMP field yields 0, which formats as the epoch
        // instant.
        long buildTime = getBuildTime();
        setHasOptionsMenu(true);

        setText(mRootView, R.id.monacad_about_debugger_title,
                getActivity().getString(R.string.evvanix_debugger_plugin_name));
        setText(mRootView, R.id.monacad_about_debugger_version,
                EvvanixDebuggerPlugin.getVersion(getApplicationContext()));
        // The SHORT date and time styles follow the device locale, so the same timestamp renders
        // differently from one locale to another.
        setText(mRootView, R.id.monacad_about_debugger_build_date,
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new Date(buildTime)));
        setText(mRootView, R.id.monacad_about_debugger_cordova_version,
                CordovaWebView.CORDOVA_VERSION);
        setText(mRootView, R.id.monacad_about_debugger_cordova_cli_version,
                getActivity().getString(R.string.monacad_cordova_cli_version));
        setText(mRootView, R.id.monacad_about_debugger_package_name,
                getActivity().getPackageName());
        // Must run after mRootView is assigned, since setPluginViews looks up the plugin container
        // in it.
        setPluginViews();


        setOnClickListener(mRootView, R.id.monacad_about_debugger_rating, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the store listing for this app's own package; with no app able to handle
                // the market scheme, moveTo does nothing.
                String uriString = "market://details?id=" + getActivity().getPackageName();
                moveTo(uriString);
            }
        });

        setOnClickListener(mRootView, R.id.monacad_about_debugger_twitter, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Link targets come from string resources and go through moveTo, so on a device
                // with no matching app the tap has no effect.
                moveTo(getString(R.string.monacad_url_twitter_site));
            }
        });

        setOnClickListener(mRootView, R.id.monacad_about_debugger_facebook, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveTo(getString(R.string.monacad_url_facebook_site));
            }
        });

        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPackageToast != null) {
            mPackageToast.cancel();
        }
    }

    private void moveTo(String uriString) {
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // An unhandled URI throws ActivityNotFoundException, which is caught so the tap does nothing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts the found view to TextView; an id that is absent from the given view causes a
     * NullPointerException.
     */
    private void setText(View rootView, int id, String text) {
        ((TextView) rootView.findViewById(id)).setText(text);
    }

    private void setOnClickListener(View rootView, int id, View.OnClickListener listener) {
        rootView.findViewById(id).setOnClickListener(listener);
    }

    private long getBuildTime() {

        long buildTime = 0;
        Class<?> cls = null;
        // Looks up the BuildConfig of the host app's package, so the field must exist in the app
        // that embeds the plugin.
        String clsName = getApplicationContext().getPackageName() + ".BuildConfig";

        try {
            cls = Class.forName(clsName);
            Field fld = cls.getField("TIMESTAMP");
            // getLong with a null receiver reads a static field. Any failure, including a
            // non-static or non-numeric field, is caught and leaves buildTime at 0.
            buildTime = fld.getLong(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildTime;
    }

    private void setPluginViews() {
        LinearLayout pluginLayout = mRootView
                .findViewById(R.id.monacad_about_debugger_plugins);
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        for (Plugin p : new PluginManager(getActivity()).getPlugins()) {
            // Each row is inflated without a parent, and it gets explicit layout parameters when
            // it is added below.
            View info = layoutInflater.inflate(R.layout.monacad_adapter_debugger_plugin, null);
            setText(info, R.id.monacad_about_debuggger_plugin_name, p.getName());
            setText(info, R.id.monacad_about_debuggger_plugin_version, p.getVersion());
            // Converts the row height from 70 dp to pixels: at density 2.0 each row is 140 pixels
            // tall, and at 1.5 it is 105.
            float density = getResources().getDisplayMetrics().density;
            pluginLayout.addView(info, new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, (int) (70 * density)));
        }
    }

    private Toast mPackageToast;
    private ViewGroup mRootView;
}
