/*
 * Stand-in of the host's core (not part of this project): the few utilities the plug-ins call.
 */
package org.renrovo.core.utilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collection;

import javax.imageio.ImageIO;

import org.renrovo.core.http.HttpConnection;
import org.renrovo.core.objects.DcImageIcon;

public class CoreUtilities {

    private CoreUtilities() {
    }

    /** Null, a blank string and an empty collection are empty. */
    public static boolean isEmpty(Object o) {
        return o == null || (o instanceof String && ((String) o).trim().isEmpty())
                || (o instanceof Collection && ((Collection<?>) o).isEmpty());
    }

    /** Downloads the image and stores it; null when the download or the image fails. */
    public static DcImageIcon downloadAndStoreImage(String url) {
        try {
            HttpConnection conn = new HttpConnection(URI.create(url).toURL(), "renrovo-onlinesearch");
            try {
                return conn.getResponseCode() == 200 ? storeImage(conn.getBytes()) : null;
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores the bytes in a temporary file when they hold an image; null otherwise. */
    public static DcImageIcon storeImage(byte[] bytes) {
        try {
            if (ImageIO.read(new ByteArrayInputStream(bytes)) == null)
                return null;
            File file = File.createTempFile("dcimage", ".img");
            file.deleteOnExit();
            Files.write(file.toPath(), bytes);
            return new DcImageIcon(bytes, file.getPath());
        } catch (Exception e) {
            return null;
        }
    }
}
