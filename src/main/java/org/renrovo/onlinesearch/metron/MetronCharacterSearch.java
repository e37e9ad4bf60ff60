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

public class MetronCharacterSearch extends SearchTask {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(MetronCharacterSearch.class.getName());

    private static final String BASE_URL = "https://metron.cloud/api/";
    private static final Gson gson = new Gson();

    private final String username = DcSettings.getString("metron_username").trim();
    private final String password = DcSettings.getString("metron_password").trim();

    public MetronCharacterSearch(IOnlineSearchClient listener, IServer server,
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
        String detailUrl = BASE_URL + "character/" + id + "/";
        String json = metronGet(detailUrl);

        Map<String, Object> detail = gson.fromJson(json, Map.class);

        setDescription(detail, dco);
        setAliases(detail, dco);
        setUrl(detail, dco);
        setTeams(detail, dco);
        setPowers(detail, dco);
        setImage(detail, dco);

        dco.addExternalReference("METRON", String.valueOf(id));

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

            String url = BASE_URL + "character/?name=" + getQuery()
                    + "&page_size=" + getMaximum();

            String json = metronGet(url);
            Map<String, Object> response = gson.fromJson(json, Map.class);
            List<LinkedTreeMap<String, Object>> raw =
                    (List<LinkedTreeMap<String, Object>>) response.get("results");

            if (raw == null) return results;

            for (Map<String, Object> src : raw) {
                DcObject character = DcModules.get(43000).getItem();
                character.setValue(1, src.get("name"));
                setServiceInfo(character);

                MetronSearchResult msr = new MetronSearchResult(character);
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
            dco.setValue(4, desc);
        }
    }

    @SuppressWarnings("unchecked")
    private void setAliases(Map<String, Object> detail, DcObject dco) {
        Object raw = detail.get("alias");
        if (raw == null) return;
        String aliases;
        if (raw instanceof List<?> aliasList) {
            if (aliasList.isEmpty()) return;
            aliases = String.join(", ", (List<String>) aliasList);
        } else {
            aliases = raw.toString();
        }
        if (!CoreUtilities.isEmpty(aliases)) {
            dco.setValue(2, aliases);
        }
    }

    private void setUrl(Map<String, Object> detail, DcObject dco) {
        Object id = detail.get("id");
        if (id != null) {
            dco.setValue(5,
                    "https://metron.cloud/character/" + ((Number) id).intValue() + "/");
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
                dco.createReference(9, name);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setPowers(Map<String, Object> detail, DcObject dco) {
        List<Map<String, Object>> powers =
                (List<Map<String, Object>>) detail.get("powers");
        if (powers == null) return;

        for (Map<String, Object> power : powers) {
            String name = (String) power.get("name");
            if (!CoreUtilities.isEmpty(name)) {
                dco.createReference(10, name);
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
            logger.debug("Could not download Metron character image: " + imageUrl, e);
        }
    }
}
