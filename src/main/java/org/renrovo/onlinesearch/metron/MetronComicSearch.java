package org.renrovo.onlinesearch.metron;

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
import org.renrovo.core.services.plugin.IServer;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.utilities.Base64;
import org.renrovo.core.utilities.CoreUtilities;

public class MetronComicSearch extends SearchTask {

    private static final transient DcLogger logger =
            DcLogManager.getInstance().getLogger(MetronComicSearch.class.getName());

    private static final String BASE_URL = "https://metron.cloud/api/";
    private static final Gson gson = new Gson();

    private final String username = DcSettings.getString("metron_username").trim();
    private final String password = DcSettings.getString("metron_password").trim();

    public MetronComicSearch(IOnlineSearchClient listener, IServer server,
            Region region, SearchMode mode, String query,
            Map<String, Object> additionalFilters) {
        super(listener, server, region, mode, query, additionalFilters);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected DcObject getItem(Object key, boolean full) throws Exception {
        MetronSearchResult msr = (MetronSearchResult) key;
        DcObject dco = msr.getDco();

        waitBetweenRequest();

        int id = ((Number) msr.getData().get("id")).intValue();
        String detailUrl = BASE_URL + "issue/" + id + "/";
        String json = metronGet(detailUrl);
        
        Map<String, Object> detail = gson.fromJson(json, Map.class);

        setDescription(detail, dco);
        setPublisher(detail, dco);
        setCredits(detail, dco);
        setCharacters(detail, dco);
        setTeams(detail, dco);
        setImage(detail, dco);
        setUrl(detail, dco);

        setServiceInfo(dco);
        return dco;
    }

    @Override
    protected DcObject getItem(URL url) throws Exception {
        return null;
    }

    @Override
    public String getWhiteSpaceSubst() {
        return "%20";
    }

    // Auth

    private void checkCredentials() throws OnlineSearchUserError {
        if (CoreUtilities.isEmpty(username) || CoreUtilities.isEmpty(password)) {
            throw new OnlineSearchUserError(DcResources.getText("msgMetronNoCredentialsIssue"));
        }
    }

    private String getAuthHeader() {
        return "Basic " + Base64.encode(username + ":" + password);
    }

    // HTTP helper

    private String metronGet(String urlStr) throws Exception {
        HttpConnection conn = new HttpConnection(new URI(urlStr).toURL(), userAgent);
        try {
            conn.addRequestHeader("Authorization", getAuthHeader());
            conn.addRequestHeader("Accept", "application/json");
            int responseCode = conn.getResponseCode();

            if (responseCode == 401 || responseCode == 403) {
                throw new OnlineSearchUserError(DcResources.getText("msgMetronNoCredentialsIssue"));
            }

            if (responseCode == 429) {
                throw new OnlineServiceError(new Exception(DcResources.getText("msgMetronRateLimitReached")));
            }

            if (responseCode != 200) {
                throw new OnlineServiceError(new Exception("Metron returned HTTP " + responseCode + " for " + urlStr));
            }

            return conn.getString(StandardCharsets.UTF_8);
        } finally {
            conn.close();
        }
    }

    // Search

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<Object> getItemKeys() throws OnlineSearchUserError, OnlineServiceError {
        checkCredentials();
        Collection<Object> results = new ArrayList<>();

        try {
            waitBetweenRequest();

            String url = BASE_URL + "issue/?series_name=" + getQuery()
                    + "&page_size=" + getMaximum();

            String json = metronGet(url);
            Map<String, Object> response = gson.fromJson(json, Map.class);
            List<LinkedTreeMap<String, Object>> raw =
                    (List<LinkedTreeMap<String, Object>>) response.get("results");

            if (raw == null) return results;

            for (Map<String, Object> src : raw) {
                DcObject comic = DcModules.get(71).getItem();

                // Title: use series name + issue number
                Map<String, Object> series = (Map<String, Object>) src.get("series");
                String seriesName = series != null ? (String) series.get("name") : "";
                String issueNumber = src.get("number") != null ? src.get("number").toString() : "";
                String title = CoreUtilities.isEmpty(seriesName) ? issueNumber
                        : seriesName + (CoreUtilities.isEmpty(issueNumber) ? "" : " #" + issueNumber);

                comic.setValue(150, title);
                comic.setValue(1, issueNumber);
                if (!CoreUtilities.isEmpty(seriesName)) {
                    comic.createReference(3, seriesName);
                }
                String coverDate = (String) src.get("cover_date");
                if (!CoreUtilities.isEmpty(coverDate) && coverDate.length() >= 4) {
                    comic.setValue(16, coverDate);
                }
                int id = ((Number) src.get("id")).intValue();
                comic.addExternalReference("METRON", String.valueOf(id));
                comic.setValue(208, "https://metron.cloud/api/issue/" + id + "/");
                setServiceInfo(comic);

                MetronSearchResult msr = new MetronSearchResult(comic);
                msr.setData(src);
                results.add(msr);
            }

        } catch (OnlineSearchUserError | OnlineServiceError e) {
            throw e;
        } catch (Exception e) {
            throw new OnlineServiceError(e);
        }

        return results;
    }

    // Field setters

    private void setDescription(Map<String, Object> detail, DcObject dco) {
        String desc = (String) detail.get("desc");
        if (!CoreUtilities.isEmpty(desc)) {
            dco.setValue(151, desc);
        }
    }

    private void setUrl(Map<String, Object> detail, DcObject dco) {
        Object id = detail.get("id");
        if (id != null) {
            dco.setValue(7,
                    "https://metron.cloud/issue/" + ((Number) id).intValue() + "/");
        }
    }

    @SuppressWarnings("unchecked")
    private void setPublisher(Map<String, Object> detail, DcObject dco) {
        Map<String, Object> series = (Map<String, Object>) detail.get("series");
        if (series == null) return;
        Map<String, Object> publisher = (Map<String, Object>) series.get("publisher");
        if (publisher != null) {
            String name = (String) publisher.get("name");
            if (!CoreUtilities.isEmpty(name)) {
                dco.createReference(12, name);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setCredits(Map<String, Object> detail, DcObject dco) {
        List<Map<String, Object>> credits =
                (List<Map<String, Object>>) detail.get("credits");
        if (credits == null) return;

        for (Map<String, Object> credit : credits) {
            String name = (String) credit.get("creator");
            List<Map<String, Object>> roles =
                    (List<Map<String, Object>>) credit.get("role");
            if (!CoreUtilities.isEmpty(name) && roles != null) {
                for (Map<String, Object> role : roles) {
                    String roleName = (String) role.get("name");
                    if ("Writer".equalsIgnoreCase(roleName)) {
                        dco.createReference(14, name);
                    } else {
                        dco.createReference(13, name);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setCharacters(Map<String, Object> detail, DcObject dco) {
        List<Map<String, Object>> characters =
                (List<Map<String, Object>>) detail.get("characters");
        if (characters == null) return;

        for (Map<String, Object> character : characters) {
            String name = (String) character.get("name");
            if (!CoreUtilities.isEmpty(name)) {
                dco.createReference(10, name);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setTeams(Map<String, Object> detail, DcObject dco) {
        List<Map<String, Object>> teams =
                (List<Map<String, Object>>) detail.get("teams");
        if (teams == null) return;

        for (Map<String, Object> team : teams) {
            String name = (String) team.get("name");
            if (!CoreUtilities.isEmpty(name)) {
                dco.createReference(11, name);
            }
        }
    }

    private void setImage(Map<String, Object> detail, DcObject dco) {
        String imageUrl = (String) detail.get("image");
        if (CoreUtilities.isEmpty(imageUrl)) return;

        try {
            DcImageIcon image = CoreUtilities.downloadAndStoreImage(imageUrl);
            if (image != null) {
                dco.addNewPicture(new Picture(dco.getID(), image));
            }
        } catch (Exception e) {
            logger.debug("Could not download Metron cover image: " + imageUrl, e);
        }
    }
}
