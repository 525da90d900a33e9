/*
 * Imports an exported save in two stages. On this screen the user picks a folder tree. A worker
 * thread, stage(), copies the top-level system file, and system_backup when it is there, into the
 * pending folder in app storage, and replaces any earlier pending import. After a successful stage
 * the Close button restarts the game. applyPending is called from elsewhere: it moves the pending
 * files into the save folder, keeps each file it replaces as a backup, and then removes the
 * pending folder.
 */
package com.dravalin.relink;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Imports a save that SaveExportActivity made ({@code system} and {@code system_backup} in a
 * picked folder). The files are staged in a pending folder and applied at the next start, before
 * the game reads its save.
 */
public class SaveImportActivity extends Activity {

    private static final String TAG = "MHGU";
    /**
     * The request code for the folder picker, checked in onActivityResult.
     */
    private static final int PICK = 1;

    private static final int WINE = Color.rgb(38, 18, 14), PANEL = Color.rgb(26, 12, 9),
            CREAM = Color.rgb(240, 228, 200), GOLD = Color.rgb(226, 182, 92);
    private static final int BRONZE = Color.rgb(62, 38, 22), EDGE = Color.rgb(196, 150, 70),
            ALERT = Color.rgb(255, 150, 120);

    /** The files of an exported save; FILES[0] must be there. */
    private static final String[] FILES = { "system", "system_backup" };

    /**
     * staged becomes true only after a successful stage; from then on Close restarts the game
     * instead of just closing.
     */
    private boolean spanish, chinese, staged;
    private TextView status;
    private Button main, close;

    /** The staged import, waiting for the next start. */
    private static File pending(Context ctx) {
        // Under FilesFolder.app rather than the save folder, so staged files do not mix with the
        // live save until they are applied.
        return new File(FilesFolder.app(ctx), "save_import");
    }

    /**
     * Moves a pending import into the save folder, keeping each file it replaces beside it as
     * .bak, then removes the pending folder. Nothing happens when no import is pending.
     */
    static void applyPending(Context ctx) {
        // listFiles returns null when the pending folder does not exist, and that ends the call
        // with nothing to apply.
        File pending = pending(ctx);
        File[] files = pending.listFiles();
        if (files == null) return;
        File save = SaveExportActivity.saves(ctx);
        save.mkdirs();
        try {
            for (File file : files) {
                File there = new File(save, file.getName());
                // The file being replaced is moved aside to its backup name first, so the incoming
                // file can take its place.
                if (there.exists()) Files.move(there.toPath(), FilesFolderActivity.backupOf(there).toPath());
                Files.move(file.toPath(), there.toPath());
            }
            // The pending folder is removed only after every file has moved. On an I/O failure the
            // error is logged and the folder stays with the files not yet moved.
            pending.delete();
            Log.i(TAG, "save import: applied");
        } catch (IOException e) {
            Log.e(TAG, "save import: " + e);
        }
    }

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

    private String tr(String en, String es, String zh) {
        // chinese wins over spanish; with neither set, the text is English.
        return chinese ? zh : spanish ? es : en;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int lang = RecompLanguage.from(this);
        // Language index 1 means Spanish and 2 Chinese; any other value leaves both false, so the
        // text is English.
        spanish = lang == 1;
        chinese = lang == 2;

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(14), dp(24), dp(16));
        box.setBackground(plate(WINE));

