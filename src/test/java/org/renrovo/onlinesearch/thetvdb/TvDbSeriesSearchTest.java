/*
 * Runs TvDbSeriesServer searches and checks the series (module 72), the "TVDB" external id, two
 * pictures, and the episodes kept as children (module 73). Two tests count logins at the local
 * service through services.getTvdbLogins(). A repeated search must reuse the token, and an empty
 * subscriber PIN must fail without logging in. Logins are compared as before and after values
 * because other tests in the same run also log in.
 */
package org.renrovo.onlinesearch.thetvdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.OnlineSearchUserError;
import org.renrovo.onlinesearch.StandInTest;
import org.renrovo.standin.ExampleHost;

class TvDbSeriesSearchTest extends StandInTest {

    /**
     * TvDbTokenCache is used statically, so a token from an earlier test class could carry over
     * into this one; invalidating it first makes this class's first search log in.
     */
    @BeforeAll
    static void forgetTokens() {
        TvDbTokenCache.invalidate();
    }

    @Test
    void searchReturnsSeriesWithReferencesPicturesAndAllEpisodes() {
        ExampleHost.Results results = search(new TvDbSeriesServer(), null, "Harbour");
        assertEquals(List.of(), results.errors);
        assertEquals(1, results.items.size());
        DcObject series = results.items.get(0);
        assertEquals("Harbour Lights", series.getValue(150));
        assertEquals("A harbour master keeps the peace.", series.getValue(151));
        // Unlike the board game year (Long), the year and playlength here are compared as Integer,
        // so each plug-in's number type matters to assertEquals.
        assertEquals(1999, series.getValue(152));
        assertEquals("https://www.thetvdb.com/series/harbour-lights", series.getValue(2));
        assertEquals("81189", series.getExternalReference("TVDB"));
        assertEquals(List.of("Drama", "Crime"), references(series, 3));
        assertEquals(List.of("Nick Berry", "Tina Hobley"), references(series, 4));
        assertEquals(List.of("GBR"), references(series, 155));
        assertEquals(List.of("ENG"), references(series, 153));
        assertEquals(2, series.getPictures().size());

        // two pages of episodes
        assertEquals(3, series.getChildren().size());
        DcObject last = series.getChildren().get(2);
        assertEquals(2, last.getValue(1));
        assertEquals(1, last.getValue(2));
        assertEquals("Return", last.getValue(150));
        assertEquals("Back again.", last.getValue(151));
        assertEquals(2000, last.getValue(152));
        assertEquals(2940, last.getValue(7));
    }

    @Test
    void secondSearchReusesTheToken() {
        // This first search ensures a token exists whatever order JUnit runs the tests in; only
        // the second search is measured.
        search(new TvDbSeriesServer(), null, "Quiet");
        int logins = services.getTvdbLogins();
        ExampleHost.Results results = search(new TvDbSeriesServer(), null, "Quiet");
        assertEquals(1, results.items.size());
        assertEquals(logins, services.getTvdbLogins());
    }

    @Test
    void emptyPinIsAUserErrorBeforeAnyRequest() {
        int logins = services.getTvdbLogins();
        // The login count must stay the same, so an empty PIN has to be rejected before any login
        // request is made.
        ExampleHost.Results results = search(new TvDbSeriesServer(), null, "Harbour", "tvdb_subscriber_pin", "");
        assertInstanceOf(OnlineSearchUserError.class, results.errors.get(0));
        assertEquals(logins, services.getTvdbLogins());
    }
}
