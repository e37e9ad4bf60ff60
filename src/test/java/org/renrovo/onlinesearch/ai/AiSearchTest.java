/*
 * Runs AI searches through ExampleHost against the local services started in StandInTest, with the
 * choice "70", the index of the board game module, and checks the items built from the answer.
 * Both successful runs share one assertion helper, so the plain request and the run with
 * ai_rejects_schema set must produce the same items. The other two tests check that an empty or
 * refused API key comes back as an OnlineSearchUserError.
 */
package org.renrovo.onlinesearch.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.OnlineSearchUserError;
import org.renrovo.onlinesearch.StandInTest;
import org.renrovo.standin.ExampleHost;

class AiSearchTest extends StandInTest {

    /**
     * assertEquals compares boxed values with equals, so the number types are part of the
     * expectation: year and minimum age must arrive as Long (1995L, 10L) and the rating as Integer
     * 7; a Long 7 would fail.
     */
    private static void assertCatanGames(ExampleHost.Results results) {
        assertEquals(List.of(), results.errors);
        assertEquals(2, results.items.size());
        DcObject catan = results.items.get(0);
        assertEquals("Catan", catan.getValue(150));
        assertEquals("Settlers trade and build on an island.", catan.getValue(151));
        assertEquals(1995L, catan.getValue(152));
        assertEquals(7, catan.getValue(154));
        assertEquals(10L, catan.getValue(7));
        assertEquals(List.of("Catan"), references(catan, 16));
        assertEquals(List.of("Trading", "Dice Rolling"), references(catan, 15));
        // The catalogue has no artists for the second game: null in the answer, no reference.
        DcObject seafarers = results.items.get(1);
        assertEquals("Catan: Seafarers", seafarers.getValue(150));
        assertTrue(references(seafarers, 2).isEmpty());
    }

    @Test
    void searchReturnsItemsWithTextNumbersAndReferences() {
        assertCatanGames(search(new AiServer(), "70", "Catan"));
    }

    @Test
    void rejectedSchemaIsRetriedInJsonMode() {
        assertCatanGames(search(new AiServer(), "70", "Catan", "ai_rejects_schema", "true"));
    }

    @Test
    void emptyKeyIsAUserErrorBeforeAnyRequest() {
        // Nothing listens on port 1, so any request would end in a connection error rather than
        // the expected user error; the finally block restores the address from startServices
        // because system properties outlive this test.
        System.setProperty("ai_end_point", "http://127.0.0.1:1/unreachable");
        try {
            ExampleHost.Results results = search(new AiServer(), "70", "Catan", "ai_api_key", "");
            assertInstanceOf(OnlineSearchUserError.class, results.errors.get(0));
        } finally {
            System.setProperty("ai_end_point", "http://127.0.0.1:" + services.getPort() + "/v1/chat/completions");
        }
    }

    @Test
    void wrongKeyIsAUserError() {
        ExampleHost.Results results = search(new AiServer(), "70", "Catan", "ai_api_key", "wrong");
        assertEquals(List.of(), results.items);
        assertInstanceOf(OnlineSearchUserError.class, results.errors.get(0));
    }
}
