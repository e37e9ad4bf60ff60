/*
 * Stand-in of the host's core (not part of this project): one HTTP request over java.net. The web
 * services that the plug-ins name cannot be reached from here, so when the setting http_redirect
 * holds a base address, every request goes there instead, its path and query kept.
 */
package org.renrovo.core.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.renrovo.core.settings.DcSettings;

public class HttpConnection {

    private final HttpURLConnection connection;

    public HttpConnection(URL url, String userAgent) throws IOException {
        this(url, userAgent, "GET");
    }

    public HttpConnection(URL url, String userAgent, String method) throws IOException {
        String redirect = DcSettings.getString("http_redirect");
        if (!redirect.isEmpty())
            url = URI.create(redirect + url.getFile()).toURL();
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", userAgent);
    }

    public void addRequestHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /** The answer's body; for an error status, the error body. */
    public byte[] getBytes() throws IOException {
        InputStream in = getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null)
            return new byte[0];
        try (in) {
            return in.readAllBytes();
        }
    }

    public String getString(Charset charset) throws IOException {
        return new String(getBytes(), charset);
    }

    /** Sends the body and returns the answer as UTF-8 text. */
    public String postString(String body, String contentType) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return getString(StandardCharsets.UTF_8);
    }

    public void close() {
        connection.disconnect();
    }
}
