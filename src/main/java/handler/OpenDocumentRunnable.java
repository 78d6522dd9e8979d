/*
 * Opens the content URI with the given MIME type in whatever app handles ACTION_VIEW, launched
 * from the activity that AudioMethodHandler holds. It answers null on launch, or NO_ACTIVITY or
 * NO_APP_FOUND. The activity is read when the runnable runs, so an activity gone since it was
 * posted gives NO_ACTIVITY.
 */
package handler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.MethodChannel;

/** Opens a viewer for the document through the plugin's activity; runs on the main thread. */
final class OpenDocumentRunnable implements Runnable {

    private final AudioMethodHandler handler;
    private final String type;
    private final Uri contentUri;
    private final MethodChannel.Result result;

    OpenDocumentRunnable(AudioMethodHandler handler, String type, Uri contentUri, MethodChannel.Result result) {
        this.handler = handler;
        this.type = type;
        this.contentUri = contentUri;
        this.result = result;
    }

    @Override
    public void run() {
        Activity activity = handler.activity;
        if (activity == null) {
            result.error("NO_ACTIVITY", "No activity to open the document from", null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, type);
        // Grants the launched viewer read access to this content URI, which it could not otherwise
        // open.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            result.success(null);
        } catch (ActivityNotFoundException e) {
            result.error("NO_APP_FOUND", "No app can open this document", e.getMessage());
        }
    }
}
