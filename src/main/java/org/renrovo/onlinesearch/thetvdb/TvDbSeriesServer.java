/*
 * Registers TheTVDB as a search server with one English region and no search modes or filter
 * fields, and builds a TvDbSeriesSearch for each request. Its only setting is the subscriber PIN,
 * which the search task reads at construction and requires before searching. It reports a wait of
 * 1000 between requests, and its module index starts at a fixed default that setModule can
 * replace.
 */
package org.renrovo.onlinesearch.thetvdb;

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

public class TvDbSeriesServer implements IServer {

    private static final long serialVersionUID = 1L;

    private final Collection<Region> regions = new ArrayList<>();
    /**
     * Never filled, so getSearchModes always returns an empty collection.
     */
    private final Collection<SearchMode> modes = new ArrayList<>();

    private int module = 72;

    public TvDbSeriesServer() {
        regions.add(new Region("en", "English", "https://www.thetvdb.com/"));
    }

    @Override
    public int getModule() {
        return module;
    }

    @Override
    public void setModule(int moduleIdx) {
        module = moduleIdx;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Collection<Setting> getSettings() {
        Collection<Setting> settings = new ArrayList<>();
        // This is the same setting key that TvDbSeriesSearch reads and trims in its constructor.
        settings.add(DcSettings.getSetting("tvdb_subscriber_pin"));
        return settings;
    }

    @Override
    public String getName() {
        return "TheTVDB";
    }

    @Override
    public Collection<Region> getRegions() {
        // Returns the internal list itself, holding the single region added in the constructor.
        return regions;
    }

    @Override
    public Collection<SearchMode> getSearchModes() {
        return modes;
    }

    @Override
    public String getUrl() {
        return "https://www.thetvdb.com/";
    }

    @Override
    public Collection<FilterField> getFilterFields() {
        // A new empty list on each call, so no extra filters are offered.
        return new ArrayList<>();
    }

    @Override
    public SearchTask getSearchTask(IOnlineSearchClient listener, SearchMode mode, Region region, String query,
            Map<String, Object> additionalFilters, DcObject client) {
        TvDbSeriesSearch task = new TvDbSeriesSearch(listener, this, region, mode, query, additionalFilters);
        // The task receives the calling object before it is handed back to the caller.
        task.setClient(client);
        return task;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public long getWaitTimeBetweenRequest() {
        return 1000;
    }
}
