/*
 * Stand-in for a delivered push message: a() gives its data map.
 */
package c.b.b.l;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    private final Map<String, String> data = new HashMap<>();

    public b_2(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
    }

    public Map<String, String> a() {
        return data;
    }
}
