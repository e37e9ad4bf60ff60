/*
 * Stand-in of the host's part that runs an online search, and no more: it creates a plug-in's
 * server, sets its module, takes its first region and the chosen search mode, gets the task
 * through getSearchTask, runs it, and prints the items, messages and errors that come back.
 *
 * Arguments: server [mode | module] query, e.g. "ai 70 Catan", "musicbrainz title Blue", "bgg Catan".
 */
package org.renrovo.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.IOnlineSearchClient;
import org.renrovo.core.services.Region;
import org.renrovo.core.services.SearchMode;
import org.renrovo.core.services.SearchTask;
import org.renrovo.core.services.plugin.IServer;
import org.renrovo.onlinesearch.ai.AiServer;
import org.renrovo.onlinesearch.bgg.BggServer;
import org.renrovo.onlinesearch.metron.MetronCharacterServer;
import org.renrovo.onlinesearch.metron.MetronComicServer;
import org.renrovo.onlinesearch.musicbrainz.MusicBrainzServer;
import org.renrovo.onlinesearch.thetvdb.TvDbSeriesServer;

public class ExampleHost {

    /** What a search handed back to the host. */
    public static class Results implements IOnlineSearchClient {
        public final List<DcObject> items = new ArrayList<>();
        public final List<String> messages = new ArrayList<>();
        public final List<Throwable> errors = new ArrayList<>();

        @Override
        public void addMessage(String message) {
            messages.add(message);
        }

        @Override
        public void addObject(DcObject item) {
            items.add(item);
        }

        @Override
        public void addError(Throwable error) {
            errors.add(error);
        }
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: server [mode | module] query; servers: ai, bgg, metron-comic, "
                    + "metron-character, musicbrainz, tvdb");
            System.exit(2);
        }
        IServer server = createServer(args[0]);
        boolean choice = args[0].equals("ai") || server.getSearchModes().size() > 1;
        String query = String.join(" ", Arrays.copyOfRange(args, choice ? 2 : 1, args.length));
        Results results = search(server, choice ? args[1] : null, query);

        for (DcObject item : results.items)
            print(item, "");
        results.messages.forEach(System.out::println);
        for (Throwable error : results.errors)
            System.out.println(error.getClass().getSimpleName() + ": " + error.getMessage());
        System.exit(results.errors.isEmpty() ? 0 : 1);
    }

    public static IServer createServer(String name) {
        switch (name) {
            case "ai": return new AiServer();
            case "bgg": return new BggServer();
            case "metron-comic": return new MetronComicServer();
            case "metron-character": return new MetronCharacterServer();
            case "musicbrainz": return new MusicBrainzServer();
            case "tvdb": return new TvDbSeriesServer();
            default: throw new IllegalArgumentException("Unknown server: " + name);
        }
    }

    /**
     * Runs one search as the host does. The choice is the module index for the AI server, else
     * the display name of the search mode; without one, the server's first mode is taken.
     */
    public static Results search(IServer server, String choice, String query) {
        SearchMode mode = null;
        if (server instanceof AiServer)
            server.setModule(Integer.parseInt(choice));
        for (SearchMode candidate : server.getSearchModes())
            if (mode == null && (choice == null || candidate.getDisplayName().equalsIgnoreCase(choice)))
                mode = candidate;
        Region region = server.getRegions().isEmpty() ? null : server.getRegions().iterator().next();

        Results results = new Results();
        Map<String, Object> filters = new HashMap<>();
        server.getSearchTask(results, mode, region, query, filters, null).run();
        return results;
    }

    private static void print(DcObject item, String indent) {
        DcModule module = DcModules.get(item.getModule());
        System.out.println(indent + "* " + item);
        item.getValues().forEach((field, value) -> System.out.println(indent + "  " + label(module, field) + ": " + value));
        item.getReferences().forEach((field, references) -> System.out.println(indent + "  " + label(module, field) + " (references): " + references));
        item.getExternalReferences().forEach((type, id) -> System.out.println(indent + "  external reference " + type + ": " + id));
        System.out.println(indent + "  pictures: " + item.getPictures().size());
        for (DcObject child : item.getChildren())
            print(child, indent + "    ");
    }

    private static String label(DcModule module, int fieldIdx) {
        DcField field = module == null ? null : module.getField(fieldIdx);
        if (fieldIdx == SearchTask.SERVICE_FIELD)
            return "Service";
        return field == null ? "field " + fieldIdx : field.getLabel();
    }
}
