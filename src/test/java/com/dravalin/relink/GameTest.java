/*
 * Tests GameActivity and the static methods the native game calls on it. The NativeGame Game and
 * Motion shadows take the native side: session says whether an online session is running, and
 * samples collects the motion samples passed to the game. Before a GameActivity exists, these
 * static calls open nothing or report unknown values. Each test resets the game, the session flag
 * and the samples first, so static state does not carry from one test to the next.
 */
package com.dravalin.relink;

import static com.dravalin.relink.Helpers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSensor;

/** GameActivity, and the calls the native game makes into Java. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dravalin.relink", shadows = {NativeGame.Game.class, NativeGame.Motion.class})
public class GameTest {
  // Static state in GameActivity and in the shadows outlives any single activity, so it must be
  // cleared before each test.
  @Before public void reset() throws Exception {
    noGame();
    NativeGame.session = false;
    NativeGame.samples.clear();
  }

  private static GameActivity start() { return Robolectric.buildActivity(GameActivity.class).setup().get(); }

  @Test public void firstStartPreparesTheFilesAndInstallsTheBundledCheatOnce() throws Exception {
    GameActivity a = start();
    File root = FilesFolder.get(a);
    // The first start creates mods and cheats in the files folder, data in the app's own folder,
    // the pipelines list and the font. It also installs the bundled cheat file and lists both of
    // its cheats in _off.txt, after a leading blank line, one tab-separated line each.
    for (String name : new String[] {"mods", "cheats"}) assertTrue(new File(root, name).isDirectory());
    assertTrue(new File(FilesFolder.app(a), "data").isDirectory());
    assertTrue(new File(root, "pipelines.list").isFile());
    assertTrue(new File(root, "cjk.ttf").length() > 100_000);
    assertTrue(read(new File(root, "cheats/comer_rapido.txt")).contains("[Beber muy rapido (x2.5)]"));
    assertEquals("\ncomer_rapido.txt\tComer rapido siempre (beber x1.7, carne x1.8)"
        + "\ncomer_rapido.txt\tBeber muy rapido (x2.5)\n", read(new File(root, "cheats/_off.txt")));
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    // A second start must leave a user-edited _off.txt alone, so the bundled cheat is installed
    // only once.
    write(new File(root, "cheats/_off.txt"), "mine.txt\tMine\n"); // the user deleted the bundled ones
    start();
    assertEquals("mine.txt\tMine\n", read(new File(root, "cheats/_off.txt")));
  }

  @Test public void frameCapPicksTheSlowestModeThatReachesIt() {
    GameActivity a = start();
    Display.Mode now = a.getDisplay().getMode();
    int w = now.getPhysicalWidth(), h = now.getPhysicalHeight();
    // The 60, 90 and 120 Hz modes share the current size. The 144 Hz mode is one pixel wider, so
    // it is never picked.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(now.getModeId(), w, h, 60),
        new Display.Mode(11, w, h, 90), new Display.Mode(12, w, h, 120), new Display.Mode(13, w + 1, h, 144));
    // Each pair is a cap and the mode it should select. 90 picks mode 11 exactly, 30 is already
    // reached by the 60 Hz mode in use, and both 0 and 200 give mode 12, the 120 Hz mode, which is
    // the fastest of the same size.
    float[][] cases = {{90, 11}, {30, now.getModeId()}, {0, 12}, {200, 12}};
    for (float[] c : cases) {
      GameActivity.setFrameCap(c[0]);
      // idle lets the change reach the window before preferredDisplayModeId is read.
      idle();
      assertEquals("cap " + c[0], (int) c[1], a.getWindow().getAttributes().preferredDisplayModeId);
    }
  }

  @Test public void motionSamplesGoToTheGameRemappedWhileEnabledAndResumed() {
    SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    shadowOf(sensors).addSensor(gyro);
    GameActivity.setMotionEnabled(true); // before the game's activity: applied when it resumes
    ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
    assertFalse(shadowOf(sensors).getListeners().isEmpty());
    int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
    // The gyroscope's x and y are turned to match the screen. For the values 1 and 2: rotation 0
    // gives -2, 1; rotation 90 gives -1, -2; rotation 180 gives 2, -1; and rotation 270 gives 1,
    // 2, each pair a quarter turn of the one before. The third value is the event's timestamp, 5,
    // not z.
    float[][] expected = {{-2, 1}, {-1, -2}, {2, -1}, {1, 2}};
    for (int i = 0; i < 4; i++) {
      shadowOf(c.get().getDisplay()).setRotation(rotations[i]);
      // The configuration change makes the activity take up the new rotation.
      c.configurationChange(c.get().getResources().getConfiguration());
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[] {1, 2, 3}).setTimestamp(5).build());
      float[] s = NativeGame.samples.get(NativeGame.samples.size() - 1);
      assertArrayEquals("rotation " + i, new float[] {expected[i][0], expected[i][1], 5}, s, 0);
    }
    // Pausing unregisters the listener and sends a final all-zero sample.
    c.pause();
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
    assertArrayEquals(new float[] {0, 0, 0}, NativeGame.samples.get(NativeGame.samples.size() - 1), 0);
    c.resume();
    // Turning motion off while resumed also unregisters the listener once the main looper runs.
    GameActivity.setMotionEnabled(false);
    idle();
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
  }

  @Test public void microphoneIsAskedForOnceUntilGranted() {
    assertFalse(GameActivity.hasMicrophonePermission()); // no game yet: nothing to ask with
    GameActivity a = start();
    // idle lets the request reach the activity before the last requested permission is read.
    GameActivity.requestMicrophone();
    idle();
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertTrue(GameActivity.hasMicrophonePermission());
  }

  @Test public void messageBoxAnswersWithThePressedButtonAndPadKeysPressTheFirst() throws Exception {
    GameActivity a = start();
    // messageboxSelection is a private field of SDLActivity, so reflection reads the array that
    // the dialog writes the chosen button id into.
    java.lang.reflect.Field f = org.libsdl.app.SDLActivity.class.getDeclaredField("messageboxSelection");
    f.setAccessible(true);
    int[] selection = (int[]) f.get(a);
    Bundle box = new Bundle();
    box.putString("title", "Quit?");
    box.putString("message", "Unsaved progress is lost.");
    // Ids are separate from the texts: pressing No writes its id, 9, not its index.
    box.putIntArray("buttonIds", new int[] {7, 9});
    box.putStringArray("buttonTexts", new String[] {"Yes", "No"});
    a.messageboxCreateAndShow(box);
    assertTrue(dialogText().contains("Unsaved progress is lost."));
    clickInDialog("No");
    assertEquals(9, selection[0]);
    assertFalse(dialog().isShowing());

    // A, B, Enter and Escape each choose the first button, id 7. Another key is not handled, and
    // the dialog closes only when the key is released.
    for (int key : new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_ESCAPE}) {
      selection[0] = 0;
      a.messageboxCreateAndShow(box);
      Dialog d = dialog();
      assertFalse(d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X)));
      d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      assertTrue(d.isShowing());
      d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
      idle();
      assertEquals(7, selection[0]);
      assertFalse(d.isShowing());
    }
  }

  @Test public void eachScreenTheGameOpensGetsItsLanguage() {
    GameActivity.showLicenses(1); // no game yet: nothing opens
    GameActivity a = start();
    // Each static call opens its screen and passes the given language as EXTRA_LANGUAGE; the calls
    // and screens arrays pair up by index.
    Runnable[] calls = {() -> GameActivity.showLicenses(2), () -> GameActivity.showChangelog(2),
        () -> GameActivity.showSaveImport(2), () -> GameActivity.showDrivers(2), () -> GameActivity.importCheats(2),
        () -> GameActivity.importMod(2), () -> GameActivity.importDlc(2), () -> GameActivity.showSaveExport(2),
        () -> GameActivity.showShareLog(2), () -> GameActivity.crashReport(2), () -> GameActivity.chooseFilesFolder(2),
        () -> GameActivity.useAppFilesFolder(2), () -> GameActivity.showGameFolder(2)};
    Class<?>[] screens = {LicensesActivity.class, LicensesActivity.class, SaveImportActivity.class,
        DriverActivity.class, ImportActivity.class, ImportActivity.class, ImportActivity.class,
        SaveExportActivity.class, LogShareActivity.class, LogShareActivity.class, FilesFolderActivity.class,
        FilesFolderActivity.class, GameFolderActivity.class};
    Intent[] sent = new Intent[calls.length];
    for (int i = 0; i < calls.length; i++) {
      calls[i].run();
      sent[i] = shadowOf(a).getNextStartedActivity();
      assertEquals(screens[i].getName(), sent[i].getComponent().getClassName());
      assertEquals(2, sent[i].getIntExtra(GameActivity.EXTRA_LANGUAGE, -1));
    }
    // By index: 1 carries the changelog flag, 5 and 6 carry kind 1 and 2, 9 carries crash, 11
    // carries mode 1, and 12 carries change.
    assertTrue(sent[1].getBooleanExtra("com.dravalin.relink.CHANGELOG", false));
    assertEquals(1, sent[5].getIntExtra("kind", -1));
    assertEquals(2, sent[6].getIntExtra("kind", -1));
    assertTrue(sent[9].getBooleanExtra("crash", false));
    assertEquals(1, sent[11].getIntExtra("mode", 0));
    assertTrue(sent[12].getBooleanExtra("change", false));
  }

  @Test public void lanSearchHoldsTheMulticastLockWhileSearching() throws Exception {
    start();
    GameActivity.lanSearch(false); // not searching yet: nothing to release
    // lanLock is a private static field, read by reflection so the test can check the multicast
    // lock itself.
    java.lang.reflect.Field f = GameActivity.class.getDeclaredField("lanLock");
    f.setAccessible(true);
    WifiManager.MulticastLock lock = (WifiManager.MulticastLock) f.get(null);
    assertFalse(lock.isHeld());
    GameActivity.lanSearch(true);
    // Two starts followed by one stop release the lock, so repeated starts do not stack.
    GameActivity.lanSearch(true);
    assertTrue(lock.isHeld());
    GameActivity.lanSearch(false);
    assertFalse(lock.isHeld());
  }

  @Test public void anOnlineSessionGoesOnInTheBackgroundUntilItEnds() {
    ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
    c.pause();
    assertNull(shadowOf(app()).getNextStartedService()); // no session: nothing to keep
    c.resume();
    // With a session running, pausing starts OnlineSessionService and resuming stops it.
    NativeGame.session = true;
    c.pause();
    Intent started = shadowOf(app()).getNextStartedService();
    assertEquals(OnlineSessionService.class.getName(), started.getComponent().getClassName());
    c.resume();
    assertEquals(OnlineSessionService.class.getName(),
        shadowOf(app()).getNextStoppedService().getComponent().getClassName());

    // The service runs in the foreground with the session notification and holds a wake lock. It
    // stays up for 6 seconds of idling while the session runs, and stops itself within 3 seconds
    // after the session ends.
    OnlineSessionService s = Robolectric.buildService(OnlineSessionService.class, started).create().startCommand(0, 1).get();
    android.app.Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals(app().getString(R.string.online_session_title), n.extras.getString(android.app.Notification.EXTRA_TITLE));
    assertEquals(app().getString(R.string.online_session_text), n.extras.getString(android.app.Notification.EXTRA_TEXT));
    PowerManager.WakeLock cpu = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
    assertTrue(cpu.isHeld());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertFalse(shadowOf(s).isStoppedBySelf());
    NativeGame.session = false;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(shadowOf(s).isStoppedBySelf());
  }

  @Test public void deviceStatsReadTheDeviceOrSayUnknown() {
    assertEquals(Integer.MIN_VALUE, DeviceStats.batteryTempTenths()); // no game yet
    assertEquals(-1, DeviceStats.thermalStatus());
    assertTrue(Float.isNaN(DeviceStats.thermalHeadroom()));
    start();
    // The battery temperature comes from the sticky battery broadcast in tenths of a degree and is
    // passed through as given. The thermal headroom may be NaN where the platform gives none.
    app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 408));
    assertEquals(408, DeviceStats.batteryTempTenths());
    shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(3);
    assertEquals(3, DeviceStats.thermalStatus());
    float headroom = DeviceStats.thermalHeadroom();
    assertTrue(Float.isNaN(headroom) || headroom >= 0);
  }

  @Test public void languageComesFromTheIntentTheIniOrTheSystem() throws Exception {
    java.util.Locale system = java.util.Locale.getDefault();
    File ini = new File(FilesFolder.get(app()), "mhgurecomp.ini");
    try {
      // A known extra wins. An unknown one such as 7, 9 or -1 falls to the ini and then to the
      // system locale, where zh gives 2 and es gives 1.
      assertEquals(1, language(1));
      java.util.Locale.setDefault(new java.util.Locale("zh"));
      assertEquals(2, language(7)); // an unknown value in the intent falls through
      java.util.Locale.setDefault(new java.util.Locale("es"));
      assertEquals(1, language(-1));
      // In the ini, commented lines are skipped, spaces around = and trailing ; or # comments are
      // dropped, and zh-Hans reads as 2. An unknown value such as Klingon does not count. Values
      // match without regard to case, so ES and english both count.
      write(ini, "[Game]\n; Language=English\nLanguage = zh-Hans ; simplified\nlanguage=Klingon\n");
      assertEquals(2, language(-1));
      write(ini, "Language=ES\nLanguage=english # last one wins\n");
      assertEquals(0, language(9));
    } finally {
      java.util.Locale.setDefault(system);
    }
  }

  private static int language(int extra) {
    // The plain Activity is built but never set up, so only its intent, the ini and the locale
    // feed RecompLanguage.from.
    return RecompLanguage.from(Robolectric.buildActivity(android.app.Activity.class,
        new Intent().putExtra(GameActivity.EXTRA_LANGUAGE, extra)).get());
  }
}
