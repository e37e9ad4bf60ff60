/*
 * Pairs a DcObject, fixed at construction, with a raw result map that is supplied later through
 * setData.
 */
package org.renrovo.onlinesearch.comicvine;

import java.util.Map;

import org.renrovo.core.objects.DcObject;

/**
 * Keeps the data of a single search result.
 */
public class ComicVineSearchResult {

    private final DcObject dco;
    /**
     * Stays null until setData is called; getComicData returns the last map set.
     */
    private Map<?, ?> data;
    
    public ComicVineSearchResult(DcObject dco) {
        this.dco = dco;
    }

    public Map<?, ?> getComicData() {
        return data;
    }

    public void setData(Map<?, ?> data) {
        this.data = data;
    }

    public DcObject getDco() {
        return dco;
    }
}
