/*
 * Declares a non-keyword search mode whose single result counts as a perfect match; its search
 * value is the item's DISCOGS external reference, or else a release number read from field 208.
 */
package org.renrovo.onlinesearch.discogs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renrovo.core.objects.DcObject;
import org.renrovo.core.resources.DcResources;
import org.renrovo.core.services.SearchMode;
import org.renrovo.core.utilities.CoreUtilities;

public class ReleaseIdSearchMode extends SearchMode {

    /**
     * Group 1 captures the digits after /release/ or /releases/, so '/releases/1234' yields
     * '1234'.
     */
    private static final Pattern RELEASE_URL = Pattern.compile("/releases?/(\\d+)");

    public ReleaseIdSearchMode() {
        super(150);
    }

    public String getDisplayName() {
        return DcResources.getText("lblReleaseIdSearchMode");
    }

    public boolean singleIsPerfect() {
        return true;
    }

    public boolean keywordSearch() {
        return false;
    }

    public String getSearchValue(DcObject item) {
        if (item == null)
            return null;
        String id = item.getExternalReference("DISCOGS");
        // without an external reference, take the release id from the URL field
        if (CoreUtilities.isEmpty(id) && item.getValue(208) != null) {
            Matcher m = RELEASE_URL.matcher(String.valueOf(item.getValue(208)));
            if (m.find()) {
                id = m.group(1);
            }
        }
        // An empty id from either source gives null rather than an empty string.
        return CoreUtilities.isEmpty(id) ? null : id.trim();
    }
}
