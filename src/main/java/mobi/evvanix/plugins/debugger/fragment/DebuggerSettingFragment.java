/*
 * Builds the debugger's settings screen. It has two buttons that, after a confirmation dialog,
 * wipe either the app's stored project files or the WebView's web storage. It also has a set of
 * toggles that read and write flags through DebuggerConfig, and a disk usage readout. The disk
 * size is computed on a background task when the view is created and shown in kilobytes or
 * megabytes. The file wipe runs on another background task and then resets that readout to zero.
 * Both tasks check isAdded before touching the view, because they can finish after the fragment is
 * gone.
 */
package mobi.evvanix.plugins.debugger.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.DebuggerConfig;
import mobi.evvanix.plugins.debugger.dialog.AlertDialogFragment;
import mobi.evvanix.plugins.debugger.file.BaseFileManager;
import mobi.evvanix.plugins.debugger.file.CacheFileManager;
import mobi.evvanix.plugins.debugger.storage.EspManager;
import mobi.evvanix.plugins.debugger.util.MyAsyncTask;
import mobi.evvanix.plugins.debugger.view.TextToggleView;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;

public class DebuggerSettingFragment extends BaseFragment {
    /**
     * Divisors for the disk usage readout. MEGA_BYTE is also the threshold at which
     * calcDirSizeAsync switches from kilobytes to megabytes.
     */
    private static final int KILO_BYTE = 1024;
    private static final int MEGA_BYTE = 1024 * 1024;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the view is not attached to container here; the fragment
        // manager attaches the returned view.
        final View view = inflater.inflate(R.layout.monacad_fragment_option, null);
        
        setHasOptionsMenu(true);

