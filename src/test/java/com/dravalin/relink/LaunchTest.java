/*
 * Launches the app from the launch intent that the package manager gives for its package, and
 * checks that the first screen asks where the files should go. Also follows a restart.
 * GameActivity.restartApp starts PhoenixActivity with the current pid. PhoenixActivity, given a
 * pid that is still alive, waits, kills that process, starts GameFolderActivity on a cleared task,
 * finishes and exits with status 0. A SecurityManager turns System.exit into an exception, so the
 * test survives the exit and can read its status.
 */
package com.dravalin.relink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app the way Android does, from the launch intent in the manifest (README), and again. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void launcherAsksWhereTheFilesGo() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.dravalin.relink");
    Class<? extends Activity> main =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity first = Robolectric.buildActivity(main, launch).setup().get();
    assertTrue(first instanceof GameFolderActivity);
    // The question may be on the screen or in a dialog, so both texts are searched.
    String out = Helpers.screen(first) + Helpers.dialogText();
    System.out.println(out);
    assertTrue(out.contains("Where should the app keep its files"));
    assertTrue(out.contains("Choose a folder"));
  }

  @Test public void restartWaitsForTheOldProcessThenStartsTheLauncherAndExits() throws Exception {
    Helpers.noGame();
    // restartApp needs a running GameActivity; noGame cleared any left by an earlier test, so this
    // throws.
    assertThrows(IllegalStateException.class, GameActivity::restartApp); // no game yet
    GameActivity a = Robolectric.setupActivity(GameActivity.class);
    GameActivity.restartApp();
    Intent phoenix = shadowOf(a).getNextStartedActivity();
    assertEquals(PhoenixActivity.class.getName(), phoenix.getComponent().getClassName());
    assertEquals(android.os.Process.myPid(), phoenix.getIntExtra(PhoenixActivity.EXTRA_PID, 0));

    // The test's own pid is surely alive, so PhoenixActivity has to keep waiting for it.
    int old = (int) ProcessHandle.current().pid(); // a process that is still there
    PhoenixActivity p = Robolectric.buildActivity(PhoenixActivity.class,
        new Intent().putExtra(PhoenixActivity.EXTRA_PID, old)).setup().get();
    SecurityManager before = System.getSecurityManager();
    int[] exit = {-1};
    System.setSecurityManager(new SecurityManager() {
      // All other checks pass so that the test framework keeps working; only exit is stopped and
      // its status recorded.
      @Override public void checkPermission(java.security.Permission perm) {}
      @Override public void checkExit(int status) { exit[0] = status; throw new SecurityException("exit"); }
    });
    try {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
      // Nothing has started after one second; the next 2.5 seconds must reach the launch and the
      // exit.
      assertNull(shadowOf(p).getNextStartedActivity());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
      fail("no exit");
    } catch (SecurityException e) {
      assertEquals(0, exit[0]);
    } finally {
      // Restored even on failure, so later tests can exit normally.
      System.setSecurityManager(before);
    }
    assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(old));
    Intent launch = shadowOf(p).getNextStartedActivity();
    assertEquals(GameFolderActivity.class.getName(), launch.getComponent().getClassName());
    assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    assertTrue(p.isFinishing());
  }
}
