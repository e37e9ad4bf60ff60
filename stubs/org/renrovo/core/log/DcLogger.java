/*
 * Stand-in of the host's core (not part of this project): a logger printing to standard error.
 */
package org.renrovo.core.log;

public class DcLogger {

    private final String name;

    public DcLogger(String name) {
        this.name = name.substring(name.lastIndexOf('.') + 1);
    }

    public void debug(String message) {
        System.err.println("DEBUG " + name + ": " + message);
    }

    public void debug(String message, Throwable t) {
        debug(message + ": " + t);
    }

    public void warn(String message) {
        System.err.println("WARN " + name + ": " + message);
    }
}
