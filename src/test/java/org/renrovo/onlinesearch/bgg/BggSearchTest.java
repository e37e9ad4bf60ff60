/*
 * Runs the BggServer search for "Catan" once per class and checks the two games by the field
 * indexes of the board game module (70): numbers, names stored as references, the "BGG" external
 * id and one picture. The search is expected to report a "retrying" message and still finish
 * without errors. An empty bgg_api_key must give an OnlineSearchUserError.
 */
package org.renrovo.onlinesearch.bgg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.OnlineSearchUserError;
import org.renrovo.onlinesearch.StandInTest;
import org.renrovo.standin.ExampleHost;

class BggSearchTest extends StandInTest {

    private static ExampleHost.Results results;

    /**
     * Both tests read the same static results, so they may only inspect the items and never change
     * them; item 0 is Catan and item 1 is Seafarers, in the order the search returned them.
     */
    @BeforeAll
    static void searchCatan() {
        results = search(new BggServer(), null, "Catan");
    }

    @Test
    void searchReturnsMatchingGamesWithEveryFieldAfterTheRetry() {
        assertEquals(List.of(), results.errors);
        assertEquals(2, results.items.size());
        // The first message must mention a retry, so this search is expected to succeed only on a
        // repeated request.
        assertTrue(results.messages.get(0).contains("retrying"));
        DcObject catan = results.items.get(0);
        assertEquals(1995L, catan.getValue(152));
        assertEquals(4L, catan.getValue(5));
        assertEquals(90L, catan.getValue(6));
        assertEquals(10L, catan.getValue(7));
        assertEquals(List.of("Negotiation"), references(catan, 4));
        assertEquals(List.of("Trading"), references(catan, 15));
        assertEquals(List.of("Klaus Teuber"), references(catan, 3));
        assertEquals(List.of("Franz Vohwinkel"), references(catan, 2));
        assertEquals("13", catan.getExternalReference("BGG"));
        assertEquals(1, catan.getPictures().size());
    }

    @Test
    void dataRules() {
        DcObject catan = results.items.get(0);
        DcObject seafarers = results.items.get(1);
        // the primary name is preferred to the alternate one that comes first
        assertEquals("Catan", catan.getValue(150));
        // entities decoded
        assertEquals("Trade & build on an island.\nFirst to ten points wins \u2014 with \"luck\".", catan.getValue(151));
        // rating rounded: 7.1 and 6.6
        assertEquals(7, catan.getValue(154));
        // Both 7.1 and 6.6 become 7, which shows rounding to the nearest whole number rather than
        // truncation, since truncating 6.6 would give 6.
        assertEquals(7, seafarers.getValue(154));
        // "0" is not stored
        assertNull(seafarers.getValue(6));
        assertNull(seafarers.getValue(7));
        // "(Uncredited)" skipped
        assertEquals(List.of("Kosmos"), references(catan, 1));
        assertEquals(List.of("Volkan Baga"), references(seafarers, 2));
    }

    @Test
    void missingTokenIsAUserError() {
        ExampleHost.Results noToken = search(new BggServer(), null, "Catan", "bgg_api_key", "");
        assertInstanceOf(OnlineSearchUserError.class, noToken.errors.get(0));
        // An empty message list means not even a retry was reported, so the missing token has to
        // stop the search before its first request.
        assertTrue(noToken.messages.isEmpty());
    }
}
