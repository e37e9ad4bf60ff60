/*
 * Registers MusicBrainz as an online search server with one English region, a title mode and a
 * barcode mode, no filter fields, and a fixed wait between requests. For each search,
 * getSearchTask creates a MusicBrainzSearch bound to this server, passing the mode, query and
 * filters and attaching the client object. The region argument is not used.
 */
package org.renrovo.onlinesearch.musicbrainz;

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

public class MusicBrainzServer implements IServer {
    private static final long serialVersionUID = 1L;

    private final Collection<Region> regions = new ArrayList<>();
    private final Collection<SearchMode> modes = new ArrayList<>();
    /**
     * Starts at 68 and changes only through setModule.
     */
    private int module = 68;

    public MusicBrainzServer() {
        super();
        regions.add(new Region("en", "English", "https://musicbrainz.org/"));
        modes.add(new MusicBrainzTitleSearchMode());
        modes.add(new MusicBrainzBarcodeSearchMode());
    }

    @Override
    public int getModule() {
        return module;
    }

    public void setModule(int moduleIdx) {
        module = moduleIdx;
    }

    @Override
    public long getWaitTimeBetweenRequest() {
        // A fixed value of 1100 is returned for every search; MusicBrainzSearch calls
        // waitBetweenRequest before each search or detail request.
        return 1_100L;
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
        return "MusicBrainz";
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
        return "https://musicbrainz.org/";
    }

    @Override
    public Collection<FilterField> getFilterFields() {
        // A new empty list is returned on each call, so no extra filters are offered.
        return new ArrayList<>();
    }

    @Override
    public SearchTask getSearchTask(IOnlineSearchClient listener, SearchMode mode, Region region, String query,
                                    Map<String, Object> additionalFilters, DcObject client) {
        MusicBrainzSearch task = new MusicBrainzSearch(listener, this, mode, query, additionalFilters);
        // The client is attached after construction because the MusicBrainzSearch constructor does
        // not take it.
        task.setClient(client);
        return task;
    }

    @Override
    public String toString() {
        return getName();
    }
}
