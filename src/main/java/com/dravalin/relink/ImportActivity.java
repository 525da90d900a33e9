/*
 * Imports cheats as a .txt, or a mod or DLC from a file or a folder, and reports progress and
 * errors in one status line. A pick request goes through the system picker, and onActivityResult
 * checks the name or folder. It then hands a Task to work(), which runs it on a worker thread. Mod
 * and DLC files are first copied into the cache folder, then offer() finds the mod roots and
 * install() hands one to ModFiles. While a task runs, the pick buttons stay disabled until post()
 * re-enables them. The volatile stop flag, set in onDestroy, makes the copier abort its next
 * chunk.
 */
package com.dravalin.relink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Imports cheats (a .txt into the files folder's cheats/), or a mod or DLC (an archive, a single
 * file or a folder, installed into mods/ through ModFiles). The extra "kind" is 0 for cheats, 1 for
 * mods and 2 for DLC.
 */
public class ImportActivity extends Activity {

    private static final String TAG = "MHGU";
    /**
     * Request codes for pick(), returned in onActivityResult to tell a single document from a
     * folder tree.
     */
    private static final int FILE = 1, FOLDER = 2;

    private static final int WINE = Color.rgb(38, 18, 14), PANEL = Color.rgb(26, 12, 9),
            CREAM = Color.rgb(240, 228, 200), GOLD = Color.rgb(226, 182, 92);
    private static final int BRONZE = Color.rgb(62, 38, 22), EDGE = Color.rgb(196, 150, 70),
            ALERT = Color.rgb(255, 150, 120);

    /**
     * language picks tr's string (1 Spanish, 2 Chinese, anything else English); kind decides the
     * title, help text, the extra folder button and the cheat-or-mod path in onActivityResult.
     */
    private int language, kind;
    private TextView status;
    /**
     * folder stays null for cheats (kind 0), which is why every enable and disable call checks it
     * first.
     */
    private Button file, folder;
    /** Set when the screen closes: a running copy stops at its next chunk. */
    private volatile boolean stop;

    /**
     * Like Runnable, but it may throw IOException, so work() can report I/O failures from the task
     * it runs.
     */
    private interface Task {
        void run() throws IOException;
    }

    /**
     * Chained on language: 2 gives zh, 1 gives es, and any other value, including 0, falls back to
     * en.
     */
    private String tr(String en, String es, String zh) {
        return language == 2 ? zh : language == 1 ? es : en;
    }

    /** The words for mods, or for DLC. */
    private String mod(String en, String es, String zh, String enDlc, String esDlc, String zhDlc) {
        // Only kind 2 takes the DLC wording; kinds 0 and 1 both get the mod wording, though the
        // cheat texts call tr directly.
        return kind == 2 ? tr(enDlc, esDlc, zhDlc) : tr(en, es, zh);
    }

    private int dp(int value) {
        // The pixel value is truncated: at density 2.75, dp(6) is 16.5 and becomes 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * The bordered, rounded background shared by the panel and every button; each call returns a
     * new drawable, so no two views share one.
     */
    private GradientDrawable plate(int fill) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setStroke(dp(2), EDGE);
        shape.setCornerRadius(dp(6));
        return shape;
    }

