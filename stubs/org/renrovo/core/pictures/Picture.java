/*
 * Stand-in of the host's core (not part of this project): a picture belonging to the item with
 * the given id.
 */
package org.renrovo.core.pictures;

import org.renrovo.core.objects.DcImageIcon;

public class Picture {

    private final String objectId;
    private final DcImageIcon image;

    public Picture(String objectId, DcImageIcon image) {
        this.objectId = objectId;
        this.image = image;
    }
}
