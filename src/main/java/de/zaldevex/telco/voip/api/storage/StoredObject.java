/*
 * Base for a stored item that carries a table of named text parameters plus numbered binary parts.
 * The typed getters and setters for int, long and Date all convert through the text values. Every
 * change that alters the table calls the subclass's setDirty. The part methods and the serialize
 * hooks are left to subclasses, and addPartSerializeable and getPartSerializeable join addPart or
 * getPart with those hooks.
 */
package de.zaldevex.telco.voip.api.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class StoredObject {
    protected Hashtable params = new Hashtable();
    /**
     * Set from the clock when the instance is built, and ObjectStore.sortedListAll orders objects
     * by this value.
     */
    protected long createdDate = System.currentTimeMillis();

    public StoredObject() {
        // This runs before the subclass's own field initializers, so an override of setDirty must
        // not depend on subclass fields.
        setDirty();
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public abstract void setDirty();

    public abstract void saveObject() throws IOException;

    public synchronized String[] getParamNames() {
        String[] rv = new String[params.size()];
        Enumeration enumeration = params.keys();
        int i = 0;

        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            rv[i] = key;
            i++;
        }

        return rv;
    }

    public boolean hasParam(String name) {
        return params.containsKey(name);
    }

    public String getTextValue(String name) {
        return (String) params.get(name);
    }

    public void setTextValue(String name, String value) {
        // Hashtable rejects null values, so null means removal. setDirty runs only when a key was
        // actually removed or a value actually changed.
        if (value == null) {
            if (params.containsKey(name)) {
                params.remove(name);
                setDirty();
            }
        } else if (!value.equals(params.get(name))) {
            params.put(name, value);
            setDirty();
        }
    }

    public int getIntValue(String name, int defValue) {
        int value = defValue;
        String v = getTextValue(name);

        if (v != null) {
            // A value that does not parse, such as "abc", yields defValue, while "42" yields 42.
            try {
                value = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                value = defValue;
            }
        }

        return value;
    }

    public void setIntValue(String name, int value) {
        setTextValue(name, "" + value);
    }

    public long getLongValue(String name, long defValue) {
        long value = defValue;
        String v = getTextValue(name);

        if (v != null) {
            try {
                value = Long.parseLong(v);
            } catch (NumberFormatException e) {
                value = defValue;
            }
        }

        return value;
    }

    public void setLongValue(String name, long value) {
        setTextValue(name, "" + value);
    }

    public Date getDateValue(String name) {
        String v = getTextValue(name);

        if (v == null) {
            return null;
        } else {
            Date value = null;

            try {
                // Values are stored as whole seconds: setDateValue with 12345 ms writes "12",
                // which reads back as 12000 ms.
                value = new Date(Long.parseLong(v) * 1000);
            } catch (NumberFormatException e) {
                value = null;
            }

            return value;
        }
    }

    public void setDateValue(String name, Date value) {
        if (value == null) {
            setTextValue(name, null);
        } else {
            // Integer division drops the leftover milliseconds.
            setLongValue(name, value.getTime() / 1000);
        }
    }

    public abstract OutputStream addPart(int partNr) throws IOException;

    protected abstract void serialize(Object o, OutputStream os) throws IOException;

    protected abstract Serializable deSerialize(InputStream i) throws IOException, ClassNotFoundException;

    public void addPartSerializeable(int partNr, Serializable o) throws IOException {
        OutputStream os = addPart(partNr);
        serialize(o, os);
        // Closes the stream that addPart returned once serialize has written to it.
        os.flush();
        os.close();
    }

    public Serializable getPartSerializeable(int partNr) throws IOException, ClassNotFoundException {
        InputStream is = getPart(partNr);
        // An absent part gives null without calling deSerialize.
        if (is == null) {
            return null;
        }
        Serializable o = deSerialize(is);
        is.close();

        return o;
    }

    public abstract void deletePart(int partNr) throws IOException;

    public abstract InputStream getPart(int partNr) throws IOException;

    public abstract int getPartLength(int partNr);

    public abstract void deleteObject() throws IOException;

    public abstract int[] listParts();
}
