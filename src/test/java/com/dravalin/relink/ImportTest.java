/*
 * Each test opens ImportActivity with a "kind" extra, clicks a picker button and hands back a
 * picked URI through Helpers. It then runs the main looper until the screen shows the outcome, and
 * checks the files under the app's mods or cheats folder. Sources are built in a temporary folder
 * as zip, RAR or plain files, so every import copies from outside the app's own folders. The last
 * test calls ModFiles directly, and checks what roots, install and safeName return and the Problem
 * reasons they throw.
 */
package com.dravalin.relink;

import static com.dravalin.relink.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Importing cheats, mods and DLC, and the rules of ModFiles that the imports rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
  /**
   * A fresh folder for each test, removed after it; every picked source file is made here.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The kinds these tests use are 0 for cheats (the screen starts "IMPORT CHEATS"), 1 for mods and
   * 2 for DLC (it starts "IMPORT DLC"). setup() creates, starts and resumes the activity, so its
   * buttons exist before the first click.
   */
  private static ImportActivity open(int kind) {
    return Robolectric.buildActivity(ImportActivity.class, new Intent().putExtra("kind", kind)).setup().get();
  }

  /**
   * The tests expect both mods and DLC to be installed under this folder, and every refusal to
   * leave it uncreated.
   */
  private static File mods() { return new File(FilesFolder.get(app()), "mods"); }

  /**
   * The click starts a picker for a result, and answer returns the URI as that result's data. The
   * import then runs off the main thread, so callers must wait with until before checking
   * anything.
   */
  private static void pick(ImportActivity a, String button, Uri picked) {
    click(a, button);
    answer(a, new Intent().setData(picked));
  }

  /**
   * The zip has two roots, pack/Fast with romfs and pack/Slow with exefs, and a __MACOSX entry
   * that must not appear among the choices.
   */
  @Test public void aZipWithTwoModsOffersBothAndInstallsTheChosenOne() throws Exception {
    ImportActivity a = open(1);
    pick(a, "Choose a file", Uri.fromFile(zip(tmp.newFile("pack.zip"), "pack/Fast/romfs/a.txt", "A",
        "pack/Slow/exefs/b.ips", "B", "__MACOSX/pack/x", "")));
    until(() -> dialog() instanceof AlertDialog && dialogText().contains("which one?"));
    assertTrue(dialogText().contains("pack/Fast\npack/Slow"));
    ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
    until(a, "Mod installed: Slow");
    assertEquals("B", read(new File(mods(), "Slow/exefs/b.ips")));
    assertFalse(new File(mods(), "Fast").exists());
    assertFalse(new File(app().getCacheDir(), "import").exists());
  }

  @Test public void aFolderAnNroAndDlcInstall() throws Exception {
    // The tree id "primary:Mods/Speed" below points at this folder on external storage; the later
    // isDirectory check shows it was copied, not moved.
    File speed = new File(Environment.getExternalStorageDirectory(), "Mods/Speed");
    write(new File(speed, "exefs/speed.ips"), "PATCH");
    ImportActivity a = open(1);
    pick(a, "Choose a folder", DocumentsContract.buildTreeDocumentUri(
        "com.android.externalstorage.documents", "primary:Mods/Speed"));
    until(a, "Mod installed: Speed");
    assertEquals("PATCH", read(new File(mods(), "Speed/exefs/speed.ips")));
    assertTrue(speed.isDirectory());

    // A lone .nro is wrapped into a mod named after the file, with the file at
    // romfs/nativeNX/plugins inside it.
    pick(a, "Choose a file", Uri.fromFile(write(tmp.newFile("fps.nro"), "NRO")));
    until(a, "Mod installed: fps.nro");
    assertEquals("NRO", read(new File(mods(), "fps.nro/romfs/nativeNX/plugins/fps.nro")));

    ImportActivity dlc = open(2);
    assertTrue(screen(dlc).startsWith("IMPORT DLC"));
    // The archive has romfs at its top, so the DLC takes the zip's name without .zip, "Monsters".
    pick(dlc, "Choose a file", Uri.fromFile(zip(tmp.newFile("Monsters.zip"), "romfs/quest/q1.arc", "Q")));
    until(dlc, "DLC installed: Monsters");
    assertEquals("Q", read(new File(mods(), "Monsters/romfs/quest/q1.arc")));
  }

  /** A RAR 4 archive that stores one file: a mark, a main header and a file header with its data. */
  private static File rar(File f, String name, String data) throws Exception {
    // 200 bytes is enough for the small cases here: the archive totals 7 + 13 + (32 + name) + data
    // + 7, so 79 bytes for the 17-character name and 3-byte data used below.
    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(200).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    b.put(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
    // This header has six zero bytes after its fixed part, so it is 7 + 6 = 13 bytes long.
    header(b, 0x73, 0, new byte[6]);
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    crc.update(data.getBytes());
    // 25 fixed bytes come before the name: two 4-byte sizes, one byte, the 4-byte checksum, a
    // 4-byte field, two single bytes, the 2-byte name length and a last 4-byte field.
    java.nio.ByteBuffer file = java.nio.ByteBuffer.allocate(25 + name.length()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    // Both sizes are data.length(), because the data is written raw right after this header.
    file.putInt(data.length()).putInt(data.length()).put((byte) 2).putInt((int) crc.getValue()).putInt(0x5A210000)
        .put((byte) 20).put((byte) 0x30).putShort((short) name.length()).putInt(0x20).put(name.getBytes());
    header(b, 0x74, 0x8000, file.array());
    b.put(data.getBytes());
    // The last block has no body, so it is just the 7 header bytes.
    header(b, 0x7B, 0x4000, new byte[0]);
    // Only the bytes written so far are saved, not the unused tail of the 200-byte buffer.
    java.nio.file.Files.write(f.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
    return f;
  }

  /**
   * Each block is a 2-byte checksum followed by the type, 2-byte flags, a 2-byte size and rest,
   * all little-endian. The size counts the checksum too: 7 + rest.length. The checksum is the low
   * 16 bits of CRC32 over the bytes after it, since the short cast drops the high half.
   */
  private static void header(java.nio.ByteBuffer out, int type, int flags, byte[] rest) {
    java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(5 + rest.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    h.put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    crc.update(h.array());
    out.putShort((short) crc.getValue()).put(h.array());
  }

  @Test public void aRarArchiveInstallsThroughJunrar() throws Exception {
    ImportActivity a = open(1);
    // The entry name inside the archive uses backslashes, yet the mod is expected at
    // Boost/romfs/a.txt.
    pick(a, "Choose a file", Uri.fromFile(rar(tmp.newFile("Boost.rar"), "Boost\\romfs\\a.txt", "RAR")));
    until(a, "Mod installed: Boost");
    assertEquals("RAR", read(new File(mods(), "Boost/romfs/a.txt")));
  }

  @Test public void cheatsLandInTheCheatsFolderAndOtherFilesAreRefused() throws Exception {
    ImportActivity a = open(0);
    assertTrue(screen(a).startsWith("IMPORT CHEATS"));
    pick(a, "Choose a file", Uri.fromFile(write(tmp.newFile("game.exe"), "MZ")));
    // A non-.txt file is refused with a sentence naming it, and the screen stays usable for the
    // next pick.
    until(a, "Cheats come as a .txt file: game.exe is not one.");
    pick(a, "Choose a file", Uri.fromFile(write(tmp.newFile("speed.txt"), "[Speed]\n")));
    until(a, "Cheats imported: speed.txt");
    assertEquals("[Speed]\n", read(new File(FilesFolder.get(app()), "cheats/speed.txt")));
    pick(a, "Choose a file", Uri.fromFile(write(tmp.newFile("HP: show?.txt"), "[HP]\n")));
    // ':' and '?' become '_', and a dash with a 12-digit hex hash follows. Here the hash comes
    // before .txt, whereas safeName alone puts it after the whole name.
    until(a, "Cheats imported: HP_ show_-");
    assertTrue(Arrays.toString(new File(FilesFolder.get(app()), "cheats").list())
        .matches(".*HP_ show_-[0-9a-f]{12}\\.txt.*"));
  }

  /**
   * Four refusals follow in turn: an unknown file type, a zip with no mod folder, an entry that
   * climbs out with "..", and a tree from a provider the app does not know. None of them creates
   * the mods folder.
   */
  @Test public void eachRefusalIsSaidInWords() throws Exception {
    ImportActivity a = open(1);
    pick(a, "Choose a file", Uri.fromFile(write(tmp.newFile("tool.exe"), "MZ")));
    until(a, "This kind of file can't be imported");
    pick(a, "Choose a file", Uri.fromFile(zip(tmp.newFile("readme.zip"), "docs/readme.txt", "hi")));
    until(a, "Nothing to install was found: a mod needs a romfs, exefs or nativeNX folder.");
    pick(a, "Choose a file", Uri.fromFile(zip(tmp.newFile("evil.zip"), "../romfs/x", "x")));
    until(a, "It holds a path that leads outside its folder, or a link: it is not imported.");
    pick(a, "Choose a folder", Uri.parse("content://com.example.cloud/tree/abc"));
    until(a, "That location can't be used.");
    assertFalse(mods().exists());
  }

  /**
   * Returns the reason of the ModFiles.Problem that r throws, and fails with "accepted" if r
   * returns normally. Any other exception passes through, and the return after fail is never
   * reached.
   */
  private static ModFiles.Reason refused(ThrowingRunnable r) throws Exception {
    try {
      r.run();
    } catch (ModFiles.Problem p) {
      return p.reason;
    }
    fail("accepted");
    return null;
  }

  /**
   * Lets the lambdas call zip and ModFiles methods that throw checked exceptions.
   */
  private interface ThrowingRunnable { void run() throws Exception; }

  /**
   * Copies each entry's stream unchanged, so install's results depend only on its own rules.
   */
  private static final ModFiles.Copier COPY = (in, out) -> in.transferTo(out);

  @Test public void modFilesRules() throws Exception {
    // Unsafe entries: absolute, drive-qualified and escaping paths.
    for (String entry : new String[] {"/romfs/x", "C:/romfs/x", "a/../../romfs/x"})
      assertEquals(entry, ModFiles.Reason.UNSAFE_PATH,
          refused(() -> ModFiles.roots(zip(new File(tmp.newFolder(), "bad.zip"), entry, ""))));
    // The search stops past MAX_SEARCH entries.
    Object[] many = new Object[2 * (ModFiles.MAX_SEARCH + 1)];
    // The names are f0, f2, f4 and so on, each with empty content: MAX_SEARCH + 1 entries, one
    // past the limit.
    for (int i = 0; i < many.length; i += 2) { many[i] = "f" + i; many[i + 1] = ""; }
    assertEquals(ModFiles.Reason.SEARCH_LIMIT, refused(() -> ModFiles.roots(zip(tmp.newFile("many.zip"), many))));
    // A root inside another root is one mod, not two; a root beyond MAX_DEPTH is not found.
    assertEquals(Arrays.asList(""), ModFiles.roots(zip(tmp.newFile("one.zip"), "romfs/a", "", "x/romfs/b", "")));
    assertEquals(ModFiles.Reason.NO_PAYLOAD,
        refused(() -> ModFiles.roots(zip(tmp.newFile("deep.zip"), "1/2/3/4/5/6/7/8/romfs/a", ""))));
    // A root that the source doesn't hold is refused.
    File two = zip(tmp.newFile("two.zip"), "A/romfs/a", "1", "B/romfs/b", "2");
    // two.zip has only the roots A and B, so asking for C finds nothing to install.
    assertEquals(ModFiles.Reason.NO_PAYLOAD, refused(() -> ModFiles.install(two, "C", mods(), COPY)));
    // Installing again replaces the mod already there, with nothing left over.
    assertEquals("A", ModFiles.install(two, "A", mods(), COPY));
    File again = zip(tmp.newFile("A.zip"), "romfs/new", "3");
    // The root "" of A.zip takes the zip's name, "A", so it replaces the mod installed just
    // before; romfs/a from the first install must be gone.
    assertEquals("A", ModFiles.install(again, "", mods(), COPY));
    assertEquals(Arrays.asList("A"), Arrays.asList(mods().list()));
    assertEquals(Arrays.asList("new"), Arrays.asList(new File(mods(), "A/romfs").list()));
    // A folder inside the mods folder, or holding it, is not installed over itself.
    assertEquals(ModFiles.Reason.SOURCE_TARGET, refused(() -> ModFiles.install(new File(mods(), "A"), "", mods(), COPY)));
    // Names are made safe, and a changed one gets a hash so that two never meet.
    assertEquals("speed.txt", ModFiles.safeName("speed.txt"));
    // The ':' and '?' each become '_', and the hash is appended after the whole name, including
    // its extension.
    assertTrue(ModFiles.safeName("a:b?.txt").matches("a_b_\\.txt-[0-9a-f]{12}"));
    // A name starting with a dot gets a "mod-" prefix as well as the hash.
    assertTrue(ModFiles.safeName(".hidden").startsWith("mod-.hidden-"));
  }
}
