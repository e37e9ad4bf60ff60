/*
 * Describes the AI search source to the online-search framework: its name, its endpoint URL and
 * the three settings it needs, the languages it offers as regions, and a factory that builds one
 * AiSearch per search. The module index is stored here, -1 until setModule is called, and each
 * AiSearch reads it back through getServer().getModule().
 */
package org.renrovo.onlinesearch.ai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.FilterField;
import org.renrovo.core.services.IOnlineSearchClient;
import org.renrovo.core.services.Region;
import org.renrovo.core.services.SearchMode;
import org.renrovo.core.services.SearchTask;
import org.renrovo.core.services.plugin.IServer;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.settings.Setting;

// The class responsible for creating the necessary AI search tasks.
public class AiServer implements IServer {

    private static final long serialVersionUID = 1L;

    /**
     * Pairs of a code and an English name; each pair becomes a Region in the constructor, and
     * getLanguageName maps a region code back to its name.
     */
    public static final String[][] LANGUAGES = {
        {"en", "English"}, 
        {"nl", "Dutch"}, 
        {"de", "German"}, 
        {"fr", "French"}, 
        {"it", "Italian"}, 
        {"es", "Spanish"}, 
        {"pt", "Portuguese"}, 
        {"pl", "Polish"}, 
        {"ru", "Russian"}
    };

    private final Collection<Region> regions; 
    /**
     * Stays empty, so no search modes are offered.
     */
    private final Collection<SearchMode> modes; 
    
    private int module;
    
    public AiServer() {
        this.regions = new ArrayList<Region>();
        this.modes = new ArrayList<SearchMode>();
        this.module = -1;
        
        // Regions are added in table order, so English comes first.
        for (String[] lang : LANGUAGES)
            regions.add(new Region(lang[0], lang[1], null));
    }
    
    // The (English) name for the language matching with the provided region.
    public static String getLanguageName(Region region) {
        // Only the code is compared: "de" yields German, while an unlisted code such as "ja", or a
        // null region, falls back to English.
        if (region != null) {
            for (String[] lang : LANGUAGES)
                if (lang[0].equals(region.getCode()))
                    return lang[1];
            return "English";
        } else {
            return "English";
        }
    }

    @Override
    public int getModule() {
        return module;
    }

    public void setModule(int moduleIdx) {
        this.module = moduleIdx;
    }

    public Collection<Setting> getSettings() {
        // A new list on every call, holding the endpoint, key and model settings that AiSearch
        // reads.
        Collection<Setting> settings = new ArrayList<Setting>();
        settings.add(DcSettings.getSetting("ai_end_point"));
        settings.add(DcSettings.getSetting("ai_api_key"));
        settings.add(DcSettings.getSetting("ai_model"));
        return settings;
    }

    public boolean isEnabled() {
        return true;
    }

    public Collection<FilterField> getFilterFields() {
        return new ArrayList<FilterField>();
    }

    @Override
    public String getName() {
        return "AI Search";
    }

    public Collection<Region> getRegions() {
        // Returns the internal list itself, so all callers share the same instance.
        return regions;
    }

    public Collection<SearchMode> getSearchModes() {
        return modes;
    }

    @Override
    public String getUrl() {
        // Read on every call, so it follows setting changes immediately.
        return DcSettings.getString("ai_end_point");
    }

    public long getWaitTimeBetweenRequest() {
        return 100L;
    }

    public SearchTask getSearchTask(IOnlineSearchClient listener, SearchMode mode, Region region, String query, Map<String, Object> additionalFilters, DcObject client) {
        // The task receives this server so that it can resolve the module; the client object is
        // attached after construction.
        AiSearch task = new AiSearch(listener, this, mode, region, query, additionalFilters);
        task.setClient(client);
        return task;
    }

    @Override
    public String toString() {
        return getName();
    }
}
