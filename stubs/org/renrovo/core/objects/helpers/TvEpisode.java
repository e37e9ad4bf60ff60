/*
 * Stand-in of the host's core (not part of this project): a TV episode (module 73).
 */
package org.renrovo.core.objects.helpers;

import org.renrovo.core.objects.DcObject;

public class TvEpisode extends DcObject {

    public TvEpisode() {
        super(73);
    }
}
