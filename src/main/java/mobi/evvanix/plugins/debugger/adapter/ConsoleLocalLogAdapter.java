/*
 * Console log adapter whose source labels come from a LocalFileManager, built from a www path, an
 * embedded API host and the given context.
 */
package mobi.evvanix.plugins.debugger.adapter;

import android.content.Context;
import android.webkit.ConsoleMessage;

import java.util.List;

import mobi.evvanix.plugins.debugger.file.LocalFileManager;

public class ConsoleLocalLogAdapter extends ConsoleBaseLogAdapter {
    public ConsoleLocalLogAdapter(Context context, String wwwPath, String embeddedApiHost,  List<ConsoleMessage> objects) {
        super(context, 0, objects);
        mFileManager = new LocalFileManager(wwwPath, embeddedApiHost, context);
    }
}
