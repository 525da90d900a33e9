/*
 * Tests GameFolderActivity, the launcher screen that finds and checks the game's folder before
 * GameActivity starts. A folder is offered either through the app's own browser, which needs
 * all-files access, or through Android's tree picker, whose results are fed in with
 * callOnActivityResult. Each failed check must produce its own message. A folder that passes is
 * saved to game_folder.txt, libmhgugame.so is copied into the app's game folder, and GameActivity
 * starts. game() builds the full passing folder, and the tests break and restore single parts of
 * it.
 */
package com.dravalin.relink;

import static com.dravalin.relink.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launcher's game folder: the browser, Android's picker, the checks, and the next start. */
@RunWith(RobolectricTestRunner.class)
public class GameFolderTest {
  /**
   * Kept in a static field so the 35,000 files are made only once in a test run.
   */
  private static File game;

  /** A game folder that passes every check, made once: 35,000 empty files in romfs. */
  static File game() throws IOException {
    if (game != null) return game;
    // Kept under target so later runs reuse it. The mfx marker is written only after every romfs
    // file exists, so a run cut short during creation builds them again.
    File dir = new File("target/game-folder").getAbsoluteFile();
    // main is a 0x48-byte NSO0 header plus the 8 bytes at 0x40 that the version check accepts;
    // they are copied in exactly as given.
    byte[] main = new byte[0x48];
    main[0] = 'N'; main[1] = 'S'; main[2] = 'O'; main[3] = '0';
    System.arraycopy(new byte[] {-5, 8, -15, -46, 15, -47, 32, 79}, 0, main, 0x40, 8);
    File done = new File(dir, "romfs/nativeNX/system/app_shader/AppShaderPackage.mfx");
    if (!done.exists()) {
      // Folders first, then the empty files, 1,000 to a folder; createNewFile on a file that
      // already exists leaves it alone.
      for (int i = 0; i < 35_000; i++) new File(dir, "romfs/d" + i / 1000 + "/f" + i).getParentFile().mkdirs();
      for (int i = 0; i < 35_000; i++) new File(dir, "romfs/d" + i / 1000 + "/f" + i).createNewFile();
      write(done, "");
    }
    // exefs/main and both library files are rewritten on every call, so a test that changed them
    // gets good copies back. write runs first so the file exists before Files.write puts the
    // header bytes into it.
    write(new File(dir, "exefs/main"), "");
    Files.write(new File(dir, "exefs/main").toPath(), main);
    write(new File(dir, "libmhgugame.so"), "ELF");
    write(new File(dir, "libmhgugame.id"), "mhgugame-1\n");
    return game = dir;
  }

  static Uri picked(File dir) {
    // A downloads-provider tree Uri whose raw: document id carries the folder's path.
    return DocumentsContract.buildTreeDocumentUri("com.android.providers.downloads.documents", "raw:" + dir);
  }

  @Before public void asked() {
    // Counts the files-folder question as asked and starts each test with storage access not
    // granted.
    FilesFolder.asked(app(), true);
    storage(false);
  }

  /**
   * The external files folder, where game_folder.txt and the markers beside it are kept.
   */
  private static File home() { return app().getExternalFilesDir(null); }

  @Test public void browserAsksForAccessThenFindsTheFolderAndChecksIt() throws Exception {
    File mhgu = new File(Environment.getExternalStorageDirectory(), "Games/MHGU");
    new File(mhgu, "exefs").mkdirs();
    new File(mhgu, "romfs").mkdirs();
    ActivityController<GameFolderActivity> c = Robolectric.buildActivity(GameFolderActivity.class).setup();
    GameFolderActivity a = c.get();
    // Without access, the button first opens the all-files settings screen. Granting access and
    // then pausing and resuming brings up the browser dialog.
    click(a, "Give permission and choose folder");
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
    storage(true);
    c.pause().resume();
    // ▸ opens a folder and ✓ marks one that holds exefs and romfs. After going Up and back, Use
    // this folder runs the full checks, the empty exefs fails on its missing main, and nothing is
    // saved.
    clickInDialog("▸  Games");
    clickInDialog("✓  MHGU");
    assertTrue(dialogText().contains("✓ The game is here: exefs and romfs."));
    clickInDialog("⬑  Up");
    clickInDialog("✓  MHGU");
    clickInDialog("Use this folder");
    until(a, "The file main is missing from exefs.");
    assertFalse(new File(home(), "game_folder.txt").exists());
  }

