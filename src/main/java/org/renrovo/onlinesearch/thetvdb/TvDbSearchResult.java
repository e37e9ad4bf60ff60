package org.renrovo.onlinesearch.thetvdb;

import org.renrovo.core.objects.DcObject;

/**
 * Key object returned by getItemKeys: the series built from a search hit, the TheTVDB id used for
 * the detail requests, and the hit's image link.
 */
public class TvDbSearchResult {

    private final DcObject dco;
    private String seriesId;
    private String imageUrl;

    public TvDbSearchResult(DcObject dco) {
        this.dco = dco;
    }

    public DcObject getDco() {
        return dco;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
