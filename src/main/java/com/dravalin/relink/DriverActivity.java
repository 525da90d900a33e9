/*
 * Keeps a set of unpacked Vulkan driver packages, and a choice among them, as plain files under
 * gpu_drivers. onCreate builds the panel, shows and deletes any failed marker, then refresh lists
 * each subfolder whose driver.txt has a display-name line and a library-name line. A zip picked in
 * the document picker is unpacked on a worker thread by install, which flattens the entries into
 * .new, checks that the chosen library is an AArch64 ELF, writes driver.txt and renames the folder
 * into place. choose writes or deletes the two-line selected file, and once something has changed,
 * Close calls restart, which hands the current process id to PhoenixActivity and finishes every
 * activity in the task.
 */
package com.dravalin.relink;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * In-app Adreno GPU driver manager.
 *
 * Lets the player install a Vulkan driver (.zip) and pick which one the next
 * game session loads. Everything lives under the app's private files dir:
 *
 *   - Installs are staged in {@code gpu_drivers/.new} and only promoted to
 *     {@code gpu_drivers/<folder>} after the zip has been fully extracted, so a
 *     failed install never clobbers an existing driver.
 *   - A library that would clash with a platform Vulkan library name is
 *     renamed to "vulkan.player.so".
 *   - A selection applies only after a relaunch. If a {@code failed} marker is
 *     present, this screen reports it and removes the marker. The system
 *     driver remains the fallback.
 */
public class DriverActivity extends Activity {

    private static final String TAG = "MHGU";
    /**
     * Request code that onActivityResult matches to tell the document picker's result apart from
     * any other result.
     */
    private static final int PICK = 1;
    /**
     * Cap on the .so bytes copied from one zip: 256 * 1024 * 1024 = 268,435,456 bytes, summed over
     * all library entries rather than per file; meta.json does not count toward it.
     */
    private static final long MAX_BYTES = 256L * 1024 * 1024;

    /**
     * es and zh pick Spanish or Chinese strings, and English is used when neither is set; changed
     * turns on after a successful choose call, so Close restarts the game instead of just
     * finishing.
     */
    private boolean es, zh, changed;

    private static final int WINE    = Color.rgb(38, 18, 14);
    private static final int PANEL   = Color.rgb(26, 12, 9);
    private static final int CREAM   = Color.rgb(240, 228, 200);
    private static final int GOLD    = Color.rgb(226, 182, 92);
    private static final int BRONZE  = Color.rgb(62, 38, 22);
    private static final int EDGE    = Color.rgb(196, 150, 70);
    private static final int ALERT   = Color.rgb(255, 150, 120);
    private static final int LIT     = Color.rgb(96, 62, 24);

    private LinearLayout list;
    private TextView status;
    /**
     * add is disabled while an install runs; closeButton's label switches to a restart prompt
     * after a choice.
     */
    private Button add, closeButton;

    /**
     * Every driver folder, the staging folder and the selected, failed and trial markers live
     * directly under this directory.
     */
    private File root() {
        return new File(getFilesDir(), "gpu_drivers");
    }

    /**
     * The float from applyDimension is truncated, so dp(2) at a density of 2.75 gives 5 pixels,
     * not 5.5.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /**
     * Every panel and button shares this rounded plate with a 2 dp EDGE border; only the fill
     * colour varies.
     */
    private GradientDrawable plate(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setStroke(dp(2), EDGE);
        shape.setCornerRadius(dp(6));
        return shape;
    }

