/*
 * Searches the TMDB web API for TV series and builds TvSeries items that carry one TvEpisode child
 * per episode. getItemKeys runs the /search/tv query and wraps each hit in a TmdbSearchResult that
 * holds a partly filled TvSeries and the TMDB id. getItem later takes one such key and fetches the
 * full series record with credits appended. It fills references and pictures, then makes one
 * season request per listed season, and addEpisodes turns each season into episode children. The
 * image base URL is resolved once in the constructor and shared by every picture download. When
 * the region language is not English, empty descriptions, names and overviews fall back to English
 * data.
 */
package org.renrovo.onlinesearch.tmdb;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.onlinesearch.util.JsonHelper;

public class TmdbSeriesSearch extends SearchTask {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(TmdbSeriesSearch.class.getName());
    /**
     * Gson parses every response into untyped Maps, so JSON numbers arrive as Double; this is why
     * the code casts to Number and calls intValue or longValue.
     */
    private static final Gson gson = new Gson();

    /**
     * Read once from the server settings and may be empty; getItemKeys rejects an empty key before
     * any request is made.
     */
    private final String apiKey;
    /**
     * The region code is sent as TMDB's language parameter on the search, series and season
     * requests.
     */
    private final String lang;
    /**
     * Not final because it is assigned either from the configuration lookup or from the fallback
     * in the catch block.
     */
    private String imageBaseUrl;

    public TmdbSeriesSearch(IOnlineSearchClient listener, IServer server, Region region, SearchMode searchMode, String searchStr,
                            Map<String, Object> additionalFilters) {
        super(listener, server, region, searchMode, searchStr, additionalFilters);
        this.apiKey = Servers.getInstance().getApiKey("tmdb");
        this.lang = getRegion().getCode();
        try {
            this.imageBaseUrl = new TmdbConfigurationInfo(apiKey, userAgent).getImageUrl();
            // Appending "original" selects the full-size image variant; picture paths from the
            // JSON, such as a poster_path of /x.jpg, are appended to this base later.
            this.imageBaseUrl += "original";
        } catch (Exception e) {
            // The exception message goes through hideKeys before logging because the configuration
            // lookup is given the API key.
            final String msg = "Could not retrieve the TMDB configuration information, using the default image address. Message: "
                    + HttpConnection.hideKeys(String.valueOf(e.getMessage()));
            logger.warn(msg);
            // The fallback address keeps picture downloads working when the configuration request
            // fails.
            this.imageBaseUrl = "https://image.tmdb.org/t/p/original";
        }
    }

    public String getWhiteSpaceSubst() {
        return " ";
    }

    @Override
    protected DcObject getItem(URL url) throws Exception {
        return null;
    }

    /**
     * Fetches the English series record and sets the description from the English overview as a fallback.
     */
    private void setEnglishDescription(String id, DcObject dco) throws Exception {
        // Called only when the localized record left field 151 empty, so this extra English
        // request costs one more spaced-out call.
        waitBetweenRequest();
        String apiUrl = "https://api.themoviedb.org/3/tv/" + id
                + "?api_key=" + apiKey + "&language=en";
        HttpConnection conn = new HttpConnection(new URI(apiUrl).toURL(), userAgent);
        Map<?, ?> en;
        try {
            en = gson.fromJson(conn.getString(StandardCharsets.UTF_8), Map.class);
        } finally {
            conn.close();
        }
        JsonHelper.setString(en, "overview", dco, 151);
    }

