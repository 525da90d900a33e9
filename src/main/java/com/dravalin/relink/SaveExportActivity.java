/*
 * Builds its whole screen in code, using one of three languages picked by RecompLanguage. The main
 * button opens the system folder picker, and the chosen tree comes back through onActivityResult.
 * That method moves the export work onto a background thread and posts every status update back to
 * the UI thread. The button is disabled when there is no save yet, and also while a copy is
 * running. Each failure surfaces as an IOException or RuntimeException whose message is shown in
 * red.
 */
package com.dravalin.relink;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Exports the game's save files ({@code system} and {@code system_backup}) to a
 * user-picked folder, inside a fresh timestamp-named subfolder so repeat exports
 * never collide.
 */
public class SaveExportActivity extends Activity {

    private static final String TAG = "MHGU";
    /**
     * Request code for the folder picker; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int PICK = 1;

    private static final int WINE = Color.rgb(38, 18, 14), PANEL = Color.rgb(26, 12, 9),
            CREAM = Color.rgb(240, 228, 200), GOLD = Color.rgb(226, 182, 92);
    private static final int BRONZE = Color.rgb(62, 38, 22), EDGE = Color.rgb(196, 150, 70),
            ALERT = Color.rgb(255, 150, 120);

    /**
     * Order matters: onCreate tests only FILES[0] to decide whether an export is possible.
     */
    private static final String[] FILES = { "system", "system_backup" };

    /**
     * Both false means English; RecompLanguage returns at most one of 1 or 2.
     */
    private boolean spanish, chinese;
    private TextView status;
    private Button main;

    /**
     * Both the availability check in onCreate and the copy in export read from this folder, and
     * SaveImportActivity applies an import into it.
     */
    static File saves(Context ctx) {
        return new File(FilesFolder.get(ctx), "MHGURecomp/save/save_0");
    }

    /**
     * Converts dp to pixels and truncates. Example: at density 2.625, dp(24) is 63.
     */
    private int dp(int value) {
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
     * Shared background for the panel and buttons: the given fill, a 2 dp EDGE border and 6 dp
     * corners.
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
        // Keep the label's own case instead of the platform's uppercase.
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
        // Keep the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int lang = RecompLanguage.from(this);
        spanish = lang == 1;
        chinese = lang == 2;

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(14), dp(24), dp(16));
        box.setBackground(plate(WINE));

        TextView title = text(chinese ? "导出存档"
                : spanish ? "EXPORTAR PARTIDA" : "EXPORT YOUR SAVE", 20, GOLD, true);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        TextView help = text(chinese
                ? "选择一个文件夹，应用会在其中新建文件夹，复制 system 和 system_backup 文件。"
                        + "导出的是你最近一次在游戏中保存的进度。\n\n"
                        + "如需在模拟器中使用，请将文件传到电脑，再把这两个文件复制到游戏的存档文件夹："
                        + "\n• Ryujinx：右键点击游戏，选择“打开用户存档目录”（Open User Save Directory）。"
                        + "\n• yuzu：右键点击游戏，选择“打开存档位置”（Open Save Data Location）。"
                        + "\n请先备份目标文件夹中的原有存档。"
                : spanish
                ? "Elige una carpeta y ahí se crea otra con tus archivos system y system_backup. "
                        + "Se copia lo último que guardaste en el juego.\n\n"
                        + "Para usarla en un emulador, pásala a tu PC y copia los dos archivos a "
                        + "la carpeta de partida del juego:"
                        + "\n• Ryujinx: clic derecho en el juego, Open User Save Directory."
                        + "\n• yuzu: clic derecho en el juego, Open Save Data Location."
                        + "\nAntes, guarda una copia de lo que haya ahí."
                : "Choose a folder and a new one is made there with your files system and "
                        + "system_backup. It copies what you last saved in the game.\n\n"
                        + "To use it on an emulator, move it to your PC and copy both files to the "
                        + "game's save folder:"
                        + "\n• Ryujinx: right-click the game, Open User Save Directory."
                        + "\n• yuzu: right-click the game, Open Save Data Location."
                        + "\nKeep a copy of what is there first.",
                14, CREAM, false);
        help.setPadding(0, dp(10), 0, dp(10));
        help.setLineSpacing(dp(1), 1f);
        box.addView(help);

