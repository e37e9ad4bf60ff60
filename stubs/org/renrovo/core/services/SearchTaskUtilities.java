/*
 * Stand-in of the host's core (not part of this project). The host looks at the query for an
 * ISBN before a search; no module of this stand-in has one, so the query is left as it is.
 */
package org.renrovo.core.services;

public class SearchTaskUtilities {

    private SearchTaskUtilities() {
    }

    public static void checkForIsbn(SearchTask task) {
    }
}
