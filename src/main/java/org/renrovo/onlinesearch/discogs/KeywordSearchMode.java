/*
 * Declares a keyword search mode whose single result is not taken as a perfect match, with its
 * label taken from the lblKeywordSearchMode resource.
 */
package org.renrovo.onlinesearch.discogs;

import org.renrovo.core.resources.DcResources;
import org.renrovo.core.services.SearchMode;

public class KeywordSearchMode extends SearchMode {

    public KeywordSearchMode() {
        super(150);
    }

    public String getDisplayName() {
        return DcResources.getText("lblKeywordSearchMode");
    }

    public boolean singleIsPerfect() {
        return false;
    }

    public boolean keywordSearch() {
        return true;
    }
}
