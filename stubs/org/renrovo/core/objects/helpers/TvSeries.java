/*
 * Stand-in of the host's core (not part of this project): a TV series (module 72).
 */
package org.renrovo.core.objects.helpers;

import org.renrovo.core.objects.DcObject;

public class TvSeries extends DcObject {

    public TvSeries() {
        super(72);
    }
}
