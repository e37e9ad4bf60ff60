/*
 * Stand-in of the host's core (not part of this project): a region or language a server offers.
 */
package org.renrovo.core.services;

public class Region {

    private final String code;
    private final String name;
    private final String url;

    public Region(String code, String name, String url) {
        this.code = code;
        this.name = name;
        this.url = url;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name + " (" + url + ")";
    }
}
