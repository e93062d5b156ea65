/*
 * Runs the services screen's jobs against a small Linux tree in the app's data folder: shell
 * scripts written into it act as apt-get, passwd and the ssh init script, and a copied busybox
 * installs its applets there through chroot. A test calls settings first, since it sets tree, adds
 * its own values, then calls open to commit them, write the tree's files and start the app; click
 * presses a button and idles until the header shows a result. Mounts, binds and loop devices are
 * real, so cleanUp stops the sshd and chroot processes and unmounts and detaches what a test left.
 */
package com.bravarix.LinuxInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** The services screen's jobs, run on a small Linux tree (a static busybox and fake tools) made here. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * Echoes its own arguments, so Console.out shows how each job called apt-get.
	 */
	static final String APT = "#!/bin/sh\necho \"apt-get $*\"\n";
	/**
	 * Appends each action to /ssh.calls; start runs busybox httpd on port 22 in the background and
	 * saves its pid, and stop kills that pid when the file exists, then removes the file.
	 */
	static final String SSH = "#!/bin/sh\necho $1 >> /ssh.calls\ncase $1 in\n"
			+ "start) busybox httpd -f -p 0.0.0.0:22 -h /tmp </dev/null >/dev/null 2>&1 & echo $! > /tmp/sshd.pid ;;\n"
			+ "stop) [ ! -f /tmp/sshd.pid ] || kill $(cat /tmp/sshd.pid); rm -f /tmp/sshd.pid ;;\nesac\n";

	/**
	 * The Linux folder under the data path, set by settings.
	 */
	File tree;
	Activity screen;
	/**
	 * A process run inside the mounted chroot, killed by cleanUp.
	 */
	Process inChroot;
	/**
	 * The loop image of the mount test, detached and deleted by cleanUp.
	 */
	File image;

	/** Settings of a Linux installed in the folder `tree` (the chroot method), then the given ones. */
	SharedPreferences.Editor settings() {
		CoreTask.methoddtorun = null; // a new app process: InitializeAPP installs its files again
		RuntimeEnvironment.getApplication();
		tree = new File(CoreTask.DATA_FILE_PATH, "linux");
		// Later puts on the returned editor override these defaults, for example MountPOINT or
		// installBlock.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DefaultStartPageGUI", "ServicesActivity").putBoolean("Stats", false)
				.putString("distribution", "debian").putBoolean("installBlock", false).putString("MountPOINT", tree.getPath());
	}

	/** Writes the tree's files (path, content pairs), marks it installed and opens the services screen on it. */
	Activity open(SharedPreferences.Editor settings, String... files) throws Exception {
		// Committed first so the app reads these settings when it starts below.
		settings.commit();
		// files holds path, content pairs, so i steps by two: files {etc/shadow, root:*} writes
		// one file.
		for (int i = 0; i < files.length; i += 2)
			write(files[i], files[i + 1]);
		write("etc/Bravarix/installed", "");
		// dev, proc and sys are the targets of the chroot binds; mkdir leaves an existing folder
		// alone.
		for (String dir : new String[] {"bin", "dev", "proc", "sys", "tmp"})
			new File(tree, dir).mkdir();
		// Started first so the app installs its files, among them the data folder's bin/busybox
		// copied next.
		screen = StartApp.start();
		File busybox = new File(tree, "bin/busybox");
		// Files.copy throws if the target exists, so open runs once per tree.
		Files.copy(Paths.get(CoreTask.DATA_FILE_PATH, "bin/busybox"), busybox.toPath());
		busybox.setExecutable(true, false);
		// busybox --install -s inside the chroot links each applet into /bin, so the scripts' sh,
		// echo, kill and sleep resolve within the tree.
		StartApp.sh(busybox + " chroot " + tree + " /bin/busybox --install -s /bin");
		return screen;
	}

	void write(String path, String content) throws Exception {
		// Paths are relative to tree; parent folders are made, and every file becomes executable
		// for all users, which the scripts need.
		File file = new File(tree, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
		file.setExecutable(true, false);
	}

	String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(tree, path).toPath()));
	}

	View view(int id) {
		return screen.findViewById(id);
	}

	String header() {
		return ((TextView) view(R.id.headerText)).getText().toString();
	}

	/** Clicks a button and waits for the result of the work it starts to show in the header. */
	void click(int id) throws Exception {
		// The do-while idles at least once, then until the header begins with Done., Error: or
		// Cancelled; (?s) lets the trailing .* cross newlines.
		view(id).performClick();
		do
			StartApp.idle();
		while (!header().matches("(?s)(Done\\.|Error: |Cancelled).*"));
	}

	static String mounts() throws Exception {
		// The host's /proc/mounts, since the mounts these tests make are real ones.
		return new String(Files.readAllBytes(Paths.get("/proc/mounts")));
	}

	@After
	public void cleanUp() throws Exception {
		CoreTask.methoddtorun = null; // leaves the next test a new app process
		if (inChroot != null)
			inChroot.destroyForcibly().waitFor();
		if (tree != null) {
			// Kills the httpd the SSH script started, by the pid file it left in the tree.
			StartApp.sh("[ ! -f " + tree + "/tmp/sshd.pid ] || kill $(cat " + tree + "/tmp/sshd.pid)");
			// -R also unmounts submounts and -l detaches even busy ones; errors for binds never
			// made are hidden.
			StartApp.sh("for m in dev proc sys; do umount -Rl " + tree + "/$m; done 2>/dev/null");
		}
		if (image != null) {
			// Unmounts mnt, then detaches every loop device losetup lists for the image, before
			// the file is deleted.
			StartApp.sh("umount -Rl " + CoreTask.DATA_FILE_PATH + "/mnt 2>/dev/null; for d in $(losetup -n -O NAME -j " + image + "); do losetup -d $d; done");
			image.delete();
		}
	}

	@Test
	public void screen_shows_ssh_installed_and_stopped_and_hides_paid_controls() throws Exception {
		// Only the public host key exists: the switch is expected to show unchecked and installssh
		// to be hidden.
		open(settings(), "etc/ssh/ssh_host_rsa_key.pub", "key");

		assertEquals(View.VISIBLE, view(R.id.sshservice).getVisibility());
		assertFalse(((ToggleButton) view(R.id.sshservice)).isChecked());
		assertEquals(View.GONE, view(R.id.installssh).getVisibility());
		assertTrue(view(R.id.aptupdate).isEnabled());
		// Each of these controls is expected hidden in this edition.
		for (int id : new int[] {R.id.autosshservice, R.id.ServicesAuto, R.id.WebViewAdvCfgMenu, R.id.installX, R.id.X, R.id.XappLNK, R.id.Services})
			assertEquals(View.GONE, view(id).getVisibility());
	}

	@Test
	public void chroot_on_mounts_image_and_binds_and_off_stops_its_processes_and_unmounts() throws Exception {
		File mnt = new File(CoreTask.DATA_FILE_PATH, "mnt");
		image = File.createTempFile("ServicesTest", ".img"); // busybox losetup shows 63 characters of its path
		// MountPOINT moves to mnt, which holds no Linux yet, so the jobs start disabled;
		// extVersion 2 matches the ext2 image made next.
		open(settings().putBoolean("installBlock", true).putString("MountPOINT", mnt.getPath()).putString("destLOOP", image.getPath()).putString("extVersion", "2"));
		// mke2fs -d fills a new 16 MB ext2 image with the tree, -F letting it write to a regular
		// file and -q keeping it quiet.
		StartApp.sh("mke2fs -q -F -t ext2 -d " + tree + " " + image + " 16M");
		assertEquals(View.GONE, view(R.id.ChrootOFF).getVisibility());
		assertFalse(view(R.id.aptupdate).isEnabled());

		click(R.id.ChrootON);

		// The image root and its dev, proc and sys binds must each be a mount point; the spaces
		// around the path stop a prefix match.
		for (String dir : new String[] {"", "/dev", "/proc", "/sys"})
			assertTrue(dir, mounts().contains(" " + mnt + dir + " "));
		assertEquals(View.VISIBLE, view(R.id.ChrootOFF).getVisibility());
		assertEquals(View.GONE, view(R.id.ChrootON).getVisibility());
		// A sleep inside the chroot that ChrootOFF must end; the 5-second waitFor checks it.
		inChroot = new ProcessBuilder("chroot", mnt.getPath(), "/bin/sleep", "600").start();

		click(R.id.ChrootOFF);

		assertTrue(inChroot.waitFor(5, TimeUnit.SECONDS));
		assertFalse(mounts().contains(mnt.getPath()));
		// Empty losetup -j output means the image is on no loop device.
		assertEquals("", StartApp.sh("losetup -j " + image));
		assertEquals(View.VISIBLE, view(R.id.ChrootON).getVisibility());
		assertEquals("Done.", header());
	}

	@Test
	public void apt_get_update_and_dist_upgrade_run_in_the_chroot_with_output_in_the_logs() throws Exception {
		open(settings(), "usr/bin/apt-get", APT);

		click(R.id.aptupdate);
		assertEquals("Done.", header());
		click(R.id.aptupgrade);
		assertEquals("Done.", header());

		// Console.out collects the jobs' output, where APT's echo shows the arguments each job
		// passed.
		String out = new String(Files.readAllBytes(Paths.get(CoreTask.DATA_FILE_PATH, "log/Console.out")));
		assertTrue(out, out.contains("apt-get update\n"));
		assertTrue(out, out.contains("apt-get dist-upgrade -y\n"));
		assertFalse(out, out.contains("--force-yes")); // apt checks the packages' signatures
	}

	@Test
	public void change_root_password_sets_the_typed_one_and_cancel_changes_nothing() throws Exception {
		// The fake passwd reads two lines and writes root: and the password to /etc/shadow only if
		// they match, so the app must send the password twice.
		open(settings(), "usr/bin/passwd", "#!/bin/sh\nread -r a; read -r b; [ \"$a\" = \"$b\" ] && echo \"root:$a\" > /etc/shadow\n",
				"etc/shadow", "root:*\n");

		answerPasswordDialog("first", R.id.Cancel);
		assertEquals("root:*\n", read("etc/shadow"));

		// Quotes, $, backquotes and a backslash would change if expanded by a shell, so the stored
		// text shows the password arrived as typed.
		String typed = "it's \"$HOME\" `id` \\";
		answerPasswordDialog(typed, R.id.Btn);
		assertEquals("root:" + typed + "\n", read("etc/shadow"));
		assertEquals("Done.", header());
	}

	/** Clicks Change root password, types into the InputDialog and answers it with the given button. */
	void answerPasswordDialog(String typed, int button) throws Exception {
		view(R.id.changeRootPassword).performClick();
		// The dialog is its own activity started for a result; its result code and intent are
		// handed back to the screen with receiveResult.
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		Activity dialog = StartApp.open(intent);
		((EditText) dialog.findViewById(R.id.inputStr)).setText(typed);
		dialog.findViewById(button).performClick();
		shadowOf(screen).receiveResult(intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		StartApp.idle();
	}

	@Test
	public void update_dns_writes_the_device_dns_servers_into_resolv_conf() throws Exception {
		open(settings(), "etc/resolv.conf", "nameserver 192.0.2.1\n");

		click(R.id.updatedns);

		String expected = "";
		// Reads net.dns1, net.dns2 and on until getprop prints only a newline; each value already
		// ends in a newline, so each gives one nameserver line.
		for (int i = 1; !StartApp.sh("getprop net.dns" + i).equals("\n"); i++)
			expected += "nameserver " + StartApp.sh("getprop net.dns" + i);
		assertEquals(expected, read("etc/resolv.conf"));
		assertEquals("Done.", header());
	}

	@Test
	public void install_ssh_then_the_switch_starts_sshd_on_port_22_and_stops_it() throws Exception {
		// The fake apt-get also creates the host key so the install is seen; etc/ssh/.keep makes
		// the etc/ssh folder exist for touch.
		open(settings(), "usr/bin/apt-get", APT + "touch /etc/ssh/ssh_host_rsa_key.pub\n", "etc/ssh/.keep", "", "etc/init.d/ssh", SSH);
		ToggleButton ssh = (ToggleButton) view(R.id.sshservice);

		click(R.id.installssh);
		assertEquals(View.GONE, view(R.id.installssh).getVisibility());
		assertEquals(View.VISIBLE, ssh.getVisibility());

		click(R.id.sshservice);
		assertTrue(ssh.isChecked());
		assertTrue(StartApp.sh("netstat -ltn").contains("0.0.0.0:22 "));
		click(R.id.sshservice);
		assertFalse(ssh.isChecked());
		assertEquals("stop\nstart\nstop\n", read("ssh.calls"));
		String out = new String(Files.readAllBytes(Paths.get(CoreTask.DATA_FILE_PATH, "log/Console.out")));
		assertTrue(out, out.contains("install ssh\n"));
		// Neither flag, which makes apt accept unauthenticated packages, may appear.
		assertFalse(out, out.contains("--allow-unauthenticated") || out.contains("--force-yes"));
	}

	@Test
	public void menu_has_logs_change_page_and_exit_which_open_their_screens() throws Exception {
		open(settings());
		// RoboMenu lets the options menu be built and read without a real action bar.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		assertEquals("Exit", menu.getItem(2).getTitle());

		screen.onOptionsItemSelected(menu.getItem(0));
		assertEquals(LogsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		screen.onOptionsItemSelected(menu.getItem(1));
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		Activity choose = StartApp.open(intent);
		// Picking InstallerActivity and OK gives a result that, once handed back, makes the screen
		// start the installer and finish.
		choose.findViewById(R.id.InstallerActivity).performClick();
		choose.findViewById(R.id.Ok).performClick();
		shadowOf(screen).receiveResult(intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals(InstallerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
