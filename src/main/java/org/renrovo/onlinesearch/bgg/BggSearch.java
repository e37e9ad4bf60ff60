/*
 * Searches BoardGameGeek's XML API for board games in two requests and turns each answer into a
 * BoardGame wrapped in a BggResult. getItemKeys first reads the token and runs the name search. It
 * then joins up to getMaximum() ids with commas and asks the thing endpoint for all of them at
 * once, retrying while the endpoint answers 202. Each returned item element goes through
 * parseThing and the set* helpers, which fill numbered fields of the game and keep its image link
 * in the result. getItem later receives one of those results as its key, downloads the kept images
 * and attaches them before returning the game.
 */
package org.renrovo.onlinesearch.bgg;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.renrovo.core.http.HttpConnection;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.objects.DcImageIcon;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.helpers.BoardGame;
import org.renrovo.core.pictures.Picture;
import org.renrovo.core.resources.DcResources;
import org.renrovo.core.services.IOnlineSearchClient;
import org.renrovo.core.services.OnlineSearchUserError;
import org.renrovo.core.services.OnlineServiceError;
import org.renrovo.core.services.SearchMode;
import org.renrovo.core.services.SearchTask;
import org.renrovo.core.services.Servers;
import org.renrovo.core.services.plugin.IServer;
import org.renrovo.core.utilities.CoreUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Online search implementation for BoardGameGeek.
 * Uses a two-step process: first search by name to get IDs, then fetch full details by ID.
 * Requires a Bearer token API key.
 */
public class BggSearch extends SearchTask {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(BggSearch.class.getName());

    /**
     * getQuery() is appended to this prefix as it stands, with no further encoding here.
     */
    private static final String SEARCH_URL = "https://boardgamegeek.com/xmlapi2/search?type=boardgame&query=";
    /**
     * Takes the comma-joined id list from the name search; the same prefix plus a single id is
     * also stored on each game in field 208.
     */
    private static final String THING_URL  = "https://boardgamegeek.com/xmlapi2/thing?stats=1&type=boardgame&id=";
    /**
     * Name under which Servers holds the Bearer token that getToken reads.
     */
    private static final String BGG_KEY    = "bgg";

    /**
     * Counts retries after the first request, so up to six thing requests are sent in all.
     */
    private static final int  MAX_RETRIES  = 5;
    /**
     * Pause before each retry after a 202; the progress message assumes this equals two seconds.
     */
    private static final long RETRY_DELAY  = 2000; // ms

    /**
     * Shared by every parse of this task; parseXml takes a fresh DocumentBuilder from it each
     * time.
     */
    private final DocumentBuilderFactory dbFactory;

