/*
 * Keeps stored objects in a Vector in memory: newObject creates an InMemoryObject and appends it,
 * and open always returns true, so start never calls create.
 */
package de.zaldevex.telco.voip.api.storage;

import java.io.IOException;
import java.util.Vector;

public class InMemoryStore extends ObjectStore {
    private Vector objects = new Vector();

    public void create() throws IOException {
    }

    public void deleteAll() {
        objects.clear();
    }

    public Vector listAll() {
        return objects;
    }

    public StoredObject newObject() {
        StoredObject object = new InMemoryObject();
        objects.addElement(object);
        return object;
    }

    public boolean open() throws IOException {
        return true;
    }

    public void close() throws IOException {
    }

    public void deleteObject(int i) {
        // Removes by position, so the index of every later object drops by one.
        objects.remove(i);
    }
}