    private Button button(String label, boolean accent) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(accent ? GOLD : CREAM);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (accent) button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(plate(BRONZE));
        return button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen shows, so the screen does not sleep during a
        // long copy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        language = RecompLanguage.from(this);
        // A missing extra gives 0, so the screen then imports cheats.
        kind = getIntent().getIntExtra("kind", 0);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(14), dp(24), dp(16));
        box.setBackground(plate(WINE));

        TextView title = text(kind == 0 ? tr("IMPORT CHEATS", "IMPORTAR TRUCOS", "导入金手指")
                : mod("IMPORT A MOD", "IMPORTAR UN MOD", "导入模组", "IMPORT DLC", "IMPORTAR DLC", "导入 DLC"),
                20, GOLD, true);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        TextView help = text(kind == 0
                ? tr("Choose a cheat file (.txt): it is copied into the cheats folder, where the game's menu turns its cheats on.",
                        "Elige un archivo de trucos (.txt): se copia a la carpeta cheats, donde el menú del juego activa sus trucos.",
                        "选择金手指文件（.txt）：它会被复制到 cheats 文件夹，在游戏菜单中启用其中的金手指。")
                : mod("Choose a mod as a file (.zip, .rar, .nro, .ips, .ips32, .pchtxt) or as a folder that holds its romfs, exefs or nativeNX. It is installed into the mods folder.",
                        "Elige un mod como archivo (.zip, .rar, .nro, .ips, .ips32, .pchtxt) o como carpeta con su romfs, exefs o nativeNX. Se instala en la carpeta mods.",
                        "选择模组文件（.zip、.rar、.nro、.ips、.ips32、.pchtxt）或包含 romfs、exefs 或 nativeNX 的文件夹。它会被安装到 mods 文件夹。",
                        "Choose the DLC as a file (.zip, .rar) or as a folder that holds its romfs. It is installed into the mods folder.",
                        "Elige el DLC como archivo (.zip, .rar) o como carpeta con su romfs. Se instala en la carpeta mods.",
                        "选择 DLC 文件（.zip、.rar）或包含其 romfs 的文件夹。它会被安装到 mods 文件夹。"),
                14, CREAM, false);
        help.setPadding(0, dp(10), 0, dp(10));
        help.setLineSpacing(dp(1), 1f);
        box.addView(help);

        status = text("", 14, GOLD, true);
        status.setGravity(Gravity.CENTER);
        box.addView(status);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(12), 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(46));
        params.setMargins(dp(8), 0, dp(8), 0);
        file = button(tr("Choose a file", "Elegir archivo", "选择文件"), true);
        file.setOnClickListener(v -> pick(FILE));
        row.addView(file, params);
        // Cheats come only as a single file, so the folder button exists only for mods and DLC.
        if (kind != 0) {
            folder = button(tr("Choose a folder", "Elegir carpeta", "选择文件夹"), true);
            folder.setOnClickListener(v -> pick(FOLDER));
            row.addView(folder, new LinearLayout.LayoutParams(params));
        }
        Button close = button(tr("Close", "Cerrar", "关闭"), false);
        close.setOnClickListener(v -> finish());
        row.addView(close, new LinearLayout.LayoutParams(params));
        box.addView(row);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(PANEL);
        scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setGravity(Gravity.CENTER);
        page.setPadding(dp(32), dp(10), dp(32), dp(10));
        // The box is at most 600 dp wide and never wider than the screen minus the page's 32 dp
        // side paddings. For example, on a 1080 px screen at density 3: available is 1080 − 192 =
        // 888, and dp(600) is 1800, so the box gets 888 px.
        int available = getResources().getDisplayMetrics().widthPixels - dp(64);
        page.addView(box, new LinearLayout.LayoutParams(Math.min(dp(600), available), LinearLayout.LayoutParams.WRAP_CONTENT));
        scroll.addView(page);
        setContentView(scroll);
    }

    private void pick(int request) {
        // A file is picked as one openable document of any MIME type, and a folder as a whole
        // document tree; the request code comes back unchanged in onActivityResult.
        Intent intent = new Intent(request == FILE ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (request == FILE) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any type can be picked; the name is checked afterwards.
            intent.setType("*/*");
        }
        startActivityForResult(intent, request);
    }

    private void say(String message, boolean alert) {
        status.setText(message);
        status.setTextColor(alert ? ALERT : GOLD);
    }

    /** Where a picked file is copied, so that ModFiles can read it as a file under its own name. */
    private File cache() {
        return new File(getCacheDir(), "import");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker returns no data; the screen then stays as it was, with no message.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == FOLDER) {
            // The tree URI has to map to a real File path, because a folder is installed straight
            // from that path.
            File dir = GameFolderActivity.pathOf(uri);
            if (dir == null) {
                say(tr("That location can't be used. Find the folder in the phone's storage or on the SD card.",
                        "No se puede usar esa ubicación. Busca la carpeta en la memoria del teléfono o en la tarjeta SD.",
                        "无法使用此位置。请从内部存储或 SD 卡中选择文件夹。"), true);
                return;
            }
            // A folder is not copied into the cache; offer reads it where it is.
            work(() -> offer(dir));
            return;
        }
        if (request != FILE) return;
        // getName keeps only the last path part of the display name, so the cache copy lands
        // directly in the import folder.
        String name = new File(displayName(uri)).getName();
        if (kind == 0) {
            // The check ignores case, so "a.TXT" passes; the saved name is still given a lowercase
            // ".txt".
            if (!name.toLowerCase(Locale.ROOT).endsWith(".txt")) {
                say(tr("Cheats come as a .txt file: " + name + " is not one.",
                        "Los trucos vienen en un archivo .txt: " + name + " no lo es.",
                        "金手指应为 .txt 文件：" + name + " 不是。"), true);
                return;
            }
            work(() -> {
                // The four characters of the extension are cut off before safeName and added back
                // after it. For example, "My Cheats.TXT" becomes safeName("My Cheats") + ".txt".
                String safe = ModFiles.safeName(name.substring(0, name.length() - 4)) + ".txt";
                copy(uri, new File(FilesFolder.get(this), "cheats/" + safe));
                post(tr("Cheats imported: ", "Trucos importados: ", "已导入金手指：") + safe, false);
            });
            return;
        }
        if (!ModFiles.accepts(name)) {
            say(reason(ModFiles.Reason.FORMAT), true);
            return;
        }
        work(() -> {
            // The cache is cleared before the copy, so no file from an earlier import sits beside
            // the new one when offer searches it; copy then recreates the folder.
            File picked = new File(cache(), name);
            DriverActivity.delete(cache());
            copy(uri, picked);
            offer(picked);
        });
    }

    /** The picked document's name, or the last part of its URI where the provider gives none. */
    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null)) {
            // The name is taken only when the provider returns a row with a non-null first column.
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (RuntimeException e) {
            Log.w(TAG, "import: " + e);
        }
        // String.valueOf turns a null last segment into the text "null", so callers always get a
        // string.
        return String.valueOf(uri.getLastPathSegment());
    }

    private void copy(Uri uri, File into) throws IOException {
        File parent = into.getParentFile();
        // The parent, for example cheats/ or the cache's import/, is created on first use, and an
        // IOException is thrown when it cannot be.
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent.getName());
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(into)) {
            // openInputStream can return null, and that is reported as an IOException so work()
            // shows it.
            if (in == null) throw new IOException("Cannot read " + into.getName());
            copier().copy(in, out);
        }
    }

    /** Runs the task off the UI thread and says what went wrong; the copy in the cache goes after it. */
    private void work(Task task) {
        // Disabling both pick buttons keeps a second import from starting while this one runs;
        // post() enables them again.
        file.setEnabled(false);
        if (folder != null) folder.setEnabled(false);
        say(tr("Importing…", "Importando…", "正在导入…"), false);
        // On success the task posts its own message. Here only failures are caught: they are
        // logged and shown, and the cache copy is removed.
        new Thread(() -> {
            try {
                task.run();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "import: " + e);
                // A ModFiles.Problem carries a Reason that reason() turns into a translated
                // sentence; other errors show their message. Nothing is posted once the screen is
                // closing.
                if (!stop) post(e instanceof ModFiles.Problem ? reason(((ModFiles.Problem) e).reason)
                        : tr("Could not import it: ", "No se pudo importar: ", "导入失败：") + e.getMessage(), true);
                DriverActivity.delete(cache());
            }
        }, "import").start();
    }

    /** Installs the only mod the source holds, or asks which one where it holds several. */
    private void offer(File source) throws IOException {
        // One root installs at once. Otherwise a dialog lists the roots, on the UI thread because
        // offer itself runs on the worker thread.
        List<String> roots = ModFiles.roots(source);
        if (roots.size() == 1) {
            install(source, roots.get(0));
            return;
        }
        runOnUiThread(() -> {
            String[] labels = new String[roots.size()];
            for (int i = 0; i < labels.length; i++)
                labels[i] = roots.get(i).isEmpty() ? source.getName() : roots.get(i);
            // Picking an entry starts a fresh work() task that installs that root. Cancelling
            // removes the cache copy and posts an empty message, which clears the status and
            // re-enables the buttons.
            new AlertDialog.Builder(this)
                    .setTitle(mod("It holds several mods: which one?", "Trae varios mods: ¿cuál?", "其中有多个模组：安装哪一个？",
                            "It holds several: which one?", "Trae varios: ¿cuál?", "其中有多个：安装哪一个？"))
                    .setItems(labels, (d, which) -> work(() -> install(source, roots.get(which))))
                    .setOnCancelListener(d -> {
                        DriverActivity.delete(cache());
                        post("", false);
                    })
                    .show();
        });
    }

    private void install(File source, String root) throws IOException {
        try {
            // The chosen root of the source is installed under the files folder's mods/, with the
            // same chunked copier that reports progress and honours stop.
            String name = ModFiles.install(source, root, new File(FilesFolder.get(this), "mods"), copier());
            post(mod("Mod installed: ", "Mod instalado: ", "模组已安装：", "DLC installed: ", "DLC instalado: ", "DLC 已安装：")
                    + name, false);
        } finally {
            // The cache copy is removed whether the install succeeds or throws.
            DriverActivity.delete(cache());
        }
    }

    /** Copies in chunks, showing the bytes done so far, and stops when the screen is closed. */
    private ModFiles.Copier copier() {
        // The counter sits in a one-element array so the lambda can change it; each copier() call
        // starts a fresh count at 0.
        long[] done = { 0 };
        return (in, out) -> {
            // The buffer is 64 KiB (64 << 10 = 65,536 bytes).
            byte[] buffer = new byte[64 << 10];
            // The loop ends when read returns 0 or −1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                // The stop flag is checked before each write, so at most one chunk is written
                // after the screen closes.
                if (stop) throw new IOException("stopped");
                out.write(buffer, 0, n);
                done[0] += n;
                // A message is shown only when the total crosses a whole MiB. For example, going
                // from 1,040,000 to 1,105,536 bytes changes done >> 20 from 0 to 1, so "1 MB" is
                // shown once.
                if ((done[0] - n) >> 20 != done[0] >> 20)
                    show(tr("Copying: ", "Copiando: ", "正在复制：") + (done[0] >> 20) + " MB");
            }
        };
    }

    private void show(String message) {
        // The copier runs on the worker thread, so the status text is set on the UI thread.
        runOnUiThread(() -> say(message, false));
    }

    /** Says the message and lets the user pick again. */
    private void post(String message, boolean alert) {
        // This ends a task on the UI thread: it shows the message and re-enables the pick buttons
        // that work() disabled.
        runOnUiThread(() -> {
            say(message, alert);
            file.setEnabled(true);
            if (folder != null) folder.setEnabled(true);
        });
    }

    private String reason(ModFiles.Reason reason) {
        switch (reason) {
            case FORMAT:
                return tr("This kind of file can't be imported: choose a .zip, .rar, .nro, .ips, .ips32 or .pchtxt file, or a folder.",
                        "Este tipo de archivo no se puede importar: elige un .zip, .rar, .nro, .ips, .ips32 o .pchtxt, o una carpeta.",
                        "无法导入此类文件：请选择 .zip、.rar、.nro、.ips、.ips32 或 .pchtxt 文件，或文件夹。");
            case NO_PAYLOAD:
                return tr("Nothing to install was found: a mod needs a romfs, exefs or nativeNX folder.",
                        "No se encontró nada que instalar: un mod necesita una carpeta romfs, exefs o nativeNX.",
                        "没有找到可安装的内容：模组需要 romfs、exefs 或 nativeNX 文件夹。");
            case SEARCH_LIMIT:
                return tr("It holds too many files to search (more than " + ModFiles.MAX_SEARCH + ").",
                        "Tiene demasiados archivos para buscar (más de " + ModFiles.MAX_SEARCH + ").",
                        "其中文件太多，无法搜索（超过 " + ModFiles.MAX_SEARCH + " 个）。");
            case UNSAFE_PATH:
                return tr("It holds a path that leads outside its folder, or a link: it is not imported.",
                        "Tiene una ruta que sale de su carpeta, o un enlace: no se importa.",
                        "其中有指向文件夹之外的路径或链接：不会导入。");
            case SOURCE_TARGET:
                return tr("That is inside the mods folder, or holds it: choose it from another place.",
                        "Eso está dentro de la carpeta mods, o la contiene: elígelo desde otro lugar.",
                        "它位于 mods 文件夹内，或包含该文件夹：请从其他位置选择。");
            // Every Reason not listed above gets the unreadable-RAR message.
            default:
                return tr("This RAR can't be read (encrypted, split into volumes or with links): unpack it and import the folder.",
                        "Este RAR no se puede leer (cifrado, en varios volúmenes o con enlaces): descomprímelo e importa la carpeta.",
                        "无法读取此 RAR（已加密、分卷或含链接）：请解压后导入文件夹。");
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before teardown, so a running copy throws at its next chunk and work()
        // then skips posting to the closed screen.
        stop = true;
        super.onDestroy();
    }
}