    public BggSearch(IOnlineSearchClient listener, IServer server, SearchMode mode, String query,
                     Map<String, Object> additionalFilters) {
        super(listener, server, null, mode, query, additionalFilters);
        dbFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs from the response
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException pce) {
            // A parser that rejects one of these features only causes this debug entry; the task
            // is still built and parses with the factory as it stands.
            logger.debug("Could not restrict XML parser features", pce);
        }
    }

    @Override
    protected DcObject getItem(Object key, boolean full) throws Exception {
        // The keys handed back here are the BggResult objects that getItemKeys built, so the cast
        // holds for them; the game was already filled, and only pictures and service info are
        // added now.
        BggResult br = (BggResult) key;
        DcObject item = br.getDco();
        // Images are downloaded only at this point, not while keys are collected, so a search that
        // lists many results fetches no picture until getItem runs for that result.
        setPictures(br, item);
        setServiceInfo(item);
        return item;
    }

    @Override
    protected DcObject getItem(URL url) throws Exception {
        return null;
    }

    @Override
    public String getWhiteSpaceSubst() {
        // A plus is how a space is written in a URL query string, which matches the query appended
        // to SEARCH_URL.
        return "+";
    }

    private String getToken() throws OnlineSearchUserError {
        String token = Servers.getInstance().getApiKey(BGG_KEY);
        // A missing or empty key stops the search before any request is made, with a message meant
        // for the user.
        if (CoreUtilities.isEmpty(token))
            throw new OnlineSearchUserError(DcResources.getText("msgBggApiKeyError"));
        return token;
    }

    @Override
    protected Collection<Object> getItemKeys() throws OnlineSearchUserError, OnlineServiceError {
        Collection<Object> keys = new ArrayList<>();
        // Read outside the try block, so a missing token reaches the caller as
        // OnlineSearchUserError without passing through the catches below.
        String token = getToken();

        // Paces the name search; a second wait comes before the thing request.
        waitBetweenRequest();

        try {
            // Step 1: search by name to get a list of matching IDs
            String searchUrl = SEARCH_URL + getQuery();
            // fetchXml turns a non-200 answer into null, so then the name search gives an empty
            // result; a failure is thrown and wrapped as OnlineServiceError below.
            Document searchDoc = fetchXml(searchUrl, token);

            if (searchDoc == null)
                return keys;

            // getElementsByTagName searches all descendants of the document, so every item element
            // counts, however deeply it is nested.
            NodeList items = searchDoc.getElementsByTagName("item");
            if (items.getLength() == 0)
                return keys;

            // Step 2: collect IDs
            StringBuilder ids = new StringBuilder();
            int count = 0;
            // Only items with a non-empty id count toward getMaximum(); with 30 hits and a maximum
            // of 10, the loop stops after ten ids such as 12,34,56 and so on, so one thing request
            // covers them all.
            for (int i = 0; i < items.getLength() && count < getMaximum(); i++) {
                Element item = (Element) items.item(i);
                String id = item.getAttribute("id");
                if (!CoreUtilities.isEmpty(id)) {
                    if (ids.length() > 0) ids.append(",");
                    ids.append(id);
                    count++;
                }
            }

            // Every hit lacked an id, so no thing request is sent.
            if (ids.length() == 0)
                return keys;

            waitBetweenRequest();

            // Step 3: fetch full details for all found IDs
            String thingUrl = THING_URL + ids.toString();
            // As with fetchXml, exceptions are wrapped as OnlineServiceError below.
            Document thingDoc = fetchXmlWithRetry(thingUrl, token, 0);

            // Null covers both a non-200 answer and six 202 answers in a row.
            if (thingDoc == null)
                return keys;

            NodeList things = thingDoc.getElementsByTagName("item");
            for (int i = 0; i < things.getLength(); i++) {
                Element thing = (Element) things.item(i);
                // parseThing returns null for an item it could not read, so one broken entry is
                // dropped without losing the rest.
                BggResult br = parseThing(thing);
                if (br != null)
                    keys.add(br);
            }

        } catch (OnlineSearchUserError osue) {
            // Rethrown as is, so the general catch after it does not turn a user error into a
            // service error.
            throw osue;
        } catch (Exception e) {
            // Any other failure, including network, URI and XML parse errors from either request,
            // reaches the caller wrapped as OnlineServiceError.
            throw new OnlineServiceError(e);
        }

        return keys;
    }

    /**
     * Fetches a URL and returns it as a Document.
     * Returns null for an answer other than 200; a failure is logged and thrown.
     */
    private Document fetchXml(String urlStr, String token) throws Exception {
        HttpConnection conn = null;
        try {
            // Built inside the try so that a bad URL is logged too; conn then stays null, which is
            // why the finally checks it.
            conn = new HttpConnection(new URI(urlStr).toURL(), userAgent);
            conn.addRequestHeader("Authorization", "Bearer " + token);
            int responseCode = conn.getResponseCode();

            if (responseCode != 200) {
                logger.debug("BGG returned HTTP " + responseCode + " for " + urlStr);
                return null;
            }

            // Only a 200 body is read, decoded as UTF-8 and parsed.
            String xml = conn.getString(StandardCharsets.UTF_8);
            return parseXml(xml);
        } catch (Exception e) {
            logger.debug("Could not fetch BGG URL: " + urlStr, e);
            // Rethrown after logging, so getItemKeys still wraps it as OnlineServiceError.
            throw e;
        } finally {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * Fetches the thing endpoint with retry logic to handle HTTP 202.
     */
    private Document fetchXmlWithRetry(String urlStr, String token, int attempt) throws Exception {
        // Unlike fetchXml, the connection is built before the try, so a failure here propagates
        // without a log entry and nothing needs closing.
        HttpConnection conn = new HttpConnection(new URI(urlStr).toURL(), userAgent);
        try {
            conn.addRequestHeader("Authorization", "Bearer " + token);
            int responseCode = conn.getResponseCode();

            if (responseCode == 202) {
                // Released before the wait and the retry; the close below then does nothing more.
                conn.close();
                // Trace: attempt 0 gets a 202, shows attempt 2 of 6, sleeps and recurses with 1; a
                // 202 at attempt 5 gives up, so at most six requests and five two-second waits are
                // made.
                if (attempt < MAX_RETRIES) {
                    listener.addMessage("BGG is processing the request, retrying in 2 seconds... (attempt " + (attempt + 2) + " of " + (MAX_RETRIES + 1) + ")");
                    sleep(RETRY_DELAY);
                    // Each retry is a fresh call on the same URL, and MAX_RETRIES bounds the
                    // recursion depth.
                    return fetchXmlWithRetry(urlStr, token, attempt + 1);
                } else {
                    listener.addMessage("BGG did not respond in time, skipping.");
                    return null;
                }
            }

            // Any other non-200 answer is given up at once, without retrying.
            if (responseCode != 200) {
                logger.debug("BGG returned HTTP " + responseCode + " for " + urlStr);
                return null;
            }

            String xml = conn.getString(StandardCharsets.UTF_8);
            return parseXml(xml);
        } finally {
            conn.close();
        }
    }

    private Document parseXml(String xml) throws Exception {
        // Each call gets its own builder, so separate parses share no parser state.
        DocumentBuilder db = dbFactory.newDocumentBuilder();
        // The string is encoded again as UTF-8 bytes for the parser to read.
        return db.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private BggResult parseThing(Element thing) {
        try {
            // A missing or non-numeric id throws here, and the catch below then skips the whole
            // item.
            int id = Integer.parseInt(thing.getAttribute("id"));
            BoardGame bg = new BoardGame();
            BggResult br = new BggResult(bg, id);

            bg.addExternalReference("BGG", String.valueOf(id));
            // Field 208 gets the thing endpoint for this one id, and field 8 gets the item's page
            // on the site.
            bg.setValue(208, THING_URL + id);
            bg.setValue(8, "https://boardgamegeek.com/boardgame/" + id);

            // Each setter reads only inside this item element and skips what is absent, so a
            // sparse item still yields a game; an unexpected exception in any of them drops the
            // item.
            setTitle(thing, bg);
            setDescription(thing, bg);
            setYear(thing, bg);
            setRating(thing, bg);
            setPlayers(thing, bg);
            setPlaytime(thing, bg);
            setMinAge(thing, bg);
            setLinks(thing, bg);
            // The image link goes to the result, not the game, because it is downloaded only when
            // getItem runs.
            setImage(thing, br);

            return br;
        } catch (Exception e) {
            logger.debug("Failed to parse BGG thing element", e);
            return null;
        }
    }

    private void setTitle(Element thing, BoardGame bg) {
        NodeList names = thing.getElementsByTagName("name");
        for (int i = 0; i < names.getLength(); i++) {
            Element name = (Element) names.item(i);
            // The value of the name marked primary goes to field 150 and ends the loop.
            if ("primary".equals(name.getAttribute("type"))) {
                bg.setValue(150, name.getAttribute("value"));
                return;
            }
        }
        // fall back to first name
        if (names.getLength() > 0)
            bg.setValue(150, ((Element) names.item(0)).getAttribute("value"));
    }

    private void setDescription(Element thing, BoardGame bg) {
        NodeList desc = thing.getElementsByTagName("description");
        if (desc.getLength() > 0) {
            String text = desc.item(0).getTextContent();
            // Entities still present in the text after XML parsing are decoded; an empty result
            // leaves field 151 unset.
            text = decodeHtmlEntities(text);
            if (!CoreUtilities.isEmpty(text))
                bg.setValue(151, text);
        }
    }

    private void setYear(Element thing, BoardGame bg) {
        NodeList years = thing.getElementsByTagName("yearpublished");
        if (years.getLength() > 0) {
            // Only the first yearpublished element is used; an empty value is skipped and a
            // non-numeric one is logged.
            String year = ((Element) years.item(0)).getAttribute("value");
            if (!CoreUtilities.isEmpty(year)) {
                try { bg.setValue(152, Long.parseLong(year)); }
                catch (NumberFormatException e) { logger.debug("Could not parse year: " + year, e); }
            }
        }
    }

    private void setRating(Element thing, BoardGame bg) {
        NodeList averages = thing.getElementsByTagName("average");
        if (averages.getLength() > 0) {
            // An absent value attribute yields an empty string, which Double.parseDouble rejects,
            // so the rating is then logged and left unset.
            String value = ((Element) averages.item(0)).getAttribute("value");
            try {
                // the average rating is rounded to a whole number
                double rating = Double.parseDouble(value);
                // Math.round rounds halves up, so 7.49 stores 7 and 7.5 stores 8; this field gets
                // an int, unlike the Long used for the other numbers.
                bg.setValue(154, (int) Math.round(rating));
            } catch (NumberFormatException e) { logger.debug("Could not parse BGG rating: " + value, e); }
        }
    }

    private void setPlayers(Element thing, BoardGame bg) {
        NodeList maxPlayers = thing.getElementsByTagName("maxplayers");
        if (maxPlayers.getLength() > 0) {
            String value = ((Element) maxPlayers.item(0)).getAttribute("value");
            // A value of 0 is treated like a missing one and leaves field 5 unset.
            if (!CoreUtilities.isEmpty(value) && !value.equals("0")) {
                try { bg.setValue(5, Long.parseLong(value)); }
                catch (NumberFormatException e) { logger.debug("Could not parse maxplayers: " + value, e); }
            }
        }
    }

    private void setPlaytime(Element thing, BoardGame bg) {
        NodeList playtime = thing.getElementsByTagName("playingtime");
        if (playtime.getLength() > 0) {
            String value = ((Element) playtime.item(0)).getAttribute("value");
            // The same rule as for players applies: an empty value or 0 leaves field 6 unset.
            if (!CoreUtilities.isEmpty(value) && !value.equals("0")) {
                try { bg.setValue(6, Long.parseLong(value)); }
                catch (NumberFormatException e) { logger.debug("Could not parse playtime: " + value, e); }
            }
        }
    }

    private void setMinAge(Element thing, BoardGame bg) {
        NodeList minAge = thing.getElementsByTagName("minage");
        if (minAge.getLength() > 0) {
            String value = ((Element) minAge.item(0)).getAttribute("value");
            // An empty value or 0 leaves field 7 unset, and a non-numeric value is logged.
            if (!CoreUtilities.isEmpty(value) && !value.equals("0")) {
                try { bg.setValue(7, Long.parseLong(value)); }
                catch (NumberFormatException e) { logger.debug("Could not parse minage: " + value, e); }
            }
        }
    }

    private void setLinks(Element thing, BoardGame bg) {
        NodeList links = thing.getElementsByTagName("link");
        for (int i = 0; i < links.getLength(); i++) {
            Element link = (Element) links.item(i);
            String type  = link.getAttribute("type");
            String value = link.getAttribute("value");
            if (!CoreUtilities.isEmpty(value)) {
                // An absent type attribute comes back as an empty string, which matches no case,
                // and any link type not listed is ignored.
                switch (type) {
                    case "boardgamecategory":
                        // Category and mechanic values are stored as they come, without the
                        // parenthesis check used below.
                        bg.createReference(4, value);
                        break;
                    case "boardgamemechanic":
                        bg.createReference(15, value);
                        break;
                    case "boardgamepublisher":
                        // Publisher, designer and artist values that start with an opening
                        // parenthesis are dropped; the others go to fields 1, 3 and 2.
                        if (!value.startsWith("("))
                            bg.createReference(1, value);
                        break;
                    case "boardgamedesigner":
                        if (!value.startsWith("("))
                            bg.createReference(3, value);
                        break;
                    case "boardgameartist":
                        if (!value.startsWith("("))
                            bg.createReference(2, value);
                        break;
                }
            }
        }
    }

    private void setImage(Element thing, BggResult br) {
        NodeList images = thing.getElementsByTagName("image");
        if (images.getLength() > 0) {
            // Only the first image element is used, and its text is trimmed before the checks
            // below.
            String url = images.item(0).getTextContent().trim();
            // protocol-relative image URLs get https prepended
            if (url.startsWith("//"))
                url = "https:" + url;
            // addImage drops an empty link, so an empty image element adds nothing.
            br.addImage(url);
        }
    }

    private void setPictures(BggResult br, DcObject item) {
        for (String link : br.getImages()) {
            // A download that returns null is skipped, so one failed image leaves the other
            // pictures in place.
            DcImageIcon image = CoreUtilities.downloadAndStoreImage(link);
            if (image != null)
                item.addNewPicture(new Picture(item.getID(), image));
        }
    }

    private String decodeHtmlEntities(String text) {
        // Null becomes an empty string, which setDescription then does not store.
        if (text == null) return "";
        // Only these eight entities are replaced, in this order; any other entity stays in the
        // text as written.
        return text
            .replace("&amp;",  "&")
            .replace("&lt;",   "<")
            .replace("&gt;",   ">")
            .replace("&quot;", "\"")
            .replace("&#10;",  "\n")
            .replace("&mdash;", "\u2014")
            .replace("&ndash;", "\u2013")
            .replace("&nbsp;",  " ");
    }
}