        // Result of the export.
        status = text("", 14, GOLD, true);
        status.setGravity(Gravity.CENTER);
        box.addView(status);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(12), 0, 0);

        main = button(chinese ? "选择文件夹" : spanish ? "Elegir carpeta" : "Choose a folder", true);
        // The picker result arrives in onActivityResult under PICK.
        main.setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK));
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(dp(190), dp(46));
        left.setMargins(dp(8), 0, dp(8), 0);
        row.addView(main, left);

        Button close = button(chinese ? "关闭" : spanish ? "Cerrar" : "Close", false);
        close.setOnClickListener(v -> finish());
        // Copying the params gives Close the same 190x46 dp size and margins as the main button.
        row.addView(close, new LinearLayout.LayoutParams(left));

        box.addView(row);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(PANEL);
        // Fill viewport stretches the page to screen height so a short box is centered vertically.
        scroll.setFillViewport(true);

        // The gutters hold the box off the screen edges.
        LinearLayout page = new LinearLayout(this);
        page.setGravity(Gravity.CENTER);
        page.setPadding(dp(32), dp(10), dp(32), dp(10));
        // Screen width minus the two 32 dp gutters. Example at 1080 px and density 2.625: 1080 -
        // 168 = 912 px, which is smaller than dp(600) = 1575, so the box is 912 px wide.
        int available = getResources().getDisplayMetrics().widthPixels - dp(64);
        page.addView(box, new LinearLayout.LayoutParams(Math.min(dp(600), available), LinearLayout.LayoutParams.WRAP_CONTENT));
        scroll.addView(page);
        setContentView(scroll);

        // Nothing to export before the game has saved once.
        if (!new File(saves(this), FILES[0]).isFile()) {
            main.setEnabled(false);
            say(chinese ? "还没有已保存的存档。"
                    : spanish ? "Todavía no hay ninguna partida guardada." : "There is no saved game yet.", true);
        }
    }

    /**
     * Warnings use ALERT, everything else GOLD, so the colour tells success from failure.
     */
    private void say(String message, boolean warning) {
        status.setText(message);
        status.setTextColor(warning ? ALERT : GOLD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result leaves the screen unchanged, with the button still
        // enabled.
        if (requestCode != PICK || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;

        Uri tree = data.getData();
        // Disabled until the thread finishes, so a second tap cannot start an overlapping export;
        // both outcomes re-enable it.
        main.setEnabled(false);
        say(chinese ? "正在复制…" : spanish ? "Copiando…" : "Copying…", false);

        // SAF calls are synchronous, so the copy runs off the UI thread.
        new Thread(() -> {
            try {
                String folderName = export(tree);
                runOnUiThread(() -> {
                    main.setEnabled(true);
                    say((chinese ? "导出完成，文件夹：" : spanish ? "Listo: carpeta " : "Done: folder ")
                            + folderName, false);
                });
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "save export: " + e);
                // Read on the worker thread before posting. export's own IOExceptions carry the
                // file name or a localized reason, so that text is what the user sees.
                String message = e.getMessage();
                runOnUiThread(() -> {
                    main.setEnabled(true);
                    say((chinese ? "复制失败：" : spanish ? "No se pudo copiar: " : "Could not copy it: ")
                            + message, true);
                });
            }
        }).start();
    }

    /** Copies both save files into a fresh timestamped subfolder of {@code tree} and returns the folder name. */
    private String export(Uri tree) throws IOException {
        ContentResolver cr = getContentResolver();
        // A tree URI is not a document URI; this gives the picked folder's own document, which
        // createDocument needs as parent.
        Uri parentDoc = DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));

        // Second resolution, so exports at different seconds get different names. Locale.US keeps
        // the digits ASCII whatever the device locale.
        String folderName = "MHGU_save_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
                .format(new Date());
        Uri destDoc = DocumentsContract.createDocument(cr, parentDoc,
                DocumentsContract.Document.MIME_TYPE_DIR, folderName);
        // A null return means the provider would not create the folder.
        if (destDoc == null) throw new IOException(chinese ? "无法在所选文件夹中新建文件"
                : spanish ? "esa carpeta no admite archivos nuevos" : "that folder takes no new files");

        for (String name : FILES) {
            File src = new File(saves(this), name);
            // An absent file is skipped, so an export can hold system alone.
            if (!src.isFile()) continue;
            Uri copy = DocumentsContract.createDocument(cr, destDoc, "application/octet-stream", name);
            // Null means the file could not be created; the message names the file.
            if (copy == null) throw new IOException(name);
            long total = 0;
            try (FileInputStream in = new FileInputStream(src); OutputStream out = cr.openOutputStream(copy)) {
                if (out == null) throw new IOException(name);
                // 64 << 10 = 65,536-byte buffer.
                byte[] buf = new byte[64 << 10];
                for (int n; (n = in.read(buf)) > 0; ) { out.write(buf, 0, n); total += n; }
            }
            // Runs after try-with-resources has closed both streams. If fewer bytes were copied
            // than the source holds, the export fails with the file's name.
            if (total != src.length()) throw new IOException(name); // Incomplete copy.
        }

        Log.i(TAG, "save export: " + folderName);
        return folderName;
    }
}
