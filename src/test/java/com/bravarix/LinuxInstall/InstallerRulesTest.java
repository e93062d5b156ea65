/*
 * Tests, under Robolectric, the installer application's mount-table lookup, its loop device
 * search, its image download, and which job buttons the installer screen shows in each settings
 * state. Every test starts after InstallerImageTest.prepareDevice and ends with cleanDevice, and
 * most take their screen from InstallerImageTest.configured and drive it through that class's
 * menu, dialog and header helpers. Where the mount table or root commands must be controlled, a
 * test replaces the application's coretask field with an anonymous CoreTask that overrides a
 * single method. The helper shown turns the visible buttons into one string, and write replaces a
 * file's whole content.
 */
package com.bravarix.LinuxInstall;

import static com.bravarix.LinuxInstall.InstallerImageTest.IMG;
import static com.bravarix.LinuxInstall.InstallerImageTest.MNT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bravarix.LinuxInstall.system.CoreTask;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the image jobs rest on: the mount table, the loop device search, the screen's states. */
@RunWith(RobolectricTestRunner.class)
public class InstallerRulesTest {

	@Before
	public void prepare() throws Exception {
		InstallerImageTest.prepareDevice();
	}

	@After
	public void cleanUp() throws Exception {
		// JUnit runs this after every test, failed ones too, so a test's leftovers on the device
		// do not reach the next test.
		InstallerImageTest.cleanDevice();
	}

