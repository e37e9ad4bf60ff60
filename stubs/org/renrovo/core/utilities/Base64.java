/*
 * Stand-in of the host's core (not part of this project): Base64 of a string's UTF-8 bytes.
 */
package org.renrovo.core.utilities;

import java.nio.charset.StandardCharsets;

public class Base64 {

    private Base64() {
    }

    public static String encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
