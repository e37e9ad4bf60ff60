package org.renrovo.onlinesearch;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.plugin.IServer;
import org.renrovo.standin.ExampleHost;
import org.renrovo.standin.StandInServices;

/** Starts the stand-in web services on a free port and points the settings at them. */
public abstract class StandInTest {

    protected static StandInServices services;

    @BeforeAll
    static void startServices() throws Exception {
        services = new StandInServices(0);
        String base = "http://127.0.0.1:" + services.getPort();
        System.setProperty("http_redirect", base);
        System.setProperty("ai_end_point", base + "/v1/chat/completions");
    }

    @AfterAll
    static void stopServices() {
        services.stop();
    }

    /** Runs a search as the host does, with one setting overridden for this run when given. */
    protected static ExampleHost.Results search(IServer server, String choice, String query, String... setting) {
        if (setting.length > 0)
            System.setProperty(setting[0], setting[1]);
        try {
            return ExampleHost.search(server, choice, query);
        } finally {
            if (setting.length > 0)
                System.clearProperty(setting[0]);
        }
    }

    protected static List<String> references(DcObject item, int fieldIdx) {
        return item.getReferences().getOrDefault(fieldIdx, List.of()).stream()
                .map(DcObject::toString).collect(Collectors.toList());
    }
}
