/*
 * Streams the content behind uri in 8 KiB blocks into cacheDir/uri_temp, the folder
 * ClearTempFilesTask empties, and answers the copy's absolute path through SafeResult. Any
 * failure, from opening the stream to writing the copy, is answered as IO_EXCEPTION with the
 * exception's message.
 */
package files;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a content URI into the app's temporary folder under its file name and answers the path. */
public final class ResolveContentUriTask implements Runnable {

    private final Context context;
    private final SafeResult result;
    private final Uri uri;
    private final String fileName;

    public ResolveContentUriTask(Context context, SafeResult result, Uri uri, String fileName) {
        this.context = context;
        this.result = result;
        this.uri = uri;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        File dir = new File(context.getCacheDir(), "uri_temp");
        // Without a name, the copy is called file_ followed by the current milliseconds; an
        // existing file with the same name is overwritten.
        File file = new File(dir, fileName != null ? fileName : "file_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            // isDirectory is checked first because mkdirs also returns false when the folder
            // already exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The output is closed before the path is answered, so the copy is complete when the
            // caller reads it.
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            result.success(file.getAbsolutePath());
        } catch (Exception e) {
            result.error("IO_EXCEPTION", e.getMessage(), null);
        }
    }
}
