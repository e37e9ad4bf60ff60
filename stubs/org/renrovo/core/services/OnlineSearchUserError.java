/*
 * Stand-in of the host's core (not part of this project): an error the user can mend (a missing key, wrong credentials).
 */
package org.renrovo.core.services;

public class OnlineSearchUserError extends Exception {

    private static final long serialVersionUID = 1L;

    public OnlineSearchUserError(String message) {
        super(message);
    }

    public OnlineSearchUserError(Throwable cause) {
        super(cause);
    }

    public OnlineSearchUserError(String message, Throwable cause) {
        super(message, cause);
    }
}
