// Stand-in for the Flutter embedding (the host, not served): converts a channel's values to and
// from what the in-process messenger carries.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
    Object encodeMessage(T message);

    T decodeMessage(Object message);
}
