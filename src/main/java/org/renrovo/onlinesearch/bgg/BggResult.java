/*
 * Holds one parsed game object, its BoardGameGeek id and the image links collected for it, so the
 * search can use it as an item key and download the images later.
 */
package org.renrovo.onlinesearch.bgg;

import java.util.ArrayList;
import java.util.Collection;

import org.renrovo.core.objects.DcObject;

public class BggResult {

    private final DcObject dco;
    private final int bggId;
    private final Collection<String> images = new ArrayList<>();

    public BggResult(DcObject dco, int bggId) {
        this.dco = dco;
        this.bggId = bggId;
    }

    public DcObject getDco() {
        return dco;
    }

    public int getBggId() {
        return bggId;
    }

    public Collection<String> getImages() {
        return images;
    }

    /**
     * Null and empty links are ignored, and duplicate links are kept.
     */
    public void addImage(String link) {
        if (link != null && !link.isEmpty())
            images.add(link);
    }
}
