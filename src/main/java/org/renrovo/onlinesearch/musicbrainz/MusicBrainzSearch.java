/*
 * Queries the MusicBrainz web service for releases by title or barcode and turns each hit into a
 * MusicAlbum. It then fetches one release's label, barcode, tracks and front cover on demand.
 * getItemKeys runs the search and wraps each album, its release id and its artist in a
 * MusicBrainzSearchResult. getItem takes such a result back and fills in the details. Both call
 * waitBetweenRequest first and fetch JSON through mbGet, and the private set helpers and
 * extractArtistName read the parsed Gson maps.
 */
package org.renrovo.onlinesearch.musicbrainz;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.renrovo.core.http.HttpConnection;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.objects.DcAssociate;
import org.renrovo.core.objects.DcImageIcon;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.helpers.MusicAlbum;
import org.renrovo.core.objects.helpers.MusicTrack;
import org.renrovo.core.pictures.Picture;
import org.renrovo.core.services.IOnlineSearchClient;
import org.renrovo.core.services.OnlineSearchUserError;
import org.renrovo.core.services.OnlineServiceError;
import org.renrovo.core.services.SearchMode;
import org.renrovo.core.services.SearchTask;
import org.renrovo.core.services.plugin.IServer;
import org.renrovo.core.utilities.CoreUtilities;

public class MusicBrainzSearch extends SearchTask {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(MusicBrainzSearch.class.getName());

    private static final String BASE_URL = "https://musicbrainz.org/ws/2/";
    private static final String COVER_ART_URL = "https://coverartarchive.org/release/";

    /**
     * Untyped fromJson into Map yields nested maps and lists with every JSON number as a Double,
     * which is why positions and lengths are tested with instanceof Double.
     */
    private final Gson gson = new Gson();

    public MusicBrainzSearch(IOnlineSearchClient listener, IServer server, SearchMode mode,
                             String query, Map<String, Object> additionalFilters) {
        super(listener, server, null, mode, query, additionalFilters);
        // Sent as the limit parameter of the search URL, so one search asks for at most 25
        // releases.
        setMaximum(25);
    }

    @Override
    protected DcObject getItem(Object key, boolean full) throws Exception {
        // The key must be a MusicBrainzSearchResult made by getItemKeys; this cast sits outside
        // the try, so any other object throws ClassCastException to the caller.
        MusicBrainzSearchResult mbsr = (MusicBrainzSearchResult) key;
        DcObject dco = mbsr.getDco();

        waitBetweenRequest();

        // The inc list asks for recordings, labels and artist credits in one call, which are the
        // sections setLabel, setTracks and extractArtistName read.
        String url = BASE_URL + "release/" + mbsr.getMbid()
                + "?inc=recordings+labels+artist-credits&fmt=json";

        try {
            String json = mbGet(url);
            Map<?, ?> release = gson.fromJson(json, Map.class);
            setLabel(release, dco);
            setBarcode(release, dco);
            setTracks(release, dco, mbsr.getArtistName());
            setCoverImage(mbsr.getMbid(), dco);
        } catch (Exception e) {
            logger.debug("Could not fetch MusicBrainz release details for " + mbsr.getMbid(), e);
        }

        setServiceInfo(dco);
        return dco;
    }

    @Override
    protected DcObject getItem(URL url) throws Exception {
        return null;
    }

    @Override
    public String getWhiteSpaceSubst() {
        return "+";
    }

