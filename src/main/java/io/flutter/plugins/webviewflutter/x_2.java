package io.flutter.plugins.webviewflutter;

import java.util.HashMap;
import java.util.Map;

public final class x_2 {

    private x_2() {
    }

    /** The location map sent to Flutter. */
    public static Map<String, Object> t(double latitude, double longitude) {
        Map<String, Object> map = new HashMap<>();
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        return map;
    }
}
