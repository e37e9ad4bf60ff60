/*
 * Searches MusicBrainz releases by title and by barcode, through the choices "title" and
 * "barcode", and checks the albums (module 68) with their tracks as children (module 69). Year and
 * barcode are text fields, so they are compared as strings, while the track playlength is compared
 * as an Integer.
 */
package org.renrovo.onlinesearch.musicbrainz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.renrovo.core.objects.DcObject;
import org.renrovo.onlinesearch.StandInTest;
import org.renrovo.standin.ExampleHost;

class MusicBrainzSearchTest extends StandInTest {

    @Test
    void titleSearchReturnsAlbumsWithTracksAndCovers() {
        ExampleHost.Results results = search(new MusicBrainzServer(), "title", "Blue");
        assertEquals(List.of(), results.errors);
        assertEquals(2, results.items.size());

        DcObject blueTrain = results.items.get(0);
        assertEquals("Blue Train", blueTrain.getValue(150));
        assertEquals("1958", blueTrain.getValue(152));
        assertEquals("5012345678900", blueTrain.getValue(11));
        assertEquals(List.of("US"), references(blueTrain, 155));
        assertEquals(List.of("John Coltrane"), references(blueTrain, 1));
        assertEquals(List.of("Blue Note"), references(blueTrain, 19));
        assertEquals(1, blueTrain.getPictures().size());
        assertEquals(5, blueTrain.getChildren().size());
        // With more than one medium, the track number carries the disc: "2-03" is disc 2, track 3,
        // padded to two digits.
        DcObject alternate = blueTrain.getChildren().get(4);
        assertEquals("2-03", alternate.getValue(1));
        assertEquals(640, alternate.getValue(5));
        // A joint credit stays one reference named "Lee Morgan & Curtis Fuller" rather than
        // becoming two artists.
        assertEquals(List.of("Lee Morgan & Curtis Fuller"), references(alternate, 2));
        assertEquals(List.of("John Coltrane"), references(blueTrain.getChildren().get(0), 2));

        // one medium: no disc prefix; no cover art: no picture
        DcObject kindOfBlue = results.items.get(1);
        assertEquals("07", kindOfBlue.getChildren().get(1).getValue(1));
        assertEquals(0, kindOfBlue.getPictures().size());
    }

    @Test
    void barcodeSearchFindsTheOneRelease() {
        ExampleHost.Results results = search(new MusicBrainzServer(), "barcode", "5099749522428");
        assertEquals(1, results.items.size());
        assertEquals("Kind of Blue", results.items.get(0).getValue(150));
    }
}
