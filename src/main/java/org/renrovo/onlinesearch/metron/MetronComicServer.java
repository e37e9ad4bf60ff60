package org.renrovo.onlinesearch.metron;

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

public class MetronComicServer implements IServer {

    private static final long serialVersionUID = 1L;

    private final Collection<SearchMode> modes = new ArrayList<>();
    private final Collection<Region> regions = new ArrayList<>();

    private int module = 71;

    public MetronComicServer() {
        this.regions.add(new Region("", "English", "https://metron.cloud/api/issue/"));
    }

    @Override
    public int getModule() {
        return module;
    }

    public void setModule(int moduleIdx) {
        this.module = moduleIdx;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Collection<Setting> getSettings() {
        Collection<Setting> settings = new ArrayList<>();
        settings.add(DcSettings.getSetting("metron_username"));
        settings.add(DcSettings.getSetting("metron_password"));
        return settings;
    }

    @Override
    public String getName() {
        return "Metron";
    }

    @Override
    public Collection<SearchMode> getSearchModes() {
        return modes;
    }

    @Override
    public String getUrl() {
        return "https://metron.cloud/api/issue/";
    }

    @Override
    public Collection<FilterField> getFilterFields() {
        return new ArrayList<>();
    }

    @Override
    public SearchTask getSearchTask(IOnlineSearchClient listener, SearchMode mode,
            Region region, String query, Map<String, Object> additionalFilters,
            DcObject client) {
        MetronComicSearch task = new MetronComicSearch(listener, this, region, mode, query, additionalFilters);
        task.setClient(client);
        return task;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public long getWaitTimeBetweenRequest() {
        return 1500;
    }

    @Override
    public Collection<Region> getRegions() {
        return regions;
    }
}
