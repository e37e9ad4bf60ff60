/*
 * Stand-in of the host's core (not part of this project): the host's texts, here the few that the
 * plug-ins ask for; an unknown key is returned as it is.
 */
package org.renrovo.core.resources;

import java.util.Map;

public class DcResources {

    private static final Map<String, String> texts = Map.ofEntries(
            Map.entry("msgAiNoApiKeyDefined", "No API key is set for the AI search (setting ai_api_key)."),
            Map.entry("msgAiInvalidApiKey", "The AI endpoint refused the API key."),
            Map.entry("msgAiRateLimit", "The AI endpoint's rate or billing limit was reached."),
            Map.entry("msgBggApiKeyError", "No BoardGameGeek API token is set (setting bgg_api_key)."),
            Map.entry("msgMetronNoCredentialsIssue", "Metron needs a valid user name and password (settings metron_username, metron_password)."),
            Map.entry("msgMetronRateLimitReached", "Metron's rate limit was reached; try again later."),
            Map.entry("msgNoSubscriberPinTheTVDB", "No TheTVDB subscriber PIN is set (setting tvdb_subscriber_pin)."),
            Map.entry("msgTheTVDBLoginFailed", "The login at TheTVDB failed."),
            Map.entry("lblKeywordSearchMode", "Title"),
            Map.entry("lblUPCSearchMode", "Barcode"),
            Map.entry("lblReleaseIdSearchMode", "Release id"));

    private DcResources() {
    }

    public static String getText(String key) {
        return texts.getOrDefault(key, key);
    }
}
