/*
 * Stand-in of the host's core (not part of this project): a music track (module 69).
 */
package org.renrovo.core.objects.helpers;

import org.renrovo.core.objects.DcObject;

public class MusicTrack extends DcObject {

    public MusicTrack() {
        super(69);
    }
}
