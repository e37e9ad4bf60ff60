/*
 * Defines the barcode search mode. It is bound to the value 11, which MusicBrainzSearch checks to
 * query by barcode. It is not a keyword search, and a single hit counts as perfect.
 */
package org.renrovo.onlinesearch.musicbrainz;

import org.renrovo.core.resources.DcResources;
import org.renrovo.core.services.SearchMode;

public class MusicBrainzBarcodeSearchMode extends SearchMode {

    public MusicBrainzBarcodeSearchMode() {
        super(11);
    }

    @Override
    public String getDisplayName() {
        return DcResources.getText("lblUPCSearchMode");
    }

    @Override
    public boolean singleIsPerfect() {
        return true;
    }

    @Override
    public boolean keywordSearch() {
        return false;
    }
}
