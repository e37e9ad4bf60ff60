/*
 * Stand-in of the host's core (not part of this project): a failure of the web service or of the connection to it.
 */
package org.renrovo.core.services;

public class OnlineServiceError extends Exception {

    private static final long serialVersionUID = 1L;

    public OnlineServiceError(String message) {
        super(message);
    }

    public OnlineServiceError(Throwable cause) {
        super(cause);
    }

    public OnlineServiceError(String message, Throwable cause) {
        super(message, cause);
    }
}