    /**
     * Sends a GET that asks for JSON and returns the body decoded as UTF-8. A 503 becomes a
     * rate-limit OnlineServiceError, and any other non-200 status becomes an OnlineServiceError
     * naming the status and URL. The connection is closed on every path.
     */
    private String mbGet(String urlStr) throws Exception {
        HttpConnection conn = new HttpConnection(new URI(urlStr).toURL(), userAgent);
        try {
            conn.addRequestHeader("Accept", "application/json");
            int responseCode = conn.getResponseCode();

            if (responseCode == 503) {
                throw new OnlineServiceError(new Exception("MusicBrainz rate limit exceeded. Please wait and try again."));
            }
            if (responseCode != 200) {
                throw new OnlineServiceError(new Exception("MusicBrainz returned HTTP " + responseCode + " for " + urlStr));
            }

            return conn.getString(StandardCharsets.UTF_8);
        } finally {
            conn.close();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Collection<Object> getItemKeys()
            throws OnlineSearchUserError, OnlineServiceError {

        Collection<Object> results = new ArrayList<>();

        try {
            waitBetweenRequest();

            String url;
            // 11 is the value MusicBrainzBarcodeSearchMode passes to SearchMode, so that mode
            // searches the barcode field and any other mode searches the release title. For
            // example, barcode 123 gives release/?query=barcode:123&fmt=json&limit=25.
            if (getMode().getFieldBinding() == 11) {
                url = BASE_URL + "release/?query=barcode:" + getQuery()
                        + "&fmt=json&limit=" + getMaximum();
            } else {
                url = BASE_URL + "release/?query=release:" + getQuery()
                        + "&fmt=json&limit=" + getMaximum();
            }

            String json = mbGet(url);
            Map<?, ?> response = gson.fromJson(json, Map.class);
            List<LinkedTreeMap<?, ?>> releases = (List<LinkedTreeMap<?, ?>>) response.get("releases");

            // A response without a releases array yields an empty result rather than an error.
            if (releases == null) return results;

            for (LinkedTreeMap<?, ?> src : releases) {
                String mbid = (String) src.get("id");
                String title = (String) src.get("title");
                // A release without an id or title is skipped, because the id is what getItem
                // later uses to fetch details.
                if (CoreUtilities.isEmpty(mbid) || CoreUtilities.isEmpty(title)) continue;

                MusicAlbum album = new MusicAlbum();
                album.setValue(150, title);

                String date = (String) src.get("date");
                // Keeps only the year: both "1997-05-21" and "1997" give "1997". Dates shorter
                // than four characters are ignored.
                if (!CoreUtilities.isEmpty(date) && date.length() >= 4)
                    album.setValue(152, date.substring(0, 4));

                String country = (String) src.get("country");
                if (!CoreUtilities.isEmpty(country))
                    album.createReference(155, country);

                String barcode = (String) src.get("barcode");
                if (!CoreUtilities.isEmpty(barcode))
                    album.setValue(11, barcode);

                String artistName = extractArtistName(src);
                if (!CoreUtilities.isEmpty(artistName)) {
                    DcAssociate artist = new DcAssociate(36000);
                    artist.setValue(1, artistName);
                    artist.setIDs();
                    album.createReference(1, artist);
                }

                // The release id is stored as an external reference and in the web link, and it
                // also travels in the result so getItem can fetch the details.
                album.addExternalReference("MUSICBRAINZ", mbid);
                album.setValue(9,
                        "https://musicbrainz.org/release/" + mbid);
                setServiceInfo(album);

                results.add(new MusicBrainzSearchResult(album, mbid, artistName));
            }

        } catch (OnlineServiceError ose) {
            // Rethrown as is so it is not wrapped a second time; anything else, such as a JSON or
            // cast error, is wrapped in OnlineServiceError.
            throw ose;
        } catch (Exception e) {
            throw new OnlineServiceError(e);
        }

        return results;
    }

    @SuppressWarnings("unchecked")
    private void setLabel(Map<?, ?> release, DcObject dco) {
        // Uses only the first label-info entry with a non-empty label name; entries without a
        // label object are passed over.
        List<Map<?, ?>> labelInfo = (List<Map<?, ?>>) release.get("label-info");
        if (labelInfo == null) return;
        for (Map<?, ?> entry : labelInfo) {
            Map<?, ?> label = (Map<?, ?>) entry.get("label");
            if (label == null) continue;
            String name = (String) label.get("name");
            if (!CoreUtilities.isEmpty(name)) {
                dco.createReference(19, name);
                break;
            }
        }
    }

    private void setBarcode(Map<?, ?> release, DcObject dco) {
        String barcode = (String) release.get("barcode");
        if (!CoreUtilities.isEmpty(barcode))
            dco.setValue(11, barcode);
    }

    @SuppressWarnings("unchecked")
    private void setTracks(Map<?, ?> release, DcObject dco, String albumArtistName) {
        List<Map<?, ?>> media = (List<Map<?, ?>>) release.get("media");
        if (media == null) return;

        // The disc count decides whether track numbers carry a disc prefix.
        int discCount = media.size();
        for (Map<?, ?> disc : media) {
            List<Map<?, ?>> tracks = (List<Map<?, ?>>) disc.get("tracks");
            if (tracks == null) continue;

            Object discNumberObj = disc.get("position");
            // A missing or non-numeric disc position falls back to disc 1.
            int discNumber = discNumberObj instanceof Double ? ((Double) discNumberObj).intValue() : 1;

            for (Map<?, ?> src : tracks) {
                MusicTrack track = new MusicTrack();
                track.setValue(150, src.get("title"));

                Object pos = src.get("position");
                if (pos instanceof Double) {
                    int n = ((Double) pos).intValue();
                    // Pads the number to two digits and adds the disc prefix only on multi-disc
                    // releases: position 3 on disc 2 of 2 gives "2-03", and position 12 on a
                    // single disc gives "12". A track without a numeric position gets no number.
                    String tn = n < 10 ? "0" + n : String.valueOf(n);
                    track.setValue(1, discCount > 1 ? discNumber + "-" + tn : tn);
                }

                Object length = src.get("length");
                if (length instanceof Double)
                    track.setValue(5, ((Double) length).intValue() / 1000);

                String trackArtistName = extractArtistName(src);
                // A track without its own credit uses the album artist carried in the search
                // result; if that is also empty, no artist is linked.
                if (CoreUtilities.isEmpty(trackArtistName))
                    trackArtistName = albumArtistName;

                if (!CoreUtilities.isEmpty(trackArtistName)) {
                    DcAssociate artist = new DcAssociate(36000);
                    artist.setValue(1, trackArtistName);
                    artist.setIDs();
                    track.createReference(2, artist);
                }

                // Tracks from all discs become children of the one album, in disc order and then
                // track order.
                dco.addChild(track);
            }
        }
    }

    /**
     * Requests the 500-pixel front image from the Cover Art Archive and reads the body on status
     * 200, 302 or 307. Any other status, an empty body, an image that cannot be stored, or an
     * exception leaves the album without a picture, and failures are only logged at debug level.
     */
    private void setCoverImage(String mbid, DcObject dco) {
        // Stays null until the constructor succeeds, so the finally block closes only a connection
        // that exists.
        HttpConnection conn = null;
        try {
            String url = COVER_ART_URL + mbid + "/front-500";
            conn = new HttpConnection(new URI(url).toURL(), userAgent);
            int responseCode = conn.getResponseCode();
            if (responseCode == 200 || responseCode == 307 || responseCode == 302) {
                byte[] bytes = conn.getBytes();
                if (bytes != null && bytes.length > 0) {
                    DcImageIcon image = CoreUtilities.storeImage(bytes);
                    if (image != null)
                        dco.addNewPicture(new Picture(dco.getID(), image));
                }
            }
        } catch (Exception e) {
            logger.debug("No cover art available for release " + mbid, e);
        } finally {
            if (conn != null)
                conn.close();
        }
    }

    @SuppressWarnings("unchecked")
    private String extractArtistName(Map<?, ?> item) {
        Object credits = item.get("artist-credit");
        if (!(credits instanceof List)) return null;
        StringBuilder sb = new StringBuilder();
        for (Map<?, ?> credit : (List<Map<?, ?>>) credits) {
            Map<?, ?> artist = (Map<?, ?>) credit.get("artist");
            if (artist != null) {
                String name = (String) artist.get("name");
                if (!CoreUtilities.isEmpty(name))
                    sb.append(name);
            }
            String join = (String) credit.get("joinphrase");
            if (!CoreUtilities.isEmpty(join))
                sb.append(join);
        }
        return sb.length() > 0 ? sb.toString().trim() : null;
    }
}
