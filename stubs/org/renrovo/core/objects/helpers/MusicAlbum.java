/*
 * Stand-in of the host's core (not part of this project): a music album (module 68).
 */
package org.renrovo.core.objects.helpers;

import org.renrovo.core.objects.DcObject;

public class MusicAlbum extends DcObject {

    public MusicAlbum() {
        super(68);
    }
}
