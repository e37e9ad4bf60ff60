/*
 * Stand-in of the host's core (not part of this project): the modules that the plug-ins fill,
 * with the fields they set. Value types are those of DcField.
 */
package org.renrovo.core.modules;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.renrovo.core.objects.DcField;

public class DcModules {

    private static final Map<Integer, DcModule> modules = new HashMap<>();

    static {
        // The board game module is the one the example host sets on the AI search, so its
        // retrieved fields hold a field of every value type the AI search handles.
        add(70, "board games", new DcModuleSettings().set("online_search_retrieved_fields",
                150, 151, 152, 5, 6, 7, 154, 16, 1, 3, 2, 4, 15, 17),
                150, "Title", 0, 151, "Description", 0, 152, "Year", 1, 154, "Rating", 16,
                5, "Players", 1, 6, "Playing Time", 1, 7, "Minimum Age", 1, 16, "Family", 8,
                1, "Publishers", 18, 2, "Artists", 18, 3, "Designers", 18, 4, "Categories", 18,
                15, "Mechanics", 18, 17, "Pictures", -22, 8, "Webpage", 11, 208, "Service URL", 11);
        add(71, "comics", new DcModuleSettings(),
                150, "Title", 0, 151, "Description", 0, 1, "Issue Number", 0, 3, "Series", 18,
                16, "Cover Date", 0, 7, "Webpage", 11, 208, "Service URL", 11, 10, "Characters", 18,
                11, "Teams", 18, 12, "Publisher", 18, 13, "Artists", 18, 14, "Writers", 18);
        add(43000, "comic characters", new DcModuleSettings(),
                1, "Name", 0, 2, "Aliases", 0, 4, "Description", 0, 5, "Webpage", 11,
                9, "Teams", 18, 10, "Powers", 18);
        add(68, "music albums", new DcModuleSettings(),
                150, "Title", 0, 152, "Year", 0, 155, "Country", 18, 11, "Barcode", 0,
                1, "Artists", 18, 19, "Label", 18, 9, "Webpage", 11);
        add(69, "music tracks", new DcModuleSettings(),
                150, "Title", 0, 1, "Track", 0, 5, "Playlength", 1, 2, "Artists", 18);
        add(72, "TV series", new DcModuleSettings(),
                150, "Title", 0, 151, "Description", 0, 152, "Year", 1, 2, "Webpage", 11,
                3, "Genres", 18, 4, "Actors", 18, 153, "Language", 18, 155, "Country", 18);
        add(73, "TV episodes", new DcModuleSettings(),
                1, "Season", 1, 2, "Episode", 1, 150, "Title", 0, 151, "Description", 0,
                152, "Year", 1, 7, "Playlength", 1);
        add(36000, "persons", new DcModuleSettings(), 1, "Name", 0);
    }

    /** Fields come as index, label, value type; a negative value type marks a UI-only field. */
    private static void add(int index, String plural, DcModuleSettings settings, Object... fields) {
        Map<Integer, DcField> map = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 3) {
            int type = (Integer) fields[i + 2];
            map.put((Integer) fields[i], new DcField((String) fields[i + 1], Math.abs(type), type < 0));
        }
        modules.put(index, new DcModule(index, plural, map, settings));
    }

    public static DcModule get(int index) {
        return modules.get(index);
    }
}
