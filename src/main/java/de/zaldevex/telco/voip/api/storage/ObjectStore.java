/*
 * Base for stores of StoredObject items, where subclasses supply the object list and the open,
 * create and close hooks. This class adds the start/stop lifecycle, listener notification, and
 * index and sorting helpers that all read through listAll. Listeners are called in the order they
 * were added.
 */
package de.zaldevex.telco.voip.api.storage;

import de.zaldevex.telco.util.CompareCallback;
import de.zaldevex.telco.util.Sort;

import java.io.IOException;
import java.util.Vector;

public abstract class ObjectStore {
    private boolean started = false;
    private Vector listeners = new Vector();

    public void addListener(ObjectStoreListener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(ObjectStoreListener listener) {
        listeners.removeElement(listener);
    }

    public void fireMessageAdded(StoredObject object) {
        for (int i = 0; i < listeners.size(); i++) {
            ObjectStoreListener listener = (ObjectStoreListener) listeners.elementAt(i);
            listener.onObjectAdded(object);
        }
    }

    protected void fireMessageDeleted(StoredObject object) {
        for (int i = 0; i < listeners.size(); i++) {
            ObjectStoreListener listener = (ObjectStoreListener) listeners.elementAt(i);
            listener.onObjectDeleted(object);
        }
    }

    protected abstract void create() throws IOException;

    protected abstract boolean open() throws IOException;

    protected abstract void close() throws IOException;

    /**
     * Acts once until stop is called: it tries open, calls create if open returns false, then
     * opens again and throws IOException if the second open also returns false. A store that is
     * already started returns at once.
     */
    public final void start() throws IOException {
        if (!started) {
            started = true;

            if (!open()) {
                create();
            }

            if (!open()) {
                throw new IOException("Cannot open store");
            }
        }
    }

    public final void stop() throws IOException {
        // Does nothing unless the store is started, so close runs at most once per start.
        if (started) {
            started = false;
            close();
        }
    }

    protected void checkStarted() throws IllegalStateException {
        if (!started) {
            throw new IllegalStateException("store not started");
        }
    }

    public Vector sortedListAll(boolean ascending) {
        // Multiplying both dates by -1 reverses the comparison: created dates 100 and 200 become
        // -100 and -200, so the object created at 200 compares as smaller than the one created at
        // 100.
        final int direction = (ascending ? 1 : -1);
        Vector list = listAll();

        Sort.quicksort(list, new CompareCallback() {
            public int compare(Object o1, Object o2) {
                if (((StoredObject) o1).getCreatedDate() * direction > ((StoredObject) o2).getCreatedDate() *
                        direction) {
                    return 1;
                } else if (((StoredObject) o1).getCreatedDate() * direction < ((StoredObject) o2).getCreatedDate() *
                        direction) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        // Returns the same Vector that listAll returned, after it has been passed to
        // Sort.quicksort.
        return list;
    }

    public StoredObject getObject(int index) {
        return (StoredObject) listAll().elementAt(index);
    }

    public boolean hasObject(int index) {
        // An index past the end gives false instead of an exception, and a null element also gives
        // false.
        if (index >= listAll().size()) {
            return false;
        } else {
            return listAll().elementAt(index) != null;
        }
    }

    public int size() {
        return listAll().size();
    }

    public abstract StoredObject newObject();

    public abstract void deleteObject(int index);

    public abstract void deleteAll();

    public abstract Vector listAll();
}
