/*
 * Searches the TMDB web API for TV shows and builds each hit as a single item of module 51, with
 * no episode children. getItemKeys runs the /search/tv query and wraps each hit in a
 * TmdbSearchResult that carries the partly filled item and the TMDB id. getItem fetches the full
 * show record with images and credits appended in one request, then fills descriptions, play
 * length, rating, pictures, people and references on that same item. When the region language is
 * not English, an empty description falls back to the English overview. The image base URL is
 * resolved once in the constructor and shared by every picture download.
 */
package org.renrovo.onlinesearch.tmdb;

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
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcImageIcon;
import org.renrovo.core.objects.DcObject;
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

public class TmdbTvSearch extends SearchTask {

    /**
     * Gson parses responses into untyped Maps, so numbers arrive as Double and are read through
     * Number.
     */
    private static final Gson gson = new Gson();
    
    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(TmdbTvSearch.class.getName());
    
    private final String apiKey;
    private final String lang;
    
    /**
     * Assigned from the configuration lookup or from the fallback in the catch block, then used as
     * the prefix for every picture path.
     */
    private String imageBaseUrl;
    
    public TmdbTvSearch(IOnlineSearchClient listener, IServer server, Region region, SearchMode searchMode, String searchStr,
                              Map<String, Object> additionalFilters) {
        super(listener, server, region, searchMode, searchStr, additionalFilters);
        this.apiKey = Servers.getInstance().getApiKey("tmdb");
        this.lang = getRegion().getCode();
        try {
            this.imageBaseUrl = new TmdbConfigurationInfo(apiKey, userAgent).getImageUrl();
            // Appending "original" selects full-size images; a picture path from the JSON is
            // appended to this later.
            this.imageBaseUrl += "original";
        } catch(Exception e) {
            // hideKeys masks the key before logging, since the configuration lookup is given the
            // API key.
            final String msg = "Could not retrieve the TMDB configuration information, using the default image address. Message: "
                    + (HttpConnection.hideKeys(String.valueOf(e.getMessage())));
            logger.warn(msg);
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
     * Fetches the English series record and sets the description from the
     * English overview as a fallback.
     * @param id ID to retrieve from TMDB
     * @param dco DcObject to modify
     */
    private void setEnglishDescription(String id, DcObject dco) throws Exception {
        waitBetweenRequest();
        String apiUrl = "https://api.themoviedb.org/3/tv/" + id + 
                "?api_key=" + apiKey + "&language=en";
        HttpConnection conn = new HttpConnection(new URI(apiUrl).toURL(), userAgent);
        // The connection is closed before parsing, so a parse failure does not leave it open.
        String str;
        try {
            str = conn.getString(StandardCharsets.UTF_8);
        } finally {
            conn.close();
        }
        Map<?, ?> en = gson.fromJson(str, Map.class);
        JsonHelper.setString(en, "overview", dco, 151);
    }
    
    @Override
    protected DcObject getItem(Object key, boolean fullRetrieval) throws Exception {
        // Only keys produced by getItemKeys work here; any other object makes the cast throw.
        TmdbSearchResult tsr = (TmdbSearchResult) key;
        DcObject dco = tsr.getDco();
        
        waitBetweenRequest();
        // Adds the image and credit lists to the same response; setCast reads the "credits" entry.
        String additionalData = "images,credits";
        String movie_url = "https://api.themoviedb.org/3/tv/" + tsr.getMovieId() + 
                "?api_key=" + apiKey + "&append_to_response=" + additionalData + "&language=" + lang;
        HttpConnection conn = new HttpConnection(new URI(movie_url).toURL(), userAgent);
        String str;
        try {
            str = conn.getString(StandardCharsets.UTF_8);
        } finally {
            conn.close();
        }
        Map<?, ?> src = gson.fromJson(str, Map.class);
        
        // The search overview is kept if present; otherwise the localized full record is tried,
        // then English when lang is not "en", costing at most one extra request.
        if (!dco.isFilled(151)) {
            JsonHelper.setString(src, "overview", dco, 151);
        }
        if (!dco.isFilled(151) && !"en".equals(lang)) {
            setEnglishDescription(tsr.getMovieId(), dco);
        }
        
        setPlaylength(src, dco);
        setRating(src, dco);
        setImages(src, dco);
        
        setCast(src, "cast", dco, 4, null);
        setCast(src, "crew", dco, 5, "Director");
        
        setReferences(src, "production_countries", dco, 155);
        // Every spoken language is written both to field 23 and to field 153.
        setReferences(src, "spoken_languages", dco, 23);
        setReferences(src, "spoken_languages", dco, 153);
        setReferences(src, "genres", dco, 3);
        
        JsonHelper.setString(src, "homepage", dco, 2);
        
        return dco;
    }
    
    @Override
    protected Collection<Object> getItemKeys() throws OnlineSearchUserError, OnlineServiceError {
        if (CoreUtilities.isEmpty(apiKey)) {
            // An empty key is reported to the user before any request is made.
            throw new OnlineSearchUserError(DcResources.getText("msgOnlineServiceKeyNotAvailable", getServer().getName()));
        }
        
        Collection<Object> results = new ArrayList<>();
        try {
            waitBetweenRequest();
            String year = getFilterValue("year");
            // The year filter is appended, through httpFormat, only when one is set.
            String apiUrl = "https://api.themoviedb.org/3/search/tv?query=" + getQuery() +
                    "&api_key=" + apiKey + "&language=" + lang +
                    (year != null 
                        ? "&first_air_date_year=" + httpFormat(year)
                        : "");

            HttpConnection conn = new HttpConnection(new URI(apiUrl).toURL(), userAgent);
            String str;
            try {
                str = conn.getString(StandardCharsets.UTF_8);
            } finally {
                conn.close();
            }
            Map<?, ?> raw = gson.fromJson(str, Map.class);
            ArrayList<Map<?, ?>> results_raw = (ArrayList<Map<?, ?>>) raw.get("results");
            
            int i = 0;
            for (Map<?, ?> src : results_raw) {
                // Each hit gets a fresh item from module 51, which getItem later fills further.
                DcObject movie = DcModules.get(51).getItem();
                // longValue strips the Double fraction, so 1399.0 becomes "1399".
                String id = String.valueOf(((Number) src.get("id")).longValue());
                JsonHelper.setString(src, "name", movie, 150);
                JsonHelper.setString(src, "original_name", movie, 1);
                JsonHelper.setString(src, "overview", movie, 151);
                movie.setValue(2, "https://www.themoviedb.org/tv/" + id);
                JsonHelper.setYear(src, "first_air_date", movie);
                setServiceInfo(movie);
                movie.addExternalReference("TMDB", id);
                TmdbSearchResult tsr = new TmdbSearchResult(movie);
                tsr.setMovieId(id);
                results.add(tsr);
                
                i++;
                // Checked after adding, so at most getMaximum hits are kept; a maximum of zero or
                // less never matches and every hit is kept.
                if (i == getMaximum()) {
                    break;
                }
            }
        } catch(Exception e) {
            throw new OnlineServiceError(e);
        }
        return results;
    }
    
    private void setReferences(Map<?, ?> map, String tag, DcObject dco, int fieldIndex) {
        if (!map.containsKey(tag)) {
            return;
        }
        ArrayList<Map<?, ?>> values = (ArrayList<Map<?, ?>>) map.get(tag);
        for (Map<?, ?> value : values) {
            // "name" wins over "english_name"; an entry with neither adds no reference.
            String name = value.containsKey("name") 
                    ? (String) value.get("name")
                    : value.containsKey("english_name")
                        ? (String) value.get("english_name")
                        : null;
            if (name != null) {
                dco.createReference(fieldIndex, name);
            }
        }
    }
    
    private void setRating(Map<?, ?> map, DcObject dco) {
        if (!map.containsKey("vote_average") || CoreUtilities.isEmpty(map.get("vote_average"))) {
            return;
        }
        // Truncates the average: 7.9 becomes 7.
        final int rating = ((Number) map.get("vote_average")).intValue();
        dco.setValue(154, rating);
    }
    
    private void setPlaylength(Map<?, ?> map, DcObject dco) {
        if (!map.containsKey("episode_run_time") || CoreUtilities.isEmpty(map.get("episode_run_time"))) {
            return;
        }
        // TMDB gives a list of runtimes in minutes; an empty list leaves field 7 unset.
        ArrayList<Number> runtimes = (ArrayList<Number>) map.get("episode_run_time");
        if (runtimes == null || runtimes.isEmpty()) {
            return;
        }
        // use the first episode runtime as default
        final int seconds = runtimes.get(0).intValue() * 60;
        dco.setValue(7, seconds);
    }
    
    /**
     * Poster and backdrop are both added as pictures when present, the poster first.
     */
    private void setImages(Map<?, ?> map, DcObject dco) {
        if (map.containsKey("poster_path") && !CoreUtilities.isEmpty(map.get("poster_path"))) {
            DcImageIcon image = CoreUtilities.downloadAndStoreImage(
                    imageBaseUrl + map.get("poster_path"));
            if (image != null) {
                dco.addNewPicture(new Picture(dco.getID(), image));
            }
        }
        if (map.containsKey("backdrop_path") && !CoreUtilities.isEmpty(map.get("backdrop_path"))) {
            DcImageIcon image = CoreUtilities.downloadAndStoreImage(
                    imageBaseUrl + map.get("backdrop_path"));
            if (image != null) {
                dco.addNewPicture(new Picture(dco.getID(), image));
            }
        }
    }
    
    private void setCast(Map<?, ?> src, String castType, DcObject dco, int fieldIndex, String role) {
        if (!src.containsKey("credits")) {
            return;
        }
        
        Map<?, ?> credits = (Map<?, ?>) src.get("credits");
        ArrayList<Map<?, ?>> castmembers = (ArrayList<Map<?, ?>>) credits.get(castType);
        if (castmembers == null) {
            return;
        }
        for (Map<?, ?> castmember : castmembers) {
            // With role null every member is taken; otherwise only members whose job equals the
            // role, ignoring case.
            if (role != null && !role.equalsIgnoreCase((String) castmember.get("job"))) {
                continue;
            }
            DcObject dco2 = dco.createReference(fieldIndex, (String) castmember.get("name"));
            // Only new references get a profile picture, so existing people are not given another
            // copy.
            if (dco2.isNew()) {
                if (!CoreUtilities.isEmpty(castmember.get("profile_path"))) {
                    DcImageIcon image = CoreUtilities.downloadAndStoreImage(
                            imageBaseUrl + castmember.get("profile_path"));
                    if (image != null) {
                        dco2.addNewPicture(new Picture(dco2.getID(), image));
                    }
                }
            }
        }
    }
    
    @Override
    protected void preSearchCheck() {
        // Delegates the pre-search check to SearchTaskUtilities.checkForIsbn.
        SearchTaskUtilities.checkForIsbn(this);
    }
}
