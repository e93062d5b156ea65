/*
 * Robolectric tests for command shortcuts. Each shortcut is made through
 * ShortcutsTest.makeShortcut and opened with StartApp.open, and the test reads the file the
 * command writes. Android commands run in a shell; Linux commands run as root inside a tree that
 * installLinux builds from the app's busybox. When the third argument of makeShortcut is true the
 * tests read the file at once, and when it is false they poll it with written.
 */
package com.bravarix.LinuxInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File linux;

	@Before
	public void setUp() throws Exception {
		linux = tmp.newFolder("linux");
		ShortcutsTest.freshApp(linux.getPath());
	}

	/** A small Linux in the install folder: the app's own busybox as /bin/sh and /bin/id. */
	void installLinux() throws Exception {
		// The bin folder sits under the folder given to freshApp, which the Linux tests treat as
		// the root of the installed Linux.
		Path bin = Files.createDirectory(linux.toPath().resolve("bin"));
		Files.copy(Paths.get(CoreTask.DATA_FILE_PATH, "bin/busybox"), bin.resolve("busybox"));
		bin.resolve("busybox").toFile().setExecutable(true);
		// The links are relative, so they resolve inside bin whether they are seen from the host
		// or from inside the chroot.
		Files.createSymbolicLink(bin.resolve("sh"), Paths.get("busybox"));
		Files.createSymbolicLink(bin.resolve("id"), Paths.get("busybox"));
	}

	/** The file's text once a command has written it (commands may run in the background). */
	static String written(File file) throws Exception {
		// Polls at most 100 times, 100 ms apart (about 10 s), and stops as soon as the file has
		// any bytes.
		for (int i = 0; i < 100 && file.length() == 0; i++)
			Thread.sleep(100);
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void android_command_shortcut_runs_in_a_shell() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		Intent shortcut = ShortcutsTest.makeShortcut(R.id.CreateAndroidCMDIcon, "id -u > " + out, true, false);
		Activity cmd = StartApp.open(shortcut);
		assertEquals("0\n", new String(Files.readAllBytes(out.toPath())));
		assertTrue(cmd.isFinishing());
	}

	@Test
	public void linux_command_shortcut_runs_as_root_inside_the_installed_linux() throws Exception {
		// Inside the Linux root, /uid is linux/uid on the host, which is where the assertion reads
		// it.
		Intent shortcut = ShortcutsTest.makeShortcut(R.id.CreateLinuxCMDIcon, "sh -c 'id -u > /uid'", true, false);
		installLinux();
		Intent fromAnotherApp = new Intent(shortcut);
		// Without the "key" extra the intent looks as if another app made it; the check that
		// follows shows that no command ran.
		fromAnotherApp.removeExtra("key");
		StartApp.open(fromAnotherApp);
		assertFalse(new File(linux, "uid").exists());

		StartApp.open(shortcut);
		assertEquals("0\n", new String(Files.readAllBytes(new File(linux, "uid").toPath())));
	}

	@Test
	public void commands_not_waited_for_still_run() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		StartApp.open(ShortcutsTest.makeShortcut(R.id.CreateAndroidCMDIcon, "id -u > " + out, false, false));
		assertEquals("0\n", written(out));

		Intent shortcut = ShortcutsTest.makeShortcut(R.id.CreateLinuxCMDIcon, "sh -c 'id -u > /uid'", false, false);
		installLinux();
		StartApp.open(shortcut);
		assertEquals("0\n", written(new File(linux, "uid")));
	}

	@Test
	public void startx_answers_as_the_free_edition() throws Exception {
		// The intent of an X program shortcut, as the X shortcuts dialog makes it and a launcher keeps it.
		Intent x = new Intent().setComponent(new ComponentName(ShortcutsTest.PKG, ".startx")).putExtra("cmd", "xterm");
		// The toUri/parseUri round trip gives the intent in the form a launcher keeps it.
		Activity startx = StartApp.open(Intent.parseUri(x.toUri(0), 0));
		StartApp.idle();
		assertEquals("This version of LinuxInstaller is not full !", ShadowToast.getTextOfLatestToast());
		assertTrue(startx.isFinishing());
	}
}
