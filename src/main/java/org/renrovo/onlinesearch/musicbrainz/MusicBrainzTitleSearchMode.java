/*
 * Defines the keyword search mode, bound to 150, the field index under which search results store
 * the release title. Because its value is not 11, MusicBrainzSearch queries release titles in this
 * mode, and a single hit does not count as perfect.
 */
package org.renrovo.onlinesearch.musicbrainz;

import org.renrovo.core.resources.DcResources;
import org.renrovo.core.services.SearchMode;

public class MusicBrainzTitleSearchMode extends SearchMode {

    public MusicBrainzTitleSearchMode() {
        super(150);
    }

    @Override
    public String getDisplayName() {
        return DcResources.getText("lblKeywordSearchMode");
    }

    @Override
    public boolean singleIsPerfect() {
        return false;
    }

    @Override
    public boolean keywordSearch() {
        return true;
    }
}
