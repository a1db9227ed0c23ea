/*
 * Reads a sequence of files as one stream. The current field holds the open stream of the file
 * being read; at its end, openNextFile closes it and opens the next one, and null marks that every
 * file is used up. The constructor opens the first file right away.
 */
package assetpack.executors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Objects;

/**
 * An {@link InputStream} that concatenates multiple files.
 */
public final class ConcatenatedInputStream extends InputStream {

  private InputStream current;
  private final Enumeration<File> files;

  public ConcatenatedInputStream(Enumeration<File> files) throws IOException {
    this.files = files;
    openNextFile();
  }

  void openNextFile() throws IOException {
    if (current != null) {
      current.close();
    }
    current = files.hasMoreElements() ? new FileInputStream(files.nextElement()) : null;
  }

  @Override
  public void close() throws IOException {
    super.close();

    if (current != null) {
      current.close();
      current = null;
    }
  }

  @Override
  public int read() throws IOException {
    while (current != null) {
      int read = current.read();
      if (read != -1) {
        return read;
      }
      openNextFile();
    }

    return -1;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (current == null) {
      return -1;
    }
    Objects.requireNonNull(buffer);
    if (offset < 0 || length < 0 || length > buffer.length - offset) {
      throw new IndexOutOfBoundsException();
    }
    if (length == 0) {
      return 0;
    }

    // One call returns bytes from one file only. With files of 3 and 5 bytes, two reads of length
    // 8 return 3 and then 5. A result of 0 or -1 moves on to the next file.
    do {
      int read = current.read(buffer, offset, length);
      if (read > 0) {
        return read;
      }
      openNextFile();
    } while (current != null);

    return -1;
  }
}
