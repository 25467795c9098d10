/*
 * Keeps one office's objects under the client's config directory in two folders: "<office>.obj"
 * for main files and "<office>.data" for part files. open loads every main file into the objects
 * list and sets nextId, create makes the folders, and close saves each object. Every public
 * accessor calls checkStarted before touching the list. newObject gives out ids from nextId.
 */
package de.zaldevex.telco.voip.j2seapi.storage;

import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.j2seapi.J2SEClientProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileObjectStore extends ObjectStore {
  private static final Log log = LogFactory.getLog(FileObjectStore.class);

  /**
   * Positions in this list are what deleteObject(int) takes, and they are not object ids; after
   * open the order follows a HashMap and is not sorted by id.
   */
  protected ArrayList<FileObject> objects = new ArrayList<FileObject>();
  /**
   * After open this is one more than the highest numeric file name; for files "0" and "3" it
   * becomes 4.
   */
  protected int nextId = 0;
  protected File dir;
  protected File dataDir;

  // client id's name
  public FileObjectStore(final String clientName, final String officeName) {
    // officeName is required; for "main" the folders become "<config>/main.obj" and
    // "<config>/main.data".
    if (officeName == null) {
      throw new IllegalArgumentException();
    }
    String configDir = J2SEClientProperties.getConfigDirectory(clientName);

    dir = new File(configDir + "/" + officeName + ".obj");
    dataDir = new File(configDir + "/" + officeName + ".data");
  }

  public File getDir() {
    return dir;
  }

  public File getDataDir() {
    return dataDir;
  }

  @Override
  public boolean open() throws IOException {
    // Returns false without changing loaded state whenever either folder is missing or is not a
    // directory.
    if (!dir.exists()) {
      // no existing database, ok
      return false;
    }
    if (dir.isDirectory() == false) {
      // db path is not a dir
      return false;
    }
    if (!dataDir.exists()) {
      return false;
    }
    if (dataDir.isDirectory() == false) {
      return false;
    }

    Map<Integer, FileObject> newObjectsMap = new HashMap<Integer, FileObject>();

    // open existing db dir and load existing objects from disk
    int tNextId = 0;
    File[] allObjFiles = dir.listFiles();
    for (int i = 0; i < allObjFiles.length; i++) {
      // Any entry whose name is not an integer, or whose load fails, is deleted from disk; a file
      // named "tmp" is removed.
      boolean deleteBrokenFile = true;
      String indexedObject = allObjFiles[i].getName();
      try {
        int objId = Integer.parseInt(indexedObject);
        // nextId is raised before loading, so a numeric file that then fails to load still
        // reserves its id.
        if (tNextId <= objId) {
          tNextId = objId + 1;
        }

        FileObject obj = new FileObject(this, objId);
        obj.loadObject();
        newObjectsMap.put(objId, obj);

        deleteBrokenFile = false;
      } catch (IOException e) {
        log.warn("open", e);
      } catch (NumberFormatException e) {
        log.warn("open", e);
      }
      if (deleteBrokenFile) {
        // delete the broken object file
        allObjFiles[i].delete();
      }
    }
    // The list is replaced only after the whole scan, so a scan that throws leaves the old list in
    // place.
    objects.clear();
    objects.addAll(newObjectsMap.values());
    nextId = tNextId;
    return true;
  }

  @Override
  protected void create() throws IOException {
    if (dir.exists() || dataDir.exists()) {
      throw new IOException("already exists");
    }
    dir.mkdirs();
    dataDir.mkdirs();
  }

  @Override
  protected void close() throws IOException {
    // Only dirty objects are written; the first IOException stops the loop and propagates.
    for (FileObject j2seDataObject : objects) {
      j2seDataObject.saveObject();
    }
  }

  @Override
  public Vector listAll() {
    checkStarted();
    // Returns a copy, so changing the Vector does not change the store.
    Vector result = new Vector();
    for (FileObject j2seDataObject : objects) {
      result.addElement(j2seDataObject);
    }
    return result;
  }

  @Override
  public StoredObject newObject() {
    checkStarted();
    FileObject obj = new FileObject(this, nextId++);
    objects.add(obj);
    return obj;
  }

  public void deleteObject(FileObject dataObject) {
    checkStarted();
    // Removes the object from the list only; FileObject.deleteObject deletes the files and then
    // calls this.
    objects.remove(dataObject);
  }

  @Override
  public void deleteObject(final int objIx) {
    checkStarted();
    // objIx is a list position; only the list entry is removed, and the object's files remain on
    // disk.
    deleteObject(objects.get(objIx));
  }

  @Override
  public void deleteAll() {
    checkStarted();
    log.debug("delete " + objects.size() + " objects");
    // make a copy of the objects because the deleteObject(...) method will
    // change the objects member
    for (FileObject obj : new ArrayList<FileObject>(objects)) {
      try {
        obj.deleteObject();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  // client id's name
  public static String[] listStores(final String clientName) {
    String configStr = J2SEClientProperties.getConfigDirectory(clientName);
    // listFiles gives null when the config directory does not exist, which yields an empty array.
    File[] dirs = new File(configStr).listFiles();
    List<String> strs = new ArrayList<String>();
    if (dirs == null) {
      return new String[0];
    }
    for (File dir : dirs) {
      // Any entry ending in ".obj" counts, so "main.obj" yields "main".
      if (dir.getName().endsWith(".obj")) {
        // cut the ".obj" suffix
        strs.add(dir.getName().substring(0, dir.getName().length() - ".obj".length()));
      }
    }
    return strs.toArray(new String[strs.size()]);
  }

}
