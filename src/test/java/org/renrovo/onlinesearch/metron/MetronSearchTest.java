/*
 * Runs the two Metron searches, comic issues (module 71) and characters (module 43000), against
 * the local services and checks each field by its index in those modules. Credentials are checked
 * in two ways: blank settings must fail before any request is sent, while a wrong password must be
 * refused by the service. Both cases must surface as an OnlineSearchUserError.
 */
package org.renrovo.onlinesearch.metron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.OnlineSearchUserError;
import org.renrovo.onlinesearch.StandInTest;
import org.renrovo.standin.ExampleHost;

class MetronSearchTest extends StandInTest {

    @Test
    void comicSearchReturnsFilledIssues() {
        ExampleHost.Results results = search(new MetronComicServer(), null, "Saga");
        assertEquals(List.of(), results.errors);
        assertEquals(2, results.items.size());
        DcObject issue = results.items.get(0);
        assertEquals("Saga #1", issue.getValue(150));
        // Issue number and cover date are text fields (value type 0) in module 71, so they are
        // compared as the strings "1" and "2012-03-01", not as numbers or dates.
        assertEquals("1", issue.getValue(1));
        assertEquals("2012-03-01", issue.getValue(16));
        assertEquals("The story begins.", issue.getValue(151));
        assertEquals(List.of("Saga"), references(issue, 3));
        assertEquals(List.of("Image"), references(issue, 12));
        assertEquals(List.of("Brian K. Vaughan"), references(issue, 14));
        assertEquals(List.of("Fiona Staples"), references(issue, 13));
        // Reference lists keep the order in which references were added, so "Alana" before "Marko"
        // is part of the expectation.
        assertEquals(List.of("Alana", "Marko"), references(issue, 10));
        assertEquals(List.of("The Will's Crew"), references(issue, 11));
        assertEquals("https://metron.cloud/issue/101/", issue.getValue(7));
        assertEquals(1, issue.getPictures().size());
        assertEquals("Saga #2", results.items.get(1).getValue(150));
    }

    @Test
    void characterSearchReturnsFilledCharacters() {
        ExampleHost.Results results = search(new MetronCharacterServer(), null, "Spider");
        assertEquals(List.of(), results.errors);
        assertEquals(2, results.items.size());
        DcObject character = results.items.get(0);
        assertEquals("Spider-Man", character.getValue(1));
        assertEquals("Bitten by a spider.", character.getValue(4));
        // Aliases is a single text field, so several aliases are expected to be joined into one
        // string with ", ".
        assertEquals("Peter Parker, Spidey", character.getValue(2));
        assertEquals("https://metron.cloud/character/11/", character.getValue(5));
        assertEquals(List.of("Avengers"), references(character, 9));
        assertEquals(List.of("Wall-Crawling", "Spider-Sense"), references(character, 10));
        assertEquals(1, character.getPictures().size());
    }

    @Test
    void emptyCredentialsAreAUserErrorBeforeAnyRequest() {
        // Nothing listens on port 1, so a request sent there would fail with a connection error
        // instead of the user error; finally puts back the address of the running services.
        System.setProperty("http_redirect", "http://127.0.0.1:1");
        try {
            // A password of one space must count as empty, so blank credentials are caught before
            // the unreachable address is tried.
            ExampleHost.Results results = search(new MetronComicServer(), null, "Saga", "metron_password", " ");
            assertInstanceOf(OnlineSearchUserError.class, results.errors.get(0));
        } finally {
            System.setProperty("http_redirect", "http://127.0.0.1:" + services.getPort());
        }
    }

    @Test
    void wrongCredentialsAreAUserError() {
        ExampleHost.Results results = search(new MetronCharacterServer(), null, "Spider", "metron_password", "wrong");
        assertInstanceOf(OnlineSearchUserError.class, results.errors.get(0));
    }
}
