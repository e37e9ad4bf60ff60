/*
 * Declares a non-keyword search mode whose single result counts as a perfect match, with its label
 * taken from the lblUPCSearchMode resource.
 */
package org.renrovo.onlinesearch.discogs;

import org.renrovo.core.resources.DcResources;
import org.renrovo.core.services.SearchMode;

public class BarcodeSearchMode extends SearchMode {

    public BarcodeSearchMode() {
        super(11);
    }

    public String getDisplayName() {
        return DcResources.getText("lblUPCSearchMode");
    }

    public boolean singleIsPerfect() {
        return true;
    }

    public boolean keywordSearch() {
        return false;
    }
}
