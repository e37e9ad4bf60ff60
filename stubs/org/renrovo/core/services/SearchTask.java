/*
 * Stand-in of the host's core (not part of this project): the base of every plug-in's search.
 * run() is the host's part: it checks, asks the plug-in for its result keys, then for each key the
 * full item, and hands each item, message and error to the listener.
 */
package org.renrovo.core.services;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.StringJoiner;

import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.plugin.IServer;

public abstract class SearchTask implements Runnable {

    /** The field under which setServiceInfo notes the server an item came from. */
    public static final int SERVICE_FIELD = 200;

    protected IOnlineSearchClient listener;
    protected String userAgent = "Mozilla/5.0 (compatible; renrovo-onlinesearch)";

    private final IServer server;
    private final Region region;
    private final SearchMode mode;
    private final String query;
    private int maximum = 20;

    public SearchTask(IOnlineSearchClient listener, IServer server, Region region, SearchMode mode, String query,
            Map<String, Object> additionalFilters) {
        this.listener = listener;
        this.server = server;
        this.region = region;
        this.mode = mode;
        this.query = query;
    }

    /** The query's words, each URL-encoded, joined by getWhiteSpaceSubst(). */
    public String getQuery() {
        StringJoiner joined = new StringJoiner(getWhiteSpaceSubst());
        for (String word : query.trim().split("\\s+"))
            joined.add(URLEncoder.encode(word, StandardCharsets.UTF_8));
        return joined.toString();
    }

    public String getWhiteSpaceSubst() {
        return "%20";
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public SearchMode getMode() {
        return mode;
    }

    public IServer getServer() {
        return server;
    }

    public void waitBetweenRequest() {
        sleep(server.getWaitTimeBetweenRequest());
    }

    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setServiceInfo(DcObject dco) {
        dco.setValue(SERVICE_FIELD, server.getName() + (region == null || region.getCode().isEmpty() ? "" : " / " + region.getCode()));
    }

    public void setClient(DcObject client) {
    }

    protected void preSearchCheck() {
    }

    protected abstract Collection<Object> getItemKeys() throws OnlineSearchUserError, OnlineServiceError;

    protected abstract DcObject getItem(Object key, boolean full) throws Exception;

    protected abstract DcObject getItem(URL url) throws Exception;

    @Override
    public void run() {
        try {
            preSearchCheck();
            for (Object key : getItemKeys()) {
                DcObject item = getItem(key, true);
                if (item != null)
                    listener.addObject(item);
            }
        } catch (Exception e) {
            listener.addError(e);
        }
    }
}
