/*
 * Tests the GPU driver screen under Robolectric. Each test builds a DriverActivity and feeds it a
 * zip through install, which waits for the message it expects. The test then checks both that text
 * and what was written under the app's gpu_drivers folder. That folder is the state the screen and
 * the assertions share: the driver folders, the selected file that remembers a choice, and the
 * failed file that carries a report.
 */
package com.dravalin.relink;

import static com.dravalin.relink.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The GPU driver screen: install from a .zip, list, choose, remove, and a driver that failed. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds a 64-byte header with only the ELF magic, the class byte and the machine byte set. bits
   * / 32 gives 2 for 64 and 1 for 32, which are the ELF class values, and offset 18 is the low
   * byte of the machine field. So elf(32, 0x28) differs from ARM64 in both class and machine.
   */
  private static byte[] elf(int bits, int machine) {
    byte[] h = new byte[64];
    h[0] = 0x7F; h[1] = 'E'; h[2] = 'L'; h[3] = 'F';
    h[4] = (byte) (bits / 32);
    h[18] = (byte) machine;
    return h;
  }

  private static final byte[] ARM64 = elf(64, 0xB7);

  private static File drivers() { return new File(app().getFilesDir(), "gpu_drivers"); }

  /**
   * The entries alternate an entry name and its content, either a String or a byte[], and zip
   * writes them into a new temporary file. Its file Uri is sent back as the answer to the add
   * button, and until must see the expected message before the call returns, so each later install
   * starts only after the last one's result is shown.
   */
  private void install(DriverActivity a, String expected, Object... entries) throws Exception {
    click(a, "Add a driver");
    answer(a, new Intent().setData(Uri.fromFile(zip(tmp.newFile(), entries))));
    until(a, expected);
  }

  @Test public void installsListsChoosesAndRemovesADriver() throws Exception {
    DriverActivity a = Robolectric.setupActivity(DriverActivity.class);
    install(a, "Installed: Turnip 24.1. Tap it to use it.", "notes.txt", "hi",
        "meta.json", "{\"name\":\"Turnip\",\"driverVersion\":\"24.1\",\"libraryName\":\"vulkan.ad07.so\"}",
        "lib/arm64/vulkan.ad07.so", ARM64);
    // The folder name joins meta.json's name and driverVersion with an underscore. The .new
    // staging folder must be gone once the install is done.
    assertTrue(new File(drivers(), "Turnip_24.1/vulkan.ad07.so").isFile());
    assertFalse(new File(drivers(), ".new").exists());
    click(a, "Turnip 24.1");
    // The selection holds the folder name and the library name, one per line, each line ending in
    // a newline.
    assertEquals("Turnip_24.1\nvulkan.ad07.so\n", read(new File(drivers(), "selected")));
    assertTrue(screen(a).contains("● Turnip 24.1"));
    // Removing the selected driver deletes both its folder and the selection, so the list falls
    // back to the system's driver.
    click(a, "Remove");
    assertFalse(new File(drivers(), "Turnip_24.1").exists());
    assertFalse(new File(drivers(), "selected").exists());
    assertTrue(screen(a).contains("● The system's driver"));
    click(a, "Restart the game");
    assertEquals(PhoenixActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void aClashingLibraryNameBecomesVulkanPlayer() throws Exception {
    DriverActivity a = Robolectric.setupActivity(DriverActivity.class);
    // With no meta.json the library is libvulkan.so, a name that clashes. Both the folder and the
    // library become vulkan.player.so, and driver.txt records them in the same two-line form as
    // the selection file.
    install(a, "Installed: vulkan.player.so.", "libvulkan.so", ARM64);
    File dir = new File(drivers(), "vulkan.player.so");
    assertEquals("vulkan.player.so\nvulkan.player.so\n", read(new File(dir, "driver.txt")));
    assertTrue(new File(dir, "vulkan.player.so").isFile());
  }

  @Test public void wrongLibrariesAndBadZipsAreRefused() throws Exception {
    DriverActivity a = Robolectric.setupActivity(DriverActivity.class);
    install(a, "Could not install it: not a 64-bit ARM library", "v.so", elf(32, 0x28));
    install(a, "Could not install it: not a 64-bit ARM library", "v.so", "#!/bin/sh\nnot an ELF at all\n");
    install(a, "Could not install it: the zip has no .so library", "meta.json", "{}");
    // "{name:" is not valid JSON, so the install fails even though the library is good. Only the
    // message's prefix is checked, because the parser's own words follow it.
    install(a, "Could not install it: ", "meta.json", "{name:", "v.so", ARM64);
    // None of the four refused zips left a driver behind, so no Remove button appears.
    assertFalse(screen(a).contains("Remove"));
  }

  @Test public void aDriverThatFailedIsReportedOnce() throws Exception {
    // A failed file written before the screen opens is reported in the language given by the
    // extra, Spanish for 1. A second, fresh screen no longer mentions it, so the report is shown
    // only once.
    write(new File(drivers(), "failed"), "Turnip 24.1\n");
    DriverActivity a = Robolectric.buildActivity(DriverActivity.class,
        new Intent().putExtra(GameActivity.EXTRA_LANGUAGE, 1)).setup().get();
    assertTrue(screen(a).contains("No funcionó: Turnip 24.1. Se usa el del sistema."));
    assertFalse(screen(Robolectric.setupActivity(DriverActivity.class)).contains("Turnip"));
  }
}