  @Test public void eachProblemIsNamedAndAGoodFolderStartsTheGame() throws Exception {
    storage(true);
    GameFolderActivity a = Robolectric.setupActivity(GameFolderActivity.class);
    click(a, "Choose folder");
    clickInDialog("Android's picker");
    File odd = new File(Environment.getExternalStorageDirectory(), "Odd");
    odd.mkdirs();
    // The answer comes from the external storage provider as primary:Odd. Odd has neither folder,
    // so the message names it by its last path part.
    answer(a, new Intent().setData(DocumentsContract.buildTreeDocumentUri(
        "com.android.externalstorage.documents", "primary:Odd")));
    until(a, "exefs and romfs are not in Odd.");

    File bad = new File(odd, "bad");
    new File(bad, "romfs").mkdirs();
    // Each change leaves exactly one problem in bad, so each message is checked on its own.
    check(a, bad, "The exefs folder is missing, beside romfs.");
    new File(bad, "romfs").delete();
    write(new File(bad, "exefs/main"), "MZ");
    check(a, bad, "The romfs folder is missing, beside exefs.");
    new File(bad, "romfs").mkdirs();
    check(a, bad, "This exefs is not version 1.4.0.");
    Files.copy(new File(game(), "exefs/main").toPath(), new File(bad, "exefs/main").toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    write(new File(bad, "romfs/a"), "");
    // With the version passing, the count check fails: one file against 35,531.
    check(a, bad, "romfs is incomplete: it has 1 files where there should be 35,531.");

    File lib = new File(game(), "libmhgugame.so"), id = new File(game(), "libmhgugame.id");
    File mfx = new File(game(), "romfs/nativeNX/system/app_shader/AppShaderPackage.mfx");
    // The shared game folder is broken one part at a time. finally puts every part back even if a
    // check fails, so later tests get the whole folder again.
    try {
      lib.renameTo(new File(game(), "lib.off"));
      check(a, game(), "libmhgugame.so is missing from the selected folder.");
      new File(game(), "lib.off").renameTo(lib);
      write(id, "another-build");
      check(a, game(), "The game code does not match this app version.");
      write(id, "mhgugame-1");
      mfx.renameTo(new File(game(), "mfx.off"));
      check(a, game(), "nativeNX/system/app_shader/AppShaderPackage.mfx is missing from romfs.");
    } finally {
      new File(game(), "lib.off").renameTo(lib);
      new File(game(), "mfx.off").renameTo(mfx);
      write(id, "mhgugame-1");
    }
    assertFalse(a.isFinishing());
    // Drops anything started earlier, so the next activity seen is the one the good folder starts.
    shadowOf(a).clearNextStartedActivities();

    // The picked folder's data subfolder is taken for the game folder too.
    shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked(new File(game(), "romfs"))));
    until(() -> shadowOf(a).peekNextStartedActivity() != null);
    assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    assertEquals(game().getPath(), read(new File(home(), "game_folder.txt")));
    assertTrue(new File(app().getFilesDir(), "game/libmhgugame.so").isFile());
    assertTrue(a.isFinishing());
  }

  private static void check(GameFolderActivity a, File dir, String problem) {
    // Delivers a picker result for dir under request code 1, then waits for the problem message.
    shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked(dir)));
    until(a, problem);
  }

  @Test public void changeModeSaysDoneAndTheNextStartGoesStraightIn() throws Exception {
    storage(true);
    // Change mode with language 1: a good folder is saved for the next start, the Spanish done
    // message shows, the choose button is disabled, and the game is not started.
    GameFolderActivity a = Robolectric.buildActivity(GameFolderActivity.class,
        new Intent().putExtra("change", true).putExtra(GameActivity.EXTRA_LANGUAGE, 1)).setup().get();
    shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked(game())));
    until(a, "Listo: se usará la próxima vez que abras el juego.");
    assertFalse(find(a.getWindow().getDecorView(), "Elegir carpeta").isEnabled());
    assertNull(shadowOf(a).getNextStartedActivity());

    // A fresh screen with a saved folder goes straight to GameActivity.
    GameFolderActivity next = Robolectric.setupActivity(GameFolderActivity.class);
    assertEquals(GameActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());

    // game_folder_bad.txt has the folder checked again before the game starts.
    write(new File(home(), "game_folder_bad.txt"), "");
    // While the marker exists, the checking text shows first; the folder passes again, and the
    // marker is deleted before the game starts.
    GameFolderActivity again = Robolectric.setupActivity(GameFolderActivity.class);
    assertTrue(screen(again).contains("Checking the files..."));
    until(() -> shadowOf(again).peekNextStartedActivity() != null);
    assertFalse(new File(home(), "game_folder_bad.txt").exists());
  }

  @Test public void aFolderThatIsGoneIsSaid() throws Exception {
    storage(true);
    // A saved path that no longer exists, with the library already copied, keeps the screen open
    // and names the lost folder.
    write(new File(home(), "game_folder.txt"), "/nowhere/MHGU");
    new File(app().getFilesDir(), "game").mkdirs();
    write(new File(app().getFilesDir(), "game/libmhgugame.so"), "ELF");
    GameFolderActivity a = Robolectric.setupActivity(GameFolderActivity.class);
    assertTrue(screen(a).contains("The folder /nowhere/MHGU is gone. Choose where it is now."));
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void pickFolderModeHandsThePathBack() {
    storage(true);
    new File(Environment.getExternalStorageDirectory(), "MHGU").mkdirs();
    // In pick_folder mode the screen is headed FILES FOLDER and the game checks do not apply.
    // Using MHGU, which has no exefs, still returns its absolute path in the path extra with
    // RESULT_OK.
    GameFolderActivity a = Robolectric.buildActivity(GameFolderActivity.class,
        new Intent().putExtra("pick_folder", true)).setup().get();
    assertTrue(screen(a).contains("FILES FOLDER"));
    click(a, "Choose folder");
    clickInDialog("▸  MHGU");
    clickInDialog("Use this folder");
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals(new File(Environment.getExternalStorageDirectory(), "MHGU").getAbsolutePath(),
        shadowOf(a).getResultIntent().getStringExtra("path"));
  }

  @Test public void aFilesFolderThatCantBeUsedGetsItsOwnAlert() throws Exception {
    // A files-folder pointer that can't be used raises its own alert. Choose it again opens
    // FilesFolderActivity with return set. After a cancelled result, Use the app's folder goes on
    // to the game files screen.
    write(new File(home(), FilesFolder.POINTER), "/gone/Files\n");
    GameFolderActivity a = Robolectric.setupActivity(GameFolderActivity.class);
    assertTrue(dialogText().contains("The app's files folder, /gone/Files, can't be used now"));
    clickInDialog("Choose it again");
    Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(FilesFolderActivity.class.getName(), asked.getComponent().getClassName());
    assertTrue(asked.getBooleanExtra("return", false));
    shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, null);
    idle();
    clickInDialog("Use the app's folder");
    assertTrue(screen(a).contains("GAME FILES"));
  }
}
