/*
 * Stand-in of the host's core (not part of this project): the registry of the servers' API keys,
 * read from the settings as NAME_api_key.
 */
package org.renrovo.core.services;

import org.renrovo.core.settings.DcSettings;

public class Servers {

    private static final Servers instance = new Servers();

    public static Servers getInstance() {
        return instance;
    }

    public String getApiKey(String name) {
        return DcSettings.getString(name + "_api_key");
    }
}