	@Test
	public void mount_table_tells_whether_the_mount_point_is_mounted_and_on_which_device_and_a_mounted_image_blocks_setup_and_format() throws Exception {
		// A 1 MiB zero-filled image at IMG gives the format job an existing file, so the job is
		// expected to stop on the mount check and not on a missing file.
		StartApp.sh("dd if=/dev/zero of=" + IMG + " bs=1M count=1");
		InstallerActivity screen = InstallerImageTest.configured();
		LinuxInstallerApplication app = (LinuxInstallerApplication) screen.getApplication();
		final File table = new File(screen.getCacheDir(), "mounts");
		// Points the application's mount table at a file written by this test, so Mounted and
		// findPathDevice read known contents.
		app.coretask = new CoreTask() {
			@Override
			public String MountsFileList() {
				return table.getPath();
			}
		};
		// The only entries near the mount point are MNT followed by 2 and MNT/proc, neither equal
		// to MNT, so Mounted must compare the whole mount field and not a prefix.
		write(table, "rootfs / rootfs ro,relatime 0 0\n/dev/block/loop2 " + MNT + "2 ext4 rw 0 0\nproc " + MNT + "/proc proc rw 0 0\n");
		assertFalse(app.Mounted());
		// Adding loop3 mounted on exactly MNT makes Mounted true, and findPathDevice is expected
		// to return that line's first field.
		write(table, "rootfs / rootfs ro,relatime 0 0\n/dev/block/loop2 " + MNT + "2 ext4 rw 0 0\n/dev/block/loop3 " + MNT
				+ " ext4 rw,relatime 0 0\nproc " + MNT + "/proc proc rw 0 0\n");
		assertTrue(app.Mounted());
		assertEquals("/dev/block/loop3", app.findPathDevice(MNT));

		// toggleOKKO refreshes the buttons; with the image mounted FreeBLOCK shows and MountBLOCK
		// is hidden.
		screen.toggleOKKO();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.FreeBLOCK).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.MountBLOCK).getVisibility());
		// Setup from the menu must start no activity and only toast while Linux is mounted.
		InstallerImageTest.menu(screen, "Setup");
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("Unmount Linux before changing the setup.", ShadowToast.getTextOfLatestToast());
		// Taken before the click so the header texts shown during the format job are collected.
		List<String> headers = InstallerImageTest.headers(screen);
		screen.findViewById(R.id.FormatBLOCK).performClick();
		InstallerImageTest.answer("Confirm");
		InstallerImageTest.work();
		assertTrue(headers.toString(), headers.contains("Linux is mounted: unmount it first."));

		write(table, ""); // no mount table: no mount point
		assertEquals("", app.getPathMountPoint(MNT));
	}

	@Test
	public void without_a_mount_point_no_process_is_killed() throws Exception {
		InstallerActivity screen = InstallerImageTest.configured();
		LinuxInstallerApplication app = (LinuxInstallerApplication) screen.getApplication();
		// Records each root command without running it; returning false makes every command report
		// failure.
		final List<String> ran = new ArrayList<>();
		app.coretask = new CoreTask() {
			@Override
			public boolean runRootCommand(String file, String command) {
				ran.add(command);
				return false; // the mount point cannot be made
			}
		};
		// setAccessible lets the test write the field whatever its access, and set takes null as
		// the instance because the field is static.
		Field made = LinuxInstallerApplication.class.getDeclaredField("DistroPath");
		made.setAccessible(true);
		made.set(null, null); // a new app process: the mount point is not made yet

		app.KillDist();

		// With no mount point made, getDistroPath gives an empty string, and no recorded command
		// may contain kill - or fuser.
		assertEquals("", app.getDistroPath());
		assertFalse(ran.toString(), ran.toString().contains("kill -") || ran.toString().contains("fuser"));
	}

	@Test
	public void download_asks_for_the_url_as_given() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress; the handler
		// answers with the raw request path, so the downloaded file shows exactly which path was
		// requested.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getRawPath().getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			InstallerActivity screen = InstallerImageTest.configured();
			// The download is given a .tmp target while the test waits for the name without it, so
			// the finished file is expected under the name without the suffix.
			File image = new File(InstallerImageTest.SD, "my image.img");
			((LinuxInstallerApplication) screen.getApplication()).downloadImage(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/my%20image.img", image + ".tmp");
			// Polls every 100 ms, up to about 10 seconds, allowing for a download that completes
			// after downloadImage returns.
			for (int i = 0; i < 100 && !image.exists(); i++)
				Thread.sleep(100);
			// A body of /my%20image.img shows the %20 was sent as given, neither decoded to a
			// space nor encoded again to %2520.
			assertEquals("/my%20image.img", new String(Files.readAllBytes(image.toPath())));
		} finally {
			// Stopped in finally with no delay, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void format_of_a_missing_image_gives_the_error() throws Exception {
		StartApp.sh("dd if=/dev/zero of=" + IMG + " bs=1M count=1");
		InstallerActivity screen = InstallerImageTest.configured();
		List<String> headers = InstallerImageTest.headers(screen);
		// The image is deleted after the screen was configured with it, so the format job meets a
		// set path whose file is gone.
		new File(IMG).delete();

		screen.findViewById(R.id.FormatBLOCK).performClick();
		InstallerImageTest.answer("Confirm");
		InstallerImageTest.work();
		assertTrue(headers.toString(), headers.contains("Loop file format failed (No file)"));
	}

	@Test
	public void loop_search_gives_a_loop_device_and_leaves_it_free() throws Exception {
		StartApp.sh("dd if=/dev/zero of=" + IMG + " bs=1M count=1");
		InstallerActivity screen = InstallerImageTest.configured();

		// SearchLoop must return an existing node under /dev or /dev/block, and empty losetup -j
		// output shows the image was left attached to no device.
		String device = ((LinuxInstallerApplication) screen.getApplication()).SearchLoop(IMG);
		assertTrue(device, device.matches("/dev/(block/)?loop[0-9]+") && new File(device).exists());
		assertEquals("", StartApp.sh("losetup -j " + IMG));
	}

	@Test
	public void screen_shows_the_buttons_of_each_state() throws Exception {
		InstallerActivity screen = InstallerImageTest.configured();
		assertEquals("CreateLOOP", shown(screen));

		StartApp.sh("dd if=/dev/zero of=" + IMG + " bs=1M count=1");
		screen.toggleOKKO();
		assertEquals("CreateLOOP FormatBLOCK:Format loop file MountBLOCK:Mount loop file", shown(screen));

		// With isLoopBlock false the format and mount labels name a partition and CreateLOOP is
		// hidden.
		screen.settings.edit().putBoolean("isLoopBlock", false).commit();
		screen.toggleOKKO();
		assertEquals("FormatBLOCK:Format partition MountBLOCK:Mount partition", shown(screen));

		// installBlock false selects installing into a folder, so only InstallDistro shows and the
		// adView holds one child.
		screen.settings.edit().putBoolean("installBlock", false).putBoolean("isLoopBlock", true).commit();
		screen.toggleOKKO();
		assertEquals("InstallDistro:Install Linux in the folder", shown(screen));
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.adView)).getChildCount());

		screen.settings.edit().putBoolean("installBlock", true).commit();
		// With the block method set and external storage reported removed, the screen shows the
		// SettingsKORow error row and its text.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.toggleOKKO();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.SettingsKORow).getVisibility());
		assertEquals("Please disable SD Storage", ((TextView) screen.findViewById(R.id.KOtxt)).getText().toString());
	}

	/** The visible job buttons, with their labels where they change. */
	private static String shown(InstallerActivity screen) {
		// Each visible button adds a space and its name, plus a colon and its current label for
		// every button but CreateLOOP; the leading space is trimmed, so visible FormatBLOCK
		// labelled Format partition gives FormatBLOCK:Format partition.
		StringBuilder out = new StringBuilder();
		int[] ids = {R.id.CreateLOOP, R.id.FormatBLOCK, R.id.MountBLOCK, R.id.FreeBLOCK, R.id.InstallDistro, R.id.InstallScript};
		String[] names = {"CreateLOOP", "FormatBLOCK", "MountBLOCK", "FreeBLOCK", "InstallDistro", "InstallScript"};
		for (int i = 0; i < ids.length; i++)
			if (screen.findViewById(ids[i]).getVisibility() == View.VISIBLE)
				out.append(' ').append(names[i]).append(i == 0 ? "" : ":" + ((TextView) screen.findViewById(ids[i])).getText());
		return out.toString().trim();
	}

	private static void write(File file, String text) throws Exception {
		// FileWriter truncates the file first, so an empty text leaves an empty file; closing the
		// writer flushes the text before the app reads it.
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
	}
}
