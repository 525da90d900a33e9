/*
 * Before each test, noGame clears any old game activity and a fresh GameActivity is set up. The
 * game's static calls start an activity, and opened builds the intent the game started into that
 * screen. The int argument picks the language: 0 gives the English texts checked here, 1 Spanish
 * and 2 Chinese. Log sharing is checked through the chooser intent that the Share button starts.
 */
package com.dravalin.relink;

import static com.dravalin.relink.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The licences and changelog, and sharing the log, opened as the game opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private GameActivity game;

  @Before public void game() throws Exception {
    noGame();
    game = Robolectric.setupActivity(GameActivity.class);
  }

  /** The screen that the game's call opened. */
  private <T extends Activity> T opened(Runnable call, Class<T> screen) {
    call.run();
    // getNextStartedActivity takes the intent the game started last, so each call must start
    // exactly one screen.
    return Robolectric.buildActivity(screen, shadowOf(game).getNextStartedActivity()).setup().get();
  }

  @Test public void licencesAndChangelogInTheGamesLanguage() {
    LicensesActivity a = opened(() -> GameActivity.showLicenses(1), LicensesActivity.class);
    assertTrue(screen(a).startsWith("LICENCIAS\n"));
    assertTrue(screen(a).contains("Sam Lantinga"));
    assertTrue(screen(a).contains("Permission is granted to anyone to use this software"));
    click(a, "Cerrar");
    assertTrue(a.isFinishing());

    LicensesActivity c = opened(() -> GameActivity.showChangelog(0), LicensesActivity.class);
    assertTrue(screen(c).startsWith("CHANGELOG\nVersion 1.0"));
  }

  /**
   * Clicks Share and expects a chooser wrapping an ACTION_SEND of text/plain, with the log's file
   * name as subject. It returns the text that would be sent.
   */
  private String shared(LogShareActivity a, String subject) {
    click(a, "Share");
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test public void shareSendsTheLogOrAfterACrashTheCrashLog() throws Exception {
    File home = FilesFolder.get(app());
    write(new File(home, "log.txt"), "start\nlevel 3\nquit\n");
    LogShareActivity a = opened(() -> GameActivity.showShareLog(0), LogShareActivity.class);
    assertTrue(screen(a).contains(new File(home, "log.txt").getPath()));
    assertEquals("start\nlevel 3\nquit\n", shared(a, "log.txt"));

    LogShareActivity crash = opened(() -> GameActivity.crashReport(0), LogShareActivity.class);
    assertTrue(screen(crash).contains("The game closed unexpectedly."));
    // Without crash-log.txt, the crash report shares log.txt.
    assertEquals("start\nlevel 3\nquit\n", shared(crash, "log.txt")); // no crash log: the log
    StringBuilder big = new StringBuilder();
    // Lines are added until the text reaches at least 300,000 characters, more than the share
    // limit.
    for (int i = 0; big.length() < 300_000; i++) big.append("frame ").append(i).append('\n');
    write(new File(home, "crash-log.txt"), big.toString());
    crash = opened(() -> GameActivity.crashReport(0), LogShareActivity.class);
    String text = shared(crash, "crash-log.txt");
    // Only the last 256 * 1024 = 262,144 characters are sent, so the sent text is the tail of the
    // log.
    assertEquals(256 * 1024, text.length());
    assertTrue(big.toString().endsWith(text));
  }

  @Test public void withNoLogShareIsOff() {
    LogShareActivity a = opened(() -> GameActivity.showShareLog(2), LogShareActivity.class);
    // Language 2 with no log file: Share is disabled and the screen says there is no log yet.
    assertFalse(find(a.getWindow().getDecorView(), "分享").isEnabled());
    assertTrue(screen(a).contains("还没有日志"));
  }
}
