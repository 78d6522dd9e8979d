/*
 * Builds the map sent to Flutter, with latitude and longitude boxed as Doubles under those key
 * names.
 */
package handler;

import java.util.HashMap;
import java.util.Map;

public final class LocationMap {

    private LocationMap() {
    }

    /** The location map sent to Flutter. */
    public static Map<String, Object> of(double latitude, double longitude) {
        Map<String, Object> map = new HashMap<>();
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        return map;
    }
}
