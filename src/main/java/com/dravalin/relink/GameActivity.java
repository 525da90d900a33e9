package com.dravalin.relink;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {

  private static final String TAG = "MHGU";

  // Native libraries, loaded in this order.
  @Override
  protected String[] getLibraries() {
    return new String[] { "c++_shared", "SDL3", "mhguffmpeg", "main" };
  }

  @Override
  protected void onCreate(Bundle state) {
    prepareFiles(); // before SDL uses them: folders, pipelines list and language font
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    pickRefreshRate(); // the display mode for the current frame cap
    motion = new MotionSensor(this);
  }

  private MotionSensor motion;

  @Override
  protected void onResume() {
    super.onResume();
    // Back in front: the background session service isn't needed.
    stopService(new Intent(this, OnlineSessionService.class));
    pickRefreshRate();
    if (motion != null) {
      // The latest request from setMotionEnabled is applied again here, since it may have arrived
      // while paused.
      motion.setEnabled(motionRequested);
      motion.onResume(displayRotation());
    }
  }

  @Override
  protected void onPause() {
    if (motion != null) motion.onPause();
    // An online session keeps running in the background through the foreground service.
    if (isMultiplayerActive())
      startForegroundService(new Intent(this, OnlineSessionService.class));
    super.onPause();
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    if (motion != null) motion.setRotation(displayRotation()); // a rotated display's axes
  }

  @SuppressWarnings("deprecation") // getDefaultDisplay() is deprecated since 30
  private int displayRotation() {
    android.view.Display d = Build.VERSION.SDK_INT >= 30
        ? getDisplay() : getWindowManager().getDefaultDisplay();
    return d != null ? d.getRotation() : android.view.Surface.ROTATION_0;
  }

  // Written from the game's thread, applied on the UI thread. Off by default.
  private static volatile boolean motionRequested;

  public static void setMotionEnabled(boolean on) {
    motionRequested = on;
    // With no GameActivity the flag is still stored, and the next onResume applies it.
    SDLActivity a = mSingleton;
    if (a instanceof GameActivity)
      a.runOnUiThread(((GameActivity) a)::applyMotionRequest);
  }

  private void applyMotionRequest() {
    if (motion != null) motion.setEnabled(motionRequested);
  }

  // Whether an online session is running; false when the native method isn't available.
  private static native boolean nativeIsMultiplayerActive();
  static boolean isMultiplayerActive() {
    try { return nativeIsMultiplayerActive(); }
    catch (UnsatisfiedLinkError e) { return false; }
  }

  private static final int MICROPHONE_REQUEST = 0x4D43;

  // Asks for the microphone permission on the UI thread, unless it's already granted.
  public static void requestMicrophone() {
    SDLActivity a = mSingleton;
    // Without a GameActivity nothing is asked.
    if (!(a instanceof GameActivity)) return;
    a.runOnUiThread(() -> {
      if (hasMicrophonePermission()) return;
      a.requestPermissions(
          new String[] { Manifest.permission.RECORD_AUDIO }, MICROPHONE_REQUEST);
    });
  }
  public static boolean hasMicrophonePermission() {
    SDLActivity a = mSingleton;
    return a != null && a.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  // Relaunches the app through PhoenixActivity, handing it this process's pid.
  public static void restartApp() {
    SDLActivity a = mSingleton;
    // Unlike the show* helpers, this and crashReport throw when there's no activity instead of
    // doing nothing.
    if (a == null) throw new IllegalStateException("restartApp: no activity");
    a.startActivity(new Intent(a, PhoenixActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid()));
    Log.i(TAG, "restart: PhoenixActivity, pid " + android.os.Process.myPid());
  }

  // SDL's message box in the game's colors instead of the stock Android alert. The SDL thread
  // waits on messageboxSelection; the dialog's dismiss listener notifies it.
  @Override
  protected void messageboxCreateAndShow(Bundle msg) {
    final int BACKGROUND = Color.rgb(38, 18, 14);
    final int TEXT = Color.rgb(240, 228, 200);
    final int TITLE = Color.rgb(226, 182, 92);
    final int BUTTON = Color.rgb(62, 38, 22);
    final int GOLD = Color.rgb(196, 150, 70);

    Dialog d = new Dialog(this);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    d.setCancelable(false);
    // setCancelable(false) leaves the buttons as the only way to close the dialog. This notify is
    // what wakes the waiting SDL thread; without it the thread would wait forever.
    d.setOnDismissListener(_d -> {
      synchronized (messageboxSelection) { messageboxSelection.notify(); }
    });

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(24), dp(16), dp(24), dp(18));
    GradientDrawable box = new GradientDrawable();
    box.setColor(BACKGROUND);
    box.setStroke(dp(2), GOLD);
    box.setCornerRadius(dp(6));
    card.setBackground(box);

    TextView title = new TextView(this);
    title.setText(msg.getString("title"));
    title.setTextColor(TITLE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setGravity(Gravity.CENTER);
    card.addView(title);

    View rule = new View(this);
    rule.setBackgroundColor(GOLD);
    LinearLayout.LayoutParams ruleParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
    ruleParams.setMargins(0, dp(10), 0, dp(14));
    card.addView(rule, ruleParams);

    TextView body = new TextView(this);
    body.setText(msg.getString("message"));
    body.setTextColor(TEXT);
    body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    body.setGravity(Gravity.CENTER);
    card.addView(body);

    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER);
    row.setPadding(0, dp(16), 0, 0);

    Button focused = null; // the first button: the one the pad keys press
    final int[] buttonIds = msg.getIntArray("buttonIds");
    final String[] buttonTexts = msg.getStringArray("buttonTexts");
    // buttonIds must be at least as long as buttonTexts. With no buttons, first stays null and the
    // keys are left to the dialog.
    for (int index = 0; index < buttonTexts.length; index++) {
      final int id = buttonIds[index];
      Button b = new Button(this);
      b.setText(buttonTexts[index]);
      b.setAllCaps(false);
      b.setTextColor(TEXT);
      GradientDrawable shape = new GradientDrawable();
      shape.setColor(BUTTON);
      shape.setStroke(dp(2), GOLD);
      shape.setCornerRadius(dp(6));
      b.setBackground(shape);
      b.setOnClickListener(_b -> { // the pressed button's id is the answer
        // The id is stored before dismiss, so it is already set when the dismiss listener wakes
        // the SDL thread.
        messageboxSelection[0] = id;
        d.dismiss();
      });
      LinearLayout.LayoutParams bp =
          new LinearLayout.LayoutParams(dp(120), dp(44));
      bp.setMargins(dp(6), 0, dp(6), 0);
      row.addView(b, bp);
      if (focused == null) focused = b;
    }
    card.addView(row);
    // Pad A/B, Enter and Escape press the first button, wherever the focus sits.
    final Button first = focused;
    d.setOnKeyListener((_d, key, event) -> {
      if (first == null) return false;
      if (key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_BUTTON_B
          || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_ESCAPE) {
        // The key-down is consumed as well, so the dialog's own handling never acts on these keys.
        if (event.getAction() == KeyEvent.ACTION_UP) first.performClick(); // one answer per press
        return true;
      }
      return false;
    });
    d.setContentView(card);

    Window w = d.getWindow();
    if (w != null) {
      w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // The dialog is 52% of the screen width: a 2400 px wide screen gives 1248 px.
      w.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.52f),
                  WindowManager.LayoutParams.WRAP_CONTENT);
    }
    d.show();
  }

  /**
   * At a density of 3.0, dp(24) is 72 px. Fractions are truncated.
   */
  private int dp(int value) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        getResources().getDisplayMetrics());
  }

  // Called from native code: the screens below, each started with the game's language.
  public static final String EXTRA_LANGUAGE = "com.dravalin.relink.LANGUAGE";
  public static void showLicenses(int language) {
    SDLActivity a = mSingleton;
    if (a != null) a.startActivity(new Intent(a, LicensesActivity.class)
      .putExtra(EXTRA_LANGUAGE, language));
  }
  public static void showChangelog(int language) {
    SDLActivity a = mSingleton;
    if (a != null) a.startActivity(new Intent(a, LicensesActivity.class)
      .putExtra(EXTRA_LANGUAGE, language)
      .putExtra("com.dravalin.relink.CHANGELOG", true));
  }

  public static void showSaveImport(int language) {
    SDLActivity a = mSingleton;
    if (a != null) a.startActivity(new Intent(a, SaveImportActivity.class)
      .putExtra(EXTRA_LANGUAGE, language));
  }

  public static void showDrivers(int language) {
    SDLActivity a = mSingleton;
    if (a != null) a.startActivity(new Intent(a, DriverActivity.class)
      .putExtra(EXTRA_LANGUAGE, language));
  }

  // Imports through ImportActivity; the kind is 0 for cheats, 1 for mods, 2 for DLC.
  public static void importCheats(int language) { startImport(0, language); }

  public static void importMod(int language) { startImport(1, language); }
  public static void importDlc(int language) { startImport(2, language); }
  private static void startImport(int kind, int language) {
    SDLActivity a = mSingleton;
    if (a != null) a.startActivity(new Intent(a, ImportActivity.class)
      .putExtra("kind", kind)
      .putExtra(EXTRA_LANGUAGE, language));
  }

  public static void showSaveExport(int language) {
    SDLActivity a = mSingleton;
    if (a != null) a.startActivity(new Intent(a, SaveExportActivity.class)
      .putExtra(EXTRA_LANGUAGE, language));
  }

  public static void showShareLog(int language) {
    SDLActivity a = mSingleton;
    if (a != null) a.startActivity(new Intent(a, LogShareActivity.class)
      .putExtra(EXTRA_LANGUAGE, language));
  }

  // The log-sharing screen in crash mode.
  public static void crashReport(int language) {
    SDLActivity a = mSingleton;
    if (a == null) throw new IllegalStateException("crashReport: no activity");
    a.startActivity(new Intent(a, LogShareActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra("crash", true)
      .putExtra(EXTRA_LANGUAGE, language));
  }

  // Wi-Fi multicast lock for LAN search: held while searching, released otherwise.
  private static WifiManager.MulticastLock lanLock;
  public static void lanSearch(boolean on) {
    SDLActivity a = mSingleton;
    if (a == null) return;
    try {
      // Calls can come from the game's thread, so the lock is created once under the class lock. A
      // first call with off creates it too.
      synchronized (GameActivity.class) {
        if (lanLock == null) {
          WifiManager wifi = (WifiManager) a.getApplicationContext()
              .getSystemService(Context.WIFI_SERVICE);
          // Without a WifiManager nothing is held, and the next call tries again.
          if (wifi == null) return;
          lanLock = wifi.createMulticastLock("mhgu-lan");
          lanLock.setReferenceCounted(false); // one switch: a single release frees it
        }
        if (on) lanLock.acquire();
        else if (lanLock.isHeld()) lanLock.release();
        Log.i(TAG, "LAN: Wi-Fi broadcasts " + (on ? "on" : "off"));
      }
    } catch (RuntimeException err) {
      // Logged, not fatal.
      Log.w(TAG, "LAN: " + err);
    }
  }

  public static void chooseFilesFolder(int language) {
    SDLActivity a = mSingleton;
    if (a != null) a.startActivity(new Intent(a, FilesFolderActivity.class)
      .putExtra(EXTRA_LANGUAGE, language));
  }

  // The files-folder screen in mode 1: back to the app's own folder.
  public static void useAppFilesFolder(int language) {
    SDLActivity a = mSingleton;
    if (a != null) a.startActivity(new Intent(a, FilesFolderActivity.class)
      .putExtra(FilesFolderActivity.EXTRA_MODE, FilesFolderActivity.MODE_BACK)
      .putExtra(EXTRA_LANGUAGE, language));
  }

  // The game folder screen, for changing the folder.
  public static void showGameFolder(int language) {
    SDLActivity a = mSingleton;
    if (a != null) a.startActivity(new Intent(a, GameFolderActivity.class)
        .putExtra(GameFolderActivity.EXTRA_CHANGE, true).putExtra(EXTRA_LANGUAGE, language));
  }

  // The game's frame cap; 0 or less means no cap. Written from the game's thread.
  private static volatile float frameCap;

  public static void setFrameCap(float hertz) {
    frameCap = hertz;
    // The display mode is picked again on the UI thread.
    SDLActivity a = mSingleton;
    // pickRefreshRate changes the window's attributes, so it has to run on the UI thread.
    if (a instanceof GameActivity) a.runOnUiThread(((GameActivity) a)::pickRefreshRate);
  }

  // Among the display's modes with the current resolution, picks the slowest refresh rate that
  // reaches the frame cap (at least 60, with half a hertz of slack), or the fastest one when none
  // does or there's no cap.
  @SuppressWarnings("deprecation") // the pre-30 path
  private void pickRefreshRate() {
    try {
      android.view.Display d = Build.VERSION.SDK_INT >= 30
        ? getDisplay() : getWindowManager().getDefaultDisplay();
      if (d == null) return;
      android.view.Display.Mode cur = d.getMode();
      // Cap 30 gives 59.5, so a 60 Hz mode qualifies. Cap 90 with modes 60/90/120 gives 89.5, and
      // 90 is picked. With no cap no mode reaches MAX_VALUE, and the fastest is used.
      float want = frameCap > 0 ? Math.max(frameCap, 60) - 0.5f : Float.MAX_VALUE;
      // The resolution stays: same physical width and height as the current mode.
      android.view.Display.Mode best = cur, reaching = null;
      for (android.view.Display.Mode m : d.getSupportedModes()) {
        if (m.getPhysicalWidth() != cur.getPhysicalWidth()
            || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
        if (m.getRefreshRate() > best.getRefreshRate()) best = m;
        if (m.getRefreshRate() >= want
            && (reaching == null || m.getRefreshRate() < reaching.getRefreshRate())) reaching = m;
      }
      android.view.Display.Mode chosen = reaching != null ? reaching : best;
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      // Both the mode id and the rate are set on the window.
      lp.preferredDisplayModeId = chosen.getModeId();
      lp.preferredRefreshRate = chosen.getRefreshRate();
      getWindow().setAttributes(lp);
      Log.i(TAG, "display mode " + chosen.getPhysicalWidth() + "x" + chosen.getPhysicalHeight()
          + " @ " + chosen.getRefreshRate());
    } catch (Exception err) {
      Log.w(TAG, "refresh rate: " + err);
    }
  }

  // The files the native side needs, ready before it starts: folders, assets and the bundled
  // cheats.
  private void prepareFiles() {
    // This runs before any folder or asset below is touched.
    SaveImportActivity.applyPending(this);
    File app = FilesFolder.app(this);
    // "data" always stays in the app's own folder. Mods, cheats, pipelines.list and cjk.ttf go to
    // the files folder, wherever it is.
    new File(app, "data").mkdirs();
    // The files folder: the app's own, or the one the user chose (see FilesFolder).
    File root = FilesFolder.get(this);
    new File(root, "mods").mkdirs();
    new File(root, "cheats").mkdirs();
    copyAsset("pipelines.list", new File(root, "pipelines.list"));
    copyAsset("cjk.ttf", new File(root, "cjk.ttf"));
    // The bundled cheat is installed once: its entries go into _off.txt only the first time,
    // so entries the user deleted aren't put back.
    SharedPreferences prefs = getSharedPreferences("mhgu", Context.MODE_PRIVATE);
    // The flag is set only after _off.txt is written. If the copy or the append fails, the next
    // start tries again.
    if (!prefs.getBoolean("cheats_eat_installed", false)
        && copyAsset("cheats/comer_rapido.txt", new File(root, "cheats/comer_rapido.txt"))) {
      // The append keeps the user's existing entries. The leading "\n" keeps the first new entry
      // on its own line when the file doesn't end with one.
      try (OutputStream out = new FileOutputStream(new File(root, "cheats/_off.txt"), true)) {
        out.write(("\ncomer_rapido.txt"
            + "\tComer rapido siempre (beber x1.7, carne x1.8)"
            + "\ncomer_rapido.txt"
            + "\tBeber muy rapido (x2.5)\n").getBytes("UTF-8"));
        prefs.edit().putBoolean("cheats_eat_installed", true).apply();
      } catch (Exception err) {
        Log.w(TAG, "cheats/_off.txt: " + err);
      }
    }
  }

  // Copies when the asset isn't on disk, or is there with another size.
  private boolean copyAsset(String name, File dst) {
    try (InputStream in = getAssets().open(name)) {
      // A file of matching size is left as it is and counts as a success.
      if (dst.exists() && dst.length() == in.available()) return true;
      try (OutputStream out = new FileOutputStream(dst)) {
        byte[] buf = new byte[65536];
        // The copy stops when read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      }
      return true;
    } catch (Exception err) {
      Log.w(TAG, "asset " + name + ": " + err);
      // Any failure gives false. Only the bundled-cheat install checks the result.
      return false;
    }
  }
}
