/*
 * Finds and checks the folder that holds a game copy's exefs and romfs, then launches
 * GameActivity; with EXTRA_PICK_FOLDER it only picks a folder and returns its path to the caller.
 * onCreate may first ask about the files folder (showFilesStartup). Then begin() either starts the
 * game at once or builds the screen. From the button, choose() gets storage access and openBrowser
 * shows an in-app folder dialog; the system tree picker is a second route, and pathOf turns its
 * URI into a File. verify() runs problem() and keepLib() on a worker thread, and accept() saves
 * the path. The fields pick, status and browser are shared by these steps and set by whichever
 * build method ran.
 */
package com.dravalin.relink;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The start-up screen for choosing the folder that holds exefs and romfs;
 *  with EXTRA_PICK_FOLDER, only a folder picker that hands the chosen path back. */
public class GameFolderActivity extends Activity {
	
	/** Intent extras */
	static final String EXTRA_CHANGE = "change";
	/**
	 * When true, onCreate skips the start-up prompt and the game screen and shows only
	 * buildPickFolder's panel, and verify returns the folder without checking it.
	 */
	static final String EXTRA_PICK_FOLDER = "pick_folder";

	/** Request codes */
	private static final int PICK = 1;
	/**
	 * Used for requestPermissions below API 30; onRequestPermissionsResult opens the browser when
	 * access is then held.
	 */
	private static final int READ = 2;
	/**
	 * Result of FilesFolderActivity started by pickFilesFolder; onActivityResult either goes on to
	 * begin() or shows the prompt again.
	 */
	private static final int FILES_PICK = 3;
	/**
	 * Copied from the intent in onCreate; verify and choose read it to choose between returning
	 * the path and checking a game folder.
	 */
	private boolean pickFolder;
	
	/** Fewer files than this in romfs means an incomplete copy. */
	private static final int MIN_FILES = 35_000;

	///  Colours
	private static final int WINE   = 0xFF26120E;
	private static final int PANEL  = 0xFF1A0C09;
	private static final int CREAM  = 0xFFF0E4C8;
	private static final int GOLD   = 0xFFE2B65C;
	private static final int BRONZE = 0xFF3E2616;
	private static final int EDGE   = 0xFFC49646;
	/**
	 * Colour for error text in status; GOLD is used for progress and success.
	 */
	private static final int ALERT  = 0xFFFF9678;

	/** Build id of the 1.4.0 exefs/main, at offset 0x40 of its NSO header */
	private static final byte[] BUILD_ID = new byte[] {
		-5, 8, -15, -46, 15, -47, 32, 79};

	/**
	 * When true, begin never auto-starts, the Exit button reads Cancel, and accept stays on the
	 * screen instead of launching.
	 */
	private boolean change;   // open over an existing choice
	/**
	 * Keeps the files-folder prompt to one showing from onCreate; a newly created activity starts
	 * with it false again.
	 */
	private boolean startupChecked;
	/**
	 * Picks by language index: 2 gives zh, 1 gives es, any other value gives en, so before
	 * onCreate sets language it yields English.
	 */
	private String tr(String en, String es, String zh) {
		return language == 2 ? zh
				: language == 1 ? es : en;
	}

	/**
	 * Set once in onCreate and passed on to FilesFolderActivity as GameActivity.EXTRA_LANGUAGE.
	 */
	private int language;
	/**
	 * Null until build or buildPickFolder runs, which is why refreshButton checks it; verify
	 * disables it while a check runs.
	 */
	private Button pick;      // the button that opens the selector
	/**
	 * The message line of whichever panel was built; begin, choose, verify, accept and
	 * onActivityResult all write to it, so a panel must exist before they report.
	 */
	private TextView status;
	/**
	 * Set only on API 30+ when choose() sends the user to Settings; onResume clears it and opens
	 * the browser once access is seen.
	 */
	private boolean waitingAccess; // send the user to grant the permission
	/**
	 * The open folder dialog; openBrowser dismisses the previous one before building the next, so
	 * only one is shown.
	 */
	private Dialog browser;

	/**
	 * Falls back to internal storage when getExternalFilesDir returns null, so the marker files
	 * and the default data folder still have a place.
	 */
	private File home() {
		File dir = getExternalFilesDir(null);
		return dir != null ? dir : getFilesDir();
	}

	/**
	 * Holds the accepted game folder's absolute path as UTF-8 text, written by accept and read by
	 * saved.
	 */
	private File savedFile() { return new File(home(), "game_folder.txt"); }
	/**
	 * Only its existence is read here: begin then rechecks the folder instead of auto-starting,
	 * and accept deletes it.
	 */
	private File rejectedFile() { return new File(home(), "game_folder_bad.txt"); }
	/**
	 * Lives in internal storage, not under home(); keepLib copies the lib here.
	 */
	private File ownLib() { return new File(getFilesDir(), "game/libmhgugame.so"); }
	/**
	 * begin needs this copy before it starts the game without showing the screen.
	 */
	private boolean haveLib() { return ownLib().exists(); }

