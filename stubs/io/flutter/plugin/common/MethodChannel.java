// Stand-in for the Flutter embedding (the host, not served): a method channel over the messenger.
// A call travels as a MethodCall; its reply as [value] for success, [code, message, details] for an
// error, and null for notImplemented, as the standard method codec's envelopes do.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments),
                callback == null ? null : reply -> deliver(reply, callback));
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // Flutter's channel also sends the exception's stack trace with this error; here the error
        // details stay null.
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = new EnvelopeResult(reply);
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), null);
            }
        });
    }

    /** Hands an envelope to the Result it answers. */
    public static void deliver(Object envelope, Result callback) {
        // deliver is public here so the host can decode replies; Flutter's MethodChannel has no
        // such method and decodes envelopes through its codec.
        if (envelope == null) {
            callback.notImplemented();
            return;
        }
        List<?> list = (List<?>) envelope;
        if (list.size() == 1) {
            callback.success(list.get(0));
        } else {
            callback.error((String) list.get(0), (String) list.get(1), list.get(2));
        }
    }

    private static final class EnvelopeResult implements Result {
        private final BinaryMessenger.BinaryReply reply;
        private boolean done;

        EnvelopeResult(BinaryMessenger.BinaryReply reply) {
            this.reply = reply;
        }

        private synchronized void answer(Object envelope) {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
            if (reply != null) {
                reply.reply(envelope);
            }
        }

        @Override
        public void success(Object result) {
            answer(new ArrayList<>(Collections.singletonList(result)));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer(new ArrayList<>(Arrays.asList(errorCode, errorMessage, errorDetails)));
        }

        @Override
        public void notImplemented() {
            answer(null);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
