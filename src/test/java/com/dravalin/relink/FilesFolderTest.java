/*
 * Tests FilesFolderActivity and the FilesFolder rules behind it. Each test starts from an app
 * folder holding two of the app's files, mhgurecomp.ini and mods, and two files it leaves out:
 * log.txt and a .bak under cheats. It also has a target MHGU folder on external storage whose
 * older, Spanish mhgurecomp.ini clashes with the English one. A folder is chosen through
 * GameFolderActivity's pick-folder mode, and a dialog then asks what to do about the older files.
 * The choice is recorded in the pointer file that chosenPath reads back.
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
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The files folder screen: choose a folder, or go back to the app's own, and FilesFolder's rules. */
@RunWith(RobolectricTestRunner.class)
public class FilesFolderTest {
  /**
   * home is the app's own files folder; target is the folder being moved to.
   */
  private File home, target;

  @Before public void files() throws Exception {
    home = FilesFolder.app(app());
    write(new File(home, "mhgurecomp.ini"), "Language=English\n");
    write(new File(home, "mods/a/b.txt"), "mod");
    write(new File(home, "log.txt"), "not one of the app's files");
    write(new File(home, "cheats/x.bak"), "a backup");
    target = new File(Environment.getExternalStorageDirectory(), "MHGU");
    // Dated a minute back so the target's copy counts as older than home's and shows up in the
    // replace dialog.
    write(new File(target, "mhgurecomp.ini"), "Language=Spanish\n").setLastModified(System.currentTimeMillis() - 60_000);
  }

  private static FilesFolderActivity open(Intent intent) {
    return Robolectric.buildActivity(FilesFolderActivity.class, intent).setup().get();
  }

