/*
 * Stand-in of the host's core (not part of this project): an image, with the file it was stored
 * in.
 */
package org.renrovo.core.objects;

public class DcImageIcon {

    private final byte[] bytes;
    private final String filename;

    public DcImageIcon(byte[] bytes, String filename) {
        this.bytes = bytes;
        this.filename = filename;
    }
}
