/*
 * Acts as a documents provider whose document ids are absolute paths. tree registers it under
 * AUTHORITY and builds the tree URI the picker would return. Queries turn File objects into cursor
 * rows, and opening and creating work directly on the real files. Parent and child are matched by
 * path prefix.
 */
package com.dravalin.relink;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/** Plays the system picker's documents provider over folders of the tests: a document's id is its path. */
public class TreeProvider extends DocumentsProvider {
  static final String AUTHORITY = "com.dravalin.relink.test.documents";

  /** The tree URI the system picker would hand back for dir. */
  static Uri tree(File dir) {
    // Each call registers a new provider for AUTHORITY, which is exported, grants URI permissions
    // and requires MANAGE_DOCUMENTS to read or write.
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = info.grantUriPermissions = true;
    info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(TreeProvider.class).create(info);
    return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
  }

  @Override public boolean onCreate() { return true; }

  /**
   * No roots are listed: the tests only reach documents through tree URIs.
   */
  @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(projection); }

  @Override public Cursor queryDocument(String id, String[] projection) {
    return rows(projection, new File(id));
  }

  @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
    return rows(projection, new File(parent).listFiles());
  }

  /**
   * Each file gives one row: its path as id, its name, and the directory type for folders or a
   * generic binary type for anything else.
   */
  private static Cursor rows(String[] projection, File... files) {
    MatrixCursor c = new MatrixCursor(projection);
    for (File f : files)
      c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
          .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    return c;
  }

  @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
      throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
    File f = new File(parent, name);
    try {
      // A folder is made for the directory type and an empty file for any other. An existing name
      // fails with FileNotFoundException rather than getting a new name.
      if (Document.MIME_TYPE_DIR.equals(mime) ? !f.mkdir() : !f.createNewFile()) throw new FileNotFoundException(name);
    } catch (IOException e) {
      throw new FileNotFoundException(e.getMessage());
    }
    return f.getPath();
  }

  /**
   * The "/" stops "/a/bc" from counting as a child of "/a/b"; a document at any depth below the
   * parent counts.
   */
  @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }
}
