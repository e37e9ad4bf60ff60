package org.renrovo.onlinesearch.util;

import java.util.Map;

import org.renrovo.core.objects.DcObject;
import org.renrovo.core.utilities.CoreUtilities;

/**
 * Copies values from decoded JSON maps onto items.
 */
public class JsonHelper {

    private JsonHelper() {
    }

    /**
     * Sets the field from the map's value under key when that value is not empty; otherwise the
     * item keeps what it had.
     */
    public static void setString(Map<?, ?> map, String key, DcObject dco, int fieldIdx) {
        Object value = map.get(key);
        if (!CoreUtilities.isEmpty(value))
            dco.setValue(fieldIdx, value);
    }
}