    @Override
    protected DcObject getItem(Object key, boolean fullRetrieval) throws Exception {
        // The key must be a TmdbSearchResult produced by getItemKeys; any other object makes this
        // cast throw.
        TmdbSearchResult tsr = (TmdbSearchResult) key;
        // Reuses the object built from the search hit, so values set there, including field 151
        // from the search overview, are kept and extended.
        DcObject series = tsr.getDco();

        waitBetweenRequest();
        String move_url = "https://api.themoviedb.org/3/tv/" + tsr.getMovieId()
                + "?api_key=" + apiKey + "&append_to_response=credits&language=" + lang;
        HttpConnection conn = new HttpConnection(new URI(move_url).toURL(), userAgent);
        Map<?, ?> src;
        try {
            src = gson.fromJson(conn.getString(StandardCharsets.UTF_8), Map.class);
        } finally {
            conn.close();
        }

        // The full record is tried first and only when the search hit left field 151 empty; for
        // example, with lang "de" and both overviews empty, the next check triggers one English
        // request.
        if (!series.isFilled(151)) {
            JsonHelper.setString(src, "overview", series, 151);
        }
        if (!series.isFilled(151) && !"en".equals(lang)) {
            setEnglishDescription(tsr.getMovieId(), series);
        }

        setImages(src, series);

        setReferences(src, "genres", series, 3);
        // Only the first spoken language becomes a reference, unlike the genre and country lists,
        // which add every entry.
        setFirstReference(src, "spoken_languages", series, 153);
        setReferences(src, "production_countries", series, 155);

        setCast(src, "cast", series, 4, null);
        // Crew members are kept only when their job equals "Director", ignoring case; the cast
        // call passes null so that every member is taken.
        setCast(src, "crew", series, 5, "Director");

        JsonHelper.setString(src, "homepage", series, 2);

        // Each season entry, including a season 0 if TMDB lists one, leads to a separate season
        // request through addEpisodes.
        ArrayList<Map<?, ?>> seasons = (ArrayList<Map<?, ?>>) src.get("seasons");
        if (seasons != null) {
            for (Map<?, ?> season : seasons) {
                final int seasonNumber = ((Number) season.get("season_number")).intValue();
                addEpisodes(series, tsr.getMovieId(), seasonNumber);
                // Pauses after each season so that consecutive season requests are spaced apart.
                waitBetweenRequest();
            }
        }

        // Applied again after full retrieval, on the same object that already received it during
        // the search.
        setServiceInfo(series);

        return series;
    }

    /**
     * Does not wait by itself; callers space the requests. The language argument lets the same
     * helper fetch both the localized and the English season.
     */
    private Map<?, ?> getSeason(String seriesId, int seasonNumber, String language) throws Exception {
        String apiUrl = "https://api.themoviedb.org/3/tv/" + seriesId
                + "/season/" + seasonNumber + "?api_key=" + apiKey + "&language=" + language;
        HttpConnection conn = new HttpConnection(new URI(apiUrl).toURL(), userAgent);
        Map<?, ?> seasonData;
        try {
            seasonData = gson.fromJson(conn.getString(StandardCharsets.UTF_8), Map.class);
        } finally {
            conn.close();
        }
        return seasonData;
    }

    /**
     * Failures are logged and not thrown, so one unreadable season does not abort the series;
     * episodes added before the failure stay attached.
     */
    private void addEpisodes(DcObject series, String seriesId, int seasonNumber) {
        try {
            Map<?, ?> seasonData = getSeason(seriesId, seasonNumber, lang);
            ArrayList<Map<?, ?>> episodes = (ArrayList<Map<?, ?>>) seasonData.get("episodes");
            if (episodes == null) return;

            Map<Integer, Map<?, ?>> english = null;
            // The English season is fetched at most once per season and lazily; with lang "en"
            // this starts true, so no English request is ever made.
            boolean englishChecked = "en".equals(lang);

            for (Map<?, ?> ep : episodes) {
                TvEpisode episode = new TvEpisode();
                final int episodeNumber = ((Number) ep.get("episode_number")).intValue();
                // Field 1 receives the season number and field 2 the episode number from the
                // season data.
                episode.setValue(1, seasonNumber);
                episode.setValue(2, episodeNumber);

                JsonHelper.setString(ep, "name", episode, 150);
                JsonHelper.setString(ep, "overview", episode, 151);

                // Triggers on the first episode that lacks field 150 or field 151; the resulting
                // map is then reused for the rest of the season without another request.
                if (!englishChecked && (!episode.isFilled(150) || !episode.isFilled(151))) {
                    english = new HashMap<>();
                    waitBetweenRequest();
                    ArrayList<Map<?, ?>> enEpisodes = (ArrayList<Map<?, ?>>) getSeason(seriesId, seasonNumber, "en").get("episodes");
                    if (enEpisodes != null) {
                        for (Map<?, ?> enEp : enEpisodes) {
                            // English episodes are keyed by episode_number, so fallback text is
                            // matched by number, not by list position.
                            english.put(((Number) enEp.get("episode_number")).intValue(), enEp);
                        }
                    }
                    englishChecked = true;
                }

                // With no English map, or no English episode with this number, the localized
                // values stand as they are.
                final Map<?, ?> enEp = english != null ? english.get(Integer.valueOf(episodeNumber)) : null;
                if (enEp != null) {
                    if (!episode.isFilled(150)) {
                        JsonHelper.setString(enEp, "name", episode, 150);
                    }
                    if (!episode.isFilled(151)) {
                        JsonHelper.setString(enEp, "overview", episode, 151);
                    }
                }

                setEpisodePlaylength(ep, episode);
                setEpisodeAirYear(ep, episode);
                setEpisodeRating(ep, episode);
                setEpisodeStill(ep, episode);

                // The episode is attached only after all its fields and its still picture have
                // been set.
                series.addChild(episode);
            }
        } catch (Exception e) {
            logger.warn("Could not fetch season " + seasonNumber + " for series " + seriesId + ": "
                    + HttpConnection.hideKeys(String.valueOf(e.getMessage())));
        }
    }

