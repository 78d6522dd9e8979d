/*
 * Serves a Flutter method channel: it previews documents, reads the last known location, switches
 * audio routing, controls echo cancellation, copies content URIs, clears temporary files and
 * manages audio focus. The constructor builds a UriFileHelper and an AudioFocusHelper. The focus
 * helper's listener sends "onAudioFocusChange" with -1 back over the same channel, on the
 * activity's UI thread. onMethodCall dispatches on the method name; most branches reply at once,
 * but openDocument posts its work to the main looper, and fromUri and clearTemporaryFiles queue
 * tasks on UriFileHelper.executor that reply later through a SafeResult.
 */
package handler;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.melleria.plugin.native_handler.audio_focus.AudioFocusHelper;
import com.melleria.plugin.native_handler.utils.AecEffect;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;

import files.ClearTempFilesTask;
import files.ResolveContentUriTask;
import files.SafeResult;
import files.UriFileHelper;

import app.auth.DeviceHelper;

/**
 * One instance serves one channel and holds its helpers for as long as it lives, so focus
 * callbacks keep reaching Flutter after any call returns.
 */
public final class AudioMethodHandler implements MethodChannel.MethodCallHandler {

    public final Context context;
    public final MethodChannel channel;
    /**
     * The focus-loss listener reads this field each time it fires, so reassigning it changes which
     * activity posts the callback, and it must not be null when focus is lost.
     */
    public Activity activity;

    public final UriFileHelper uriHelper;
    public final AudioFocusHelper audioFocusHelper;
    public final AudioManager audioManager;

