package com.dravalin.relink;

import android.app.Activity;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/** Idioma en el que se mostraría el juego: se lee de {@code Language=} en {@code mhgurecomp.ini}. */
final class RecompLanguage {

    private RecompLanguage() {}

    /**
     * 0 inglés, 1 español, 2 chino simplificado. Usa primero el idioma que llega en el
     * intent; si falta, cae al valor de {@code Language=} en {@code mhgurecomp.ini};
     * y si éste no sirve, al idioma del sistema.
     */
    static int from(Activity activity) {
        Intent intent = activity.getIntent();
        // Only 0, 1 and 2 count; any other value falls through to the ini file.
        int fromIntent = intent.getIntExtra(GameActivity.EXTRA_LANGUAGE, -1);
        if (fromIntent >= 0 && fromIntent <= 2) {
            return fromIntent;
        }

        File home = FilesFolder.get(activity);
        int fromIni = -1;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(home, "mhgurecomp.ini")), "UTF-8"))) {
            String line;
            // Every Language= line is read, so the last one with a known value wins; unknown
            // values keep the earlier result.
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(";") || line.startsWith("#") || line.startsWith("[")) {
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                if (!"Language".equalsIgnoreCase(line.substring(0, eq).trim())) {
                    continue;
                }
                // A trailing ; or # comment is cut off, then whitespace, _ and - are dropped, so
                // "zh-Hans" and "ZH_CN" both match.
                String raw = line.substring(eq + 1).split("[;#]", 2)[0];
                String norm = raw.replaceAll("[\\s_-]", "").toLowerCase(Locale.ROOT);
                if ("english".equals(norm) || "en".equals(norm)) {
                    fromIni = 0;
                } else if ("spanish".equals(norm) || "es".equals(norm)) {
                    fromIni = 1;
                } else if ("simplifiedchinese".equals(norm) || "chinese".equals(norm)
                        || "zhcn".equals(norm) || "zhhans".equals(norm) || "zh".equals(norm)) {
                    fromIni = 2;
                }
            }
        } catch (Exception ignored) {
            // Sin mhgurecomp.ini legible: se usa el idioma del sistema.
            fromIni = -1;
        }
        // A read error discards any value already found, because the catch resets fromIni to -1.
        if (fromIni >= 0) {
            return fromIni;
        }

        // System fallback: es gives 1, zh gives 2, anything else gives 0 (English).
        String sys = Locale.getDefault().getLanguage();
        if ("es".equals(sys)) return 1;
        if ("zh".equals(sys)) return 2;
        return 0;
    }
}
