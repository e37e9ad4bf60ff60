/*
 * Stand-in of the host's core (not part of this project): hands out the loggers.
 */
package org.renrovo.core.log;

public class DcLogManager {

    private static final DcLogManager instance = new DcLogManager();

    public static DcLogManager getInstance() {
        return instance;
    }

    public DcLogger getLogger(String name) {
        return new DcLogger(name);
    }
}