    public AudioMethodHandler(Context context, MethodChannel channel, Activity activity) {
        this.context = context;
        this.channel = channel;
        this.activity = activity;

        // The helper's context is later handed to the background tasks created by fromUri and
        // clearTemporaryFiles.
        uriHelper = new UriFileHelper(context);

        audioFocusHelper = new AudioFocusHelper();
        audioFocusHelper.init(context, (focusState, hasFocus) -> {
            // Only losses are forwarded; a focus gain produces no message to Flutter.
            if (!hasFocus) {
                // Tell Flutter that audio focus was lost
                MethodChannel methodChannel = this.channel;
                // The channel comes from the constructor argument, so this guards against a null
                // channel having been passed in.
                if (methodChannel != null) {
                    this.activity.runOnUiThread(() -> {
                        // Flutter receives -1 as the loss signal, the same value requestAudioFocus
                        // and abandonAudioFocus return on failure.
                        methodChannel.invokeMethod("onAudioFocusChange", -1);
                    });
                }
            }
            return null;
        });

        // Cached for getAudioMode; the two switch branches fetch their own manager instead.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each branch must answer result exactly once, either inline or from the runnable or task
        // it hands result to.
        switch (call.method) {
            case "openDocument":
                try {
                    String filePath = call.argument("filePath");
                    // A missing or empty path is rejected before any file-system access.
                    if (filePath == null || filePath.isEmpty()) {
                        result.error("INVALID_ARGUMENT", "File path is required", null);
                        return;
                    }

                    File file = new File(filePath);
                    if (!file.exists()) {
                        result.error("FILE_NOT_FOUND", "File does not exist: " + filePath, null);
                        return;
                    }

                    // Share the file through the app's FileProvider
                    String authority = context.getPackageName() + ".fileProvider";
                    Uri contentUri;
                    try {
                        // getUriForFile throws IllegalArgumentException when the file lies outside
                        // the paths configured for this provider authority, which is reported as
                        // FILE_PROVIDER_ERROR.
                        contentUri = FileProvider.getUriForFile(context, authority, file);
                    } catch (IllegalArgumentException e) {
                        result.error("FILE_PROVIDER_ERROR", "FileProvider error: " + e.getMessage(), e.getMessage());
                        return;
                    }

                    String type;
                    // Takes the text after the last dot, in lower case: "/docs/Report.PDF" gives
                    // "pdf". With no dot, lastIndexOf returns -1, so the whole path is used and
                    // the default type applies.
                    String extension = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
                    switch (extension) {
                        case "doc":
                            type = "application/msword";
                            break;
                        case "ppt":
                            type = "application/vnd.ms-powerpoint";
                            break;
                        case "xls":
                            type = "application/vnd.ms-excel";
                            break;
                        case "docx":
                            type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                            break;
                        case "pptx":
                            type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                            break;
                        case "xlsx":
                            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                            break;
                        case "pdf":
                            type = "application/pdf";
                            break;
                        default:
                            // Unknown extensions get a wildcard type, so whichever app opens them
                            // decides whether it can handle the file.
                            type = "application/*";
                            break;
                    }

                    // Open the document on the main thread
                    // On success the result is answered by the runnable, not by this branch.
                    new Handler(Looper.getMainLooper()).post(new OpenDocumentRunnable(this,type, contentUri, result));
                } catch (Exception e) {
                    // Catches anything thrown before the post, such as lowercasing or Handler
                    // creation; failures inside the runnable are not seen here.
                    result.error("OPEN_DOCUMENT_ERROR", "Failed to preview document", e.getMessage());
                }
                break;
            case "getCurrentLocation":
                try {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // The last known location is read only when the GPS provider is enabled;
                    // otherwise the error is returned without calling DeviceHelper.
                    if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Location location = DeviceHelper.getLastKnownLocation(context);
                        if (location != null) {
                            Map<String, Object> locationData = LocationMap.of(
                                    location.getLatitude(),
                                    location.getLongitude()
                            );
                            // The reply is a map built from the latitude and longitude of that
                            // fix.
                            result.success(locationData);
                        } else {
                            result.error("LOCATION_ERROR", "No last known location available", null);
                        }
                    } else {
                        result.error("LOCATION_ERROR", "GPS provider is not enabled", null);
                    }
                } catch (Exception e) {
                    result.error("CurrentLocation Error", "Failed to get current location", e.getMessage());
                }
                break;
            case "getAudioMode":
                try {
                    // Returns AudioManager's integer mode constant, for example 0 for MODE_NORMAL
                    // or 3 for MODE_IN_COMMUNICATION after switchToSpeaker.
                    result.success(audioManager.getMode());
                } catch (Exception e) {
                    result.error("AUDIO_ERROR", "Failed to get audio mode", e.getMessage());
                }
                break;
            case "switchToDefaultAudio":
                try {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Undoes switchToSpeaker: normal mode with the speakerphone off.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                    result.success(null);
                } catch (Exception e) {
                    result.error("AUDIO_ERROR", "Failed to switch to default audio", e.getMessage());
                }
                break;
            case "switchToSpeaker":
                try {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // The mode is set to communication before the speakerphone is turned on, so
                    // output is routed as for a voice call.
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(true);
                    result.success(null);
                } catch (Exception e) {
                    result.error("AUDIO_ERROR", "Failed to switch to speaker", e.getMessage());
                }
                break;
            case "isAecAvailable":
                try {
                    boolean available = AecEffect.isAvailable();
                    result.success(available);
                } catch (Exception e) {
                    result.error("AEC_ERROR", "Failed to check AEC availability", e.getMessage());
                }
                break;
            case "initVoiceEnhance":
                try {
                    // An argument that is not a map throws ClassCastException, which the catch
                    // turns into AEC_ERROR, as does an audioSessionId that is not an Integer.
                    Map<String, Object> args = (Map<String, Object>) call.arguments;
                    if (args != null && args.containsKey("audioSessionId")) {
                        Integer audioSessionId = (Integer) args.get("audioSessionId");
                        if (audioSessionId != null) {
                            AecEffect.initVoiceEnhance(audioSessionId);
                            result.success(null);
                        } else {
                            result.error("INVALID_ARGUMENT", "Missing or invalid audioSessionId", null);
                        }
                    } else {
                        result.error("INVALID_ARGUMENT", "Missing or invalid audioSessionId", null);
                    }
                } catch (Exception e) {
                    result.error("AEC_ERROR", "Failed to initialize voice enhancement", e.getMessage());
                }
                break;
            case "releaseVoiceEnhance":
                try {
                    AecEffect.releaseVoiceEnhance();
                    result.success(null);
                } catch (Exception e) {
                    result.error("AEC_ERROR", "Failed to release voice enhancement", e.getMessage());
                }
                break;
            case "fromUri":
                String uriString = call.argument("uriString");
                // Wrapped so that the background task, and not only this thread, can deliver the
                // reply.
                SafeResult safeResult = new SafeResult(result);
                try {
                    if (uriString == null) {
                        safeResult.error("URI_NOT_SUPPORTED", "Uri not supported", null);
                        // The break leaves the whole case after replying; the catch below is not
                        // reached.
                        break;
                    }
                    Uri uri;
                    try {
                        // A parse failure is mapped to null so that it takes the same error path
                        // as a null result.
                        uri = Uri.parse(uriString);
                    } catch (Exception e) {
                        uri = null;
                    }
                    if (uri == null) {
                        safeResult.error("URI_NOT_SUPPORTED", "Uri not supported", null);
                        break;
                    }
                    // Only content:// URIs are copied in the background
                    String scheme = uri.getScheme();
                    if (scheme != null && scheme.equals("content")) {
                        // The display name is looked up on the calling thread; the copy and the
                        // reply happen later in the queued task.
                        String fileName = uriHelper.getFileName(uri);
                        ResolveContentUriTask task = new ResolveContentUriTask(uriHelper.context, safeResult, uri, fileName);
                        UriFileHelper.executor.submit(task);
                    } else {
                        safeResult.error("URI_NOT_SUPPORTED", "Uri not supported", null);
                    }
                } catch (Exception e) {
                    // Catches failures raised on this thread, including a failed submit; errors
                    // inside the task are left to it.
                    safeResult.error("IO_EXCEPTION", e.getMessage(), null);
                }
                break;
            case "clearTemporaryFiles":
                SafeResult safeResult2 = new SafeResult(result);
                try {
                    // The task replies when cleanup finishes, so nothing is sent here on success.
                    UriFileHelper.executor.submit(new ClearTempFilesTask(uriHelper.context, safeResult2));
                } catch (Exception e) {
                    safeResult2.error("IO_EXCEPTION", e.getMessage(), null);
                }
                break;
            case "requestAudioFocus":
                final Boolean request = (Boolean) call.arguments;
                try {
                    int focus = -1;
                    // A true return from the helper maps to 0 and anything else leaves -1, the
                    // codes Flutter receives.
                    boolean focusRequested = audioFocusHelper.requestAudioFocus(request);
                    if (focusRequested) { focus = 0; }
                    result.success(focus);
                } catch (Exception e) {
                    result.error("REQUEST_AUDIO_FOCUS_ERROR", "Failed to get Request Audio Focus", e.getMessage());
                }
                break;
            case "abandonAudioFocus":
                final Boolean abandonAudioFocus = (Boolean) call.arguments;
                try {
                    // Unboxing a null argument throws NullPointerException inside the try, so it
                    // is reported as ABANDON_AUDIO_FOCUS_ERROR. true calls release() and false
                    // calls abandonAudioFocus(true).
                    if (abandonAudioFocus) {
                        result.success(audioFocusHelper.release() ? 0 : -1);
                    } else {
                        boolean focusAbandoned = audioFocusHelper.abandonAudioFocus(true);
                        result.success(focusAbandoned ? 0 : -1);
                    }
                } catch (Exception e) {
                    result.error("ABANDON_AUDIO_FOCUS_ERROR", "Failed to get Abandon Audio Focus", e.getMessage());
                }
                break;
            case "requestAudioFocusPlayState":
                // The cast runs before the try, so a null or non-Boolean argument throws out of
                // onMethodCall instead of producing this branch's error reply.
                final boolean playOnFocus = (boolean) call.arguments;
                try {
                    audioFocusHelper.setFocusPlayState(playOnFocus);
                    // Always replies 0 once the helper accepts the flag.
                    result.success(0);
                } catch (Exception e) {
                    result.error("REQUEST_AUDIO_FOCUS_PLAY_STATE_ERROR", "Failed to get Request Audio Focus", e.getMessage());
                }
                break;
            case "reRegisterAudioFocus":
                // Both arguments are unboxed before the try, so a missing delayMillis or
                // enablePlay throws out of onMethodCall rather than replying
                // RE_REGISTER_AUDIO_FOCUS_ERROR.
                final int delayMillis = (int) call.argument("delayMillis");
                final boolean enablePlayOnFocus = call.argument("enablePlay");
                try {
                    audioFocusHelper.reRegister(delayMillis, enablePlayOnFocus);
                    result.success(0);
                } catch (Exception e) {
                    result.error("RE_REGISTER_AUDIO_FOCUS_ERROR", "Failed to get Request Audio Focus", e.getMessage());
                }
                break;
            default:
                // Unknown method names are reported as not implemented, so the Dart caller gets a
                // MissingPluginException.
                result.notImplemented();
        }
    }



}
