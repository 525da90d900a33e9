/*
 * Shows one panel that explains the copy, then copies the COPIED entries of the current files
 * folder into a destination: a folder picked through GameFolderActivity in choose mode, or the
 * app's own folder in back mode. copyFiles scans on a worker thread for destination files that are
 * older and differ, and asks whether to replace them. copyAll then copies on a second thread,
 * records the target through FilesFolder, and either returns the path or restarts the app. The
 * volatile stop flag is shared between the UI thread and both workers, and a single progress
 * dialog spans the scan, the question and the copy.
 */
package com.dravalin.relink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The "Files folder" window: copies the app's files from the folder they are in now into a chosen
 * folder (mode choose) or back into the app's own folder (mode back), asking before replacing older
 * files there, and then uses that folder: the app restarts, or the window returns the path when it
 * was called for a result.
 */
public class FilesFolderActivity extends Activity {
  // Choose a new files folder, or copy the files back into the app's own folder.
  static final String EXTRA_MODE = "mode";
  /**
   * Read in onCreate; when the extra is missing, MODE_CHOOSE is used.
   */
  static final int MODE_CHOOSE = 0;
  static final int MODE_BACK = 1;

  // The chosen folder's path, in the picker's result and in this window's result.
  static final String EXTRA_PATH = "path";

  // Called for a result instead of restarting the app at the end.
  static final String EXTRA_RETURN = "return";

  /**
   * Request code for the folder picker; onActivityResult ignores results with any other code.
   */
  private static final int PICK = 1;

  /**
   * WINE fills the panel's plate and PANEL the scroll area around it.
   */
  private static final int WINE = Color.rgb(38, 18, 14), PANEL = Color.rgb(26, 12, 9);
  /**
   * CREAM is used for body text and the Cancel label; GOLD for the heading, the status line and
   * the primary button's label.
   */
  private static final int CREAM = Color.rgb(240, 228, 200), GOLD = Color.rgb(226, 182, 92);
  /**
   * BRONZE fills the buttons, and EDGE strokes the border of every plate.
   */
  private static final int BRONZE = Color.rgb(62, 38, 22), EDGE = Color.rgb(196, 150, 70);
  /**
   * Status colour used when say is called with alert set, as fail does.
   */
  private static final int ALERT = Color.rgb(255, 150, 120);

  /**
   * language picks the text in tr: 2 gives Chinese, 1 Spanish, any other value English.
   */
  private int language, mode;
  /**
   * Taken from EXTRA_RETURN; at the end it decides between finishing with a result and restarting
   * the app.
   */
  private boolean returnOnly;
  /**
   * status and primary are created in build, so say and fail need build to have run first.
   */
  private TextView status;
  private Button primary;
  /**
   * Created anew by each copyFiles call, hidden while the replace question is open, shown again
   * for copyAll, then dismissed.
   */
  private AlertDialog progress;
  /**
   * Volatile because the Stop button and onDestroy write it on the UI thread while the worker
   * threads read it.
   */
  private volatile boolean stop;
  // The names at the top of the files folder that are copied.
  private static final java.util.Set<String> COPIED = new java.util.LinkedHashSet<String>(
      java.util.Arrays.asList("mhgurecomp.ini", "MHGURecomp", "mods", "cheats", "shots", "env.txt",
                              "crash-log.txt", "pipelines.list", "chat_box.txt", "forge_imgui.ini",
                              "cjk.ttf"));

  /**
   * Picks one of the three translations, e.g. with language 1, tr("Copy", "Copiar", "复制") gives
   * "Copiar".
   */
  private String tr(String en, String es, String zh) {
    return language == 2 ? zh : language == 1 ? es : en;
  }

