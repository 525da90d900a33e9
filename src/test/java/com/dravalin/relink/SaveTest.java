/*
 * Saves live under MHGURecomp/save/save_0 in the files folder. Export copies them into a new
 * folder made inside a tree picked through TreeProvider. Import takes a picked folder and leaves
 * the current save untouched until GameActivity next starts, which swaps it in and keeps the old
 * system file as system.bak.
 */
package com.dravalin.relink;

import static com.dravalin.relink.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Save export and import, through the test's documents provider in the system picker's place. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The save files are system and system_backup in this folder.
   */
  private static File save(String name) { return new File(FilesFolder.get(app()), "MHGURecomp/save/save_0/" + name); }

  @Test public void exportCopiesTheSaveIntoANewFolderOfThePickedTree() throws Exception {
    write(save("system"), "S1");
    write(save("system_backup"), "B1");
    SaveExportActivity a = Robolectric.setupActivity(SaveExportActivity.class);
    click(a, "Choose a folder");
    File picked = tmp.newFolder();
    answer(a, new Intent().setData(TreeProvider.tree(picked)));
    // The new folder's name starts with MHGU_save_, and the picked tree must gain exactly that one
    // folder.
    until(a, "Done: folder MHGU_save_");
    File[] made = picked.listFiles();
    assertEquals(1, made.length);
    assertEquals("S1", read(new File(made[0], "system")));
    assertEquals("B1", read(new File(made[0], "system_backup")));
  }

  @Test public void exportIsOffWithNoSaveYet() {
    // Language 1 gives Spanish texts. With no save file, the button is disabled and the screen
    // explains why.
    SaveExportActivity a = Robolectric.buildActivity(SaveExportActivity.class,
        new Intent().putExtra(GameActivity.EXTRA_LANGUAGE, 1)).setup().get();
    assertFalse(find(a.getWindow().getDecorView(), "Elegir carpeta").isEnabled());
    assertTrue(screen(a).contains("Todavía no hay ninguna partida guardada."));
  }

  @Test public void importIsAppliedAtTheNextStartKeepingTheOldSave() throws Exception {
    write(save("system"), "OLD");
    File export = tmp.newFolder("MHGU_save_1");
    write(new File(export, "system"), "NEW");
    write(new File(export, "system_backup"), "NEWB");
    SaveImportActivity a = Robolectric.setupActivity(SaveImportActivity.class);
    click(a, "Choose a folder");
    answer(a, new Intent().setData(TreeProvider.tree(export)));
    until(a, "Ready: the save applies when the game starts again.");
    // Still the old save: the import waits for a restart.
    assertEquals("OLD", read(save("system")));
    // The restart goes through PhoenixActivity, as GameActivity.restartApp does.
    click(a, "Restart the game");
    assertEquals(PhoenixActivity.class.getName(),
        shadowOf(a).getNextStartedActivity().getComponent().getClassName());

    // Starting the game applies the waiting import, and the old system is kept as system.bak.
    Robolectric.buildActivity(GameActivity.class).setup();
    assertEquals("NEW", read(save("system")));
    assertEquals("NEWB", read(save("system_backup")));
    assertEquals("OLD", read(save("system.bak")));
  }

  @Test public void importRefusesAFolderWithoutSystem() throws Exception {
    File other = tmp.newFolder();
    write(new File(other, "notes.txt"), "x");
    SaveImportActivity a = Robolectric.setupActivity(SaveImportActivity.class);
    click(a, "Choose a folder");
    answer(a, new Intent().setData(TreeProvider.tree(other)));
    // A folder without a system file is refused, and nothing is left in the save_import folder
    // under FilesFolder.app.
    until(a, "That folder has no file system");
    assertFalse(new File(FilesFolder.app(app()), "save_import").exists());
    assertTrue(screen(a).contains("Close"));
  }
}