        // The file wipe only starts from the positive button of the confirmation, and cancel just
        // dismisses. The same root view is handed on so the disk readout can be reset when the
        // wipe ends.
        view.findViewById(R.id.monacad_option_delete_files).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setTitle(getString(R.string.monacad_confirm));
                dialog.setMessage(getString(R.string.monacad_delete_files_confirmation));
                dialog.setPositiveButton(getString(R.string.monacad_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The dialog is dismissed before the asynchronous wipe starts. The message
                        // is resolved now, while the fragment is attached, and is shown by the
                        // task when it finishes.
                        deleteFiles(view, getString(R.string.monacad_deleted));
                    }
                });
                dialog.setNegativeButton(getString(R.string.monacad_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                dialog.show(getFragmentManager(), "confirm delete files");
            }
        });

        view.findViewById(R.id.monacad_option_delete_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setTitle(getString(R.string.monacad_confirm));
                dialog.setMessage(getString(R.string.monacad_delete_data_confirmation));
                dialog.setPositiveButton(getString(R.string.monacad_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clears what the system WebView keeps through the JavaScript storage
                        // APIs. Unlike the file wipe, this runs directly on the UI thread and
                        // leaves the disk readout unchanged.
                        WebStorage webStorage = WebStorage.getInstance();
                        webStorage.deleteAllData();
                        dialogInterface.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.monacad_deleted), Toast.LENGTH_SHORT).show();
                    }
                });

                dialog.setNegativeButton(getString(R.string.monacad_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                dialog.show(getFragmentManager(), "confirm delete data");
            }
        });

        setSwitchButtons(view);
        // The size is computed off the UI thread, so opening the screen does not wait for the
        // files to be measured.
        calcDirSizeAsync(view);

        return view;
    }


    private void setSwitchButtons(View view) {
        final TextToggleView allowSleep = view.findViewById(R.id.monacad_option_allow_sleep);
        // Each toggle gets its stored value before its listener is attached, so setting the
        // initial state does not write the value straight back.
        allowSleep.setChecked(DebuggerConfig.canAllowSleep(getApplicationContext()));
        allowSleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the other toggles, this one takes effect at once: the flag is saved and
                // also applied to the current activity window.
                DebuggerConfig.setAllowSleep(getApplicationContext(), isChecked);

                DebuggerConfig.allowSleep(getActivity().getWindow(), isChecked);
            }
        });

        final TextToggleView debugLocalEnable = view.findViewById(R.id.monacad_option_debug_local);
        // This option is hidden and never wired, so its stored value is neither shown nor changed
        // here.
        debugLocalEnable.setVisibility(View.GONE);

        final TextToggleView showMemory = view.findViewById(R.id.monacad_option_show_memory);
        showMemory.setChecked(DebuggerConfig.canShowMemory(getApplicationContext()));
        showMemory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebuggerConfig.setShowMemory(getApplicationContext(), isChecked);
            }
        });

        final TextToggleView showSplashReload = view.findViewById(R.id.monacad_option_show_splash_once);
        showSplashReload.setChecked(DebuggerConfig.canShowSplashReload(getApplicationContext()));
        showSplashReload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebuggerConfig.setShowSplashReload(getApplicationContext(), isChecked);
            }
        });

        final TextToggleView restartIfPaused = view.findViewById(R.id.monacad_option_restart_after_resume);
        restartIfPaused.setChecked(DebuggerConfig.canRestartAfterResume(getApplicationContext()));
        restartIfPaused.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebuggerConfig.setRestartAfterResume(getApplicationContext(), isChecked);
            }
        });

        final TextToggleView restartAfterNetworkRecovery = view.findViewById(R.id.monacad_option_restart_after_network_recovery);
        restartAfterNetworkRecovery.setChecked(DebuggerConfig.canRestartAfterNetworkRecovery(getApplicationContext()));
        restartAfterNetworkRecovery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebuggerConfig.setRestartAfterNetworkRecovery(getApplicationContext(), isChecked);
            }
        });

        final TextToggleView hideDebuggerMenu = view.findViewById(R.id.monacad_option_hide_debugger_menu);
        hideDebuggerMenu.setChecked(DebuggerConfig.canHideDebuggerMenu(getApplicationContext()));
        hideDebuggerMenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebuggerConfig.setHideDebuggerMenu(getApplicationContext(), isChecked);
            }
        });
    }

    /**
     * Writes the number and its unit into two separate text views. Callers pass an already
     * formatted string, such as "1.5" with the kilobyte unit.
     */
    private void setDiskUsage(View view, String size, String unit) {
        final TextView sizeView = view.findViewById(R.id.monacad_option_disk_size);
        final TextView unitView = view.findViewById(R.id.monacad_option_disk_size_unit);

        sizeView.setText(size);
        unitView.setText(unit);
    }

    private void deleteDataForXwalk() {
        try {
            Class.forName("org.crosswalk.engine.XWalkWebViewEngine");
        } catch (ClassNotFoundException e) {
            // Without Crosswalk.
            return;
        }

        // Crosswalk.
        Context context = getApplicationContext();
        File xwalkDir = new File(context.getFilesDir().getParent() + File.separator + "app_xwalkcore");
        deleteDir(xwalkDir);

        BaseFileManager baseFileManager = new BaseFileManager(context);

        try {
            String data = "<html><head><script>localStorage.clear();sessionStorage.clear();</script></head><body></body></html>";
            baseFileManager.saveText("clear_storage.html", data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        CordovaPreferences preferences = new CordovaPreferences();
        preferences.set("webview", "org.crosswalk.engine.XWalkWebViewEngine");

        CordovaWebViewImpl.createEngine(getActivity(), preferences)
                .loadUrl("file://" + context.getFilesDir() + "/projects/clear_storage.html", true);
    }

    private boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children == null) {
                return true;
            }

            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    private void deleteFiles(final View view, final String message) {
        // The context is taken while the fragment is attached, so the deletion still completes
        // when the user leaves the screen before it ends.
        final Context context = getApplicationContext();
        // Runs the three cleanups in order on a background thread. Each one uses only the
        // application context captured above, not the fragment.
        MyAsyncTask<Void, Void, Void> asyncTask = new MyAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                EspManager.clearLocalFiles(context);
                new BaseFileManager(context).clean();
                CacheFileManager.getInstance(context).clean();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs before the isAdded check, so these stored entries are cleared on the UI
                // thread even if the fragment has gone. commit writes synchronously.
                EspManager.getForCloudTime(context).edit().clear().commit();

                // The fragment may have been removed while the task ran; returning here avoids
                // touching a view and resources that are no longer attached.
                if (!isAdded()) {
                    return;
                }

                // The readout is set straight to zero kilobytes instead of measuring the size
                // again after the wipe.
                setDiskUsage(view, "0.0", getString(R.string.monacad_unit_kilo_byte));
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        };

        asyncTask.execute();
    }

    /**
     * Measures the storage of BaseFileManager on a background thread and shows the result once the
     * task ends.
     */
    private void calcDirSizeAsync(final View view) {
        MyAsyncTask<Void, Void, Integer> asyncTask = new MyAsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                BaseFileManager baseFileManager = new BaseFileManager(getApplicationContext());
                return baseFileManager.getSize();
            }

            @Override
            protected void onPostExecute(Integer size) {
                // The view and string resources are used only while the fragment is still
                // attached; otherwise the measured size is dropped.
                if (!isAdded()) {
                    return;
                }

                // Example: 3145728 bytes is at least MEGA_BYTE and shows as 3.0 with the megabyte
                // unit, 1536 bytes shows as 1.5 kilobytes, and 0 shows as 0.0 kilobytes.
                if (size >= MEGA_BYTE) {
                    setDiskUsage(view, formatSize(size, MEGA_BYTE), getString(R.string.monacad_unit_mega_byte));
                } else {
                    setDiskUsage(view, formatSize(size, KILO_BYTE), getString(R.string.monacad_unit_kilo_byte));
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Divides in floating point so fractions survive, then prints exactly one decimal digit using
     * the default half-even rounding of DecimalFormat. For example, 1000 bytes over 1024 is about
     * 0.977 and prints as 1.0. The pattern has no grouping, and the decimal separator follows the
     * default locale.
     */
    private String formatSize(int size, float baseNumberOfBytes) {
        DecimalFormat df = new DecimalFormat();
        df.applyPattern("0");
        df.setMaximumFractionDigits(1);
        df.setMinimumFractionDigits(1);

        String formattedSize = df.format(size / baseNumberOfBytes);

        return formattedSize;
    }
}
