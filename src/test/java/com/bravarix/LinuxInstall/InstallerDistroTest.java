/*
 * Robolectric tests that press the installer screen's buttons against the real machine: mounts,
 * loop devices and files under /tmp/wt5/distro, and wt5chroot in /system/bin or /system/xbin. Each
 * test presses a button, lets the main looper run until the progress dialog closes, and then
 * checks both the screen and the system state.
 */
package com.bravarix.LinuxInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Installer screen: install Debian, install and remove the linuxchroot script. */
@RunWith(RobolectricTestRunner.class)
public class InstallerDistroTest {

	/**
	 * IMG is the loop image that the script test builds and mounts at MNT.
	 */
	static final String DIR = "/tmp/wt5/distro", MNT = DIR + "/linux", IMG = DIR + "/linux.img";
	SharedPreferences settings;

	@Before
	public void setUp() {
		CoreTask.methoddtorun = null; // a new app process: InitializeAPP installs its files again
		settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		settings.edit().putBoolean("StatsCFG", true).putBoolean("Stats", false).putString("extVersion", "4")
				.putString("distribution", "debian").putString("distributionVersion", "stable")
				.putBoolean("installBlock", false).putString("MountPOINT", MNT).putString("linuxchroot", "wt5chroot").commit();
	}

	@After
	public void tearDown() throws Exception {
		// sort -r unmounts the deepest paths first, so MNT/proc goes before MNT. The loop devices
		// attached to IMG are then detached before the files are removed.
		StartApp.sh("cut -d' ' -f2 /proc/mounts | grep '^" + DIR + "/' | sort -r | xargs -r umount; losetup -j " + IMG
				+ " | cut -d: -f1 | xargs -r losetup -d; rm -rf " + DIR + " /system/bin/wt5chroot /system/xbin/wt5chroot");
	}

	/** Lets the screen run until a dialog that a button showed is closed. */
	static void waitUntilClosed(Dialog dialog) throws Exception {
		// Allows at most 600 idle rounds; the extra round runs what was posted as the dialog
		// closed.
		for (int i = 0; i < 600 && dialog.isShowing(); i++)
			StartApp.idle();
		StartApp.idle();
	}

	static String mounts() throws Exception {
		return new String(Files.readAllBytes(Paths.get("/proc/mounts")));
	}

	@Test
	public void install_distro_without_server_reports_the_failure_and_leaves_nothing_running() throws Exception {
		settings.edit().putString("server", "127.0.0.1:1")
				.putString("architechtureOfCPU", "aarch64".equals(System.getProperty("os.arch")) ? "arm64" : "amd64").commit();
		new File(MNT).mkdirs();
		Activity screen = StartApp.start();
		TextView header = screen.findViewById(R.id.headerText);

		screen.findViewById(R.id.InstallDistro).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		boolean ticker = false;
		// Runs main looper tasks one at a time so the header is sampled after each one. This
		// repeats for at most 3000 rounds, 20 ms apart.
		for (int i = 0; i < 3000 && progress.isShowing(); i++) {
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				// Records whether the header ever showed the working text followed by " (" while
				// the job ran.
				ticker |= header.getText().toString().startsWith(screen.getString(R.string.working) + " (");
			}
			Thread.sleep(20);
		}
		StartApp.idle();

		assertTrue(ticker);
		// The final header shows the two failure strings and then the error line about the
		// mirror's Release file.
		assertEquals(screen.getString(R.string.KODOE) + "\n" + screen.getString(R.string.chkConsole)
				+ "\nE: Failed getting release file http://127.0.0.1:1/debian/dists/stable/Release", header.getText().toString());
		// No process with the mount point on its command line may still run after the failure.
		assertFalse(ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains(MNT)));
		// No thread may still be running InstallerActivityUpdateScreen code.
		assertFalse(Thread.getAllStackTraces().values().stream()
				.anyMatch(s -> Arrays.toString(s).contains("InstallerActivityUpdateScreen")));
	}

	@Test
	public void install_script_gives_a_linuxchroot_that_enters_mounts_and_unmounts_the_image() throws Exception {
		// Builds a 16 MB ext4 image from a small tree with busybox as sh and the
		// etc/Bravarix/installed marker; mkfs.ext4 -d copies the tree into the image.
		StartApp.sh("mkdir -p " + DIR + "/tree/bin " + DIR + "/tree/usr/bin " + DIR + "/tree/etc/Bravarix && cd " + DIR
				+ "/tree && cp /bin/busybox bin/ && ln -s busybox bin/sh && ln -s /bin/busybox usr/bin/env"
				+ " && touch etc/Bravarix/installed etc/environment etc/profile && mkfs.ext4 -q -F -d . " + IMG + " 16M");
		// These settings make MountBLOCK treat IMG as a loop block device to mount at MNT.
		settings.edit().putBoolean("installBlock", true).putBoolean("isLoopBlock", true).putString("destLOOP", IMG).commit();
		new File(MNT).mkdirs(); // as the setup makes it
		Activity screen = StartApp.start();
		screen.findViewById(R.id.MountBLOCK).performClick();
		waitUntilClosed(ShadowDialog.getLatestDialog());

		screen.findViewById(R.id.InstallScript).performClick();
		waitUntilClosed(ShadowDialog.getLatestDialog());

		// Once the install finishes, a dialog titled Instruction shows and the uninstall button
		// appears.
		assertTrue(StartApp.describe(screen).contains("DialogTitle: " + screen.getString(R.string.Instruction)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.UnInstallScript).getVisibility());
		StartApp.sh("wt5chroot umount");
		assertFalse(mounts().contains(" " + MNT + " "));
		// An empty losetup -j result means no loop device is still attached to the image.
		assertEquals("", StartApp.sh("losetup -j " + IMG));
		// Commands piped into wt5chroot run inside the tree, and entering mounts the image again
		// together with MNT/proc.
		assertTrue(StartApp.sh("printf 'ls /etc/Bravarix\\nexit\\n' | wt5chroot").contains("installed"));
		assertTrue(mounts().contains(" " + MNT + "/proc "));
		StartApp.sh("wt5chroot umount");
		// Matching " " + MNT with no trailing space checks that nothing at MNT or below it is
		// still mounted.
		assertFalse(mounts().contains(" " + MNT));
		assertEquals("", StartApp.sh("losetup -j " + IMG));
	}

	@Test
	public void uninstall_script_removes_it_and_offers_the_install_again() throws Exception {
		// The installed marker and a stub script at /system/bin/wt5chroot make the screen offer
		// the uninstall button.
		StartApp.sh("mkdir -p " + MNT + "/etc/Bravarix && touch " + MNT + "/etc/Bravarix/installed"
				+ " && printf '#!/bin/sh\\n' > /system/bin/wt5chroot && chmod 755 /system/bin/wt5chroot");
		Activity screen = StartApp.start();

		screen.findViewById(R.id.UnInstallScript).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing()); // the work runs apart from the screen
		waitUntilClosed(progress);

		assertFalse(new File("/system/bin/wt5chroot").exists());
		Button install = screen.findViewById(R.id.InstallScript);
		assertEquals(View.VISIBLE, install.getVisibility());
		// The button text carries the configured script name in place of linuxchroot.
		assertEquals(screen.getString(R.string.InstallScript).replace("linuxchroot", "wt5chroot"), install.getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.UnInstallScript).getVisibility());
	}
}
