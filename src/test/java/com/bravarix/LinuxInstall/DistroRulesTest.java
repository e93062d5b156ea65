/*
 * Robolectric tests for the files the app writes into a Linux tree and for the linuxchroot script
 * it installs. setUp stores the settings of a debian install at a fixed mount point and builds a
 * minimal etc tree there. otherTasks calls OtherTasks by reflection, and the tests then read what
 * it wrote. tearDown removes the tree and any installed wt5chroot.
 */
package com.bravarix.LinuxInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that installing Linux and the linuxchroot script rest on. */
@RunWith(RobolectricTestRunner.class)
public class DistroRulesTest {

	/**
	 * A fixed path on the host, created in setUp and removed again in tearDown.
	 */
	static final String MNT = "/tmp/wt5/rules/linux";
	SharedPreferences settings;

	@Before
	public void setUp() throws Exception {
		CoreTask.methoddtorun = null; // a new app process: InitializeAPP installs its files again
		settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		settings.edit().putBoolean("StatsCFG", true).putBoolean("Stats", false).putString("extVersion", "4")
				.putString("distribution", "debian").putString("distributionVersion", "v").putString("server", "127.0.0.1:1")
				.putBoolean("installBlock", false).putString("MountPOINT", MNT).putString("linuxchroot", "wt5chroot").commit();
		// The hosts file starts with only the two plain localhost lines, so the test can see the
		// hostname added into them. group and passwd exist but are empty.
		StartApp.sh("mkdir -p " + MNT + "/etc/apt && printf '127.0.0.1\\tlocalhost\\n::1\\t\\tlocalhost\\n' > " + MNT
				+ "/etc/hosts && touch " + MNT + "/etc/group " + MNT + "/etc/passwd");
	}

