/*
 * Carries a release from search to detail lookup. It holds the partly filled album, the release id
 * used to build the detail URL, and the release artist name, which tracks without their own credit
 * fall back to.
 */
package org.renrovo.onlinesearch.musicbrainz;

import org.renrovo.core.objects.DcObject;

public class MusicBrainzSearchResult {

    private final DcObject dco;
    private final String mbid;
    private final String artistName;

    public MusicBrainzSearchResult(DcObject dco, String mbid, String artistName) {
        this.dco = dco;
        this.mbid = mbid;
        this.artistName = artistName;
    }

    public DcObject getDco() {
        return dco;
    }

    public String getMbid() {
        return mbid;
    }

    public String getArtistName() {
        return artistName;
    }
}
