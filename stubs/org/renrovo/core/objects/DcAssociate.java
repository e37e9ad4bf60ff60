/*
 * Stand-in of the host's core (not part of this project): a person or company, named in field 1.
 */
package org.renrovo.core.objects;

public class DcAssociate extends DcObject {

    public DcAssociate(int module) {
        super(module);
    }
}
