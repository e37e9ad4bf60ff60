/*
 * Stand-in of the host's core (not part of this project): a module, the kind of item it holds,
 * with its fields and settings.
 */
package org.renrovo.core.modules;

import java.util.Map;

import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;

public class DcModule {

    private final int index;
    private final String objectNamePlural;
    private final Map<Integer, DcField> fields;
    private final DcModuleSettings settings;

    public DcModule(int index, String objectNamePlural, Map<Integer, DcField> fields, DcModuleSettings settings) {
        this.index = index;
        this.objectNamePlural = objectNamePlural;
        this.fields = fields;
        this.settings = settings;
    }

    public DcObject getItem() {
        return new DcObject(index);
    }

    public DcField getField(int fieldIdx) {
        return fields.get(fieldIdx);
    }

    public DcModuleSettings getSettings() {
        return settings;
    }

    public String getObjectNamePlural() {
        return objectNamePlural;
    }
}
