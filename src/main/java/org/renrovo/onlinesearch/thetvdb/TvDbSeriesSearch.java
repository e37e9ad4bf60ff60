/*
 * Searches TheTVDB v4 API for TV series in two phases. getItemKeys reuses a cached Bearer token or
 * logs in for one, runs a series search, and wraps each hit as a lightweight TvSeries inside a
 * TvDbSearchResult, stopping at getMaximum(). getItem then takes one such result and fetches the
 * series' extended record to fill in images, genres, cast, country, language and overview. It then
 * pages through the default episode list and attaches each episode as a child. The token is held
 * in the static TvDbTokenCache, so all search tasks in the process share one login until the cache
 * treats it as stale.
 */
package org.renrovo.onlinesearch.thetvdb;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.renrovo.core.http.HttpConnection;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.objects.DcImageIcon;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.helpers.TvEpisode;
import org.renrovo.core.objects.helpers.TvSeries;
import org.renrovo.core.pictures.Picture;
import org.renrovo.core.resources.DcResources;
import org.renrovo.core.services.IOnlineSearchClient;
import org.renrovo.core.services.OnlineSearchUserError;
import org.renrovo.core.services.OnlineServiceError;
import org.renrovo.core.services.Region;
import org.renrovo.core.services.SearchMode;
import org.renrovo.core.services.SearchTask;
import org.renrovo.core.services.SearchTaskUtilities;
import org.renrovo.core.services.Servers;
import org.renrovo.core.services.plugin.IServer;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.onlinesearch.util.JsonHelper;

public class TvDbSeriesSearch extends SearchTask {

    /**
     * Used only by addEpisodes, whose failures are logged here instead of being thrown.
     */
    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(TvDbSeriesSearch.class.getName());

    /**
     * Responses are parsed into untyped Map and ArrayList trees, where Gson represents JSON
     * numbers as Double; this is why values are cast to Number and read with intValue() below.
     */
    private static final Gson gson = new Gson();
    private static final String BASE_URL = "https://api4.thetvdb.com/v4";

    /**
     * Read once at construction; getItemKeys requires both before any request, and both go into
     * the login body.
     */
    private final String apiKey;
    private final String subscriberPin;

    public TvDbSeriesSearch(IOnlineSearchClient listener, IServer server, Region region, SearchMode mode,
            String query, Map<String, Object> additionalFilters) {
        super(listener, server, region, mode, query, additionalFilters);

        // The API key comes from the shared Servers registry under the thetvdb name, and the PIN
        // from user settings; trimming keeps surrounding whitespace typed into the setting out of
        // the login body.
        this.apiKey = Servers.getInstance().getApiKey("thetvdb");
        this.subscriberPin = DcSettings.getString("tvdb_subscriber_pin").trim();
    }

    /**
     * Throws OnlineSearchUserError when no key is available; getItemKeys calls this before making
     * any network request.
     */
    private void checkApiKey() throws OnlineSearchUserError {
        if (CoreUtilities.isEmpty(apiKey)) {
            throw new OnlineSearchUserError(
                    "TheTVDB API key is not configured. Please contact the Data Crow developer.");
        }
    }

    /**
     * Same contract as checkApiKey, but for the subscriber PIN, with a localized message from
     * DcResources.
     */
    private void checkPin() throws OnlineSearchUserError {
        if (CoreUtilities.isEmpty(subscriberPin)) {
            throw new OnlineSearchUserError(DcResources.getText("msgNoSubscriberPinTheTVDB"));
        }
    }

    /**
     * Returns a valid Bearer token, logging in with the configured API key + PIN if
     * necessary.
     */
    private String getBearerToken() throws Exception {
        // A cached token skips the login round trip; a new login is POSTed only when the cache has
        // no token or its token has reached the cache's age limit.
        if (TvDbTokenCache.hasValidToken()) {
            return TvDbTokenCache.getToken();
        }

        String url = BASE_URL + "/login";
        // The login payload is a JSON object with apikey and pin fields, e.g.
        // {"apikey":"K","pin":"P"}.
        String body = "{\"apikey\":\"" + apiKey + "\",\"pin\":\"" + subscriberPin + "\"}";

        // Closed in finally so the connection is released even when postString throws.
        HttpConnection conn = new HttpConnection(new URI(url).toURL(), userAgent, "POST");
        String json;
        try {
            json = conn.postString(body, "application/json");
        } finally {
            conn.close();
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> response = gson.fromJson(json, Map.class);
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) response.get("data");
        // Only a reply carrying data.token updates the cache and its timestamp; any other reply
        // falls through to the OnlineServiceError below.
        if (data != null && data.get("token") != null) {
            String token = (String) data.get("token");
            TvDbTokenCache.setToken(token);
            return token;
        }

        throw new OnlineServiceError(new Exception(DcResources.getText("msgTheTVDBLoginFailed")));
    }