  /**
   * Converts density-independent pixels to pixels, truncating; at density 2.0, dp(14) gives 28.
   */
  private int dp(int v) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
  }

  private TextView text(String content, int sp, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(content);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
    return view;
  }

  /**
   * Rounded background with a 2dp EDGE border, shared by the panel and every button.
   */
  private GradientDrawable plate(int color) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setStroke(dp(2), EDGE);
    shape.setCornerRadius(dp(6));
    return shape;
  }

  /**
   * The primary parameter shadows the field of the same name; it only chooses the gold bold label
   * style.
   */
  private Button button(String label, boolean primary) {
    Button view = new Button(this);
    view.setText(label);
    view.setAllCaps(false);
    view.setTextColor(primary ? GOLD : CREAM);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    if (primary) view.setTypeface(Typeface.DEFAULT_BOLD);
    view.setBackground(plate(BRONZE));
    view.setPadding(dp(14), 0, dp(14), 0);
    return view;
  }

  private String title() {
    return tr("Files folder", "Carpeta de archivos", "文件文件夹");
  }

  /**
   * Either shows the forget dialog or builds the panel, never both.
   */
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The screen stays on while the files are copied.
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Read before any text is built, because every tr call depends on it.
    language = RecompLanguage.from(this);
    mode = getIntent().getIntExtra(EXTRA_MODE, MODE_CHOOSE);
    returnOnly = getIntent().getBooleanExtra(EXTRA_RETURN, false);
    // When the files folder has a problem, offer to forget it instead of copying back.
    if (mode == MODE_BACK) {
      // A non-null string describes the problem; the panel is then never built and the dialog is
      // the only UI.
      String stale = FilesFolder.problem(this);
      if (stale != null) {
        forgetDialog(stale);
        return;
      }
    }
    build();
  }

  private void build() {
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(24), dp(14), dp(24), dp(16));
    panel.setBackground(plate(WINE));

    TextView heading = text(title(), 20, GOLD, true);
    heading.setGravity(Gravity.CENTER);
    panel.addView(heading);

    // Path of the current files folder from FilesFolder.get, the same folder copyFiles copies
    // from.
    String app = FilesFolder.get(this).getAbsolutePath();
    TextView body = text(mode == MODE_BACK ? tr(
        "The app's files go back into its own folder (in Android/data): the settings, the save, mods, cheats and screenshots in " +
            app + " are copied there (it asks before replacing older files already there), and the app closes: " +
            "start it again to play. The files in " + app + " are left where they are.",
        "Los archivos de la app vuelven a su carpeta propia (en Android/data): los ajustes, la partida, los mods, los trucos y las capturas de " +
            app + " se copian allí (pregunta antes de reemplazar los más antiguos que ya haya) y " +
            "la app se cierra: vuelve a abrirla para jugar. Los archivos de " + app + " se quedan donde están.",
        "应用文件将回到自己的文件夹（Android/data）：" + app + " 中的设置、存档、模组、金手指和截图会被复制过去" +
            "（替换其中较旧的文件前会询问），然后应用关闭：请重新打开以游玩。" + app + " 中的文件保持原样。")
      : tr(
        "Pick a folder for the app's files: the settings (mhgurecomp.ini), the save, mods, cheats, screenshots" +
            " and log.txt, so you can open them with the file managers on this device (the app's own folder," +
            " in Android/data, can't be opened by them). For example a new MHGU folder in the device's" +
            " storage; if you used one before (and reinstalled the app), pick it again. The app copies its" +
            " files there (it asks before replacing older files already there) and uses that folder from now on" +
            (returnOnly ? "." : ", then closes: start it again to play.") +
            " The game files are not copied: they are used where they are. The app reads and writes the folder itself," +
            " so Android asks you to allow \"All files access\" for it.",
        "Elige una carpeta para los archivos de la app: los ajustes (mhgurecomp.ini), la partida, los mods," +
            " los trucos, las capturas y log.txt, para poder abrirlos con los gestores de archivos del dispositivo" +
            " (la carpeta propia de la app, en Android/data, no se puede abrir con ellos). Por ejemplo una carpeta" +
            " MHGU nueva en el almacenamiento; si usaste una antes (y reinstalaste la app), elígela otra vez." +
            " La app copia ahí sus archivos (pregunta antes de reemplazar los más antiguos que ya haya)" +
            " y usa esa carpeta desde ahora" +
            (returnOnly ? "." : ", y se cierra: vuelve a abrirla para jugar.") +
            " Los archivos del juego no se copian: se usan donde están. La app lee y escribe la carpeta, así que" +
            " Android pide \"Acceso a todos los archivos\".",
        "为应用文件选择文件夹：设置（mhgurecomp.ini）、存档、模组、金手指、截图和 log.txt，" +
            "以便用本设备的文件管理器打开（应用自己的文件夹位于 Android/data，文件管理器无法访问）。" +
            "例如在设备存储中新建一个 MHGU 文件夹；如果以前用过（并重装了应用），请再次选择它。" +
            "应用会把文件复制到那里（替换其中较旧的文件前会询问），并从现在起使用该文件夹" +
            (returnOnly ? "。" : "，然后关闭：请重新打开以游玩。") +
            " 游戏文件不会被复制：它们仍在原位置使用。应用会直接读写该文件夹，因此 Android 会请求“所有文件访问权限”。"),
        14, CREAM, false);
    body.setPadding(0, dp(10), 0, dp(10));
    body.setLineSpacing(dp(1), 1f);
    panel.addView(body);

    // Starts empty; say and fail fill it in later.
    status = text("", 14, GOLD, true);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, dp(6), 0, dp(6));
    panel.addView(status);

    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER);
    primary = button(mode == MODE_BACK ? tr("Copy", "Copiar", "复制")
        : tr("Choose folder", "Elegir carpeta", "选择文件夹"), true);
    primary.setOnClickListener(v -> {
      // Back mode skips the picker and copies straight into the app's own folder.
      if (mode == MODE_BACK) copyFiles(FilesFolder.app(this));
      else {
        // Choose mode needs API level 30, which is Android 11, before the picker is opened.
        if (android.os.Build.VERSION.SDK_INT < 30) {
          fail(tr("This needs Android 11 or newer.", "Esto necesita Android 11 o posterior.", "需要 Android 11 或更高版本。"));
          return;
        }
        // The picker answers through onActivityResult under the PICK code, with the folder in
        // EXTRA_PATH.
        Intent intent = new Intent(this, GameFolderActivity.class);
        intent.putExtra(GameFolderActivity.EXTRA_PICK_FOLDER, true);
        intent.putExtra(GameActivity.EXTRA_LANGUAGE, language);
        startActivityForResult(intent, PICK);
      }
    });
    Button cancel = button(tr("Cancel", "Cancelar", "取消"), false);
    // Finishes without setting a result, so a calling activity receives Android's default,
    // RESULT_CANCELED.
    cancel.setOnClickListener(v -> finish());
    // Both buttons share these params: content width, a fixed 46dp height and 8dp on each side.
    LinearLayout.LayoutParams spaced = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(46));
    spaced.setMargins(dp(8), 0, dp(8), 0);
    row.addView(primary, spaced);
    row.addView(cancel, spaced);
    row.setPadding(0, dp(8), 0, 0);
    panel.addView(row);

    // Scrollable and centered, at most 640dp wide.
    ScrollView scroller = new ScrollView(this);
    scroller.setBackgroundColor(PANEL);
    scroller.setFillViewport(true);
    LinearLayout centered = new LinearLayout(this);
    centered.setGravity(Gravity.CENTER);
    centered.setPadding(dp(32), dp(10), dp(32), dp(10));
    // The screen width minus the 32dp padding on each side, so the panel always fits; e.g. 1080px
    // at density 2.75 gives 1080 − 176 = 904px, less than 640dp (1760px), so 904 is used.
    int width = getResources().getDisplayMetrics().widthPixels - dp(64);
    centered.addView(panel, new LinearLayout.LayoutParams(Math.min(dp(640), width),
        ViewGroup.LayoutParams.WRAP_CONTENT));
    scroller.addView(centered);
    setContentView(scroller);
    // Focus goes to the primary button so a keyboard or controller can press it at once.
    primary.requestFocus();
  }

  private void say(String message, boolean alert) {
    status.setText(message);
    status.setTextColor(alert ? ALERT : GOLD);
  }

  /**
   * Re-enables the primary button, which copyFiles disabled, so the user can try again.
   */
  private void fail(String text) {
    say(text, true);
    primary.setEnabled(true);
  }

  /**
   * A cancelled pick, or one with no path, clears the status line and leaves the window open.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PICK) return;
    if (result == RESULT_OK && data != null && data.getStringExtra(EXTRA_PATH) != null)
      copyFiles(new File(data.getStringExtra(EXTRA_PATH)));
    else say("", false);
  }

  /** Copies the files from the current files folder into target, after listing the older files
   * there and asking before replacing them. */
  private void copyFiles(File target) {
    // The source is read here, before the folder is recorded, so the copy always starts from the
    // folder in use now.
    File from = FilesFolder.get(this);
    String source, destination;
    // Canonical paths make two spellings of one folder compare equal; if resolving fails, the
    // plain paths are compared instead.
    try {
      source = from.getCanonicalPath();
      destination = target.getCanonicalPath();
    } catch (IOException e) {
      source = from.getPath();
      destination = target.getPath();
    }
    if (source.equals(destination)) {
      fail(tr("That is the folder the app's files are in already.", "Esa ya es la carpeta donde están los archivos de la app.", "应用文件已经在这个文件夹中。"));
      return;
    }
    // When choosing, a folder inside the current files folder is refused.
    if (mode != MODE_BACK && destination.startsWith(source + "/")) {
      fail(tr("That folder is inside the one the app's files are in now: pick another one.",
              "Esa carpeta está dentro de la que tiene ahora los archivos de la app: elige otra.", "该文件夹位于当前应用文件文件夹内部：请选择其他文件夹。"));
      return;
    }
    // Cleared on every run, because an earlier Stop leaves it set.
    stop = false;
    // Stays disabled until fail re-enables it or the window closes, so only one copy runs at a
    // time.
    primary.setEnabled(false);
    progress = new AlertDialog.Builder(this)
        .setTitle(title())
        .setMessage(tr("Looking at the app's files...", "Mirando los archivos de la app...", "正在检查应用文件……"))
        .setNegativeButton(tr("Stop", "Detener", "停止"), null)
        .show();
    // Stop only sets the flag, so the dialog stays open until the work notices it.
    progress.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
      stop = true;
      show(tr("Stopping...", "Deteniendo...", "正在停止……"));
    });
    // The scan reads file dates and compares contents, so it runs off the UI thread; the results
    // go back through runOnUiThread.
    new Thread(() -> {
      java.util.List<File> files = new java.util.ArrayList<File>();
      java.util.List<File> older = new java.util.ArrayList<File>();
      list(from, true, files);
      for (File file : files) {
        // The matching path under target; only existing regular files there can be older copies.
        File there = target(from, target, file);
        if (!there.isFile()) continue;
        // Only files there that are more than two seconds older and differ in content.
        if (file.lastModified() <= there.lastModified() + 2000) continue;
        if (sameContent(file, there)) continue;
        older.add(file);
      }
      runOnUiThread(() -> {
        // Stop is only checked after the whole scan, so pressing it during the scan takes effect
        // here.
        if (stop) {
          progress.dismiss();
          end();
          return;
        }
        // With nothing older there, the copy starts without asking; replace is false, so existing
        // files are kept.
        if (older.isEmpty()) {
          copyAll(from, target, files, false);
          return;
        }
        StringBuilder list = new StringBuilder();
        java.text.DateFormat when =
            java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
        // At most six files are listed, e.g. nine older files give six lines and then "... and 3
        // more".
        for (int i = 0; i < older.size() && i < 6; i++) {
          File was = older.get(i), now = target(from, target, was);
          // Shows the path relative to the source folder, followed by the dates of the newer file
          // here and the older one there.
          list.append("\n").append(from.toURI().relativize(was.toURI()).getPath())
              .append(": ").append(when.format(new java.util.Date(was.lastModified()))).append(" ")
              .append(tr("here", "aquí", "此处")).append(", ")
              .append(when.format(new java.util.Date(now.lastModified()))).append(" ").append(tr("there", "allí", "那里"));
        }
        if (older.size() > 6) list.append("\n").append(tr("... and ", "... y ", "……以及 ")).append(older.size() - 6).append(tr(" more", " más", " 个"));
        // hide keeps the dialog, so Replace and Keep can show it again for copyAll's progress.
        progress.hide();
        new AlertDialog.Builder(this)
            .setTitle(title())
            .setMessage(tr(older.size() + " files in " + target +
                    " are older than the ones being copied (if the save is one of them, the progress there is older):",
                    older.size() + " archivos en " + target + " son más antiguos que los que se copian (si la partida es uno de ellos, el progreso de allí es más antiguo):",
                    target + " 中有 " + older.size() + " 个文件比正在复制的文件更旧（如果其中有存档，那里的进度会更旧）：")
                + list + "\n\n" + tr("Replace them with the newer ones? The replaced files are kept beside them as .bak. Or keep what is there and copy only what is missing.",
                    "¿Reemplazarlos por los más nuevos? Los reemplazados se conservan al lado como .bak. O conserva lo que hay y copia solo lo que falta.", "用较新的文件替换它们？被替换的文件会以 .bak 保留在旁边。或者保留现有文件，只复制缺少的。"))
            .setCancelable(false)
            .setPositiveButton(tr("Replace", "Reemplazar", "替换"), (dialog, which) -> {
              progress.show();
              copyAll(from, target, files, true);
            })
            .setNegativeButton(tr("Keep what's there", "Conservar lo que hay", "保留现有文件"), (dialog, which) -> {
              progress.show();
              copyAll(from, target, files, false);
            })
            .setNeutralButton(tr("Cancel", "Cancelar", "取消"), (dialog, which) -> {
              // Cancelling stops with nothing copied; end reports RESULT_CANCELED when the window
              // was called for a result.
              progress.dismiss();
              end();
            })
            .show();
      });
    }, "files folder").start();
  }

  /** Copies the files into target on a thread, each through a .part file that gets the source's
   * date, then notes target as the files folder. */
  private void copyAll(File root, File target, java.util.List<File> files, boolean replace) {
    // Runs on its own thread; the UI is only touched through show and runOnUiThread.
    new Thread(() -> {
      // Copied, kept because they were already there, replaced.
      final int[] count = new int[] { 0, 0, 0 };
      // Checked before copying, so it shows whether settings were already in target; the final
      // message uses it in choose mode.
      final boolean settingsThere = new File(target, "mhgurecomp.ini").isFile();
      String failure = null;
      try {
        // Total bytes of the source files, used for the percentage.
        long size = 0;
        for (File file : files) size += file.length();
        long done = 0;
        // One 64 KiB buffer is reused for every file.
        byte[] bytes = new byte[64 * 1024];
        for (File file : files) {
          // Stop is checked once per file, before it starts; the catch turns this exception into
          // no failure message because stop is set.
          if (stop) throw new IOException("stopped");
          File there = target(root, target, file);
          // Counted before the copy, so kept files also move the percentage forward.
          done += file.length();
          boolean backed = false;
          if (there.exists()) {
            // An existing file is kept, unless replacing and it is older and different: then it
            // is kept as .bak.
            backed = replace && there.isFile() && file.lastModified() > there.lastModified() + 2000 && !sameContent(file, there);
            if (!backed) {
              count[1]++;
              continue;
            }
          }
          File folder = there.getParentFile();
          // Missing parent folders are made for nested paths such as mods/…; failing to make them
          // ends the whole copy.
          if (folder != null && !folder.isDirectory() && !folder.mkdirs())
            throw new IOException("can't make " + folder);
          // The data goes into name.part first, so a stopped or failed copy never leaves a
          // half-written file under the real name, and list skips .part names.
          File part = new File(there.getPath() + ".part");
          try (InputStream stream = new FileInputStream(file)) {
            copy(stream, part, bytes);
          }
          // Same date as the source, so a later copy knows what is already here.
          part.setLastModified(file.lastModified());
          // The old file moves to .bak only after the new data is complete in .part; if that
          // rename fails, the old file stays in place and .part is removed.
          if (backed && !there.renameTo(backupOf(there))) {
            part.delete();
            throw new IOException("can't keep " + there + " as .bak");
          }
          if (!part.renameTo(there)) {
            part.delete();
            throw new IOException("can't write " + there);
          }
          // Counted as replaced when a .bak was made, otherwise as copied.
          count[backed ? 2 : 0]++;
          // Example: 300 of 1,200 bytes gives 25%; a total of 0 shows 100% rather than dividing by
          // zero.
          show(tr("Copying the app's files: ", "Copiando los archivos de la app: ", "正在复制应用文件：") + (size > 0 ? 100 * done / size : 100) + "% (" + file.getName() + ")");
        }
      } catch (Exception error) {
        // A stop counts as no failure; the UI step then ends the window instead of showing an
        // error.
        failure = stop ? null : tr(
            "The copy failed (" + error.getMessage() + "). The app keeps its files where they are. " +
                "What was copied is left in " + target + (count[2] > 0 ? ", and the " + count[2] + " files " +
                "it replaced there are kept beside them as .bak." : "."),
            "La copia falló (" + error.getMessage() + "). La app conserva sus archivos donde están. " +
                "Lo copiado queda en " + target + (count[2] > 0 ? ", y los " + count[2] + " archivos que reemplazó allí se " +
                "conservan al lado como .bak." : "."),
            "复制失败（" + error.getMessage() + "）。应用会保留原有文件。已复制的内容留在 " + target +
                (count[2] > 0 ? "，被替换的 " + count[2] + " 个文件以 .bak 保留在旁边。" : "。"));
      }
      // A final copy is needed because failure is reassigned and so cannot be captured by the
      // lambda.
      final String result = failure;
      runOnUiThread(() -> {
        progress.dismiss();
        // After a stop, nothing is recorded and the old folder stays in use.
        if (stop) {
          end();
          return;
        }
        if (result != null) {
          fail(result);
          return;
        }
        // The folder is only recorded after every file copied; if note throws, the status says the
        // old folder stays in use.
        try {
          FilesFolder.note(this, target);
          FilesFolder.asked(this, true);
        } catch (IOException error) {
          fail(tr("The app couldn't note the new files folder in its own folder: it keeps using the one it had. (" + error.getMessage() + ")",
              "La app no pudo anotar la nueva carpeta de archivos en su carpeta propia: sigue usando la que tenía. (" + error.getMessage() + ")",
              "应用无法在自己的文件夹中记录新的文件文件夹：将继续使用原来的文件夹。（" + error.getMessage() + "）"));
          return;
        }
        // The message is put together from the counts; the "found before" part appears only in
        // choose mode when settings were already there.
        say((settingsThere && mode == MODE_CHOOSE ? tr(
                "The app's files from before were found in " + target + " and are used. ",
                "Se encontraron los archivos de la app de antes en " + target + " y se usan. ",
                "在 " + target + " 中找到了以前的应用文件，将使用它们。 ") : "")
            + tr(count[0] + " files copied", count[0] + " archivos copiados", count[0] + " 个文件已复制")
            + (count[2] > 0 ? tr(", " + count[2] + " older ones replaced (kept as .bak)", ", " +
                count[2] + " más antiguos reemplazados (como .bak)", "，替换了 " + count[2] + " 个较旧文件（保留为 .bak）") : "")
            + (count[1] > 0 ? tr(", " + count[1] + " already there kept", ", " + count[1] + " ya estaban y se conservan", "，" + count[1] + " 个已存在并保留") : "")
            + tr(". The app's files are in " + target + " from now on.",
                 ". Los archivos de la app están en " + target + " desde ahora.", "。应用文件从现在起位于 " + target + "。")
            + (!returnOnly ? tr(
                " The app closes now: start it again to play.",
                " La app se cierra: vuelve a abrirla para jugar.",
                " 应用即将关闭：请重新打开以游玩。") : ""), false);
        // With returnOnly the caller gets the absolute path under EXTRA_PATH; otherwise the app
        // restarts so the new folder takes effect.
        if (returnOnly) {
          setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, target.getAbsolutePath()));
          finish();
        } else restart();
      });
    }, "files folder copy").start();
  }

  /**
   * Mirrors the file's path relative to root under destination, e.g. root /r with file
   * /r/mods/a.txt gives destination/mods/a.txt.
   */
  private static File target(File root, File destination, File file) {
    return new File(destination, root.toURI().relativize(file.toURI()).getPath());
  }

  private static boolean sameContent(File a, File b) {
    // Whether both files hold the same bytes; an unreadable one counts as different.
    if (a.length() != b.length()) return false;
    try (InputStream sa = new FileInputStream(a); InputStream sb = new FileInputStream(b)) {
      byte[] ba = new byte[64 * 1024], bb = new byte[64 * 1024];
      int na;
      // Each chunk read from a is matched by reading b until it has the same count; b ending early
      // counts as different.
      while ((na = sa.read(ba)) > 0) {
        int read = 0;
        while (read < na) {
          int nb = sb.read(bb, read, na - read);
          if (nb <= 0) return false;
          read += nb;
        }
        for (int i = 0; i < na; i++) if (ba[i] != bb[i]) return false;
      }
    } catch (IOException error) {
      return false;
    }
    return true;
  }

  /** Where the old file is kept when replaced: name.bak, then name.2.bak... as they pile up. */
  static File backupOf(File file) {
    // Picks the first free name, e.g. when x.ini.bak exists it tries x.ini.2.bak, then
    // x.ini.3.bak, so older backups are never overwritten.
    File backup = new File(file.getPath() + ".bak");
    for (int n = 2; backup.exists(); n++) backup = new File(file.getPath() + "." + n + ".bak");
    return backup;
  }

  /** The files to copy: only the COPIED names at the top, .part and .bak files left out. */
  private void list(File parent, boolean top, java.util.List<File> out) {
    // listFiles gives null for an unreadable folder or a plain file, and then nothing is added.
    File[] children = parent.listFiles();
    if (children == null) return;
    for (File child : children) {
      // The name filter applies only at the top level; inside a copied folder every file is taken.
      if (top && !COPIED.contains(child.getName())) continue;
      // .part and .bak files are skipped at every depth, so leftovers from earlier copies are not
      // copied again.
      if (child.getName().endsWith(".part") || child.getName().endsWith(".bak")) continue;
      if (child.isDirectory()) list(child, false, out);
      else if (child.isFile()) out.add(child);
    }
  }

  /**
   * Creates or truncates into and closes it; the caller opens and closes in.
   */
  static void copy(InputStream in, File into, byte[] buffer) throws IOException {
    try (OutputStream out = new FileOutputStream(into)) {
      int length;
      while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length);
    }
  }

  /**
   * Callable from worker threads; the message is dropped while the dialog is hidden or dismissed.
   */
  private void show(String message) {
    runOnUiThread(() -> {
      if (progress != null && progress.isShowing()) progress.setMessage(message);
    });
  }

  /** Closes the window, as cancelled when it was called for a result. */
  private void end() {
    // Without returnOnly no result is set, because the window was not called for one.
    if (returnOnly) setResult(RESULT_CANCELED);
    finish();
  }

  /** Closes the whole app and starts it again through PhoenixActivity. */
  private void restart() {
    // Passes this process id to PhoenixActivity; NEW_TASK lets it outlive this task, which
    // finishAffinity then closes.
    Intent again = new Intent(this, PhoenixActivity.class);
    again.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    again.putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid());
    startActivity(again);
    finishAffinity();
  }

  /** Offers to forget the files folder when it has a problem; reason names it. */
  private void forgetDialog(String reason) {
    new AlertDialog.Builder(this)
        .setTitle(title())
        .setMessage(reason + "\n\n" + tr(
            "Forget that folder and keep the app's files in its own folder from now on? Nothing is copied" +
                " or deleted, and you can choose it again later. The app closes: start it again.",
            "¿Olvidar esa carpeta y guardar los archivos de la app en su carpeta propia desde ahora? No se copia" +
                " ni se borra nada, y puedes elegirla otra vez más adelante. La app se cierra: vuelve a abrirla.",
            "要忘记该文件夹，并从现在起把应用文件保存在应用自己的文件夹中吗？不会复制或删除任何内容，之后仍可再次选择它。应用将关闭：请重新打开。"))
        .setCancelable(false)
        .setPositiveButton(tr("Forget it", "Olvidarla", "忘记它"), (dialog, which) -> {
          // Removing the POINTER file in the app's own folder is what forgets the folder; nothing
          // else is copied or deleted.
          new File(FilesFolder.app(this), FilesFolder.POINTER).delete();
          FilesFolder.asked(this, true);
          // A caller that wanted a result gets the app's own folder as the path now in use.
          if (returnOnly) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, FilesFolder.app(this).getAbsolutePath()));
            finish();
          } else restart();
        })
        .setNegativeButton(tr("Cancel", "Cancelar", "取消"), (dialog, which) -> finish())
        .show();
  }

  @Override protected void onDestroy() {
    // Setting stop makes a running copy halt at its next file; dismissing the dialog keeps it from
    // outliving the activity.
    stop = true;
    if (progress != null && progress.isShowing()) progress.dismiss();
    super.onDestroy();
  }
}
