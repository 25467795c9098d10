/*
 * Represents one numbered part file of a FileObject, named "<ownerId>.<partId>" in the store's
 * data dir. The length is cached: it is read when the part is constructed and read again when a
 * stream from getOutputStream is closed.
 */
package de.zaldevex.telco.voip.j2seapi.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileObjectPart {
  private int length;
  private int id;
  private FileObject owner;

  public FileObjectPart(int id, FileObject owner) {
    this.id = id;
    this.owner = owner;
    // Reading the length here means a part for a file that does not yet exist starts with length
    // 0.
    loadLength();
  }

  /**
   * reads the current length of the part file, 0 if it cannot be read
   */
  final void loadLength() {
    RandomAccessFile accessFile = null;
    try {
      accessFile = new RandomAccessFile(getFile(), "r");
      length = (int) accessFile.length();
    } catch (IOException e) {
      length = 0;
    } finally {
      if (accessFile != null) {
        try {
          accessFile.close();
        } catch (IOException ex) {
          // ignore
        }
      }
    }
  }

  public OutputStream getOutputStream() throws IOException {
    final FileObjectPart part = this;
    // Writing truncates the file. The override refreshes the cached length in a finally block, so
    // it is updated even when closing fails.
    return new FileOutputStream(getFile()) {
      @Override
      public void close() throws IOException {
        try {
          super.close();
        } finally {
          // refresh the length after writing
          part.loadLength();
        }
      }
    };
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(getFile());
  }

  public File getFile() {
    // For owner 7 and part 3 this names the file "7.3".
    return new File(owner.getStore().getDataDir(), owner.getId() + "." + id);
  }

  public int getId() {
    return id;
  }

  public int getLength() {
    return length;
  }
}
