/*
 * Stores one object as files under its store. A main file named by the id in the store's dir holds
 * the created date and the params table. Numbered parts live in the data dir as "<id>.<partId>".
 * The parts map is built lazily by initParts, which each part method calls first. saveObject
 * writes the main file only after setDirty, and deleteObject removes the files and unregisters the
 * object from its store.
 */
package de.zaldevex.telco.voip.j2seapi.storage;

import de.zaldevex.telco.voip.api.storage.StoredObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileObject extends StoredObject {

  private static final Log log = LogFactory.getLog(FileObject.class);
  private FileObjectStore objectStore = null;
  /**
   * Null until initParts runs. A TreeMap keyed by part id, so listParts returns ids in ascending
   * order.
   */
  private Map<Integer, FileObjectPart> parts = null;
  /**
   * Set only by setDirty and cleared by deleteObject; saveObject does not reset it, so each later
   * save writes again.
   */
  private boolean dirty = false;
  private int id;

  /**
   * only the store may construct an object
   */
  public FileObject(FileObjectStore objectStore, int id) {
    this.objectStore = objectStore;
    this.id = id;
  }

  /**
   * Replaces any entry with the same id and truncates its file; the cached length is refreshed
   * only when the returned stream is closed.
   */
  public OutputStream addPart(int id) throws IOException {
    initParts();
    parts.put(id, new FileObjectPart(id, this));
    return parts.get(id).getOutputStream();
  }

  public void deletePart(int id) throws IOException {
    initParts();
    FileObjectPart part = parts.get(id);
    // An unknown id is a no-op; the map entry is dropped only if the part file existed.
    if (part != null) {
      if (part.getFile().exists()) {
        part.getFile().delete();
        parts.remove(id);
      }
    }
  }

  public void deleteObject() throws IOException {
    initParts();
    // delete main file
    File file = getFile();
    if (file.exists()) {
      file.delete();
    }
    // delete parts files
    for (FileObjectPart part : parts.values()) {
      File partsFile = part.getFile();
      if (partsFile.exists()) {
        partsFile.delete();
      }
    }
    // Runs after the files are gone; clearing dirty afterwards keeps a later saveObject from
    // writing the main file again.
    objectStore.deleteObject(this);
    dirty = false;
  }

  public InputStream getPart(int id) throws IOException {
    initParts();
    FileObjectPart filePart = parts.get(id);
    // Opens a new stream on each call, which the caller must close; null means the part id is not
    // known.
    return filePart == null ? null : parts.get(id).getInputStream();
  }

  // return size of stored part originary written on
  public int getPartLength(int id) {
    // Returns -1 for an unknown id; otherwise the length cached when the part was created or when
    // its output stream was last closed.
    initParts();
    FileObjectPart filePart = parts.get(id);
    return filePart == null ? -1 : filePart.getLength();
  }

  public void loadObject() throws IOException {
    ObjectInput objectInput = null;
    FileInputStream fileInput = null;
    try {
      fileInput = new FileInputStream(getFile());
      objectInput = new ObjectInputStream(fileInput);
      // Read order must match saveObject: the long first, then the Hashtable.
      this.createdDate = objectInput.readLong();
      this.params = (Hashtable) objectInput.readObject();
    } catch (ClassNotFoundException e) {
      // Converted to an IOException, which makes FileObjectStore.open treat the file as broken and
      // delete it.
      throw new IOException(e.getClass().getSimpleName());
    } finally {
      try {
        objectInput.close();
      } catch (Exception ex) {
        // ignore
      }
      try {
        if (fileInput != null) {
          fileInput.close();
        }
      } catch (Exception ex) {
        // ignore
      }
    }

  }

  public void initParts() {
    if (parts == null) {
      log.debug("init parts for " + id);

      parts = new TreeMap<Integer, FileObjectPart>();
      // list() gives null when the data dir is missing or not a directory; the map then stays
      // empty but non-null, so the scan is not retried.
      String dataDirFiles[] = objectStore.getDataDir().list();
      if (dataDirFiles == null) {
        log.error("corrupted store directory: " + objectStore.getDataDir());
      } else {
        // The dot is part of the prefix, so for id 7 "7.3" becomes part 3, "70.1" is skipped, and
        // "7.x" is logged and skipped.
        String prefix = id + ".";
        for (String file : dataDirFiles) {
          if (file.startsWith(prefix)) {
            try {
              int partId = Integer.parseInt(file.substring(prefix.length()));
              parts.put(partId, new FileObjectPart(partId, this));
            } catch (NumberFormatException ex) {
              // log it and ignore
              log.warn("init parts ", ex);
            }
          }
        }
      }
    }
  }

  public void saveObject() throws IOException {
    if (dirty) {
      ObjectOutput objectOutput = null;
      try {
        // Overwrites the main file, using the same field order loadObject reads.
        objectOutput = new ObjectOutputStream(new FileOutputStream(getFile()));
        objectOutput.writeLong(createdDate);
        objectOutput.writeObject(params);
        objectOutput.close();
      } finally {
        try {
          objectOutput.close();
        } catch (Exception ex) {
          // ignore
        }
      }
    }
  }

  public int[] listParts() {
    initParts();
    int intParts[] = new int[parts.size()];
    int i = 0;
    for (Integer intPart : parts.keySet()) {
      intParts[i++] = intPart;
    }
    return intParts;
  }

  public void setDirty() {
    dirty = true;
  }

  @Override
  protected void serialize(final Object obj, final OutputStream out) throws IOException {
    // The stream is not closed, so the caller's stream stays open.
    final ObjectOutputStream oout = new ObjectOutputStream(out);
    oout.writeObject(obj);
  }

  @Override
  protected Serializable deSerialize(final InputStream in) throws IOException, ClassNotFoundException {
    final ObjectInputStream oin = new ObjectInputStream(in);
    return (Serializable) oin.readObject();
  }

  public File getFile() {
    // The main file sits in the store's dir, not in the data dir used for parts.
    return new File(objectStore.getDir(), "" + id);
  }

  public FileObjectStore getStore() {
    return objectStore;
  }

  public int getId() {
    return id;
  }
}
