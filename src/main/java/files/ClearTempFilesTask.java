/*
 * Deletes cacheDir/uri_temp, where ResolveContentUriTask puts its copies, and answers true through
 * SafeResult, or IO_EXCEPTION when something throws. delete recurses so that each folder's
 * children go before the folder itself.
 */
package files;

import android.content.Context;

import java.io.File;

/** Empties the folder ResolveContentUriTask copies into and answers true. */
public final class ClearTempFilesTask implements Runnable {

    private final Context context;
    private final SafeResult result;

    public ClearTempFilesTask(Context context, SafeResult result) {
        this.context = context;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            delete(new File(context.getCacheDir(), "uri_temp"));
            result.success(true);
        } catch (Exception e) {
            result.error("IO_EXCEPTION", e.getMessage(), null);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which then only reaches the
        // delete below.
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
