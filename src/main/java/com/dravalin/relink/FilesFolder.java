package com.dravalin.relink;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

// Where the app's files (mods, cheats and the like) live: the app's own folder by default, or a
// folder the user chose. The choice sits in a small pointer file in the app's own folder.
final class FilesFolder {
  static final String POINTER = "files-folder.txt";
  // Marker file: present once the user has been asked about the files folder.
  static final String ASKED = "files-folder-asked";

  // The app's own folder: the external per-app one, or the internal one if that's unavailable.
  static File app(Context ctx) {
    File f = ctx.getExternalFilesDir(null);
    // getExternalFilesDir returns null when shared storage isn't available, so the internal folder
    // is the fallback.
    return f != null ? f : ctx.getFilesDir();
  }

  // The chosen folder from the pointer file, or "" for the app folder (the default).
  static String chosenPath(Context ctx) {
    try (BufferedReader r = new BufferedReader(new FileReader(new File(app(ctx), POINTER)))) {
      String line = r.readLine();
      // Only an absolute path counts. A missing, unreadable, blank or relative pointer gives "",
      // so callers fall back to the app folder.
      if (line != null && !(line = line.trim()).isEmpty() && line.startsWith("/")) return line;
    } catch (IOException ignored) {}
    return "";
  }

  // The folder for the files: the chosen folder, or the app's when none is chosen or the chosen
  // one is no longer a writable folder.
  static File get(Context ctx) {
    File f; String p = chosenPath(ctx);
    if (!p.isEmpty() && (f = new File(p)).isDirectory() && f.canWrite())
      return f;
    return app(ctx);
  }

  // The chosen folder's problem when it can't be used (missing or not writable), or null when
  // there's none: no folder chosen, or the chosen one is still there and writable.
  static String problem(Context ctx) {
    String p = chosenPath(ctx);
    if (p.isEmpty()) return null;
    File f = new File(p);
    if (f.isDirectory() && f.canWrite()) return null;
    return "The app's files folder, " + p + ", can't be used now: \"All files access\" "
        + "turned off, or the folder moved or deleted, or its drive or SD card gone?";
  }

  // Point the app at the given folder; the app folder itself means none chosen, so the pointer
  // file is deleted. The pointer is written to a ".part" file first and then renamed.
  static void note(Context ctx, File dir) throws IOException {
    File home = app(ctx), pointer = new File(home, POINTER);
    // Canonical paths are compared, so another spelling of the app folder (through a symlink or
    // "..") still clears the choice instead of writing a pointer to the app folder itself.
    if (dir.getCanonicalPath().equals(home.getCanonicalPath())) {
      if (pointer.exists() && !pointer.delete()) throw new IOException("can't delete " + pointer);
    } else {
      File part = new File(pointer.getPath() + ".part");
      try (FileWriter w = new FileWriter(part)) {
        w.write(dir.getAbsolutePath() + "\n");
      }
      // On failure the ".part" file is removed and any earlier pointer is left as it was.
      if (!part.renameTo(pointer)) { part.delete(); throw new IOException("can't write " + pointer); }
    }
  }

  // Whether the user was already asked about the files folder.
  static boolean asked(Context ctx) { return new File(app(ctx), ASKED).exists(); }

  /**
   * Sets or clears the marker. Creating it is best effort, and if that fails the user simply
   * counts as not asked yet.
   */
  static void asked(Context ctx, boolean asked) {
    File f = new File(app(ctx), ASKED);
    if (!asked) { f.delete(); return; }
    if (f.exists()) return;
    try { f.createNewFile(); } catch (IOException ignored) {}
  }

  private FilesFolder() {}
}
