/*
 * Starts the app with no preferences set and checks the first run. InstallerActivity opens, the
 * bundled files are unpacked non-empty into CoreTask.DATA_FILE_PATH, busybox is executable, the
 * fileset counts as current and commandtoroot lacks the notrooted prefix. It then checks the
 * application's command probes and that the screen shows no ERROR text.
 */
package com.bravarix.LinuxInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void start_installs_files_finds_root_and_asks_for_setup() throws Exception {
		Activity screen = StartApp.start();

		assertTrue(screen instanceof InstallerActivity);
		// length() is 0 for a missing file, so a missing file and an empty one fail alike.
		for (String file : new String[] {"bin/busybox", "bin/debootstrap", "bin/functions", "bin/scripts/sid", "bin/scripts/natty", "version"})
			assertTrue(file, new File(CoreTask.DATA_FILE_PATH, file).length() > 0);
		assertTrue(new File(CoreTask.DATA_FILE_PATH, "bin/busybox").canExecute());
		assertFalse(new CoreTask().filesetOutdated());
		assertFalse(CoreTask.commandtoroot.startsWith("notrooted"));
		LinuxInstallerApplication app = (LinuxInstallerApplication) screen.getApplication();
		assertEquals("", app.testAllCMD());
		assertFalse(app.testCmd("wt-no-such-tool"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.SettingsKORow).getVisibility());
		String shown = StartApp.describe(screen);
		assertFalse(shown, shown.contains("ERROR"));
	}
}
