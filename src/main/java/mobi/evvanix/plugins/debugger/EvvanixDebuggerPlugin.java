package mobi.evvanix.plugins.debugger;

import android.content.Context;
import android.content.pm.PackageManager;

public class EvvanixDebuggerPlugin {

    /**
     * The debugger app's versionName, or "" if the package information cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
