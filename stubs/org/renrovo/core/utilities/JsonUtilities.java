/*
 * Stand-in of the host's core (not part of this project): a field label as a JSON property name,
 * "Playing Time" giving "playing_time".
 */
package org.renrovo.core.utilities;

import java.util.Locale;

public class JsonUtilities {

    private JsonUtilities() {
    }

    public static String toJsonField(String label) {
        return label.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
    }
}
