package com.telvotor.audioassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Dart's part for the tests: sends calls and messages on the engine's channels, keeps the
 * replies, and records what the Android code sends to Flutter.
 */
public final class DartSide implements DartExecutor.DartListener {
    public final FlutterEngine engine;
    public final Activity activity;
    /** What the Android code sent to Flutter, in order. */
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public DartSide(FlutterEngine engine, Activity activity) {
        this.engine = engine;
        this.activity = activity;
        engine.getDartExecutor().setDartListener(this);
    }

    /** An engine with the plugins added and an activity attached, as the app's activity does. */
    public static DartSide attach(FlutterPlugin... plugins) {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        DartSide dart = new DartSide(engine, Robolectric.buildActivity(Activity.class).setup().get());
        for (FlutterPlugin plugin : plugins) {
            engine.getPlugins().add(plugin);
        }
        engine.getPlugins().attachToActivity(dart.activity);
        return dart;
    }

    @Override
    public void onMessage(String channel, Object message, BinaryMessenger.BinaryReply reply) {
        if (message instanceof MethodCall) {
            MethodCall call = (MethodCall) message;
            events.add(new Event(channel, call.method, call.arguments));
            reply.reply(new ArrayList<>(Collections.singletonList(null)));
        } else {
            events.add(new Event(channel, null, message));
            reply.reply(new ArrayList<>());
        }
    }

    /** A method call as Dart sends it; the reply may come later. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        engine.getDartExecutor().sendFromDart(channel, new MethodCall(method, arguments),
                envelope -> MethodChannel.deliver(envelope, reply));
        return reply;
    }

    /** A message on a message channel; the reply is the raw one. */
    public Reply send(String channel, Object message) {
        Reply reply = new Reply();
        engine.getDartExecutor().sendFromDart(channel, message, reply::success);
        return reply;
    }

    /** Calls and waits for a success, answering its value. */
    public Object success(String channel, String method, Object arguments) {
        Reply reply = call(channel, method, arguments).await(this);
        assertEquals("reply to " + method + ": " + reply, "success", reply.kind);
        return reply.value;
    }

    /** Lets the main looper and the worker threads run for ms milliseconds. */
    public void idle(long ms) {
        waitUntil(() -> false, ms);
    }

    /** Runs the main looper and lets time pass until the condition holds or ms have passed. */
    public boolean waitUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** The events sent on the channel with that method (null: a message), in order. */
    public List<Event> events(String channel, String method) {
        List<Event> found = new ArrayList<>();
        synchronized (events) {
            for (Event event : events) {
                if (event.channel.equals(channel) && java.util.Objects.equals(event.method, method)) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    /** Waits for the first such event. */
    public Event awaitEvent(String channel, String method, long ms) {
        assertTrue("no " + channel + " " + method + " in " + events,
                waitUntil(() -> !events(channel, method).isEmpty(), ms));
        return events(channel, method).get(0);
    }

    public static final class Event {
        public final String channel;
        public final String method;
        public final Object arguments;

        Event(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    public static final class Reply implements MethodChannel.Result {
        public volatile String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            value = errorDetails;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        /** Waits up to ten seconds for the reply. */
        public Reply await(DartSide dart) {
            assertTrue("no reply", dart.waitUntil(() -> kind != null, 10_000));
            return this;
        }

        @Override
        public String toString() {
            return kind + " " + (code == null ? "" : code + " " + message + " ") + value;
        }
    }
}
