/*
 * Stand-in of the host's core (not part of this project): a board game (module 70).
 */
package org.renrovo.core.objects.helpers;

import org.renrovo.core.objects.DcObject;

public class BoardGame extends DcObject {

    public BoardGame() {
        super(70);
    }
}
