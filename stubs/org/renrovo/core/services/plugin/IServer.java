/*
 * Stand-in of the host's core (not part of this project): the plug-in interface that each search
 * server implements and that the host loads.
 */
package org.renrovo.core.services.plugin;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.FilterField;
import org.renrovo.core.services.IOnlineSearchClient;
import org.renrovo.core.services.Region;
import org.renrovo.core.services.SearchMode;
import org.renrovo.core.services.SearchTask;
import org.renrovo.core.settings.Setting;

public interface IServer extends Serializable {

    int getModule();

    void setModule(int moduleIdx);

    long getWaitTimeBetweenRequest();

    Collection<Setting> getSettings();

    boolean isEnabled();

    String getName();

    Collection<Region> getRegions();

    Collection<SearchMode> getSearchModes();

    String getUrl();

    Collection<FilterField> getFilterFields();

    SearchTask getSearchTask(IOnlineSearchClient listener, SearchMode mode, Region region, String query,
            Map<String, Object> additionalFilters, DcObject client);
}