    @Override
    protected Collection<Object> getItemKeys() throws OnlineSearchUserError, OnlineServiceError {
        // A missing key is reported as a user error before any network request.
        if (CoreUtilities.isEmpty(apiKey)) {
            throw new OnlineSearchUserError(DcResources.getText("msgOnlineServiceKeyNotAvailable", getServer().getName()));
        }

        Collection<Object> results = new ArrayList<>();
        try {
            waitBetweenRequest();
            String year = getFilterValue("year");
            // The query string is inserted as getQuery returns it; the year filter is added,
            // through httpFormat, only when one is set.
            String apiUrl = "https://api.themoviedb.org/3/search/tv?query=" + getQuery()
                    + "&api_key=" + apiKey + "&language=" + lang
                    + (year != null ? "&first_air_date_year=" + httpFormat(year) : "");
            HttpConnection conn = new HttpConnection(new URI(apiUrl).toURL(), userAgent);
            Map<?, ?> raw;
            try {
                raw = gson.fromJson(conn.getString(StandardCharsets.UTF_8), Map.class);
            } finally {
                conn.close();
            }
            ArrayList<Map<?, ?>> shows = (ArrayList<Map<?, ?>>) raw.get("results");

            int i = 0;
            for (Map<?, ?> src : shows) {
                TvSeries series = new TvSeries();
                // longValue drops the fraction Gson adds, so an id parsed as 1399.0 becomes "1399"
                // rather than "1399.0".
                String id = String.valueOf(((Number) src.get("id")).longValue());
                JsonHelper.setString(src, "name", series, 150);
                JsonHelper.setString(src, "original_name", series, 1);
                JsonHelper.setString(src, "overview", series, 151);
                // Field 2 starts as the TMDB page of the show; getItem later applies the homepage
                // value to the same field.
                series.setValue(2, "https://www.themoviedb.org/tv/" + id);
                JsonHelper.setYear(src, "first_air_date", series);
                setServiceInfo(series);
                series.addExternalReference("TMDB", id);
                TmdbSearchResult tsr = new TmdbSearchResult(series);
                tsr.setMovieId(id);
                results.add(tsr);
                i++;
                // The count is checked after adding, so at most getMaximum hits are kept; with a
                // maximum of zero or less the check never matches and every hit is kept.
                if (i == getMaximum()) break;
            }
        } catch (Exception e) {
            // Any parse, cast or connection failure is reported as a service error.
            throw new OnlineServiceError(e);
        }
        return results;
    }

    /**
     * Takes only the first list entry, preferring "name" and falling back to "english_name"; a
     * missing or empty list adds nothing.
     */
    private void setFirstReference(Map<?, ?> map, String tag, DcObject dco, int fieldIndex) {
        if (!map.containsKey(tag)) return;
        ArrayList<Map<?, ?>> values = (ArrayList<Map<?, ?>>) map.get(tag);
        if (values == null || values.isEmpty()) return;
        Map<?, ?> value = values.get(0);
        String name = value.containsKey("name") ? (String) value.get("name")
                : value.containsKey("english_name") ? (String) value.get("english_name") : null;
        if (name != null) {
            dco.createReference(fieldIndex, name);
        }
    }

    /**
     * Adds one reference per entry, preferring "name" and falling back to "english_name"; entries
     * with neither are skipped.
     */
    private void setReferences(Map<?, ?> map, String tag, DcObject dco, int fieldIndex) {
        if (!map.containsKey(tag)) return;
        ArrayList<Map<?, ?>> values = (ArrayList<Map<?, ?>>) map.get(tag);
        for (Map<?, ?> value : values) {
            String name = value.containsKey("name") ? (String) value.get("name")
                    : value.containsKey("english_name") ? (String) value.get("english_name") : null;
            if (name != null) {
                dco.createReference(fieldIndex, name);
            }
        }
    }