    /**
     * Creates an {@link HttpConnection} with the Authorization header set.
     */
    private HttpConnection openAuthenticatedConnection(String url) throws Exception {
        // May log in through getBearerToken first, so an empty or stale cache costs one extra POST
        // before the GET this connection is opened for.
        String token = getBearerToken();
        HttpConnection conn = new HttpConnection(new URI(url).toURL(), userAgent);
        conn.addRequestHeader("Authorization", "Bearer " + token);
        return conn;
    }

    @Override
    public String getWhiteSpaceSubst() {
        // Supplies %20, the URL escape for a space, as the whitespace substitute, which suits the
        // query being placed directly in the search URL.
        return "%20";
    }

    @Override
    protected DcObject getItem(URL url) throws Exception {
        return null;
    }

    @Override
    protected DcObject getItem(Object key, boolean full) throws Exception {
        // The key is expected to be a TvDbSearchResult as built by getItemKeys; any other type
        // throws ClassCastException. The object returned by getDco() already holds the
        // search-phase values, and it is filled in further and returned.
        TvDbSearchResult tdsr = (TvDbSearchResult) key;
        DcObject series = tdsr.getDco();

        // Paces the extended-record request; addEpisodes waits again before each episode page.
        waitBetweenRequest();

        // /series/{id}/extended is read for: overview, genres array,
        // characters array, artworks array (numbered by type), originalCountry,
        // originalLanguage
        String url = BASE_URL + "/series/" + tdsr.getSeriesId() + "/extended";
        HttpConnection conn = openAuthenticatedConnection(url);
        String json;
        try {
            json = conn.getString(StandardCharsets.UTF_8);
        } finally {
            conn.close();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> response = gson.fromJson(json, Map.class);

        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) response.get("data");
        // Without a data block, the series is returned with only its search-phase values, and no
        // episodes are fetched.
        if (data == null) {
            return series;
        }

        setImages(data, series);
        setGenres(data, series);
        setActors(data, series);
        setCountry(data, series);
        // Written to the same field 151 that getItemKeys filled from the search hit's overview.
        JsonHelper.setString(data, "overview", series, 151);

        // addEpisodes catches its own errors, so a failure there still returns the series with the
        // details set above.
        addEpisodes(series, tdsr.getSeriesId());

        setServiceInfo(series);
        return series;
    }

