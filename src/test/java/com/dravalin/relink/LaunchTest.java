package com.dravalin.relink;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app the way Android does, from the launch intent in the manifest (README). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void launcherAsksWhereTheFilesGo() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.dravalin.relink");
    Activity first = Robolectric.buildActivity(GameFolderActivity.class, launch).setup().get();
    StringBuilder out = new StringBuilder();
    texts(first.getWindow().getDecorView(), out);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    texts(dialog.getWindow().getDecorView(), out);
    System.out.println(out);
    assertTrue(out.toString().contains("Where should the app keep its files"));
    assertTrue(out.toString().contains("Choose a folder"));
  }

  static void texts(View v, StringBuilder out) {
    if (v instanceof TextView && ((TextView) v).getText().length() > 0)
      out.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
  }
}
