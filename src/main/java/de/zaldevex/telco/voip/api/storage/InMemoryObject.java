/*
 * Holds an object's numbered parts as byte buffers kept only in memory, keyed by part number.
 * addPart hands out the stored buffer for writing, and getPart and getPartLength read it.
 * deleteObject drops the whole table, after which those three methods throw IllegalStateException.
 */
package de.zaldevex.telco.voip.api.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class InMemoryObject extends StoredObject {
    /**
     * Maps an Integer part number to its ByteArrayOutputStream, and is set to null by
     * deleteObject.
     */
    private Hashtable parts = new Hashtable();

    public OutputStream addPart(int partNr) throws IOException {
        if (parts == null) {
            throw new IllegalStateException("object deleted");
        }

        ByteArrayOutputStream part = (ByteArrayOutputStream) parts.get(new Integer(partNr));

        if (part == null) {
            part = new ByteArrayOutputStream();
            parts.put(new Integer(partNr), part);
        }

        // Clearing makes a repeated addPart replace the part: if 10 bytes were written to part 3,
        // a second addPart(3) leaves getPartLength(3) at 0 until new bytes are written.
        part.reset();
        return part;
    }

    public void deleteObject() throws IOException {
        parts = null;
    }

    public void deletePart(int partNr) throws IOException {
        parts.remove(new Integer(partNr));
    }

    public InputStream getPart(int partNr) throws IOException {
        if (parts == null) {
            throw new IllegalStateException("object deleted");
        }

        ByteArrayOutputStream part = (ByteArrayOutputStream) parts.get(new Integer(partNr));

        if (part == null) {
            return null;
        } else {
            // A fresh stream over a copy of the bytes, so reading it leaves the stored part
            // unchanged and the part can be read again.
            return new ByteArrayInputStream(part.toByteArray());
        }
    }

    public int getPartLength(int partNr) {
        if (parts == null) {
            throw new IllegalStateException("object deleted");
        }

        ByteArrayOutputStream part = (ByteArrayOutputStream) parts.get(new Integer(partNr));

        if (part == null) {
            // -1 marks an absent part, which keeps it apart from an empty part of length 0.
            return -1;
        } else {
            return part.size();
        }
    }

    public int[] listParts() {
        int[] nrs = new int[parts.size()];
        // The order follows the hashtable's key enumeration, not part number.
        Enumeration enumeration = parts.keys();
        int i = 0;

        while (enumeration.hasMoreElements()) {
            nrs[i] = ((Integer) enumeration.nextElement()).intValue();
            i++;
        }

        return nrs;
    }

    public void saveObject() throws IOException {
    }

    public void setDirty() {
    }

    protected Serializable deSerialize(InputStream is) throws IOException, ClassNotFoundException {
        return null;
    }

    protected void serialize(Object o, OutputStream os) throws IOException {
    }
}