  /** Picks the folder through GameFolderActivity's pick-folder mode, as the screen asks it to. */
  private static void choose(FilesFolderActivity a, File folder) {
    click(a, "Choose folder");
    // The screen must start GameFolderActivity for a result with pick_folder set. The reply
    // carries the chosen folder in the path extra.
    Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(GameFolderActivity.class.getName(), asked.getComponent().getClassName());
    assertTrue(asked.getBooleanExtra("pick_folder", false));
    shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("path", folder.getPath()));
  }

  @Test public void chooseListsOlderFilesReplacesThemKeepingABakAndRestarts() throws Exception {
    FilesFolderActivity a = open(new Intent());
    choose(a, target);
    // Exactly one older file is reported, because mhgurecomp.ini is the only file present in both
    // folders.
    until(() -> dialogText().contains("1 files in " + target + " are older"));
    assertTrue(dialogText().contains("\nmhgurecomp.ini: "));
    // Replace copies the app's files over, saves the old copy beside the new one as .bak, records
    // the folder and restarts through PhoenixActivity. log.txt and the .bak under cheats are not
    // carried across.
    clickInDialog("Replace");
    until(() -> shadowOf(a).peekNextStartedActivity() != null);
    assertEquals(PhoenixActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    assertEquals("Language=English\n", read(new File(target, "mhgurecomp.ini")));
    assertEquals("Language=Spanish\n", read(new File(target, "mhgurecomp.ini.bak")));
    assertEquals("mod", read(new File(target, "mods/a/b.txt")));
    assertFalse(new File(target, "log.txt").exists());
    assertFalse(new File(target, "cheats/x.bak").exists());
    assertEquals(target.getAbsolutePath(), FilesFolder.chosenPath(app()));
  }

  @Test public void cancelCopiesNothingAndKeepHandsThePathBack() throws Exception {
    // With return set, the screen answers its caller instead of restarting. Cancel gives
    // RESULT_CANCELED and copies nothing at all.
    FilesFolderActivity a = open(new Intent().putExtra("return", true));
    choose(a, target);
    until(() -> dialogText().contains("are older"));
    clickInDialog("Cancel");
    assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    assertFalse(new File(target, "mods").exists());

    FilesFolderActivity b = open(new Intent().putExtra("return", true));
    choose(b, target);
    // Drops the pick-folder launch, so the null check at the end sees only what happens after the
    // dialog.
    shadowOf(b).clearNextStartedActivities();
    until(() -> dialogText().contains("are older"));
    // Keep what's there hands the path back and leaves the target's own mhgurecomp.ini alone, yet
    // mods, which the target lacked, is still copied in. No activity is started.
    clickInDialog("Keep what's there");
    until(b::isFinishing);
    assertEquals(target.getAbsolutePath(), shadowOf(b).getResultIntent().getStringExtra("path"));
    assertEquals("Language=Spanish\n", read(new File(target, "mhgurecomp.ini")));
    assertEquals("mod", read(new File(target, "mods/a/b.txt")));
    assertNull(shadowOf(b).getNextStartedActivity());
  }

  @Test public void theCurrentFolderOrOneInsideItIsRefused() {
    FilesFolderActivity a = open(new Intent());
    // Choosing home itself, or a folder inside it, is refused with its own message, and nothing is
    // recorded.
    choose(a, home);
    until(a, "That is the folder the app's files are in already.");
    choose(a, new File(home, "mods"));
    until(a, "That folder is inside the one the app's files are in now: pick another one.");
    assertEquals("", FilesFolder.chosenPath(app()));
  }

  @Test public void backCopiesTheFilesIntoTheAppsOwnFolder() throws Exception {
    // Records target as the chosen folder directly, without the screen, and adds a cheat that only
    // target has.
    FilesFolder.note(app(), target);
    write(new File(target, "cheats/c.txt"), "[Cheat]").setLastModified(System.currentTimeMillis() - 10_000);
    // Mode 1 copies the chosen folder's files back into home and forgets the folder. home's
    // mhgurecomp.ini stays English, because target's copy is older.
    FilesFolderActivity a = open(new Intent().putExtra("mode", 1));
    click(a, "Copiar"); // the files folder's mhgurecomp.ini says Spanish
    until(() -> shadowOf(a).peekNextStartedActivity() != null);
    assertEquals("[Cheat]", read(new File(home, "cheats/c.txt")));
    assertEquals("Language=English\n", read(new File(home, "mhgurecomp.ini")));
    assertEquals("", FilesFolder.chosenPath(app()));
  }

  @Test public void aChosenFolderThatCantBeUsedIsOfferedToBeForgotten() throws Exception {
    // The pointer names a folder that does not exist, so opening in mode 1 shows the can't-be-used
    // dialog. Forget it deletes the pointer, marks the question as asked and restarts.
    write(new File(home, FilesFolder.POINTER), "/gone/MHGU\n");
    FilesFolderActivity a = open(new Intent().putExtra("mode", 1));
    assertTrue(dialogText().contains("The app's files folder, /gone/MHGU, can't be used now"));
    clickInDialog("Forget it");
    assertFalse(new File(home, FilesFolder.POINTER).exists());
    assertTrue(FilesFolder.asked(app()));
    assertEquals(PhoenixActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void filesFolderRules() throws Exception {
    assertEquals(home, FilesFolder.get(app()));
    assertNull(FilesFolder.problem(app()));
    // A relative path, a blank one and an empty pointer all read back as no chosen folder.
    for (String pointer : new String[] {"MHGU\n", "  \n", ""}) {
      write(new File(home, FilesFolder.POINTER), pointer);
      assertEquals(pointer, "", FilesFolder.chosenPath(app()));
    }
    FilesFolder.note(app(), target);
    assertEquals(target, FilesFolder.get(app()));
    // Once the chosen folder disappears, get falls back to home and problem names the lost path.
    new File(target, "mhgurecomp.ini").delete();
    target.delete();
    assertEquals(home, FilesFolder.get(app())); // gone: the app's own folder serves
    assertTrue(FilesFolder.problem(app()).contains(target.getAbsolutePath()));
    // mods/.. resolves to home itself, so noting it removes the pointer rather than rewriting it.
    FilesFolder.note(app(), new File(home, "mods/.."));
    assertFalse(new File(home, FilesFolder.POINTER).exists());
  }
}
