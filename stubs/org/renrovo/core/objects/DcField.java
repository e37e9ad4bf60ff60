/*
 * Stand-in of the host's core (not part of this project): a field of a module. Value types: 0
 * text, 1 whole number, 8 single reference, 11 link, 16 number, 18 multiple references, 22
 * picture.
 */
package org.renrovo.core.objects;

public class DcField {

    private final String label;
    private final int valueType;
    private final boolean uiOnly;

    public DcField(String label, int valueType, boolean uiOnly) {
        this.label = label;
        this.valueType = valueType;
        this.uiOnly = uiOnly;
    }

    public String getLabel() {
        return label;
    }

    public int getValueType() {
        return valueType;
    }

    public boolean isUiOnly() {
        return uiOnly;
    }
}