        TextView title = text(tr("IMPORT A SAVE", "IMPORTAR PARTIDA", "导入存档"), 20, GOLD, true);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        TextView help = text(tr(
                "Choose a folder that the save export made (MHGU_save_...), or one with your files "
                        + "system and system_backup. They replace your save when the game starts again; "
                        + "the files they replace are kept beside them as .bak.",
                "Elige una carpeta hecha al exportar la partida (MHGU_save_...), o una con tus archivos "
                        + "system y system_backup. Reemplazan tu partida cuando el juego vuelva a empezar; "
                        + "los archivos reemplazados se conservan al lado como .bak.",
                "选择导出存档时生成的文件夹（MHGU_save_...），或包含 system 和 system_backup 文件的文件夹。"
                        + "游戏下次启动时它们会替换你的存档；被替换的文件会以 .bak 保留在旁边。"),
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

        main = button(tr("Choose a folder", "Elegir carpeta", "选择文件夹"), true);
        main.setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK));
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(dp(190), dp(46));
        left.setMargins(dp(8), 0, dp(8), 0);
        row.addView(main, left);

        close = button(tr("Close", "Cerrar", "关闭"), false);
        // Once a save is staged, Close restarts the game so the import applies at the next start.
        close.setOnClickListener(v -> { if (staged) restart(); else finish(); });
        row.addView(close, new LinearLayout.LayoutParams(left));

        box.addView(row);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(PANEL);
        scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setGravity(Gravity.CENTER);
        page.setPadding(dp(32), dp(10), dp(32), dp(10));
        int available = getResources().getDisplayMetrics().widthPixels - dp(64);
        page.addView(box, new LinearLayout.LayoutParams(Math.min(dp(600), available), LinearLayout.LayoutParams.WRAP_CONTENT));
        scroll.addView(page);
        setContentView(scroll);
    }

    private void say(String message, boolean warning) {
        status.setText(message);
        status.setTextColor(warning ? ALERT : GOLD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;

        Uri tree = data.getData();
        // The pick button stays disabled while the worker copies, so a second stage cannot overlap
        // this one.
        main.setEnabled(false);
        say(tr("Copying…", "Copiando…", "正在复制…"), false);
        new Thread(() -> {
            String message;
            boolean ok = false;
            try {
                // false means the folder has no system file; exceptions go to the catch and show
                // their message instead.
                ok = stage(tree);
                message = ok ? tr("Ready: the save applies when the game starts again.",
                        "Listo: la partida se aplica cuando el juego vuelva a empezar.",
                        "完成：游戏下次启动时应用该存档。")
                        : tr("That folder has no file system: choose the folder that the export made.",
                        "Esa carpeta no tiene el archivo system: elige la carpeta que hizo la exportación.",
                        "该文件夹中没有 system 文件：请选择导出时生成的文件夹。");
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "save import: " + e);
                message = tr("Could not copy it: ", "No se pudo copiar: ", "复制失败：") + e.getMessage();
            }
            // ok and message are assigned more than once, so they are copied into effectively
            // final locals for the UI lambda.
            boolean done = ok;
            String said = message;
            runOnUiThread(() -> {
                main.setEnabled(true);
                // A failure, whether a missing file or an exception, is shown in the alert colour.
                say(said, !done);
                if (done) {
                    staged = true;
                    close.setText(tr("Restart the game", "Reiniciar el juego", "重启游戏"));
                }
            });
        }).start();
    }

    /** Copies system and system_backup from the picked tree into the pending folder; false without system. */
    private boolean stage(Uri tree) throws IOException {
        ContentResolver cr = getContentResolver();
        Uri[] found = new Uri[FILES.length];
        // Only the direct children of the picked folder are listed, so files in subfolders are not
        // found.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        try (Cursor c = cr.query(children, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null)) {
            while (c != null && c.moveToNext()) {
                for (int i = 0; i < FILES.length; i++) {
                    // Names are compared exactly, case included: "System" does not match "system".
                    if (FILES[i].equals(c.getString(1)))
                        found[i] = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
                }
            }
        }
        // Without system nothing is staged and any earlier pending import is kept; a missing
        // system_backup alone is fine.
        if (found[0] == null) return false;

        File pending = pending(this);
        // Any earlier pending import is removed first, so files from two different saves are never
        // staged together.
        DriverActivity.delete(pending);
        // The folder was just deleted, so mkdirs returning false means it could not be created;
        // the folder name becomes the error message.
        if (!pending.mkdirs()) throw new IOException(pending.getName());
        // One 64 KiB buffer is shared by both file copies.
        byte[] buf = new byte[64 << 10];
        try {
            for (int i = 0; i < FILES.length; i++) {
                if (found[i] == null) continue;
                try (InputStream in = cr.openInputStream(found[i])) {
                    if (in == null) throw new IOException(FILES[i]);
                    FilesFolderActivity.copy(in, new File(pending, FILES[i]), buf);
                }
            }
        } catch (IOException e) {
            // On a failed copy the whole pending folder goes, so a half-copied import is never
            // applied.
            DriverActivity.delete(pending); // nothing half-copied is applied
            throw e;
        }
        return true;
    }

    private void restart() {
        // PhoenixActivity starts in a new task with this process's id as an extra, and
        // finishAffinity then closes this task's activities.
        Intent intent = new Intent(this, PhoenixActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid());
        startActivity(intent);
        finishAffinity();
    }
}
