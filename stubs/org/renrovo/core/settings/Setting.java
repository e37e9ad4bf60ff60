/*
 * Stand-in of the host's core (not part of this project): one named setting, as a server lists it
 * for the user to fill in.
 */
package org.renrovo.core.settings;

public class Setting {

    private final String key;
    private final String value;

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