	/** The lib id this app build wants, from the assets' gamelib_id.txt */
	private String wantedId() {
		// Reads at most 64 bytes in one read call and trims them; a missing asset or any error
		// gives an empty string.
		try (InputStream in = getAssets().open("gamelib_id.txt")) {
			byte[] b = new byte[64];
			int n = in.read(b);
			return n > 0 ? new String(b, 0, n, "UTF-8").trim() : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reads up to 4096 bytes in one read; an empty or missing file, or any error, gives null,
	 * which begin treats as no choice yet.
	 */
	private File saved() {
		try (FileInputStream in = new FileInputStream(savedFile())) {
			byte[] b = new byte[4096];
			int n = in.read(b);
			String s = n > 0 ? new String(b, 0, n, "UTF-8").trim() : "";
			return s.isEmpty() ? null : new File(s);
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether the folder still holds a readable exefs/main and romfs */
	private static boolean looksRight(File dir) {
		// Used only on begin's auto-start path; much lighter than problem(), it checks neither the
		// build id, the file count nor the lib.
		return dir != null
				&& new File(dir, "exefs/main").canRead()
				&& new File(dir, "romfs").isDirectory();
	}

	/**
	 * Order matters: language is set before any tr call, and pick-folder mode returns before the
	 * start-up prompt, so a caller using it as a picker never sees that prompt.
	 */
	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		declareGame();
		language = RecompLanguage.from(this);

		change = getIntent().getBooleanExtra(EXTRA_CHANGE, false);
		pickFolder = getIntent().getBooleanExtra(EXTRA_PICK_FOLDER, false);
		if (pickFolder) {
			buildPickFolder();
			return;
		}
		// Before the game-folder screen, ask about the files folder once per start.
		if (!change && !startupChecked) {
			startupChecked = true;
			// When a dialog was shown, begin() runs later from its buttons or from
			// onActivityResult instead of here.
			if (showFilesStartup()) return;
		}
		begin();
	}

	/** Starts the game straight away when a good folder and the lib are there; otherwise shows the screen */
	private void begin() {
		// The rejection marker forces the screen and an immediate full recheck, even when the
		// folder looks right.
		boolean bad = rejectedFile().exists();
		File chosen = saved();
		// Used as the game folder only when no path was ever saved.
		File here = new File(home(), "data"); // the app's own data folder
		// Auto-start needs all of: not in change mode, no marker, the lib copy, and a saved folder
		// that looks right or, with nothing saved, a data folder that does. A saved folder that
		// fails does not fall back to data.
		if (!change && !bad && haveLib()
				&& (looksRight(chosen) || (chosen == null && looksRight(here)))) {
			startGame();
			return;
		}

		build();
		// With the marker, verify reruns the full check on the saved folder, or on data when
		// nothing is saved, and shows its result.
		if (bad) {
			verify(chosen != null ? chosen : here);
		} else if (chosen != null && !change) {
			// The saved folder failed looksRight: with access held the message says the folder is
			// gone, otherwise it says the permission was lost.
			status.setTextColor(ALERT);
			status.setText(hasAccess()
					? tr("The folder " + chosen + " is gone. Choose where it is now.",
						"Ya no se encuentra la carpeta " + chosen + ". Elige dónde está ahora.",
						"找不到文件夹 " + chosen + "。请选择它现在的位置。")
					: tr("The game lost its permission to read the folder. Please give it again.",
						"El juego perdió el permiso para leer la carpeta. Vuelve a darlo.",
						"游戏已失去读取文件夹的权限，请重新授权。"));
		}
	}

	/** Asks about the files folder when it has a problem, or when none was chosen or declined yet.
	 *  Returns true if it showed a prompt. */
	private boolean showFilesStartup() {
		// A non-null text from FilesFolder.problem becomes the dialog's message and takes
		// precedence over the first-run question.
		String bad = FilesFolder.problem(this);
		if (bad != null) {
			// Not cancelable, so a button must decide: choose again (result via FILES_PICK), mark
			// the question asked and go on with the app's folder, or close the whole task.
			new AlertDialog.Builder(this)
					.setTitle(tr("Files folder", "Carpeta de archivos", "文件文件夹"))
					.setMessage(bad + "\n\n" + tr(
							"Choose it again (Android asks for \"All files access\" again if it's off), or use the app's own folder this time: your files in the chosen folder are then not used until you choose it again. (If it's gone for good, the settings' Menu Options tab can forget it.)",
							"Elígela otra vez (Android vuelve a pedir \"Acceso a todos los archivos\" si está desactivado), o usa la carpeta propia de la app esta vez: tus archivos de la carpeta elegida no se usarán hasta que la elijas de nuevo. (Si desapareció del todo, la pestaña Opciones del menú puede olvidarla.)",
							"请重新选择它（如果权限已关闭，Android 会再次请求“所有文件访问权限”），或本次使用应用自己的文件夹：在你再次选择它之前，所选文件夹中的文件不会被使用。（如果它已永久消失，可在设置中忘记它。）"))
					.setCancelable(false)
					.setPositiveButton(tr("Choose it again", "Elegirla otra vez", "重新选择"),
						(d, w) -> pickFilesFolder())
					.setNeutralButton(tr("Use the app's folder", "Usar la carpeta de la app", "使用应用文件夹"),
						(d, w) -> { FilesFolder.asked(this, true); begin(); })
					.setNegativeButton(tr("Quit", "Salir", "退出"),
						(d, w) -> finishAffinity())
					.show();
			return true;
		}
		// No first-run question when a files folder is already chosen, the user already declined,
		// or the API level is below 30.
		if (!FilesFolder.chosenPath(this).isEmpty() || FilesFolder.asked(this) || Build.VERSION.SDK_INT < 30)
			return false;
		// An mhgurecomp.ini already in the current files folder selects the wording that offers to
		// copy kept files, instead of asking where to keep new ones.
		boolean kept = new File(FilesFolder.get(this), "mhgurecomp.ini").isFile();
		// Either button leads back to begin(), directly or through onActivityResult.
		new AlertDialog.Builder(this)
				.setTitle(tr("Files folder", "Carpeta de archivos", "文件文件夹"))
				.setMessage((kept
						? tr("The app keeps its files (settings, save, mods, cheats, screenshots, log.txt) in its own folder, in Android/data, which this device's file managers can't open. It can copy them into a folder you choose and keep them there instead.",
							"La app guarda sus archivos (ajustes, partida, mods, trucos, capturas, log.txt) en su carpeta propia, en Android/data, que los gestores de archivos del dispositivo no pueden abrir. Puede copiarlos a una carpeta que elijas y guardarlos allí.",
							"应用把自己的文件（设置、存档、模组、金手指、截图、log.txt）保存在 Android/data 中，本设备的文件管理器无法打开。应用可以把它们复制到你选择的文件夹中并在那里保存。")
						: tr("Where should the app keep its files (settings, save, mods, cheats, screenshots, log.txt)? Its own folder is in Android/data, which this device's file managers can't open.",
							"¿Dónde debe guardar la app sus archivos (ajustes, partida, mods, trucos, capturas, log.txt)? Su carpeta propia está en Android/data, que los gestores de archivos del dispositivo no pueden abrir.",
							"应用应该把文件（设置、存档、模组、金手指、截图、log.txt）保存在哪里？它自己的文件夹位于 Android/data，本设备的文件管理器无法打开。"))
					+ " "
					+ tr("In a folder you choose (a new MHGU folder in the device's storage, say) you can open them, back them up and put mods in them yourself.",
						"En una carpeta que elijas (por ejemplo una carpeta MHGU nueva en el almacenamiento) puedes abrirlos, hacer copias y poner mods tú mismo.",
						"在你选择的文件夹中（例如设备存储中的新 MHGU 文件夹），你可以自行打开、备份它们并放入模组。")
					+ (kept ? ""
						: (" " + tr("If you chose one before reinstalling the app, choose it again: what's in it is used.",
							"Si elegiste una antes de reinstalar la app, elígela otra vez: se usa lo que hay en ella.",
							"如果重装前选过一个，请再次选择它：其中的内容会被使用。")))
					+ "\n\n" + tr("You can change this later in the settings' Menu Options tab.",
						"Puedes cambiarlo después en la pestaña Opciones del menú.",
						"之后可在设置的“菜单选项”中更改。"))
				.setCancelable(false)
				.setPositiveButton(tr("Choose a folder", "Elegir una carpeta", "选择文件夹"),
					(d, w) -> pickFilesFolder())
				.setNegativeButton(tr("The app's own folder", "La carpeta de la app", "应用自己的文件夹"),
					(d, w) -> { FilesFolder.asked(this, true); begin(); })
				.show();
		return true;
	}

	/** Runs the files-folder picker; the result lands in onActivityResult (FILES_PICK) */
	private void pickFilesFolder() {
		// Only the result code comes back into use in onActivityResult, not the returned data.
		Intent i = new Intent(this, FilesFolderActivity.class);
		i.putExtra(FilesFolderActivity.EXTRA_MODE, FilesFolderActivity.MODE_CHOOSE);
		i.putExtra(FilesFolderActivity.EXTRA_RETURN, true);
		i.putExtra(GameActivity.EXTRA_LANGUAGE, language);
		startActivityForResult(i, FILES_PICK);
	}

	/** The folder picker alone: the chosen path goes back to the caller as the result. */
	private void buildPickFolder() {
		// The screen stays on while this activity shows; build sets the same flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		panel.setPadding(dp(24), dp(16), dp(24), dp(16));
		panel.setBackgroundColor(WINE);

		panel.addView(text(tr("FILES FOLDER", "CARPETA DE ARCHIVOS", "文件文件夹"), 20, GOLD, true));
		TextView intro = text(tr("Choose the folder for the app's files (settings, save, mods, cheats, screenshots, log.txt). The app copies its files there; the game files are not copied.",
				"Elige la carpeta para los archivos de la app (ajustes, partida, mods, trucos, capturas, log.txt). La app copia allí sus archivos; los del juego no se copian.",
				"选择应用文件（设置、存档、模组、金手指、截图、log.txt）的文件夹。应用会把文件复制到那里；游戏文件不会被复制。"), 14, CREAM, false);
		intro.setGravity(Gravity.CENTER);
		intro.setPadding(0, dp(10), 0, dp(10));
		panel.addView(intro);
		// status and pick are built here too, so choose, verify and refreshButton work unchanged
		// in this mode.
		status = text("", 14, GOLD, false);
		status.setGravity(Gravity.CENTER);
		status.setPadding(0, dp(6), 0, dp(6));
		panel.addView(status);

		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER);
		// The label is filled in by refreshButton at the end, once access is known.
		pick = button("", true);
		pick.setOnClickListener(v -> choose());
		row.addView(pick, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, dp(46)));
		Button cancel = button(tr("Cancel", "Cancelar", "取消"), false);
		// Finishing without setResult gives the caller RESULT_CANCELED.
		cancel.setOnClickListener(v -> finish());
		LinearLayout.LayoutParams cp =
				new LinearLayout.LayoutParams(dp(120), dp(46));
		cp.setMargins(dp(8), 0, 0, 0);
		row.addView(cancel, cp);
		panel.addView(row);

		setContentView(panel);
		pick.requestFocus();
		refreshButton();
	}

	/**
	 * Returns the absolute path under FilesFolderActivity.EXTRA_PATH with RESULT_OK and closes.
	 */
	private void acceptPickedFolder(File dir) {
		setResult(RESULT_OK, new Intent().putExtra(FilesFolderActivity.EXTRA_PATH, dir.getAbsolutePath()));
		finish();
	}

	/** Tells the system this app is a game; a failure is only logged. */
	private void declareGame() {
		// Any RuntimeException from the hint is caught and logged, so start-up goes on.
		try {
			PackageManager pm = getPackageManager();
			pm.setApplicationCategoryHint(getPackageName(), ApplicationInfo.CATEGORY_GAME);
			Log.i("MHGU", "category hint: game");
		} catch (RuntimeException e) {
			Log.i("MHGU", "category hint: " + e.getMessage());
		}
	}

	/**
	 * No transition animation is played, and finish removes this screen from the back stack.
	 */
	private void startGame() {
		startActivity(new Intent(this, GameActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Converts dp to pixels and truncates: at density 2.0, dp(14) gives 28.
	 */
	private int dp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Size is in sp, so it follows the user's font scale.
	 */
	private TextView text(String s, int sp, int color, boolean bold) {
		TextView t = new TextView(this);
		t.setText(s);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		t.setTextColor(color);
		if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
		return t;
	}

	/**
	 * Background for every panel and button: the fill, a 2dp EDGE stroke and corners of the given
	 * radius in dp.
	 */
	private GradientDrawable plate(int fill, int radius) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(fill);
		d.setStroke(dp(2), EDGE);
		d.setCornerRadius(dp(radius));
		return d;
	}

	/**
	 * Primary buttons get bold GOLD text and others CREAM; all share the bronze plate and side
	 * padding.
	 */
	private Button button(String label, boolean primary) {
		Button b = new Button(this);
		b.setText(label);
		b.setAllCaps(false);
		b.setTextColor(primary ? GOLD : CREAM);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		if (primary) b.setTypeface(Typeface.DEFAULT_BOLD);
		b.setBackground(plate(BRONZE, 6));
		b.setPadding(dp(18), 0, dp(18), 0);
		return b;
	}

	/** The expected folder layout, with the folder names in gold. */
	private CharSequence tree() {
		// The box-drawing lines only line up in the monospace typeface that build sets on the
		// view.
		String[] lines = {tr("Your folder", "Tu carpeta", "游戏文件夹"), "├─ exefs", "│    main",
				"│    main.npdm", "│    rtld, sdk, subsdk0", "└─ romfs",
				"     nativeNX", tr("     ... 35,500 files", "     ... 35.500 archivos", "     ... 约 35,500 个文件")};
		SpannableStringBuilder out = new SpannableStringBuilder();
		for (int i = 0; i < lines.length; i++) {
			int start = out.length();
			// No newline after the last line, so no blank line follows the tree.
			out.append(lines[i]).append(i + 1 < lines.length ? "\n" : "");
			// Indices 0, 1 and 5 are the title, exefs and romfs lines; if lines are added or
			// moved, these indices must move too.
			boolean key = i == 0 || i == 1 || i == 5;
			// Each span covers one line and its newline, from start to the new end.
			out.setSpan(new ForegroundColorSpan(key ? GOLD : CREAM),
					start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return out;
	}

	private void build() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		int pad = dp(14);

		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);
		// Sides get twice the vertical padding: 28dp sides and 14dp top and bottom when pad is
		// dp(14).
		col.setPadding(pad * 2, pad, pad * 2, pad);

		TextView title = text(tr("GAME FILES", "ARCHIVOS DEL JUEGO", "游戏文件"), 20, GOLD, true);
			title.setGravity(Gravity.CENTER);
		col.addView(title);
		TextView intro = text(tr("Choose the folder that holds your copy of the game. It is read from there: nothing is copied.",
				"Elige la carpeta donde tienes tu copia del juego. Se lee desde ahí: no se copia nada.",
				"请选择存放游戏副本的文件夹，游戏将直接读取其中的文件，无需复制。"), 14, CREAM, false);
			intro.setGravity(Gravity.CENTER);
			intro.setPadding(0, dp(4), 0, dp(10));
			col.addView(intro);

		// The tree on the left; the requirements on the right.
			LinearLayout columns = new LinearLayout(this);
			// Both children get zero width and weight 1, so they split the row evenly.
			columns.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout treeBox = new LinearLayout(this);
			treeBox.setOrientation(LinearLayout.VERTICAL);
			treeBox.setBackground(plate(PANEL, 6));
			treeBox.setPadding(pad, dp(10), pad, dp(10));
			treeBox.addView(text(tr("THE FOLDER MUST LOOK LIKE THIS", "LA CARPETA DEBE TENER ESTO", "文件夹应包含以下内容"),
							13, GOLD, true));
			TextView treeView = new TextView(this);
			treeView.setText(tree());
			treeView.setTypeface(Typeface.MONOSPACE);
			treeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			treeView.setPadding(0, dp(6), 0, 0);
			treeBox.addView(treeView);
			columns.addView(treeBox, new LinearLayout.LayoutParams(
							0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			LinearLayout rightCol = new LinearLayout(this);
			rightCol.setOrientation(LinearLayout.VERTICAL);
			rightCol.setPadding(dp(18), 0, 0, 0);
			rightCol.addView(text(tr("WHAT EACH ONE MUST BE", "QUÉ TIENE QUE SER CADA UNA", "文件要求"),
							13, GOLD, true));
			TextView requirements = text(tr("• exefs: the one from the 1.4.0 update.\n• romfs: the base game's, with the 1.4.0 update already applied over it.\n• Also provide compatible libmhgugame.so and libmhgugame.id files in that folder.\n• Keep exefs and romfs in the same folder, about 12 GB. Choose that folder.",
							"• exefs: el de la actualización 1.4.0.\n• romfs: el del juego base, con la actualización 1.4.0 ya aplicada encima.\n• Incluye también libmhgugame.so y libmhgugame.id compatibles en esa carpeta.\n• exefs y romfs juntos en la misma carpeta, unos 12 GB. Elige esa carpeta.",
							"• exefs：使用 1.4.0 更新中的文件。\n• romfs：使用已合并 1.4.0 更新的游戏本体文件。\n• 同一文件夹还需放入与此应用版本匹配的 libmhgugame.so 和 libmhgugame.id。\n• 将 exefs 和 romfs 放在同一文件夹内，约 12 GB，然后选择该文件夹。"), 14, CREAM, false);
			requirements.setPadding(0, dp(6), 0, 0);
			requirements.setLineSpacing(dp(2), 1f);
			rightCol.addView(requirements);
			columns.addView(rightCol, new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			col.addView(columns);

			// Only the explanatory content scrolls; the status line and the buttons below stay
			// fixed.
			ScrollView scroll = new ScrollView(this);
			scroll.addView(col);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundColor(WINE);
			// Height 0 with weight 1 lets the scroll view take what is left after status and the
			// button row.
			root.addView(scroll, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

			status = text("", 14, GOLD, false);
			status.setGravity(Gravity.CENTER);
			status.setPadding(pad * 2, dp(6), pad * 2, dp(6));
			root.addView(status);

			LinearLayout row = new LinearLayout(this);
			row.setGravity(Gravity.CENTER);
			pick = button("", true);
			pick.setOnClickListener(v -> choose());
		LinearLayout.LayoutParams pp =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
		pp.setMargins(dp(8), 0, dp(8), 0);
		row.addView(pick, pp);
			// Both labels finish the activity without saving anything.
			Button exit = button(change ? tr("Cancel", "Cancelar", "取消") : tr("Exit", "Salir", "退出"), false);
			exit.setOnClickListener(v -> finish());
		LinearLayout.LayoutParams ep =
				new LinearLayout.LayoutParams(dp(120), dp(46));
		ep.setMargins(dp(8), 0, dp(8), 0);
		row.addView(exit, ep);
		row.setPadding(0, 0, 0, dp(10));
		root.addView(row);

		// Pads the root by the system window insets so content clears the system bars; the insets
		// are returned unconsumed.
		root.setOnApplyWindowInsetsListener((v, insets) -> {
			v.setPadding(insets.getSystemWindowInsetLeft(),
						insets.getSystemWindowInsetTop(),
						insets.getSystemWindowInsetRight(),
						insets.getSystemWindowInsetBottom());
			return insets;
		});

		setContentView(root);
		pick.requestFocus();
		// Must run after pick exists; onResume and the permission result call it again so the
		// label follows access changes.
		refreshButton();
	}

	private void refreshButton() {
		// onResume can run before any screen is built, while a showFilesStartup dialog is up, when
		// pick is still null.
		if (pick == null) return;
		pick.setText(hasAccess() ? tr("Choose folder", "Elegir carpeta", "选择文件夹")
				: tr("Give permission and choose folder", "Dar permiso y elegir carpeta", "授权并选择文件夹"));
	}

	/** Whether the app may read folders by their path */
	private boolean hasAccess() {
		// On API 30 and above only All files access counts; below it, the read permission does.
		if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
		return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	/** With access the folder is picked right away; without it, the permission is asked for first. */
	private void choose() {
		if (hasAccess()) {
			openPicker();
			return;
		}
		// Below API 30 the runtime permission dialog is used; its result arrives under READ.
		if (Build.VERSION.SDK_INT < 30) {
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, READ);
			return;
		}
		// On API 30+ access is granted in Settings, which returns no result, so onResume watches
		// for the change instead.
		waitingAccess = true;
		status.setTextColor(GOLD);
		status.setText(pickFolder
				? tr("Turn on access to all files and come back. The app copies its files into the folder you choose.",
					"Activa el acceso a todos los archivos y vuelve. La app copia sus archivos en la carpeta que elijas.",
					"请开启“所有文件访问权限”后返回。应用会把文件复制到你选择的文件夹。")
				: tr("Turn on access to all files and come back. The game only reads that folder: it changes nothing.",
					"Activa el acceso a todos los archivos y vuelve. El juego solo lee esa carpeta: no cambia nada.",
					"请开启“所有文件访问权限”后返回。游戏只读取该文件夹，不会修改其中的内容。"));
		// The per-app settings page is tried first; a device without it gets the general All files
		// access list.
		try {
			startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
					Uri.parse("package:" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshButton();
		// Cleared before opening the browser so later resumes do not open it again.
		if (waitingAccess && hasAccess()) {
			waitingAccess = false;
			status.setText("");
			openPicker();
		}
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] perms, int[] grants) {
		// The browser opens only if access holds after the dialog; otherwise only the label
		// changes.
		if (request == READ && hasAccess()) openPicker();
		refreshButton();
	}

	/** The folder browser. With access granted it walks the filesystem's folders directly;
	 *  the system picker stays as a route of its own. */
	private void openPicker() {
		// Opens at the first root; the system picker is only reachable from the browser's own
		// button.
		openBrowser(null);
	}

	private void systemPicker() {
		try {
			// The tree URI comes back to onActivityResult under PICK.
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK);
		} catch (ActivityNotFoundException e) {
			status.setTextColor(ALERT);
			status.setText(tr("This device has no folder picker.",
					"Este dispositivo no tiene selector de carpetas.",
					"此设备没有文件夹选择器。"));
		}
	}

	/** Where browsing can begin: the phone's storage, then the root of every other volume,
	 *  found by cutting "/Android/data/..." off the app's external files folders. */
	private List<File> roots() {
		// Index 0 is always the primary storage; openBrowser labels it the phone and starts there.
		List<File> out = new ArrayList<>();
		out.add(Environment.getExternalStorageDirectory());
		File[] dirs = getExternalFilesDirs(null);
		if (dirs != null) for (File d : dirs) {
			if (d == null) continue;
			String path = d.getAbsolutePath();
			// For /storage/ABCD-1234/Android/data/pkg/files the root becomes /storage/ABCD-1234; a
			// root equal to index 0 or not a directory is dropped.
			int i = path.indexOf("/Android/data/");
			// i <= 0 also skips a path starting with /Android/data/, which would give an empty
			// root.
			if (i <= 0) continue;
			File root = new File(path.substring(0, i));
			if (!root.equals(out.get(0)) && root.isDirectory()) out.add(root);
		}
		return out;
	}

	/** Whether a folder is the game's: exefs and romfs living right inside it */
	private boolean holdsGame(File dir) {
		// Only checks that both folders exist, unlike problem(); it marks folders in the browser.
		return new File(dir, "exefs").isDirectory() && new File(dir, "romfs").isDirectory();
	}

	/** The browser. Opens at the given folder, or at the first root when null. */
	private void openBrowser(File where) {
		// Each navigation rebuilds the whole dialog for the new folder.
		if (browser != null) browser.dismiss();
		List<File> roots = roots();
		int space = dp(12);
		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setBackground(plate(PANEL, 8));
		col.setPadding(space, space, space, space);

		TextView title = text(tr("CHOOSE THE GAME'S FOLDER", "ELIGE LA CARPETA DEL JUEGO", "选择游戏文件夹"), 17, GOLD, true);
		title.setGravity(Gravity.CENTER);
		col.addView(title);

		// The locations, as buttons: phone first, then every card there is.
		LinearLayout places = new LinearLayout(this);
		places.setGravity(Gravity.CENTER);
		for (int i = 0; i < roots.size(); i++) {
			File root = roots.get(i);
			// A root's button is highlighted when the current path starts with its path; with no
			// folder given, only the first is.
			boolean on = where != null
					? where.getAbsolutePath().startsWith(root.getAbsolutePath())
					: i == 0;
			// Every other volume is labelled SD card, numbered only when there are two or more:
			// with three roots they read SD card 1 and SD card 2.
			String label = i == 0 ? tr("Phone storage", "Memoria interna", "内部存储") : tr("SD card", "Tarjeta SD", "SD 卡") + (roots.size() > 2 ? " " + i : "");
			Button b = button(label, on);
			b.setOnClickListener(v -> openBrowser(root));
			LinearLayout.LayoutParams bp =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
			bp.setMargins(dp(4), dp(6), dp(4), dp(4));
			places.addView(b, bp);
		}
		col.addView(places);

		// Where we are, relative to the root it lies in
		File cur = where != null ? where : roots.get(0);
		// The last root whose path prefixes cur wins, else index 0; the shown path is cur minus
		// that prefix, and / at the root itself.
		File base = roots.get(0);
		for (File r : roots) {
			if (cur.getAbsolutePath().startsWith(r.getAbsolutePath())) base = r;
		}
		// For root /storage/emulated/0 and cur /storage/emulated/0/Games/x, rel is /Games/x.
		String rel = cur.getAbsolutePath().substring(base.getAbsolutePath().length());
		if (rel.isEmpty()) rel = "/";
		TextView path = text(rel, 13, CREAM, false);
		path.setPadding(dp(4), dp(2), dp(4), dp(4));
		col.addView(path);

		boolean right = holdsGame(cur);
		TextView hint = text(right
				? tr("✓ The game is here: exefs and romfs.", "✓ Aquí está el juego: exefs y romfs.", "✓ 已找到游戏文件：exefs 和 romfs。")
				: tr("Go into the folder that holds exefs and romfs.", "Entra a la carpeta que tiene exefs y romfs.", "请进入包含 exefs 和 romfs 的文件夹。"),
				13, right ? GOLD : CREAM, right);
		hint.setPadding(dp(4), 0, dp(4), dp(6));
		col.addView(hint);

		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);

		// No Up entry at a root, so the Up button cannot climb above a storage volume.
		if (!cur.equals(base)) {
			Button up = button("⬑  " + tr("Up", "Subir", "上一级"), false);
			up.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			final File parent = cur.getParentFile();
			up.setOnClickListener(v -> openBrowser(parent));
			list.addView(up, rowParams());
		}

		// Only folders whose names don't start with a dot are listed; listFiles gives null for an
		// unreadable folder, which shows the (no folders) line.
		File[] kids = cur.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
		if (kids != null) {
			// Sorted by name ignoring case, so apps and Games sort alphabetically together.
			java.util.Arrays.sort(kids, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
			for (File k : kids) {
				boolean game = holdsGame(k);
				// Folders holding exefs and romfs get a check mark and the primary button style.
				Button b = button((game ? "✓  " : "▸  ") + k.getName(), game);
				b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				b.setOnClickListener(v -> openBrowser(k));
				list.addView(b, rowParams());
			}
		}
		if (kids == null || kids.length == 0) {
			TextView empty = text(tr("(no folders)", "(no hay carpetas)", "（没有文件夹）"), 13, CREAM, false);
			empty.setPadding(dp(6), dp(8), dp(6), dp(8));
			list.addView(empty);
		}
		ScrollView sc = new ScrollView(this);
		sc.addView(list);
		col.addView(sc, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// The dialog's buttons
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER);
		row.setPadding(0, dp(8), 0, 0);
		Button ok = button(tr("Use this folder", "Usar esta carpeta", "使用此文件夹"), true);
		// Hands the folder shown to verify, which may still move to its data subfolder or its
		// parent.
		ok.setOnClickListener(v -> {
			browser.dismiss();
			verify(cur);
		});
		LinearLayout.LayoutParams okp =
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
			okp.setMargins(dp(5), 0, dp(5), 0);
		row.addView(ok, okp);
		Button other = button(tr("Android's picker", "Selector de Android", "系统选择器"), false);
		other.setOnClickListener(v -> {
			browser.dismiss();
			systemPicker();
		});
		LinearLayout.LayoutParams otherp =
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
			otherp.setMargins(dp(5), 0, dp(5), 0);
		row.addView(other, otherp);
		Button cancel = button(tr("Cancel", "Cancelar", "取消"), false);
		cancel.setOnClickListener(v -> browser.dismiss());
		LinearLayout.LayoutParams cancelp =
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
			cancelp.setMargins(dp(5), 0, dp(5), 0);
		row.addView(cancel, cancelp);
		col.addView(row);

		// browser is reassigned here, and the button lambdas above read the field when clicked, so
		// they dismiss this dialog.
		browser = new Dialog(this);
		browser.requestWindowFeature(Window.FEATURE_NO_TITLE);
		browser.setContentView(col);
		Window w = browser.getWindow();
		if (w != null) {
			w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Width is 92% of the screen but at most 640dp; height is 92% of the screen.
			DisplayMetrics m = getResources().getDisplayMetrics();
			// Capped width on wide screens.
			w.setLayout(Math.min(dp(640), (int) (m.widthPixels * 0.92f)),
					(int) (m.heightPixels * 0.92f));
		}
		browser.show();
		ok.requestFocus();
	}

	/**
	 * Full-width 42dp rows with 3dp above and below, for the Up entry and each folder.
	 */
	private LinearLayout.LayoutParams rowParams() {
		LinearLayout.LayoutParams p =
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
		p.setMargins(0, dp(3), 0, dp(3));
		return p;
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// Files-folder results are handled here and never fall through to the game-folder path.
		if (req == FILES_PICK) {
			// A files folder was chosen: go on; otherwise ask again.
			if (res == RESULT_OK) {
				// Marking the question asked keeps the first-run prompt from coming back next
				// start.
				FilesFolder.asked(this, true);
				begin();
			} else if (!showFilesStartup()) {
				// After a cancelled pick the prompt shows again while one is due; when none is,
				// start-up continues.
				begin();
			}
			return;
		}
		// Anything but a successful PICK with a URI is ignored, leaving the screen as it was.
		if (req != PICK || res != RESULT_OK || data == null || data.getData() == null) return;
		File dir = pathOf(data.getData());
		// A tree with no file path behind it is refused with a hint to browse the storage or the
		// card.
		if (dir == null) {
			status.setTextColor(ALERT);
			status.setText(tr("That location can't be used. Find the folder in the phone's storage or on the SD card.",
					"No se puede usar esa ubicación. Busca la carpeta en la memoria del teléfono o en la tarjeta SD.",
					"无法使用此位置。请从内部存储或 SD 卡中选择文件夹。"));
			return;
		}
		verify(dir);
	}

	/** The file path behind a tree URI from the system picker, or null for providers without one. */
	static File pathOf(Uri tree) {
		// Handles two id forms: the downloads provider's raw: ids carry a full path, and
		// externalstorage ids are volume:relative. primary:Games/MH becomes external storage plus
		// Games/MH, ABCD-1234:Games becomes /storage/ABCD-1234/Games, and primary: alone gives the
		// storage root. Other authorities, ids without a colon and any exception give null.
		try {
			String id = DocumentsContract.getTreeDocumentId(tree);
			String auth = tree.getAuthority();
			if ("com.android.providers.downloads.documents".equals(auth)
					&& id.startsWith("raw:")) return new File(id.substring(4));
			if (!"com.android.externalstorage.documents".equals(auth)) return null;
			int colon = id.indexOf(':');
			if (colon < 0) return null;
			String vol = id.substring(0, colon);
			String rel = id.substring(colon + 1);
			// primary is matched ignoring case; any other volume id is taken as a folder name
			// under /storage.
			File root = "primary".equalsIgnoreCase(vol)
					? Environment.getExternalStorageDirectory()
					: new File("/storage", vol); // the device's /storage/XXXX-XXXX
			return rel.isEmpty() ? root : new File(root, rel);
		} catch (Exception e) {
			return null;
		}
	}

	/** Checks the folder on a background thread and accepts it if nothing is wrong.
	 *  In pick-folder mode the folder is handed back as it is. */
	private void verify(File dir) {
		// Pick-folder mode skips every check and returns the folder at once.
		if (pickFolder) {
			acceptPickedFolder(dir);
			return;
		}
		// Disabled so a second check cannot start; the UI-thread callback below enables it again.
		pick.setEnabled(false);
		status.setTextColor(GOLD);
		status.setText(tr("Checking the files...", "Comprobando los archivos...", "正在检查游戏文件……"));
		// Runs off the main thread because countFiles walks all of romfs, tens of thousands of
		// files.
		new Thread(() -> {
			// The game folder may be the one chosen, its data subfolder or its parent.
			File folder = dir;
			// Tried in order, and the first holding both exefs and romfs wins; if none does, dir
			// itself is checked and problem() says what is missing. getParentFile is null at a
			// root, hence the null test.
			for (File candidate : new File[]{ dir, new File(dir, "data"), dir.getParentFile() }) {
				if (candidate != null && new File(candidate, "exefs").isDirectory()
						&& new File(candidate, "romfs").isDirectory()) {
					folder = candidate;
					break;
				}
			}

			String bad = problem(folder);
			if (bad == null) {
				try {
					// The lib is copied only after every check passed; a copy failure becomes the
					// error shown.
					keepLib(folder);
				} catch (Exception e) {
					bad = tr("Could not prepare the game code.", "No se pudo preparar el código del juego.", "无法准备游戏代码。") + "\n" + e;
				}
			}
			// Final copies for the lambda, since bad and folder are reassigned above.
			String err = bad;
			File chosen = folder;
			// Touching pick, status and accept needs the UI thread.
			runOnUiThread(() -> {
				pick.setEnabled(true);
				if (err != null) {
					status.setTextColor(ALERT);
					status.setText(err);
				} else {
					accept(chosen);
				}
			});
		}).start();
	}

	/** What is wrong with the folder, or null if everything is in order. */
	private String problem(File dir) {
		// Returns the first failure in order: the folders, a readable main, the NSO0 magic and the
		// id at 0x40 to 0x48, at least MIN_FILES files in romfs, libmhgugame.so, a matching id
		// file, and the shader package. The slow file count comes after the cheap header checks.
		File exefs = new File(dir, "exefs");
		File romfs = new File(dir, "romfs");
		File main = new File(exefs, "main");
		// Both missing gets its own message naming the folder, pointing at a wrong folder level.
		if (!exefs.isDirectory() && !romfs.isDirectory()) {
			return tr("exefs and romfs are not in " + dir.getName() + ". Choose the folder that holds them.",
					"En " + dir.getName() + " no están exefs ni romfs. Elige la carpeta que las contiene.",
					dir.getName() + " 中没有 exefs 和 romfs，请选择包含这两个目录的文件夹。");
		}
		if (!exefs.isDirectory()) {
			return tr("The exefs folder is missing, beside romfs.", "Falta la carpeta exefs, al lado de romfs.", "缺少 exefs 文件夹，请将其与 romfs 放在同一目录。");
		}
		if (!romfs.isDirectory()) {
			return tr("The romfs folder is missing, beside exefs.", "Falta la carpeta romfs, al lado de exefs.", "缺少 romfs 文件夹，请将其与 exefs 放在同一目录。");
		}
		if (!main.canRead()) {
			return tr("The file main is missing from exefs.", "En exefs falta el archivo main.", "exefs 中缺少 main 文件，或无法读取该文件。");
		}

		// 0x48 bytes cover the 4-byte magic at the start and the 8-byte id ending at 0x48.
		byte[] head = new byte[0x48];
		try (FileInputStream in = new FileInputStream(main)) {
			// A short read resets head to zeros, so the magic test fails and the version message
			// is shown.
			if (in.read(head) != head.length) head = new byte[0x48];
		} catch (Exception e) {
			return tr("exefs/main could not be read.", "No se pudo leer exefs/main.", "无法读取 exefs/main。");
		}
		boolean nso = head[0] == 'N' && head[1] == 'S' && head[2] == 'O' && head[3] == '0';
		// The id is compared only when the magic matched.
		boolean pinned = nso && java.util.Arrays.equals(
				java.util.Arrays.copyOfRange(head, 0x40, 0x48), BUILD_ID);
		if (!pinned) {
			return tr("This exefs is not version 1.4.0. Use the one from the 1.4.0 update.",
					"Este exefs no es de la versión 1.4.0. Usa el de la actualización 1.4.0.",
					"此 exefs 不是 1.4.0 版本，请使用 1.4.0 更新中的文件。");
		}

		// Too few files in romfs means a half-copied folder.
		int files = countFiles(romfs);
		// 34,999 files fail here; the 35,531 in the message is only shown to the user, while the
		// threshold is MIN_FILES.
		if (files < MIN_FILES) {
			return tr("romfs is incomplete: it has " + files + " files where there should be 35,531. Use the base game with the 1.4.0 update applied.",
					"romfs está incompleto: tiene " + files + " archivos y deberían ser 35.531. Usa el juego base con la actualización 1.4.0 ya aplicada.",
					"romfs 不完整：当前有 " + files + " 个文件，完整版本应有 35,531 个。请使用已合并 1.4.0 更新的游戏本体文件。");
		}
		// Because this is required, the lib was readable when keepLib runs after a passing check.
		if (!new File(dir, "libmhgugame.so").canRead()) {
			return tr("libmhgugame.so is missing from the selected folder.", "Falta libmhgugame.so en la carpeta elegida.", "所选文件夹中缺少 libmhgugame.so。");
		}
		// The id file's trimmed text must equal the asset's exactly; a missing id file reads as
		// empty.
		if (!wantedId().equals(idBeside(dir))) {
			return tr("The game code does not match this app version. Rebuild it for this version and select the folder again.",
					"El código del juego no corresponde a esta versión. Genéralo para esta versión y vuelve a elegir la carpeta.",
					"游戏代码与当前应用版本不匹配，请按此版本重新生成后再选择文件夹。");
		}
		if (!new File(romfs, "nativeNX/system/app_shader/AppShaderPackage.mfx").exists()) {
			return tr("nativeNX/system/app_shader/AppShaderPackage.mfx is missing from romfs. Use the base game with the 1.4.0 update applied.",
					"En romfs falta nativeNX/system/app_shader/AppShaderPackage.mfx. Usa el juego base con la actualización 1.4.0 ya aplicada.",
					"romfs 中缺少 nativeNX/system/app_shader/AppShaderPackage.mfx。请使用已合并 1.4.0 更新的游戏本体文件。");
		}
		return null;
	}

	/** The lib id in libmhgugame.id in the folder, or empty if there is none */
	private String idBeside(File dir) {
		// Same single 64-byte read and trim as wantedId; any error gives an empty string.
		try (FileInputStream in = new FileInputStream(new File(dir, "libmhgugame.id"))) {
			byte[] b = new byte[64];
			int n = in.read(b);
			return n > 0 ? new String(b, 0, n, "UTF-8").trim() : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Copies through a temp file beside the target and renames it into place, so a failed copy
	 * leaves the old lib untouched. The old copy is deleted just before the rename; a failed
	 * rename throws, which verify shows as an error. The result is marked read-only.
	 */
	private void keepLib(File dir) throws IOException {
		File src = new File(dir, "libmhgugame.so");
		if (!src.canRead()) return;
		File dst = ownLib();
		File tmp = new File(dst.getParentFile(), "libmhgugame.tmp");
		dst.getParentFile().mkdirs();

		tmp.delete();
		try (FileInputStream in = new FileInputStream(src);
				FileOutputStream out = new FileOutputStream(tmp)) {
			// 1 MiB buffer; the loop ends on the first read that returns zero or less.
			byte[] b = new byte[1 << 20];
			for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		}
		dst.delete();
		if (!tmp.renameTo(dst)) throw new IOException("libmhgugame.so");
		dst.setReadOnly();
	}

	/**
	 * Iterative breadth-first walk over a queue; unreadable folders are skipped and directories
	 * themselves are not counted.
	 */
	private int countFiles(File dir) {
		int n = 0;
		java.util.ArrayDeque<File> todo = new java.util.ArrayDeque<>();
		todo.add(dir);
		while (!todo.isEmpty()) {
			File[] kids = todo.poll().listFiles();
			if (kids == null) continue;
			for (File k : kids) {
				if (k.isDirectory()) todo.add(k);
				else ++n;
			}
		}
		return n;
	}

	/** The folder is the game's now: next time the game is launched, this is the one. */
	private void accept(File dir) {
		// Overwrites the file with the absolute path and no newline; saved() trims on read.
		try (FileOutputStream out = new FileOutputStream(savedFile())) {
			out.write(dir.getAbsolutePath().getBytes("UTF-8"));
		} catch (Exception e) {
			status.setTextColor(ALERT);
			status.setText(tr("Could not save the selected folder.",
					"No se pudo guardar la carpeta elegida.",
					"无法保存所选文件夹。") + "\n" + e);
			return;
		}
		// Removing the marker only after the path is saved lets the next launch auto-start.
		rejectedFile().delete();

		// In change mode the screen stays with the button disabled; otherwise the game starts
		// right away.
		if (change) {
			status.setTextColor(GOLD);
			status.setText(tr("Done: it will be used the next time you open the game.",
					"Listo: se usará la próxima vez que abras el juego.",
					"已保存，下次启动游戏时生效。"));
			pick.setEnabled(false);
			return;
		}
		startGame();
	}
}
