// Stand-in for the APK expansion zip reader: a small working replacement on java.util.zip.ZipFile; see README, stubs/.
package com.android.vending.expansion.zipfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
  private final ZipFile zip;

  public ZipResourceFile(String filename) throws IOException {
    zip = new ZipFile(filename);
  }

  /** The entry's bytes; available() gives its whole size */
  public InputStream getInputStream(String name) throws IOException {
    ZipEntry entry = zip.getEntry(name);
    if (entry == null) {
      throw new FileNotFoundException(name);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = zip.getInputStream(entry)) {
      byte[] buffer = new byte[8192];
      for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
        bytes.write(buffer, 0, read);
      }
    }
    return new ByteArrayInputStream(bytes.toByteArray());
  }
}
