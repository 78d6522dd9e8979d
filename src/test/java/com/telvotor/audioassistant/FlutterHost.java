/*
 * Reads a script of commands from the file named by the calls property and runs them line by line
 * against MainActivity, which Robolectric builds with every requested permission granted. Each
 * line begins with call, send, earbuds, location or wait: call and send go to the engine through
 * the shared DartSide and print the reply, while earbuds and location set up the Bluetooth or
 * location shadows the plugins will read. Arguments are JSON that parse and fromJson turn into
 * maps, lists, integers and byte arrays. Replies, and every call the Android code makes to
 * Flutter, are printed by json as one line each.
 */
package com.telvotor.audioassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host example: plays Dart's part for a calls file (-Dcalls=FILE). It starts the app as
 * Android does (MyApp, then MainActivity with the plugins it registers), sends each call and
 * message, and prints every reply and every call the Android code makes to Flutter.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHost {
    /**
     * Set once in run before any command is read; call and send both depend on it, so neither
     * works outside run.
     */
    private DartSide dart;
    /**
     * Grows with each earbuds line and is handed to the adapter whole, so every device named so
     * far stays bonded rather than only the latest.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();

    @Test
    public void run() throws Exception {
        // Without -Dcalls the test returns at once and passes, so ordinary test runs skip the
        // script.
        String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty()) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        // The user allows every permission dialog of the app.
        String[] asked = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Permissions are granted before the activity is built, so plugin checks made during setup
        // already find them granted.
        shadowOf(app).grantPermissions(asked);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine(), activity);
        // The DartSide constructor registered itself as the listener, and this call replaces it,
        // so calls from Android are printed by fromAndroid instead of being gathered in
        // dart.events.
        activity.getFlutterEngine().getDartExecutor().setDartListener(this::fromAndroid);
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // $FILES is replaced before the blank or # test, so a script can name files in the
            // app's files directory, as in @file:$FILES/a.pcm.
            line = line.trim().replace("$FILES", app.getFilesDir().getPath());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // At most four parts, so a JSON argument with spaces stays whole: call ch m {"a": 1}
            // gives ch, m and {"a": 1}.
            String[] part = line.split("\\s+", 4);
            switch (part[0]) {
                case "call":
                    // With no fourth part the call is sent with null arguments.
                    call(part[1], part[2], part.length > 3 ? parse(part[3]) : null);
                    break;
                case "send":
                    // A send line has only a channel before its message, so it is split again into
                    // three parts to keep the whole message text.
                    send(part[1], parse(line.split("\\s+", 3)[2]));
                    break;
                case "earbuds":
                    // The name may contain spaces: it is everything between the first and the last
                    // space, and the last word is the address, as in earbuds My Buds
                    // 00:11:22:33:44:55.
                    earbuds(line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' ')).trim(),
                            line.substring(line.lastIndexOf(' ') + 1));
                    break;
                case "location":
                    location(app, Double.parseDouble(part[1]), Double.parseDouble(part[2]));
                    break;
                case "wait":
                    dart.idle(Long.parseLong(part[1]));
                    break;
                default:
                    // An unknown command throws, which ends the script and fails the test.
                    throw new IllegalArgumentException("unknown command: " + line);
            }
        }
    }

    /** Bluetooth on, and a device of that name and address bonded (in the JieLi stand-in's reach). */
    private void earbuds(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        bonded.add(device);
        // Replaces the adapter's bonded set with every device gathered so far.
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** The phone's last GPS fix. */
    private static void location(Context context, double latitude, double longitude) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both location services and the GPS provider are switched on, so code that checks either
        // one before reading the last location goes ahead.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void call(String channel, String method, Object arguments) {
        DartSide.Reply reply = dart.call(channel, method, arguments);
        // Waits up to ten seconds; if no reply arrives, nothing is printed and the script moves
        // on, so a lost reply appears only as a missing line.
        if (!dart.waitUntil(() -> reply.kind != null, 10_000)) {
            return;
        }
        if (reply.kind.equals("success")) {
            print("reply " + channel + " " + method + " " + json(reply.value));
        } else if (reply.kind.equals("error")) {
            print("error " + channel + " " + method + " " + reply.code + " " + reply.message);
        } else {
            print("notImplemented " + channel + " " + method);
        }
    }

    private void send(String channel, Object message) {
        // DartSide.send records the raw reply through success, so any answer that arrives is
        // printed as a reply line.
        DartSide.Reply reply = dart.send(channel, message);
        if (dart.waitUntil(() -> reply.kind != null, 10_000)) {
            print("reply " + channel + " " + json(reply.value));
        }
    }

    /** Dart's answer to what the Android code sends: a success, as an app's Dart handlers give. */
    private void fromAndroid(String channel, Object message,
                             io.flutter.plugin.common.BinaryMessenger.BinaryReply reply) {
        // Gives the same answers as DartSide.onMessage, but prints each call as a flutter line
        // instead of storing it.
        if (message instanceof MethodCall) {
            MethodCall call = (MethodCall) message;
            print("flutter " + channel + " " + call.method + " " + json(call.arguments));
            reply.reply(new ArrayList<>(Collections.singletonList(null)));
        } else {
            print("flutter " + channel + " " + json(message));
            reply.reply(new ArrayList<>());
        }
    }

    /**
     * Synchronized so lines printed from different threads never interleave; the flush makes each
     * line visible before the run goes on.
     */
    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static Object parse(String text) throws Exception {
        // nextValue reads a single JSON value (object, array, string, number, boolean or null),
        // and fromJson then converts it.
        return fromJson(new JSONTokener(text).nextValue());
    }

    private static Object fromJson(Object value) throws Exception {
        // JSON null becomes Java null so it can be sent as a null argument.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // A string such as @file:/data/a.pcm is replaced by that file's bytes, which lets a script
        // send audio as a byte array.
        if (value instanceof String && ((String) value).startsWith("@file:")) {
            return Files.readAllBytes(Paths.get(((String) value).substring("@file:".length())));
        }
        // A Long that fits in 32 bits becomes an Integer, so 7 is sent as an Integer while
        // 3000000000 stays a Long.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }

    static String json(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) {
            return String.valueOf(value);
        }
        // Byte arrays are tested before the general array branch, so they print as a length and
        // the hex of at most 16 bytes: bytes 01 02 ff give "<3 bytes: 0102ff>".
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < Math.min(16, bytes.length); i++) {
                hex.append(String.format("%02x", bytes[i]));
            }
            return JSONObject.quote("<" + bytes.length + " bytes: " + hex + ">");
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A comma is written only after the first entry, since out is longer than the
                // opening brace only from then on.
                out.append(out.length() > 1 ? "," : "").append(JSONObject.quote(String.valueOf(entry.getKey())))
                        .append(":").append(json(entry.getValue()));
            }
            return out.append("}").toString();
        }
        // Covers lists and any primitive array, such as short[] audio, by copying the elements
        // into a list through reflection.
        if (value instanceof Iterable || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Iterable) {
                ((Iterable<?>) value).forEach(items::add);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            if (items.size() > 32) {
                // A long list (audio as numbers) is shown by its count, first and last items.
                String head = json(items.subList(0, 8));
                String tail = json(items.subList(items.size() - 8, items.size()));
                return JSONObject.quote("<" + items.size() + " items: " + head.substring(1, head.length() - 1)
                        + ",...," + tail.substring(1, tail.length() - 1) + ">");
            }
            StringBuilder out = new StringBuilder("[");
            for (Object item : items) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append("]").toString();
        }
        // Strings and any other objects are printed as their quoted toString.
        return JSONObject.quote(String.valueOf(value));
    }
}
