/*
 * Robolectric tests for how the app handles the shutdown, reboot and boot broadcasts. setUp points
 * the linuxchroot setting at a small script that appends its user id and arguments to a calls
 * file, so each test can read back every run of it. broadcast installs a SecurityManager that
 * turns System.exit into an exception, so a receiver that ends the process returns a message
 * instead of stopping the test JVM.
 */
package com.bravarix.LinuxInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.PreferenceManager;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File calls;

	/** The linuxchroot script is set to one that notes who runs it and how. */
	@Before
	public void setUp() throws Exception {
		ShortcutsTest.freshApp(tmp.newFolder("linux").getPath());
		calls = new File(tmp.getRoot(), "calls");
		File script = tmp.newFile("linuxchroot");
		// A run of "linuxchroot umount" by root appends the line "0 umount" to the calls file.
		Files.write(script.toPath(), ("#!/bin/sh\necho \"$(id -u) $*\" >> " + calls + "\n").getBytes());
		script.setExecutable(true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("linuxchroot", script.getPath()).commit();
	}

	/** Sends a broadcast as Android does; returns how the receiver ended the process. */
	static String broadcast(String action) throws Exception {
		SecurityManager android = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allowing every other permission means only exit is blocked, and the rest of the test
			// runs as usual.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
			// Runs the work the receiver queued; if that work calls System.exit, the exception is
			// caught below.
			StartApp.idle();
			return "no exit";
		} catch (SecurityException exit) {
			return exit.getMessage();
		} finally {
			// Puts the previous manager back even after an exit, so later tests can exit normally.
			System.setSecurityManager(android);
		}
	}

	@Test
	public void shutdown_and_reboot_run_linuxchroot_umount_as_root() throws Exception {
		assertEquals("System.exit(0)", broadcast(Intent.ACTION_SHUTDOWN));
		assertEquals("System.exit(0)", broadcast(Intent.ACTION_REBOOT));
		// One line per broadcast, each with user id 0: both shutdown and reboot ran "linuxchroot
		// umount" as root.
		assertEquals("0 umount\n0 umount\n", new String(Files.readAllBytes(calls.toPath())));
	}

	@Test
	public void boot_starts_nothing_in_the_free_edition() throws Exception {
		assertEquals("System.exit(0)", broadcast(Intent.ACTION_BOOT_COMPLETED));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("StartOnBoot", true).commit();
		assertEquals("System.exit(0)", broadcast(Intent.ACTION_BOOT_COMPLETED));
		// The script never ran, so the calls file was never created, even with StartOnBoot set.
		assertFalse(calls.exists());
	}
}
