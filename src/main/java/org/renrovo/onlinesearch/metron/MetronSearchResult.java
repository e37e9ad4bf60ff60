/*
 * Pairs a DcObject, fixed at construction, with a raw result map that is supplied later through
 * setData.
 */
package org.renrovo.onlinesearch.metron;

import java.util.Map;

import org.renrovo.core.objects.DcObject;

/**
 * Keeps the data of a single search result.
 */
public class MetronSearchResult {

    private final DcObject dco;
    /**
     * Stays null until setData is called; getData returns the last map set.
     */
    private Map<?, ?> data;
    
    public MetronSearchResult(DcObject dco) {
        this.dco = dco;
    }

    public Map<?, ?> getData() {
        return data;
    }

    public void setData(Map<?, ?> data) {
        this.data = data;
    }

    public DcObject getDco() {
        return dco;
    }
}
