package files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Names the files behind content URIs; file work runs on the shared executor, one task at a time. */
public final class UriFileHelper {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Context context;

    public UriFileHelper(Context context) {
        this.context = context;
    }

    /** The provider's display name, else the URI's last path segment. */
    public String getFileName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            }
        } catch (RuntimeException e) {
            // Some providers refuse the query; the path still names the file.
        }
        return uri.getLastPathSegment();
    }
}
