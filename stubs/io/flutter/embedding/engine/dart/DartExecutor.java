// Stand-in for the Flutter embedding (the host, not served): the engine's messenger, in-process.
// The Android side sends to and registers handlers for Dart through BinaryMessenger; the host that
// plays Dart's part listens through setDartListener and sends through sendFromDart. Every message
// is delivered on the calling thread.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartListener dartListener;

    /** What the Dart side does with the messages the Android side sends. */
    public interface DartListener {
        void onMessage(String channel, Object message, BinaryReply reply);
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        DartListener listener = dartListener;
        BinaryReply reply = callback == null ? r -> { } : callback;
        if (listener == null) {
            reply.reply(null);
        } else {
            listener.onMessage(channel, message, reply);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** A message from Dart to the handler the Android side set on the channel; none replies null. */
    public void sendFromDart(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            callback.reply(null);
        } else {
            handler.onMessage(message, callback);
        }
    }
}
