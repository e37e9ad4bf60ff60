/*
 * Stand-in of the host's core (not part of this project): what a search task reports to while it
 * runs.
 */
package org.renrovo.core.services;

import org.renrovo.core.objects.DcObject;

public interface IOnlineSearchClient {

    void addMessage(String message);

    void addObject(DcObject item);

    void addError(Throwable error);
}
