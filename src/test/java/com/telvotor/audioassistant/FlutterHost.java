package com.telvotor.audioassistant;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host example: plays Dart's part for a calls file (-Dcalls=FILE). It starts the app as
 * Android does (MyApp, then MainActivity with the plugins it registers), sends each call and
 * message, and prints every reply and every call the Android code makes to Flutter.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHost {
    private DartSide dart;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty()) {
            return;
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine(), activity);
        activity.getFlutterEngine().getDartExecutor().setDartListener(this::fromAndroid);
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] part = line.split("\\s+", 4);
            switch (part[0]) {
                case "call":
                    call(part[1], part[2], part.length > 3 ? parse(part[3]) : null);
                    break;
                case "send":
                    send(part[1], parse(line.split("\\s+", 3)[2]));
                    break;
                case "wait":
                    dart.idle(Long.parseLong(part[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + line);
            }
        }
    }

    private void call(String channel, String method, Object arguments) {
        DartSide.Reply reply = dart.call(channel, method, arguments);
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
        DartSide.Reply reply = dart.send(channel, message);
        if (dart.waitUntil(() -> reply.kind != null, 10_000)) {
            print("reply " + channel + " " + json(reply.value));
        }
    }

    /** Dart's answer to what the Android code sends: a success, as an app's Dart handlers give. */
    private void fromAndroid(String channel, Object message,
                             io.flutter.plugin.common.BinaryMessenger.BinaryReply reply) {
        if (message instanceof MethodCall) {
            MethodCall call = (MethodCall) message;
            print("flutter " + channel + " " + call.method + " " + json(call.arguments));
            reply.reply(new ArrayList<>(Collections.singletonList(null)));
        } else {
            print("flutter " + channel + " " + json(message));
            reply.reply(new ArrayList<>());
        }
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static Object parse(String text) throws Exception {
        return fromJson(new JSONTokener(text).nextValue());
    }

    private static Object fromJson(Object value) throws Exception {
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
        if (value instanceof String && ((String) value).startsWith("@file:")) {
            return Files.readAllBytes(Paths.get(((String) value).substring("@file:".length())));
        }
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }

    static String json(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) {
            return String.valueOf(value);
        }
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
                out.append(out.length() > 1 ? "," : "").append(JSONObject.quote(String.valueOf(entry.getKey())))
                        .append(":").append(json(entry.getValue()));
            }
            return out.append("}").toString();
        }
        if (value instanceof Iterable || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Iterable) {
                ((Iterable<?>) value).forEach(items::add);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            StringBuilder out = new StringBuilder("[");
            for (Object item : items) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append("]").toString();
        }
        return JSONObject.quote(String.valueOf(value));
    }
}
