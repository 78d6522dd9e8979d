// Stand-in for the Flutter embedding (the host, not served): the standard codec's values travel as
// they are, so encoding and decoding hand them on.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    @Override
    public Object encodeMessage(Object message) {
        return message;
    }

    @Override
    public Object decodeMessage(Object message) {
        return message;
    }
}
