/*
 * Stand-in of the host's core (not part of this project): a module's own settings.
 */
package org.renrovo.core.modules;

import java.util.HashMap;
import java.util.Map;

public class DcModuleSettings {

    private final Map<String, int[]> intArrays = new HashMap<>();

    public DcModuleSettings set(String key, int... values) {
        intArrays.put(key, values);
        return this;
    }

    public int[] getIntArray(String key) {
        return intArrays.getOrDefault(key, new int[0]);
    }
}