    /**
     * Primary buttons get gold bold text; the caller picks the fill, LIT for the entry currently
     * selected and BRONZE otherwise.
     */
    private Button button(String label, boolean primary, int fill) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(primary ? GOLD : CREAM);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (primary) button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(plate(fill));
        return button;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps the display awake, which also covers the time a large zip takes to unpack.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A value of 1 selects Spanish and 2 selects Chinese; any other value leaves both flags
        // false, so English text is used.
        int lang = RecompLanguage.from(this);
        es = lang == 1; zh = lang == 2;

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(14), dp(24), dp(16));
        panel.setBackground(plate(WINE));

        TextView title = text(zh ? "GPU 驱动" : es ? "DRIVER DE GPU" : "GPU DRIVER", 20, GOLD, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        TextView notice = text(zh
                ? "仅适用于 Adreno GPU，使用风险由你自行承担。不适合你的 GPU 的驱动可能导致游戏退出或画面异常。如果游戏启动失败，应用会自动切回系统驱动。请添加包含 meta.json 和驱动库的 .zip 压缩包。"
                : es
                ? "Solo para GPU Adreno y bajo tu propio riesgo: un driver que no sea para tu GPU puede cerrar el juego o verse mal. Si te falla al arrancar, la app vuelve sola al driver del sistema. Agrega un .zip con meta.json y la librería."
                : "For Adreno GPUs only, at your own risk: a driver that isn't right for your GPU can close the game or look wrong. If it fails at start, the app goes back to the system's driver by itself. Add a .zip with meta.json and the library.",
                14, CREAM, false);
        notice.setPadding(0, dp(10), 0, dp(10));
        notice.setLineSpacing(dp(1), 1.0f);
        panel.addView(notice);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        panel.addView(list);

        status = text("", 14, GOLD, true);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(8), 0, 0);
        panel.addView(status);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, dp(12), 0, 0);
        add = button(zh ? "添加驱动" : es ? "Agregar driver" : "Add a driver", true, BRONZE);
        add.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, PICK);
        });
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(dp(190), dp(46));
        addParams.setMargins(dp(8), 0, dp(8), 0);
        actions.addView(add, addParams);
        closeButton = button(zh ? "关闭" : es ? "Cerrar" : "Close", false, BRONZE);
        // Restarting only after a change spares a relaunch when the player just looks at the list
        // and closes it.
        closeButton.setOnClickListener(v -> { if (changed) restart(); else finish(); });
        actions.addView(closeButton, new LinearLayout.LayoutParams(addParams));
        panel.addView(actions);

        ScrollView shell = new ScrollView(this);
        shell.setBackgroundColor(PANEL);
        shell.setFillViewport(true);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(dp(32), dp(10), dp(32), dp(10));
        // Subtracts the wrap's 32 dp padding on each side. On a 1080 px screen at density 3,
        // dp(64) is 192, so available is 888, and min(1800, 888) makes the panel 888 px wide.
        int available = getResources().getDisplayMetrics().widthPixels - dp(64);
        wrap.addView(panel, new LinearLayout.LayoutParams(Math.min(dp(600), available), LinearLayout.LayoutParams.WRAP_CONTENT));
        shell.addView(wrap);
        setContentView(shell);

        // Report a driver that failed on the last launch.
        File marker = new File(root(), "failed");
        // The marker holds the failed driver's name on its first line; deleting it after showing
        // the name means the message appears on only one opening of this screen.
        if (marker.isFile()) {
            String name = firstLine(marker);
            say((zh ? "驱动无法运行：" : es ? "No funcionó: " : "It didn't work: ") + name
                    + (zh ? "。当前使用系统驱动。" : es ? ". Se usa el del sistema." : ". The system's is in use."), true);
            marker.delete();
        }
        // refresh leaves the status line alone, so the failure message stays visible under the
        // rebuilt list.
        refresh();
    }

    private void say(String value, boolean error) {
        status.setText(value);
        status.setTextColor(error ? ALERT : GOLD);
    }

    // -------------------------------------------------------------- listing

    private static String firstLine(File f) {
        // Returns an empty string for a missing or unreadable file as well as for an empty one,
        // which is how refresh reads a missing selected file as the system driver being chosen.
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line = r.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Each line is trimmed. If reading fails part way, the lines read so far are returned and the
     * error is only logged, so callers check the size.
     */
    private static List<String> lines(File f) {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            for (String line; (line = r.readLine()) != null; ) out.add(line.trim());
        } catch (IOException e) {
            Log.w(TAG, "driver: " + e);
        }
        return out;
    }

    /**
     * Rebuilds every row from the files on disk, so it is called after each install, choice and
     * removal instead of editing rows in place.
     */
    private void refresh() {
        list.removeAllViews();
        String selected = firstLine(new File(root(), "selected"));

        // The system driver is always offered.
        Button stock = button((selected.isEmpty() ? "● " : "")
                + (zh ? "系统驱动" : es ? "Driver del sistema" : "The system's driver"),
                selected.isEmpty(), selected.isEmpty() ? LIT : BRONZE);
        stock.setOnClickListener(v -> choose(null, null));
        LinearLayout.LayoutParams stockParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        stockParams.setMargins(0, dp(4), 0, dp(4));
        list.addView(stock, stockParams);

        // listFiles returns null when gpu_drivers does not exist yet; in that case only the system
        // entry is shown.
        File[] dirs = root().listFiles(File::isDirectory);
        if (dirs == null) return;
        // listFiles gives no guaranteed order, so sorting by path name keeps the rows in the same
        // order across refreshes.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            List<String> info = lines(new File(dir, "driver.txt"));
            if (info.size() < 2) continue;
            boolean isSelected = dir.getName().equals(selected);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            Button pick = button((isSelected ? "● " : "") + info.get(0),
                    isSelected, isSelected ? LIT : BRONZE);
            // Passes the folder name and the library name recorded at install, which choose writes
            // into the selected file.
            pick.setOnClickListener(v -> choose(dir.getName(), info.get(1)));
            row.addView(pick, new LinearLayout.LayoutParams(0, dp(46), 1f));
            Button remove = button(zh ? "移除" : es ? "Quitar" : "Remove", false, BRONZE);
            remove.setOnClickListener(v -> {
                if (isSelected) choose(null, null); // never leave a deleted driver selected
                // The whole folder is removed recursively; this second refresh drops its row,
                // since choose's own refresh ran while the folder still existed.
                delete(dir);
                refresh();
            });
            LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(dp(92), dp(46));
            removeParams.setMargins(dp(8), 0, 0, 0);
            row.addView(remove, removeParams);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
            rowParams.setMargins(0, dp(4), 0, dp(4));
            list.addView(row, rowParams);
        }
    }

    // -------------------------------------------------------------- choosing

    /**
     * A library named vulkan.adreno.so or libvulkan.so, or one that shares its
     * name with a library in the platform's lib64/hw folders, is renamed to
     * vulkan.player.so and driver.txt is updated to match. Returns the library
     * name to use; any other name is passed through.
     */
    private static String ownName(File dir, String libraryName) {
        boolean adrenoName = libraryName.equals("vulkan.adreno.so")
                || libraryName.equals("libvulkan.so");
        // Only files directly inside the 64-bit hw folders are checked; a name that matches
        // neither rule is returned unchanged without touching the folder.
        boolean platform = new File("/vendor/lib64/hw/" + libraryName).exists()
                || new File("/system/lib64/hw/" + libraryName).exists();
        if (!adrenoName && !platform) return libraryName;
        File src = new File(dir, libraryName);
        File dst = new File(dir, "vulkan.player.so");
        // A missing source alongside an existing vulkan.player.so means the rename already
        // happened, so the new name is reported and repeated calls for one folder agree.
        if (!src.isFile()) return dst.isFile() ? "vulkan.player.so" : libraryName;
        // Clears any earlier vulkan.player.so so that renameTo has a free target.
        dst.delete();
        if (!src.renameTo(dst)) return libraryName; // rename failed; keep the real name
        // driver.txt may still hold the old name; rewrite it.
        File manifest = new File(dir, "driver.txt");
        // During install this runs before driver.txt exists, so lines finds no file and only logs,
        // and the rewrite is skipped; install then writes driver.txt with the returned name.
        List<String> info = lines(manifest);
        if (info.size() >= 2) {
            try (FileWriter w = new FileWriter(manifest)) {
                // Truncates driver.txt to exactly two lines, keeping the display name and
                // replacing the library line.
                w.write(info.get(0) + "\n" + "vulkan.player.so" + "\n");
            } catch (IOException e) {
                Log.w(TAG, "driver: " + e);
            }
        }
        return "vulkan.player.so";
    }

    /**
     * The selected file holds the folder on its first line and the library file name on its
     * second; a null folder deletes it, so the system driver is used.
     */
    private void choose(String folder, String libraryName) {
        File file = new File(root(), "selected");
        // Choosing a driver again clears any pending trial marker.
        new File(root(), "trial").delete();
        if (folder == null) {
            file.delete();
        } else {
            root().mkdirs();
            // Store the library under a name that doesn't clash with the platform's.
            libraryName = ownName(new File(root(), folder), libraryName);
            try (FileWriter w = new FileWriter(file)) {
                w.write(folder + "\n" + libraryName + "\n");
            } catch (IOException e) {
                say((zh ? "保存失败：" : es ? "No se pudo guardar: " : "Could not save it: ") + e.getMessage(), true);
                return;
            }
        }
        // Reached only after the selected file was written or removed; a failed write returns
        // above and leaves Close finishing normally.
        changed = true;
        closeButton.setText(zh ? "重启游戏" : es ? "Reiniciar el juego" : "Restart the game");
        say(zh ? "重启游戏后生效。请先保存游戏进度。"
                : es ? "Se aplica al reiniciar el juego. Guarda antes tu partida."
                : "It applies when the game restarts. Save your game first.", false);
        refresh();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the new activity start in a task of its own while finishAffinity
     * closes every activity in this one; the current process id goes along as EXTRA_PID.
     */
    private void restart() {
        Intent intent = new Intent(this, PhoenixActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid());
        startActivity(intent);
        finishAffinity();
    }

    // ------------------------------------------------------------ installing

    static void delete(File dir) {
        // Children are removed before their parent because File.delete removes only empty
        // directories; for a plain file or a missing path, listFiles returns null and only the
        // path itself is deleted.
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        dir.delete();
    }

    @Override
    protected void onActivityResult(int request, int outcome, Intent data) {
        super.onActivityResult(request, outcome, data);
        // Ignores other request codes, a cancelled picker and a result without a document URI.
        if (request != PICK || outcome != RESULT_OK || data == null || data.getData() == null) return;
        Uri zip = data.getData();

        // Disabling add keeps a second install from starting while this one uses the single .new
        // staging folder, which every install deletes when it starts.
        add.setEnabled(false);
        say(zh ? "正在安装…" : es ? "Instalando…" : "Installing…", false);
        // Unpacking a zip of up to hundreds of megabytes is stream and file I/O, so it runs off
        // the UI thread, and every view change goes back through runOnUiThread.
        new Thread(() -> {
            String name = null;
            String error = null;
            try {
                name = install(zip);
            } catch (Exception e) {
                Log.e(TAG, "driver install: " + e);
                error = e.getMessage();
            }
            // Effectively final copies are needed because the lambda cannot capture name and
            // error, which are reassigned above.
            String done = name, bad = error;
            runOnUiThread(() -> {
                add.setEnabled(true);
                if (done != null) {
                    say((zh ? "已安装：" : es ? "Instalado: " : "Installed: ") + done
                            + (zh ? "。点击即可使用。" : es ? ". Tócalo para usarlo." : ". Tap it to use it."), false);
                } else {
                    say((zh ? "安装失败：" : es ? "No se pudo instalar: " : "Could not install it: ") + bad, true);
                }
                refresh();
            });
        }).start();
    }

    /**
     * Extracts the zip's .so entries and meta.json into a PRIVATE staging folder
     * first, and only promotes it to gpu_drivers/<folder> once extraction
     * succeeds -- so a bad zip never clobbers an existing driver. Returns the
     * display name.
     */
    private String install(Uri zip) throws Exception {
        // Extract into a staging dir first; only promote to gpu_drivers/<folder>
        // once extraction succeeds, so a corrupt/failed zip never clobbers an
        // existing good driver.
        File staging = new File(root(), ".new");
        // Clears leftovers from an earlier install that stopped part way, so mkdirs finds no
        // existing folder and can return true.
        delete(staging);
        if (!staging.mkdirs()) throw new IOException(zh ? "无法创建文件夹" : es ? "No se pudo crear la carpeta" : "no folder");
        List<String> libs = new ArrayList<>();
        JSONObject meta = null;

        try (InputStream source = getContentResolver().openInputStream(zip)) {
            if (source == null) throw new IOException(zh ? "无法读取 ZIP 文件" : es ? "No se pudo leer el archivo ZIP" : "could not read ZIP file");
            try (ZipInputStream zin = new ZipInputStream(source)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                // Each getNextEntry call skips past the rest of the previous entry, so entries
                // that are neither meta.json nor .so are passed over without being read.
                for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
                    if (entry.isDirectory()) continue;
                    // Keeping only the last path element puts every file directly in staging, so
                    // "lib/arm64/x.so" becomes "x.so"; two entries with the same last element
                    // write to one file.
                    String name = new File(entry.getName()).getName(); // flatten paths
                    if (name.equalsIgnoreCase("meta.json")) {
                        ByteArrayOutputStream blob = new ByteArrayOutputStream();
                        // Stops keeping data past 64 KiB but still drains the entry so
                        // the zip stream stays valid.
                        for (int read; (read = zin.read(buffer)) > 0; ) {
                            // The cap is checked before each write, so the kept text can exceed
                            // 65536 bytes by less than one buffer, for example 65000 + 65536 =
                            // 130536 bytes.
                            if (blob.size() < 65536) blob.write(buffer, 0, read);
                        }
                        // A later meta.json entry replaces an earlier one; a parse error throws
                        // out of install and is shown as the install error.
                        meta = new JSONObject(blob.toString("UTF-8"));
                    } else if (name.endsWith(".so")) {
                        try (OutputStream out = new FileOutputStream(new File(staging, name))) {
                            for (int read; (read = zin.read(buffer)) > 0; ) {
                                // total runs across all .so entries, so three 100 MiB libraries
                                // pass the first two checks at 200 MiB and fail part way through
                                // the third once the sum passes 256 MiB.
                                total += read;
                                if (total > MAX_BYTES) throw new IOException(zh ? "驱动文件过大" : es ? "demasiado grande" : "too large");
                                out.write(buffer, 0, read);
                            }
                        }
                        libs.add(name);
                    }
                }
            }
        }
        if (libs.isEmpty()) {
            delete(staging);
            throw new IOException(zh ? "ZIP 中没有 .so 驱动库" : es ? "el zip no trae ninguna librería .so" : "the zip has no .so library");
        }

        // Validate the picked library is the right binary class (64-bit ARM ELF) so
        // a wrong/corrupt pick fails here, not at the next launch.
        String lib = meta == null ? "" : meta.optString("libraryName", "");
        // The libraryName from meta.json is used only if it matches an extracted file's flattened
        // name; otherwise the first .so in zip order is taken.
        if (lib.isEmpty() || !libs.contains(lib)) lib = libs.get(0);
        if (!arm64(new File(staging, lib))) {
            delete(staging);
            throw new IOException(zh ? "这不是 64 位 ARM 驱动库" : es ? "no es una librería para ARM de 64 bits" : "not a 64-bit ARM library");
        }
        // Resolve a clashing library name now so the promoted driver.txt already
        // holds the final name.
        lib = ownName(staging, lib);

        // For example, name "Turnip" and driverVersion "v24.1" give "Turnip v24.1"; without a
        // name, the library name stands in.
        String name = meta == null ? "" : meta.optString("name", "");
        String version = meta == null ? "" : meta.optString("driverVersion", "");
        if (name.isEmpty()) name = lib;
        if (!version.isEmpty()) name += " " + version;
        // Each run of other characters collapses to one underscore, so "Turnip v24.1" becomes the
        // folder "Turnip_v24.1".
        String folder = name.replaceAll("[^A-Za-z0-9._-]+", "_");
        // A leading dot gets a prefix, so ".new" becomes "driver.new". Without it, an install
        // could target the staging folder itself, and the delete before promotion would wipe the
        // files being promoted.
        if (folder.startsWith(".") || folder.isEmpty()) folder = "driver" + folder;

        try (FileWriter manifest = new FileWriter(new File(staging, "driver.txt"))) {
            // Newlines in the name are replaced so that driver.txt keeps the two-line layout that
            // refresh and ownName read.
            manifest.write(name.replace('\n', ' ') + "\n" + lib + "\n");
        }

        File destination = new File(root(), folder);
        // Removes an earlier install with the same folder name so that no existing directory
        // blocks renameTo; reinstalling the same name and version replaces the old files.
        delete(destination);
        // Promotion is a single rename within the same parent, so the driver folder appears either
        // complete or not at all.
        if (!staging.renameTo(destination)) {
            throw new IOException(zh ? "无法安装驱动文件夹" : es ? "No se pudo instalar la carpeta del driver" : "no folder");
        }
        return name;
    }

    /**
     * True when the ELF is a 64-bit ARM library. Checks the class byte (2 =
     * 64-bit) and e_machine (0xB7 = EM_AARCH64), little-endian, so a wrong or
     * 32-bit file is rejected at install.
     */
    private static boolean arm64(File file) throws IOException {
        // The 20 bytes cover the 16-byte e_ident (the magic, then the class at index 4), the
        // 2-byte e_type, and the 2-byte e_machine at offsets 18 and 19.
        byte[] h = new byte[20];
        try (FileInputStream in = new FileInputStream(file)) {
            // A file shorter than 20 bytes, or a read that returns fewer bytes, is rejected;
            // failing to open the file throws IOException out of install.
            if (in.read(h) != h.length) return false;
        }
        // Java bytes are signed, so 0xB7 (183) must be cast to byte before comparing; h[19] == 0
        // is the high byte of the little-endian e_machine field.
        return h[0] == 0x7F && h[1] == 'E' && h[2] == 'L' && h[3] == 'F'
                && h[4] == 2
                && h[18] == (byte) 0xB7 && h[19] == 0;
    }
}
