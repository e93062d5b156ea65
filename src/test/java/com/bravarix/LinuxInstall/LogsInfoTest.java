/*
 * Tests the logs screen, the mailed log report and the info screen, each test starting from a
 * fresh app whose Linux folder lies in a temporary folder and whose start page is the installer.
 * start fills the two console logs through log, openLogs opens the Logs screen from the
 * installer's menu, and mail clicks the mail item and waits for the chooser it starts. shown reads
 * the HTML last loaded into a screen's web view, and assertAppLog checks that the app's own logcat
 * lines reach that HTML or the report. The helpers are static and package-visible, so other tests
 * can reuse them.
 */
package com.bravarix.LinuxInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.WebView;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogsInfoTest {
	/**
	 * A new folder for each test, deleted by JUnit after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		ShortcutsTest.freshApp(tmp.newFolder("linux").getPath());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DefaultStartPageGUI", "InstallerActivity").putString("CRR", "1").commit();
	}

	static String shown(Activity screen) {
		// Reads the data of the last loadDataWithBaseURL call on the web view, so only pages
		// loaded that way are seen.
		return shadowOf((WebView) screen.findViewById(R.id.webviewLog)).getLastLoadDataWithBaseURL().data;
	}

	static void log(String name, String text, StandardOpenOption... how) throws Exception {
		// With no options Files.write creates or truncates the file; passing APPEND adds to its
		// end instead.
		Files.write(Paths.get(CoreTask.DATA_FILE_PATH, "log", name), text.getBytes(), how);
	}

	/** The README start, with Console.out and Console.err filled. */
	static Activity start() throws Exception {
		Activity installer = StartApp.start();
		// I: first is written before W: second, while the logs page is expected to list W: second
		// first.
		log("Console.out", "I: first\nW: second\n");
		log("Console.err", "E: failed\n");
		return installer;
	}

	/** Holds lines that the app itself logged, through the device's logcat. */
	static void assertAppLog(String text) {
		// Cannot run program is the text of the exception thrown when a command cannot be started,
		// so its absence shows the logcat command itself ran.
		assertTrue(text, text.contains("D/LinuxInstaller -> MainActivity: Calling onCreate()\n"));
		assertTrue(text, text.contains("E/LinuxInstaller -> Logcat: Call dump()\n"));
		assertFalse(text, text.contains("Cannot run program"));
	}

	/** The installer's Logs menu. */
	static Activity openLogs(Activity installer) throws Exception {
		// Item 1 is the Logs entry; the Logs screen is started for a result, so its intent is
		// taken from the next started-for-result activity and opened.
		shadowOf(installer).clickMenuItem(1);
		return StartApp.open(shadowOf(installer).getNextStartedActivityForResult().intent);
	}

	@Test
	public void logs_show_both_consoles_and_refresh_while_debootstrap_runs() throws Exception {
		Activity installer = start();
		// The extra argument becomes $0 of the sh -c script, so a process named debootstrap runs
		// for 30 seconds while the screen is open.
		Process debootstrap = new ProcessBuilder("sh", "-c", "sleep 30; true", "debootstrap").start();
		LogsActivity logs = (LogsActivity) openLogs(installer);
		try {
			// Each line is wrapped in a span whose class is its level letter, newest first.
			assertTrue(shown(logs), shown(logs).contains("Console.out : <br><span class=\"W\">W: second</span>\n<span class=\"I\">I: first</span>"));
			assertTrue(shown(logs), shown(logs).contains("E: failed"));
			// Only the text from the Applications Logs marker on is checked, so console lines
			// cannot satisfy the app-log assertions.
			assertAppLog(shown(logs).substring(shown(logs).indexOf("<br/>Applications Logs:<br/>")));
			log("Console.out", "I: third\n", StandardOpenOption.APPEND);
			// Waits 2.5 seconds of real time without idling the main looper.
			Thread.sleep(2500);
			assertFalse(shown(logs).contains("I: third")); // the page is loaded by the screen's thread, not the refresh's
			// Each idle runs queued main-thread work, where the page load waits; up to 100 rounds
			// are tried.
			for (int i = 0; i < 100 && !shown(logs).contains("I: third"); i++)
				StartApp.idle();
			assertTrue(shown(logs), shown(logs).contains("I: third"));
		} finally {
			// Stops the refresh and kills the process in finally, so neither outlives a failed
			// test.
			logs.updateScreenEnable(false);
			debootstrap.destroy();
		}
	}

	/** Mails the logs and gives the intent that the chooser is asked to send. */
	static Intent mail(Activity logs) throws Exception {
		// Menu.FIRST is the mail item; the loop polls every 100 ms, up to about 10 seconds,
		// keeping the latest started intent until one is a chooser.
		shadowOf(logs).clickMenuItem(Menu.FIRST);
		Intent chooser = new Intent();
		for (int i = 0; i < 100 && !Intent.ACTION_CHOOSER.equals(chooser.getAction()); i++) {
			Thread.sleep(100);
			Intent started = shadowOf(logs).getNextStartedActivity();
			if (started != null)
				chooser = started;
		}
		// A chooser carries the intent it offers in EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void mail_writes_the_log_on_the_sd_card_and_shares_it() throws Exception {
		Activity logs = openLogs(start());
		Intent send = mail(logs);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The report is expected as LinuxInstaller.log at the external storage root, shared by a
		// file URI.
		File report = new File(Environment.getExternalStorageDirectory(), "LinuxInstaller.log");
		assertEquals(Uri.fromFile(report), send.getParcelableExtra(Intent.EXTRA_STREAM));
		String text = new String(Files.readAllBytes(report.toPath()));
		assertTrue(text, text.contains("Console.err :\nE: failed\n"));
		// The app-log checks look only between the LogCat: and Content: headings.
		assertAppLog(text.substring(text.indexOf("LogCat:\n"), text.indexOf("\nContent:\n")));
		assertTrue(text, text.contains("TYPE:CHROOT\n"));

		// the default method, a loop image, before its file is set
		PreferenceManager.getDefaultSharedPreferences(logs).edit().remove("installBlock").commit();
		// Mailing again rewrites the same report file, so the next read sees only the new
		// settings.
		assertEquals(Intent.ACTION_SEND, mail(logs).getAction());
		text = new String(Files.readAllBytes(report.toPath()));
		assertTrue(text, text.contains("Loop file is NOT exist !\n") && text.contains("TYPE:LOOP\n"));
	}

	@Test
	public void clear_empties_both_logs() throws Exception {
		Activity logs = openLogs(start());
		// Menu.FIRST + 1 clears; each console file is left holding one newline, and the page is
		// shown again without the old lines.
		shadowOf(logs).clickMenuItem(Menu.FIRST + 1);
		assertEquals("\n", new String(Files.readAllBytes(Paths.get(CoreTask.DATA_FILE_PATH, "log/Console.out"))));
		assertEquals("\n", new String(Files.readAllBytes(Paths.get(CoreTask.DATA_FILE_PATH, "log/Console.err"))));
		// Only the text before the Applications Logs marker is checked, since the app's own logcat
		// can contain these words.
		String consoles = shown(logs).substring(0, shown(logs).indexOf("<br/>Applications Logs:<br/>"));
		assertFalse(consoles, consoles.contains("first") || consoles.contains("failed"));
	}

	@Test
	public void info_shows_version_model_kernel_and_cpu() throws Exception {
		Activity info = StartApp.open(new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class));
		// The expected kernel and CPU values are the first line of each file as this test's
		// process reads it.
		String kernel = new BufferedReader(new FileReader("/proc/version")).readLine();
		String cpu = new BufferedReader(new FileReader("/proc/cpuinfo")).readLine();
		assertTrue(shown(info).startsWith("VERSION=" + Build.VERSION.RELEASE + "<br>MODEL=" + Build.MODEL + "<br>"));
		assertTrue(shown(info).contains("<br>KERNEL=" + kernel + "<br>CPUINFO=<br>" + cpu + "<br>"));
	}
}
