/*
 * Declares the one operation its subclasses add to BaseFileManager: listing local files as
 * PathItem entries.
 */
package mobi.evvanix.plugins.debugger.file;

import android.content.Context;

import java.util.List;

import mobi.evvanix.plugins.debugger.model.PathItem;

public abstract class HashedFileManager extends BaseFileManager {

    public HashedFileManager(Context context) {
        super(context);
    }

    public abstract List<PathItem> getLocalFileList();
}
