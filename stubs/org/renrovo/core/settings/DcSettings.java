/*
 * Stand-in of the host's core (not part of this project): the user's settings, read from
 * stubs/settings.properties (or the file named by the system property "settings.file"); a system
 * property of the same key overrides a value for one run.
 */
package org.renrovo.core.settings;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class DcSettings {

    private static Properties file;

    private DcSettings() {
    }

    /** The values of the settings file alone, without overrides. */
    public static synchronized Properties getFileSettings() {
        if (file == null) {
            file = new Properties();
            Path path = Path.of(System.getProperty("settings.file", "stubs/settings.properties"));
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                file.load(reader);
            } catch (IOException e) {
                System.err.println("Could not read the settings file " + path.toAbsolutePath() + ": " + e);
            }
        }
        return file;
    }

    /** The setting's value; never null, an unknown key gives an empty string. */
    public static String getString(String key) {
        return System.getProperty(key, getFileSettings().getProperty(key, ""));
    }

    public static Setting getSetting(String key) {
        return new Setting(key, getString(key));
    }
}