    @Override
    protected Collection<Object> getItemKeys() throws OnlineSearchUserError, OnlineServiceError {
        // Both checks run before any request, so a missing key or PIN surfaces as a user error
        // without a network call.
        checkApiKey();
        checkPin();

        Collection<Object> results = new ArrayList<>();

        try {
            waitBetweenRequest();

            String token = getBearerToken();

            // The query from getQuery() is appended as given, and type=series limits hits to
            // series records.
            String url = BASE_URL + "/search?query=" + getQuery() + "&type=series";
            HttpConnection conn = new HttpConnection(new URI(url).toURL(), userAgent);
            conn.addRequestHeader("Authorization", "Bearer " + token);
            String json;
            try {
                json = conn.getString(StandardCharsets.UTF_8);
            } finally {
                conn.close();
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> response = gson.fromJson(json, Map.class);
            @SuppressWarnings("unchecked")
            ArrayList<Map<String, Object>> hits = (ArrayList<Map<String, Object>>) response.get("data");

            // A response without a data array yields an empty result list rather than an error.
            if (hits == null) {
                return results;
            }

            int count = 0;
            for (Map<String, Object> hit : hits) {
                TvSeries series = new TvSeries();

                // String.valueOf turns whatever Gson parsed for tvdb_id into text; this id is
                // stored as the TVDB external reference and is used by getItem to build the
                // extended and episode URLs.
                String id = String.valueOf(hit.get("tvdb_id"));
                String name = (String) hit.get("name");

                series.setValue(150, name);
                JsonHelper.setString(hit, "overview", series, 151);

                String firstAired = (String) hit.get("first_air_time");
                // Only the first four characters are read as the year, e.g. a value of the form
                // YYYY-MM-DD yields the integer YYYY; shorter or non-numeric values leave the year
                // unset.
                if (firstAired != null && firstAired.length() >= 4) {
                    try {
                        series.setValue(152, Integer.valueOf(firstAired.substring(0, 4)));
                    } catch (Exception ignore) {
                    }
                }

                // Builds the public series page link from the hit's slug.
                series.setValue(2, "https://www.thetvdb.com/series/" + hit.get("slug"));
                setServiceInfo(series);
                series.addExternalReference("TVDB", id);

                // The result carries the series id, and an optional image URL, alongside the
                // DcObject, because getItem needs the id to fetch the details.
                TvDbSearchResult tdsr = new TvDbSearchResult(series);
                tdsr.setSeriesId(id);

                String imageUrl = (String) hit.get("image_url");
                if (!CoreUtilities.isEmpty(imageUrl)) {
                    tdsr.setImageUrl(imageUrl);
                }

                results.add(tdsr);
                count++;
                // Stops once getMaximum() hits have been collected; because the check is an
                // equality, a maximum of 0 or less never matches and every hit is kept.
                if (count == getMaximum()) {
                    break;
                }
            }
        } catch (OnlineSearchUserError | OnlineServiceError e) {
            // Errors already of the search's own types pass through unchanged; anything else, such
            // as URI, I/O, parsing or cast failures, is wrapped as OnlineServiceError.
            throw e;
        } catch (Exception e) {
            throw new OnlineServiceError(e);
        }

        return results;
    }

    private void addEpisodes(DcObject series, String seriesId) {
        // Declared outside the try so that the warning can report which page failed.
        int page = 0;
        try {
            // Requests pages from 0 upward until a response lacks data, has no episodes, or has no
            // links.next; any exception ends the loop and is only logged, and the episodes already
            // added stay attached.
            while (true) {
                waitBetweenRequest();

                String url = BASE_URL + "/series/" + seriesId + "/episodes/default?page=" + page;
                HttpConnection conn = openAuthenticatedConnection(url);
                String json;
                try {
                    json = conn.getString(StandardCharsets.UTF_8);
                } finally {
                    conn.close();
                }

                @SuppressWarnings("unchecked")
                Map<String, Object> response = gson.fromJson(json, Map.class);
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) response.get("data");

                if (data == null) {
                    break;
                }

                @SuppressWarnings("unchecked")
                ArrayList<Map<String, Object>> episodes = (ArrayList<Map<String, Object>>) data.get("episodes");
                if (episodes == null || episodes.isEmpty()) {
                    break;
                }

                for (Map<String, Object> ep : episodes) {
                    TvEpisode episode = new TvEpisode();

                    Number season = (Number) ep.get("seasonNumber");
                    Number number = (Number) ep.get("number");
                    // An episode is skipped unless it has both a season number and an episode
                    // number.
                    if (season == null || number == null) {
                        continue;
                    }

                    episode.setValue(1, season.intValue());
                    episode.setValue(2, number.intValue());

                    JsonHelper.setString(ep, "name", episode, 150);
                    JsonHelper.setString(ep, "overview", episode, 151);

                    String aired = (String) ep.get("aired");
                    if (aired != null && aired.length() >= 4) {
                        try {
                            episode.setValue(152, Integer.valueOf(aired.substring(0, 4)));
                        } catch (Exception ignore) {
                        }
                    }

                    if (!CoreUtilities.isEmpty(ep.get("runtime"))) {
                        // The runtime is read as minutes and stored as seconds, e.g. 45 becomes
                        // 2700.
                        int seconds = ((Number) ep.get("runtime")).intValue() * 60;
                        episode.setValue(7, seconds);
                    }

                    String imgUrl = (String) ep.get("image");
                    if (!CoreUtilities.isEmpty(imgUrl)) {
                        // Each episode image is downloaded while paging, so one series can issue
                        // many image requests; a null icon simply leaves the episode without a
                        // picture.
                        DcImageIcon icon = CoreUtilities.downloadAndStoreImage(imgUrl);
                        if (icon != null) {
                            episode.addNewPicture(new Picture(episode.getID(), icon));
                        }
                    }

                    series.addChild(episode);
                }

                // check if there is a next page
                @SuppressWarnings("unchecked")
                Map<String, Object> links = (Map<String, Object>) response.get("links");
                // links.next is used only as a flag that another page exists; its URL is not
                // followed, and the page counter is incremented instead.
                if (links == null || links.get("next") == null) {
                    break;
                }

                page++;
            }
        } catch (Exception e) {
            logger.warn("Could not fetch episodes for TheTVDB series " + seriesId + " page " + page + ": "
                    + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void setImages(Map<String, Object> data, DcObject series) {
        ArrayList<Map<String, Object>> artworks = (ArrayList<Map<String, Object>>) data.get("artworks");
        if (artworks == null) {
            return;
        }

        boolean posterSet = false;
        boolean backdropSet = false;

        for (Map<String, Object> art : artworks) {
            // Scanning stops once one poster and one background are stored, so at most two artwork
            // pictures are added; a failed download leaves its flag false, and the next artwork of
            // that type is tried.
            if (posterSet && backdropSet) {
                break;
            }

            Number type = (Number) art.get("type");
            String url = (String) art.get("image");
            if (type == null || CoreUtilities.isEmpty(url)) {
                continue;
            }

            int typeId = type.intValue();
            // 2 = poster/cover; 3 = background/fanart
            if (typeId == 2 && !posterSet) {
                DcImageIcon icon = CoreUtilities.downloadAndStoreImage(url);
                if (icon != null) {
                    series.addNewPicture(new Picture(series.getID(), icon));
                    posterSet = true;
                }
            } else if (typeId == 3 && !backdropSet) {
                DcImageIcon icon = CoreUtilities.downloadAndStoreImage(url);
                if (icon != null) {
                    series.addNewPicture(new Picture(series.getID(), icon));
                    backdropSet = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setGenres(Map<String, Object> data, DcObject series) {
        ArrayList<Map<String, Object>> genres = (ArrayList<Map<String, Object>>) data.get("genres");
        if (genres == null) {
            return;
        }

        // Each non-empty genre name becomes a reference through createReference(3, name); entries
        // without a name are skipped.
        for (Map<String, Object> genre : genres) {
            String name = (String) genre.get("name");
            if (!CoreUtilities.isEmpty(name)) {
                series.createReference(3, name);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setActors(Map<String, Object> data, DcObject series) {
        ArrayList<Map<String, Object>> characters = (ArrayList<Map<String, Object>>) data.get("characters");
        if (characters == null) {
            return;
        }

        for (Map<String, Object> character : characters) {
            // only characters of type 3 are taken as cast
            Number type = (Number) character.get("type");
            if (type == null || type.intValue() != 3) {
                continue;
            }
            String name = (String) character.get("personName");
            if (CoreUtilities.isEmpty(name)) {
                continue;
            }

            // createReference returns the referenced object, and the portrait is downloaded only
            // when isNew() reports it as newly created, so people already known are not fetched
            // again.
            DcObject actor = series.createReference(4, name);
            if (actor.isNew()) {
                String imgUrl = (String) character.get("personImgURL");
                if (!CoreUtilities.isEmpty(imgUrl)) {
                    DcImageIcon icon = CoreUtilities.downloadAndStoreImage(imgUrl);
                    actor.setValue(4, icon);
                }
            }
        }
    }

    private void setCountry(Map<String, Object> data, DcObject series) {
        String country = (String) data.get("originalCountry");
        if (!CoreUtilities.isEmpty(country)) {
            // Country and language codes are upper-cased before being used as references, e.g. usa
            // becomes USA and eng becomes ENG.
            series.createReference(155, country.toUpperCase());
        }

        String language = (String) data.get("originalLanguage");
        if (!CoreUtilities.isEmpty(language)) {
            series.createReference(153, language.toUpperCase());
        }
    }

    @Override
    protected void preSearchCheck() {
        SearchTaskUtilities.checkForIsbn(this);
    }
}