    /**
     * Downloads the poster first and then the backdrop, adding each as a picture of the series
     * when present and when the download returns an image.
     */
    private void setImages(Map<?, ?> map, DcObject dco) {
        if (map.containsKey("poster_path") && !CoreUtilities.isEmpty(map.get("poster_path"))) {
            DcImageIcon image = CoreUtilities.downloadAndStoreImage(imageBaseUrl + map.get("poster_path"));
            if (image != null) {
                dco.addNewPicture(new Picture(dco.getID(), image));
            }
        }
        if (map.containsKey("backdrop_path") && !CoreUtilities.isEmpty(map.get("backdrop_path"))) {
            DcImageIcon image = CoreUtilities.downloadAndStoreImage(imageBaseUrl + map.get("backdrop_path"));
            if (image != null) {
                dco.addNewPicture(new Picture(dco.getID(), image));
            }
        }
    }

    private void setCast(Map<?, ?> src, String castType, DcObject dco, int fieldIndex, String role) {
        if (!src.containsKey("credits")) return;
        ArrayList<Map<?, ?>> castmembers = (ArrayList<Map<?, ?>>) ((Map<?, ?>) src.get("credits")).get(castType);
        if (castmembers == null) return;
        for (Map<?, ?> castmember : castmembers) {
            if (role != null && !role.equalsIgnoreCase((String) castmember.get("job"))) {
                continue;
            }
            DcObject dco2 = dco.createReference(fieldIndex, (String) castmember.get("name"));
            // Profile pictures are fetched only for newly created references, so a person who
            // already exists is not given another picture.
            if (dco2.isNew() && !CoreUtilities.isEmpty(castmember.get("profile_path"))) {
                DcImageIcon image = CoreUtilities.downloadAndStoreImage(imageBaseUrl + castmember.get("profile_path"));
                if (image != null) {
                    dco2.addNewPicture(new Picture(dco2.getID(), image));
                }
            }
        }
    }

    private void setEpisodePlaylength(Map<?, ?> ep, TvEpisode episode) {
        if (ep.containsKey("runtime") && !CoreUtilities.isEmpty(ep.get("runtime"))) {
            // TMDB gives runtime in minutes; for example 45 becomes 2700 seconds.
            final int seconds = ((Number) ep.get("runtime")).intValue() * 60;
            episode.setValue(7, seconds);
        }
    }

    private void setEpisodeAirYear(Map<?, ?> ep, TvEpisode episode) {
        if (!ep.containsKey("air_date") || CoreUtilities.isEmpty(ep.get("air_date"))) return;
        try {
            // The first four characters of air_date are taken as the year, so "2011-04-17" gives
            // 2011; unparseable dates leave field 152 unset.
            final int year = Integer.parseInt(((String) ep.get("air_date")).substring(0, 4));
            episode.setValue(152, year);
        } catch (Exception e) {
            // Ignore problems with unexpected date format. Not the end of the world.
        }
    }

    private void setEpisodeRating(Map<?, ?> ep, TvEpisode episode) {
        if (!ep.containsKey("vote_average") || CoreUtilities.isEmpty(ep.get("vote_average"))) return;
        // The average is truncated, not rounded: 8.7 becomes 8.
        final int rating = ((Number) ep.get("vote_average")).intValue();
        episode.setValue(154, rating);
    }

    private void setEpisodeStill(Map<?, ?> ep, TvEpisode episode) {
        // Stills are downloaded only when retrieval of child pictures is enabled, which avoids one
        // image download per episode.
        if (!isChildPicturesRetrieved()) return;
        if (!ep.containsKey("still_path") || CoreUtilities.isEmpty(ep.get("still_path"))) return;
        DcImageIcon image = CoreUtilities.downloadAndStoreImage(imageBaseUrl + ep.get("still_path"));
        if (image != null) {
            episode.addNewPicture(new Picture(episode.getID(), image));
        }
    }

    @Override
    protected void preSearchCheck() {
        // Delegates the pre-search check to SearchTaskUtilities.checkForIsbn.
        SearchTaskUtilities.checkForIsbn(this);
    }
}
