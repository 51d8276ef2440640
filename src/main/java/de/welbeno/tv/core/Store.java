/*
 * Reads and writes JSON files, writing through a .tmp file that is synced to disk and then renamed
 * over the target.
 */
package de.welbeno.tv.core;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** Yerel yazım/okuma — atomik (tmp + fsync + rename). */
public final class Store {
  private Store() {}

  public static Map<String, Object> readObj(File file) {
    // Returns null for a missing file and for any read or parse error.
    try { return file.exists() ? Json.obj(Crypto.str(MiniHttp.readFile(file))) : null; }
    catch (Exception e) { return null; }
  }

  public static synchronized void write(File file, Object value) {
    File tmp = new File(file.getPath() + ".tmp");
    try {
      file.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        out.write(Crypto.utf8(Json.stringify(value)));
        out.getFD().sync();
      }
      // If the rename fails, the old file is deleted and the rename is tried once more.
      if (!tmp.renameTo(file)) { file.delete(); if (!tmp.renameTo(file)) throw new RuntimeException("yazilamadi: " + file); }
    } catch (Exception e) { throw new RuntimeException(e); }
  }
}
