/*
 * Shows one bundled asset text, licenses.txt, or changelog.txt when the CHANGELOG extra is true,
 * in a scrolling panel under a title with a Close button. The whole asset is read into memory and
 * shown as UTF-8, and an alert line takes its place when the asset cannot be opened.
 */
package com.dravalin.relink;

import android.app.Activity;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The licences of what the app bundles, or with the CHANGELOG extra the changelog: a text from the
 * assets in a scrolling panel.
 */
public class LicensesActivity extends Activity {

    private static final int WINE = Color.rgb(38, 18, 14), PANEL = Color.rgb(26, 12, 9),
            CREAM = Color.rgb(240, 228, 200), GOLD = Color.rgb(226, 182, 92);
    private static final int BRONZE = Color.rgb(62, 38, 22), EDGE = Color.rgb(196, 150, 70),
            ALERT = Color.rgb(255, 150, 120);

    /**
     * The language index for tr: 1 Spanish, 2 Chinese, anything else English.
     */
    private int language;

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

    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(CREAM);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setBackground(plate(BRONZE));
        return button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = RecompLanguage.from(this);
        // The extra defaults to false, so the screen shows the licences unless the caller asks for
        // the changelog.
        boolean changelog = getIntent().getBooleanExtra("com.dravalin.relink.CHANGELOG", false);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(14), dp(24), dp(16));
        box.setBackgroundColor(WINE);

        TextView title = text(changelog ? tr("CHANGELOG", "NOVEDADES", "更新日志")
                : tr("LICENCES", "LICENCIAS", "许可证"), 20, GOLD, true);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        String name = changelog ? "changelog.txt" : "licenses.txt";
        TextView body;
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // All bytes are gathered before decoding, so a UTF-8 character split across two 8 KiB
            // reads still decodes whole.
            for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
            body = text(all.toString("UTF-8"), 13, CREAM, false);
        } catch (IOException e) {
            // An asset that cannot be opened or read leaves its file name in a bold alert line
            // instead of the text.
            body = text(tr("The text is missing from the app: ", "Falta el texto en la app: ",
                    "应用中缺少该文本：") + name, 14, ALERT, true);
        }
        body.setPadding(dp(12), dp(10), dp(12), dp(10));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(plate(PANEL));
        scroll.addView(body);
        // A height of 0 with weight 1 lets the scroll panel fill whatever height the title and
        // Close button leave.
        box.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button close = button(tr("Close", "Cerrar", "关闭"));
        close.setOnClickListener(v -> finish());
        // A fixed 190 × 46 dp button, centred under the panel with a 12 dp gap above it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(190), dp(46));
        params.gravity = Gravity.CENTER;
        params.setMargins(0, dp(12), 0, 0);
        box.addView(close, params);
        setContentView(box);
    }
}
