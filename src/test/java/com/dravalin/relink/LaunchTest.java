package com.dravalin.relink;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app the way Android does, from the launch intent in the manifest (README). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void launcherAsksWhereTheFilesGo() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.dravalin.relink");
    Class<? extends Activity> main =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity first = Robolectric.buildActivity(main, launch).setup().get();
    assertTrue(first instanceof GameFolderActivity);
    String out = Helpers.screen(first) + Helpers.dialogText();
    System.out.println(out);
    assertTrue(out.contains("Where should the app keep its files"));
    assertTrue(out.contains("Choose a folder"));
  }
}
