/*
 * Console log adapter whose source labels come from a CloudFileManager, built from a project id
 * and the application context.
 */
package mobi.evvanix.plugins.debugger.adapter;

import android.content.Context;
import android.webkit.ConsoleMessage;

import java.util.List;

import mobi.evvanix.plugins.debugger.file.CloudFileManager;

public class ConsoleCloudLogAdapter extends ConsoleBaseLogAdapter {
    public ConsoleCloudLogAdapter(Context context, String projectId, List<ConsoleMessage> objects) {
        super(context, 0, objects);
        mFileManager = new CloudFileManager(projectId, context.getApplicationContext());
    }
}
