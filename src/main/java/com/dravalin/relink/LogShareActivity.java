/*
 * Lets the user send the game's log text through the system share chooser. onCreate picks the
 * file: crash-log.txt when the crash extra is set and that file exists, otherwise log.txt. It
 * builds the panel with the full path and disables Share when the chosen file is missing. share()
 * reads at most the last MAX_BYTES of that file on the UI thread and puts them into an ACTION_SEND
 * intent as plain text.
 */
package com.dravalin.relink;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Shares the game's log.txt as text; with the "crash" extra, after the game closed unexpectedly,
 * its crash-log.txt (or log.txt where there is none).
 */
public class LogShareActivity extends Activity {

    /** A Binder transaction holds little more, so a longer log is cut to its end. */
    private static final int MAX_BYTES = 256 * 1024;

    /**
     * Colours shared by the panel, the text and the alert status line.
     */
    private static final int WINE = Color.rgb(38, 18, 14), PANEL = Color.rgb(26, 12, 9),
            CREAM = Color.rgb(240, 228, 200), GOLD = Color.rgb(226, 182, 92);
    private static final int BRONZE = Color.rgb(62, 38, 22), EDGE = Color.rgb(196, 150, 70),
            ALERT = Color.rgb(255, 150, 120);

    private int language;
    private TextView status;
    /**
     * Chosen once in onCreate and read again by share() on each tap, so a file that grows
     * meanwhile is shared at its new length.
     */
    private File log;

    private String tr(String en, String es, String zh) {
        return language == 2 ? zh : language == 1 ? es : en;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = RecompLanguage.from(this);
        boolean crash = getIntent().getBooleanExtra("crash", false);
        File home = FilesFolder.get(this);
        log = new File(home, "crash-log.txt");
        // log.txt is used when the crash extra is missing or false, and also when no crash-log.txt
        // exists.
        if (!crash || !log.isFile()) log = new File(home, "log.txt");

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(14), dp(24), dp(16));
        box.setBackground(plate(WINE));

        TextView title = text(crash ? tr("THE GAME CLOSED", "EL JUEGO SE CERRÓ", "游戏已关闭")
                : tr("SHARE THE LOG", "COMPARTIR EL REGISTRO", "分享日志"), 20, GOLD, true);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        TextView help = text((crash ? tr("The game closed unexpectedly. ", "El juego se cerró de forma inesperada. ",
                "游戏意外关闭。") : "")
                + tr("Share shows where to send this file, to report a problem: ",
                        "Compartir muestra a dónde enviar este archivo, para informar de un problema: ",
                        "点击“分享”选择发送此文件的方式，以报告问题：") + log, 14, CREAM, false);
        help.setPadding(0, dp(10), 0, dp(10));
        box.addView(help);

        status = text("", 14, ALERT, true);
        status.setGravity(Gravity.CENTER);
        box.addView(status);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(12), 0, 0);
        Button share = button(tr("Share", "Compartir", "分享"), true);
        share.setOnClickListener(v -> share());
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(dp(190), dp(46));
        left.setMargins(dp(8), 0, dp(8), 0);
        row.addView(share, left);
        Button close = button(tr("Close", "Cerrar", "关闭"), false);
        close.setOnClickListener(v -> finish());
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

        // The button is disabled here, after the layout is built, when neither file exists yet.
        if (!log.isFile()) {
            share.setEnabled(false);
            status.setText(tr("There is no log yet: it is written while the game runs.",
                    "Todavía no hay registro: se escribe mientras el juego corre.",
                    "还没有日志：游戏运行时才会写入。"));
        }
    }

    /** Sends the log's text (its last 256 KiB) through the system's chooser. */
    private void share() {
        String body;
        // Only the end of the file is read: the array holds min(size, 262,144) bytes and reading
        // starts that far before the end. For example, 300,000 bytes seek to 37,856, and a 10,000
        // byte log seeks to 0 and is read whole.
        try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
            long size = in.length();
            byte[] bytes = new byte[(int) Math.min(size, MAX_BYTES)];
            in.seek(size - bytes.length);
            in.readFully(bytes);
            // A multi-byte character cut at the start of the tail decodes as a replacement
            // character, because this String constructor replaces malformed input.
            body = new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            status.setText(tr("Could not read it: ", "No se pudo leer: ", "无法读取：") + e.getMessage());
            return;
        }
        // The file name goes as the subject and the text as the body, so a receiving app gets text
        // instead of an attachment.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, log.getName())
                .putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(send, tr("Share the log", "Compartir el registro", "分享日志")));
    }
}