	@After
	public void tearDown() throws Exception {
		// Also removes wt5chroot from both system folders, wherever installScript put it.
		StartApp.sh("rm -rf /tmp/wt5/rules /system/bin/wt5chroot /system/xbin/wt5chroot");
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)));
	}

	/** OtherTasks, as install distro and install script run it on the Linux tree. */
	LinuxInstallerApplication otherTasks() throws Exception {
		StartApp.start();
		LinuxInstallerApplication app = (LinuxInstallerApplication) RuntimeEnvironment.getApplication();
		// OtherTasks is reached by reflection and called with the mount point as its one argument.
		Method otherTasks = LinuxInstallerApplication.class.getDeclaredMethod("OtherTasks", String.class);
		otherTasks.setAccessible(true);
		// OtherTasks returns true on success, and the test fails at once otherwise.
		assertTrue((Boolean) otherTasks.invoke(app, MNT));
		return app;
	}

	@Test
	public void sources_list_follows_the_distribution_and_its_server() throws Exception {
		otherTasks();
		String[] debian = read(MNT + "/etc/apt/sources.list").split("\n");
		assertEquals("deb http://127.0.0.1:1/debian v main non-free", debian[0]);
		assertEquals("deb-src http://127.0.0.1:1/debian v main non-free", debian[1]);
		// The security lines use a host other than the server setting, so only their form is
		// checked.
		assertTrue(debian[2], debian[2].matches("deb http://\\S+/debian-security v-security main non-free"));
		assertTrue(debian[3], debian[3].matches("deb-src http://\\S+/debian-security v-security main non-free"));
		// Exactly four lines for debian: main and source, then security main and source.
		assertEquals(4, debian.length);

		settings.edit().putString("distribution", "ubuntu").commit();
		otherTasks();
		// For ubuntu all four lines use the server setting, and the security suite is the version
		// followed by "-security".
		assertEquals("deb http://127.0.0.1:1/ubuntu v main multiverse restricted universe\n"
				+ "deb-src http://127.0.0.1:1/ubuntu v main multiverse restricted universe\n"
				+ "deb http://127.0.0.1:1/ubuntu v-security main multiverse restricted universe\n"
				+ "deb-src http://127.0.0.1:1/ubuntu v-security main multiverse restricted universe\n", read(MNT + "/etc/apt/sources.list"));

		settings.edit().putString("distribution", "raspbian").commit();
		otherTasks();
		// raspbian gets only the two main lines, with no security suite.
		String raspbian = "deb http://127.0.0.1:1/raspbian v main non-free rpi\ndeb-src http://127.0.0.1:1/raspbian v main non-free rpi\n";
		assertEquals(raspbian, read(MNT + "/etc/apt/sources.list"));

		settings.edit().putString("distribution", "other").commit();
		otherTasks();
		// An unknown distribution leaves sources.list as the last run wrote it, so the raspbian
		// text is still there.
		assertEquals(raspbian, read(MNT + "/etc/apt/sources.list"));
	}

	@Test
	public void android_files_are_filled_in_once() throws Exception {
		settings.edit().putString("linuxHostname", "wt5box").commit();
		// Running OtherTasks twice checks that the files are filled in once and not appended a
		// second time.
		otherTasks();
		LinuxInstallerApplication app = otherTasks();

		String resolv = "";
		// The expected resolv.conf has one nameserver line per DNS server that coretask reports.
		for (String dns : app.coretask.getCurrentDns())
			resolv += "nameserver " + dns + "\n";
		assertFalse(resolv.isEmpty());
		assertEquals(resolv, read(MNT + "/etc/resolv.conf"));
		assertEquals("wt5box\n", read(MNT + "/etc/hostname"));
		// The hostname and hostname.localdomain go before localhost on both lines, and only once.
		assertEquals("127.0.0.1\twt5box.localdomain wt5box \tlocalhost\n::1\t\twt5box.localdomain wt5box \t\tlocalhost\n",
				read(MNT + "/etc/hosts"));
		// Splitting on the name and subtracting one from the number of pieces counts how often
		// AID_NET_RAW occurs in the group file.
		assertEquals(1, read(MNT + "/etc/group").split("AID_NET_RAW").length - 1);
		for (String rc : new String[] {"rc_mount.sh", "rc_unmount.sh"}) {
			String script = read(MNT + "/etc/init.android/" + rc);
			// Both rc scripts look for services.db under the app's data path and under the
			// package's data folder.
			assertTrue(script, script.contains("for DB in " + CoreTask.DATA_FILE_PATH
					+ "/databases/services.db /data/data/com.bravarix.LinuxInstall/databases/services.db; do"));
			assertTrue(Files.isExecutable(Paths.get(MNT + "/etc/init.android/" + rc)));
		}
	}

	@Test
	public void linuxchroot_placeholders_are_all_filled_and_ask_to_unmount_on_the_sd_card() throws Exception {
		// A mount point on external storage is what makes the script set ASKUMOUNT to 1.
		String mnt = Environment.getExternalStorageDirectory() + "/linux";
		settings.edit().putString("MountPOINT", mnt).commit();
		StartApp.start();
		LinuxInstallerApplication app = (LinuxInstallerApplication) RuntimeEnvironment.getApplication();

		// installScript returns 0 when it has written and installed the script.
		assertEquals(0, app.installScript());

		// command -v gives the path where the script landed on PATH, under /system or /data.
		String path = StartApp.sh("command -v wt5chroot").trim();
		assertTrue(path, path.matches("/(system|data)/.*/wt5chroot"));
		String script = read(path);
		// None of the template's placeholder names may remain in the installed script.
		for (String placeholder : new String[] {"SHEBANG", "LinuxScriptName", "LinuxAPPVersion", "LinuxAPPBuild", "LinuxDateMAJ",
				"DistName", "LinuxBusyboxPath", "LinuxAPPDir", "LinuxMNTDir", "LinuxLOOPFile", "EXTVERSION", "extVersion",
				"AndroidLoopType", "AndroidMaxLoop", "LinuxBINDAndroid", "LinuxMountsBindDirs", "ValueOfAskLeavingChroot",
				"TermType", "ExtraLinuxByVersion", "export DISPLAY"})
			assertFalse(placeholder, script.contains(placeholder));
		assertTrue(script.startsWith("#!" + CoreTask.DATA_FILE_PATH + "/bin/busybox sh\n"));
		assertTrue(script.contains("\nMNT=\"" + mnt + "\"\nDEV=\"" + mnt + "\"\n"));
		assertTrue(script.contains("\nDIST=\"debian v\"\n"));
		assertTrue(script.contains("\nASKUMOUNT=\"1\"\n"));
		// sh -n parses the script without running it, so empty output means no syntax error.
		assertEquals("", StartApp.sh("sh -n " + path));
	}

	@Test
	public void get_server_builds_the_mirror_url_from_the_settings() throws Exception {
		LinuxInstallerApplication app = (LinuxInstallerApplication) RuntimeEnvironment.getApplication();
		assertEquals("http://127.0.0.1:1/debian", app.GetServer(false));
		settings.edit().putString("server", "127.0.0.1").putString("IPType", "1").commit();
		// With IPType "1" and true passed to GetServer, the URL takes the same form for a server
		// without a port.
		assertEquals("http://127.0.0.1/debian", app.GetServer(true));

		// An empty server falls back to a host that the code picks; only the path is checked.
		settings.edit().putString("server", "").commit();
		assertTrue(app.GetServer(false).matches("http://[^/]+/debian"));
		settings.edit().putString("distribution", "raspbian").commit();
		assertTrue(app.GetServer(false).matches("http://[^/]+/raspbian"));
		settings.edit().putString("distribution", "ubuntu").commit();
		// ubuntu maps to ubuntu-ports, except that the version gutsy maps to ubuntu.
		assertTrue(app.GetServer(false).matches("http://[^/]+/ubuntu-ports"));
		settings.edit().putString("distributionVersion", "gutsy").commit();
		assertTrue(app.GetServer(false).matches("http://[^/]+/ubuntu"));
	}
}
