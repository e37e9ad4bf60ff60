/*
 * Stand-in of the host's core (not part of this project): an item of a module, kept in memory
 * with its values, references, external references, pictures and children. Referenced items are
 * shared by name per module and field, as the host shares them through its database.
 */
package org.renrovo.core.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.renrovo.core.pictures.Picture;

public class DcObject {

    private static final Map<String, DcObject> referenced = new HashMap<>();

    private final int module;
    private String id;
    private boolean isNew = true;
    private final Map<Integer, Object> values = new TreeMap<>();
    private final Map<Integer, List<DcObject>> references = new TreeMap<>();
    private final Map<String, String> externalReferences = new LinkedHashMap<>();
    private final List<Picture> pictures = new ArrayList<>();
    private final List<DcObject> children = new ArrayList<>();

    public DcObject(int module) {
        this.module = module;
        setIDs();
    }

    public int getModule() {
        return module;
    }

    public void setValue(int fieldIdx, Object value) {
        values.put(fieldIdx, value);
    }

    public Object getValue(int fieldIdx) {
        return values.get(fieldIdx);
    }

    public Map<Integer, Object> getValues() {
        return values;
    }

    /**
     * Adds a reference to the item named by value (a name, or an item whose name is used) and
     * returns the referenced item: the one made before under that name, or else a new one.
     */
    public DcObject createReference(int fieldIdx, Object value) {
        DcObject given = value instanceof DcObject ? (DcObject) value : null;
        String name = given != null ? given.toString() : String.valueOf(value);
        DcObject reference;
        synchronized (referenced) {
            reference = referenced.get(module + "/" + fieldIdx + "/" + name);
            if (reference != null) {
                reference.isNew = false;
            } else {
                reference = given != null ? given : new DcObject(module * 1000 + fieldIdx);
                if (given == null)
                    reference.setValue(1, name);
                referenced.put(module + "/" + fieldIdx + "/" + name, reference);
            }
        }
        List<DcObject> list = references.computeIfAbsent(fieldIdx, k -> new ArrayList<>());
        if (!list.contains(reference))
            list.add(reference);
        return reference;
    }

    public Map<Integer, List<DcObject>> getReferences() {
        return references;
    }

    public boolean isNew() {
        return isNew;
    }

    public void addExternalReference(String type, String externalId) {
        externalReferences.put(type, externalId);
    }

    public String getExternalReference(String type) {
        return externalReferences.get(type);
    }

    public Map<String, String> getExternalReferences() {
        return externalReferences;
    }

    public void addNewPicture(Picture picture) {
        pictures.add(picture);
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public String getID() {
        return id;
    }

    public void setIDs() {
        id = UUID.randomUUID().toString();
    }

    public void addChild(DcObject child) {
        children.add(child);
    }

    public List<DcObject> getChildren() {
        return children;
    }

    /** The item's name: its title (150), or else its name (1). */
    @Override
    public String toString() {
        return String.valueOf(values.containsKey(150) ? values.get(150) : values.get(1));
    }
}
