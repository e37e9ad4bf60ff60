/*
 * Describes the BoardGameGeek service to the plugin framework and hands out a new BggSearch for
 * each search. It offers one English region, no search modes and no filter fields, with a fixed
 * pause of 1000 between requests. The module index starts at 70 and can be changed through
 * setModule.
 */
package org.renrovo.onlinesearch.bgg;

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
import org.renrovo.core.settings.Setting;

public class BggServer implements IServer {

    private static final long serialVersionUID = 1L;

    private final Collection<Region> regions;
    private final Collection<SearchMode> modes;

    private int module;

    public BggServer() {
        regions = new ArrayList<Region>();
        // Stays empty, so getSearchModes always returns an empty collection.
        modes = new ArrayList<SearchMode>();
        module = 70;

        regions.add(new Region("en", "English", "https://boardgamegeek.com/"));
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
    public long getWaitTimeBetweenRequest() {
        return 1000;
    }

    @Override
    public Collection<Setting> getSettings() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "BoardGameGeek";
    }

    @Override
    public Collection<Region> getRegions() {
        return regions;
    }

    @Override
    public Collection<SearchMode> getSearchModes() {
        return modes;
    }

    @Override
    public String getUrl() {
        return "https://boardgamegeek.com/";
    }

    @Override
    public Collection<FilterField> getFilterFields() {
        // A new empty list on every call, so a caller that adds to it does not affect later calls.
        return new ArrayList<FilterField>();
    }

    @Override
    public SearchTask getSearchTask(IOnlineSearchClient listener, SearchMode mode, Region region, String query,
            Map<String, Object> additionalFilters, DcObject client) {
        // Each call builds its own task holding this server, so tasks never share state such as
        // the parser factory.
        BggSearch task = new BggSearch(listener, this, mode, query, additionalFilters);
        // The client object is set after construction because the BggSearch constructor does not
        // take it.
        task.setClient(client);
        return task;
    }

    @Override
    public String toString() {
        return getName();
    }
}
