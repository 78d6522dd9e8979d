/*
 * Robolectric tests of the native_handler channel that NativeHandlerPlugin serves. Each test
 * attaches a new engine and activity with the plugin, prepares Android state through shadows
 * (package manager, location, audio, content resolver), then calls methods the way Dart would.
 * Successful answers are compared by value, and failures are checked by their error codes through
 * the error helper. Several tests also check the state the plugin leaves behind, such as the
 * intent it started, speakerphone state, deleted files or abandoned focus requests.
 */
package handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;

import com.melleria.plugin.native_handler.NativeHandlerPlugin;
import com.telvotor.audioassistant.DartSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioMethodHandlerTest {
    /**
     * Must match the channel name the plugin registers; otherwise no call would be answered.
     */
    private static final String CH = "native_handler";
    private final Application app = RuntimeEnvironment.getApplication();
    private DartSide dart;

    @Before
    public void setUp() {
        // A new engine, activity and plugin instance for each test, so no test sees what another
        // one left behind.
        dart = DartSide.attach(new NativeHandlerPlugin());
    }

    /**
     * Waits up to ten seconds and fails unless the answer is an error, then returns it so the
     * caller can check its code.
     */
    private DartSide.Reply error(String method, Object args) {
        DartSide.Reply reply = dart.call(CH, method, args).await(dart);
        assertEquals(reply.toString(), "error", reply.kind);
        return reply;
    }

    /**
     * Takes alternating keys and values: map("filePath", "/a.pdf") has one entry. As a HashMap, it
     * compares equal to an answer with the same entries in any order.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void openDocumentStartsAViewerForTheFileProviderUri() throws Exception {
        // The upper-case extension still has to produce application/pdf below, so the plugin must
        // look up the MIME type without regard to case.
        File pdf = new File(app.getFilesDir(), "Report.PDF");
        new FileOutputStream(pdf).close();
        File docx = new File(app.getFilesDir(), "notes.docx");
        new FileOutputStream(docx).close();
        // Only a PDF viewer is installed.
        shadowOf(app).checkActivities(true);
        ComponentName viewer = new ComponentName("com.viewer", "com.viewer.Pdf");
        // The viewer accepts only ACTION_VIEW with the default category and the PDF MIME type, so
        // a docx intent finds no activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        dart.success(CH, "openDocument", map("filePath", pdf.getPath()));
        // Takes the intent the plugin started through the attached activity.
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        // The content URI has to use the app's FileProvider authority, and a read grant has to be
        // set so the viewer can open it.
        assertEquals("com.telvotor.audioassistant.fileProvider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Three ways openDocument can fail: a type with no viewer, a missing filePath, and a path
        // that does not exist.
        assertEquals("NO_APP_FOUND", error("openDocument", map("filePath", docx.getPath())).code);
        assertEquals("INVALID_ARGUMENT", error("openDocument", map()).code);
        assertEquals("FILE_NOT_FOUND", error("openDocument", map("filePath", app.getFilesDir() + "/gone.pdf")).code);
    }

    @Test
    public void getCurrentLocationAnswersTheLastGpsFix() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS disabled and no last location set, the call must fail with LOCATION_ERROR.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("LOCATION_ERROR", error("getCurrentLocation", null).code);

        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The answer has to be a map with exactly latitude and longitude, taken from the last GPS
        // location.
        assertEquals(map("latitude", 48.85, "longitude", 2.35), dart.success(CH, "getCurrentLocation", null));
    }

    @Test
    public void switchesMoveTheAudioModeAndSpeaker() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The speaker switch has to set communication mode and the speakerphone; the default
        // switch has to undo both.
        dart.success(CH, "switchToSpeaker", null);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, dart.success(CH, "getAudioMode", null));
        assertTrue(am.isSpeakerphoneOn());
        dart.success(CH, "switchToDefaultAudio", null);
        assertEquals(AudioManager.MODE_NORMAL, dart.success(CH, "getAudioMode", null));
        assertFalse(am.isSpeakerphoneOn());
    }

    @Test
    public void aecAvailabilityFollowsTheEffectsAndVoiceEnhanceAnswers() {
        // No effects are registered at first, so AEC is reported unavailable until a descriptor of
        // the AEC type is added.
        assertEquals(false, dart.success(CH, "isAecAvailable", null));
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                "0f8d0d2a-59e5-45fe-b6e4-248c8a799109", AudioEffect.EFFECT_INSERT, "AEC", "test"));
        assertEquals(true, dart.success(CH, "isAecAvailable", null));

        // initVoiceEnhance needs an audioSessionId and answers INVALID_ARGUMENT without one.
        assertEquals("INVALID_ARGUMENT", error("initVoiceEnhance", map()).code);
        // SDK 35's effect setup is past ShadowAudioEffect's reach, so only the replies are seen.
        assertEquals(null, dart.success(CH, "initVoiceEnhance", map("audioSessionId", 7)));
        assertEquals(null, dart.success(CH, "releaseVoiceEnhance", null));
    }

    @Test
    public void fromUriCopiesContentAndClearTemporaryFilesRemovesIt() throws Exception {
        Uri uri = Uri.parse("content://com.example.docs/item/notes.txt");
        // The content resolver serves "hello" for this URI, so the copy's contents show that the
        // bytes were read through it.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("hello".getBytes()));
        File copy = new File((String) dart.success(CH, "fromUri", map("uriString", uri.toString())));
        // The copy is named after the URI's last path segment.
        assertEquals("notes.txt", copy.getName());
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath())));

        // A file: URI is refused with URI_NOT_SUPPORTED.
        assertEquals("URI_NOT_SUPPORTED", error("fromUri", map("uriString", "file:///sdcard/notes.txt")).code);

        assertEquals(true, dart.success(CH, "clearTemporaryFiles", null));
        // Clearing temporary files has to delete the copy made by fromUri.
        assertFalse(copy.exists());
    }

    @Test
    public void audioFocusRequestsAbandonsAndReportsALoss() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager shadow = shadowOf(am);
        // The chosen response applies to the next request only: a refused request answers -1 and a
        // granted one answers 0.
        shadow.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals(-1, dart.success(CH, "requestAudioFocus", false));
        shadow.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertEquals(0, dart.success(CH, "requestAudioFocus", true));
        ShadowAudioManager.AudioFocusRequest request = shadow.getLastAudioFocusRequest();
        // The request made with true asks for permanent focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

        // Another app takes focus for good: Flutter hears -1 and the request is given back.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // The plugin reports the loss to Flutter on the same channel; awaitEvent waits up to ten
        // seconds for it.
        assertEquals(-1, dart.awaitEvent(CH, "onAudioFocusChange", 10_000).arguments);
        // After a permanent loss, the plugin must abandon the very request it made.
        assertEquals(request.audioFocusRequest, shadow.getLastAbandonedAudioFocusRequest());

        assertEquals(0, dart.success(CH, "requestAudioFocusPlayState", true));
        assertEquals(0, dart.success(CH, "reRegisterAudioFocus", map("delayMillis", 0, "enablePlay", false)));
        assertEquals(0, dart.success(CH, "requestAudioFocus", false));
        // requestAudioFocus(false) still registers an AudioFocusRequest object, and
        // abandonAudioFocus(false) must give back that same one.
        assertNotNull(shadow.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(0, dart.success(CH, "abandonAudioFocus", false));
        assertEquals(shadow.getLastAudioFocusRequest().audioFocusRequest, shadow.getLastAbandonedAudioFocusRequest());
        assertEquals(0, dart.success(CH, "abandonAudioFocus", true));
    }
}
