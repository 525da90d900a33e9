package com.dravalin.relink;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What several tests set up or look at. */
final class Helpers {
  private Helpers() {}

  static Application app() { return RuntimeEnvironment.getApplication(); }

  /** Forgets the game's activity that an earlier test left, as before the game starts. */
  static void noGame() throws ReflectiveOperationException {
    java.lang.reflect.Field f = org.libsdl.app.SDLActivity.class.getDeclaredField("mSingleton");
    f.setAccessible(true);
    f.set(null, null);
  }

  /** Sets "All files access": Android's check needs a storage volume, which Robolectric has only when told. */
  static void storage(boolean allFilesAccess) {
    org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage");
    shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        android.os.Process.myUid(), app().getPackageName(),
        allFilesAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** Every text on the view and below it, a line each. */
  static String texts(View v) {
    StringBuilder out = new StringBuilder();
    texts(v, out);
    return out.toString();
  }

  private static void texts(View v, StringBuilder out) {
    if (v instanceof TextView && ((TextView) v).getText().length() > 0)
      out.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
  }

  static String screen(Activity a) { return texts(a.getWindow().getDecorView()); }

  static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

  static String dialogText() { return texts(dialog().getWindow().getDecorView()); }

  /** The view whose text is label, below root. */
  static TextView find(View root, String label) {
    if (root instanceof TextView && ((TextView) root).getText().toString().equals(label))
      return (TextView) root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        TextView found = find(((ViewGroup) root).getChildAt(i), label);
        if (found != null) return found;
      }
    return null;
  }

  static void click(Activity a, String label) { click(a.getWindow().getDecorView(), label); }

  static void clickInDialog(String label) { click(dialog().getWindow().getDecorView(), label); }

  static void click(View root, String label) {
    TextView v = find(root, label);
    if (v == null) fail("no " + label + " in\n" + texts(root));
    assertTrue(label + " is off", v.isEnabled());
    v.performClick();
    idle();
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs the main looper until ok holds: the screens' work threads post back to it. */
  static void until(BooleanSupplier ok) {
    for (int i = 0; i < 1000; i++) {
      idle();
      if (ok.getAsBoolean()) return;
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    fail("timed out");
  }

  /** Runs the main looper until the screen shows text. */
  static void until(Activity a, String text) {
    try {
      until(() -> screen(a).contains(text));
    } catch (AssertionError e) {
      throw new AssertionError("no " + text + " in\n" + screen(a));
    }
  }

  /** Hands a picker's answer to the activity that asked for it. */
  static void answer(Activity a, Intent data) {
    Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data);
    idle();
  }

  static File write(File f, String s) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /** A zip of name and content pairs (a String or bytes); a name ending in / is a folder. */
  static File zip(File f, Object... entries) throws IOException {
    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(f))) {
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new java.util.zip.ZipEntry((String) entries[i]));
        Object content = entries[i + 1];
        out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
      }
    }
    return f;
  }

  static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }
}
