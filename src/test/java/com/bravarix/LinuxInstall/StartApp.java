package com.bravarix.LinuxInstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: starts MainActivity as Android does, follows the screen that it opens,
 * prints what it shows and writes target/screen.png. Tests start the app through start().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Starts MainActivity with the SD card mounted and returns the screen that it opens. */
	public static Activity start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the free space of the PATH folders, in StatFs's 4096-byte blocks, as the device reports it
		for (String dir : System.getenv("PATH").split(":")) {
			java.io.File f = new java.io.File(dir);
			ShadowStatFs.registerStats(dir, (int) (f.getTotalSpace() / 4096), (int) (f.getFreeSpace() / 4096), (int) (f.getUsableSpace() / 4096));
		}
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		Activity screen = open(next);
		idle();
		return screen;
	}

	/** Starts the activity that an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lets the work started on other threads post its results to the screen. */
	public static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a shell line as the user does (root, the device's PATH) and gives its output. */
	public static String sh(String line) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", line).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** The visible texts of a view tree, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	/** What the screen shows: its texts, the open dialogs and the toasts. */
	public static String describe(Activity screen) {
		StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName() + "\n");
		out.append(texts(screen.getWindow().getDecorView()));
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (Dialog dialog : dialogs)
			if (dialog.isShowing())
				out.append("== dialog\n").append(texts(dialog.getWindow().getDecorView()));
		if (ShadowToast.getLatestToast() != null)
			out.append("== last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	@Test
	public void start_app() throws Exception {
		// the device's SD card path: busybox's losetup shows only the first 63 characters of a file
		new java.io.File("/mnt/sdcard").mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get("/mnt/sdcard"));
		Activity screen = start();
		System.out.println(describe(screen));
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}
}
