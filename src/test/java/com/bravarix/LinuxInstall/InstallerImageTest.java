/*
 * Robolectric tests that run the installer screen's loop image jobs for real under /tmp/wt4, with
 * external storage pointed at SD. The helpers drive the UI as a user would: answer presses a
 * dialog button found by its text, menu picks an options item, set and click change settings in
 * the setup screen, and work waits until no progress dialog shows. headers records every header
 * text, so a test can check what a job reported.
 */
package com.bravarix.LinuxInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The installer screen's jobs on the loop image: setup, create, format, mount, free, menu. */
@RunWith(RobolectricTestRunner.class)
public class InstallerImageTest {

	/** The SD card (short, as on a device) and the mount point; both removed after each test. */
	static final String SD = "/tmp/wt4/sd", MNT = "/tmp/wt4/mnt", IMG = SD + "/Linux.loop";

	@Before
	public void prepare() throws Exception {
		// prepareDevice and cleanDevice are static, so other code can set the device up and tear
		// it down the same way.
		prepareDevice();
	}

	@After
	public void cleanUp() throws Exception {
		cleanDevice();
	}

	static void prepareDevice() throws Exception {
		CoreTask.methoddtorun = null; // a fresh app process, as on each start of the app
		// The app holds back (setup, loop creation) while a debootstrap runs on the device; other
		// worktrees' installs share this machine.
		for (int i = 0; i < 900 && new CoreTask().isProcessRunning(new String[] {"debootstrap"}); i++)
			Thread.sleep(1000);
		// Creates SD and MNT before each test, since cleanDevice removes both after it.
		StartApp.sh("mkdir -p " + SD + " " + MNT);
		// With external storage at SD, IMG counts as lying on the SD card, which is why the
		// warnings and the Ignore answer appear.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(SD));
	}

	static void cleanDevice() throws Exception {
		CoreTask.methoddtorun = null; // the next test class starts a fresh app process too
		// umount -R runs only when MNT is mounted. Every loop device on IMG is then detached, one
		// per losetup -d call, before the folders are removed.
		StartApp.sh("grep -q ' " + MNT + " ' /proc/mounts && umount -R " + MNT + "; losetup -j " + IMG
				+ " | cut -d: -f1 | xargs -r -n1 losetup -d; rm -rf " + SD + " " + MNT);
	}

	@Test
	public void setup_stores_checked_settings_and_gives_back_the_screen_for_them() throws Exception {
		// StatsCFG is not set here, so the first start shows a question, which "No" answers.
		InstallerActivity screen = (InstallerActivity) StartApp.start();
		answer("No");
		menu(screen, "Setup");
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// The setup intent that the menu started is built into a live activity, so its settings
		// write to the same preferences as the screen.
		ActivityController<InstallerSetupActivity> setup = Robolectric.buildActivity(InstallerSetupActivity.class, intent).setup();
		PreferenceActivity s = setup.get();
		SharedPreferences settings = screen.settings;

		set(s, "distribution", "ubuntu");
		// Choosing ubuntu also sets the distribution version to jaunty.
		assertEquals("jaunty", settings.getString("distributionVersion", null));
		set(s, "fileSize", "16MB");
		assertEquals("Only numbers are allowed here !", ShadowToast.getTextOfLatestToast());
		// "16MB" is rejected with a toast, and the stored size stays at 1024.
		assertEquals("1024", settings.getString("fileSize", null));
		set(s, "fileSize", "16");
		set(s, "destLOOP", SD + "/my loop");
		// A path with a space is rejected, and a file name with a slash is rejected below.
		assertEquals("PATH contains invalid characters, not saved.", ShadowToast.getTextOfLatestToast());
		set(s, "destLOOP", IMG);
		set(s, "MountPOINT", MNT + "/linux");
		// Setting the mount point creates its folder.
		assertTrue(new File(MNT + "/linux").isDirectory());
		set(s, "linuxchroot", "bin/linux");
		assertEquals("File name contains invalid characters, not saved.", ShadowToast.getTextOfLatestToast());
		set(s, "linuxchroot", "linux");
		set(s, "extVersion", "3");
		assertEquals("ubuntu 16 " + IMG + " " + MNT + "/linux linux 3", settings.getString("distribution", null) + " "
				+ settings.getString("fileSize", null) + " " + settings.getString("destLOOP", null) + " "
				+ settings.getString("MountPOINT", null) + " " + settings.getString("linuxchroot", null) + " "
				+ settings.getString("extVersion", null));

		click(s, "isLoopBlock"); // a partition: the code unchecks installBlock and opens BLOCK
		assertFalse(settings.getBoolean("installBlock", true));
		// With installBlock clicked, the BLOCK setting can be given a device name.
		click(s, "installBlock");
		set(s, "BLOCK", "loop7");
		assertEquals("loop7", settings.getString("BLOCK", null));

		s.onBackPressed();
		setup.pause().stop().destroy();
		// Back on the screen, the partition layout shows: no CreateLOOP, a Format button, and
		// Mount labelled for a partition.
		assertEquals(View.GONE, screen.findViewById(R.id.CreateLOOP).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.FormatBLOCK).getVisibility());
		assertEquals("Mount partition", ((TextView) screen.findViewById(R.id.MountBLOCK)).getText().toString());
	}

	@Test
	public void create_loop_on_the_sd_card_warns_then_makes_the_image_and_asks_before_overwriting() throws Exception {
		InstallerActivity screen = configured();
		List<String> headers = headers(screen);

		screen.findViewById(R.id.CreateLOOP).performClick();
		// An image on the SD card first brings a warning that must be confirmed.
		assertTrue(StartApp.describe(screen).contains("The loop file is on the SD card."));
		answer("Confirm");
		work();
		assertTrue(headers.toString(), headers.contains("Loop file created."));
		// 16L << 20 is 16 × 1048576 = 16777216 bytes, matching a fileSize of 16.
		assertEquals(16L << 20, new File(IMG).length());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.MountBLOCK).getVisibility());

		screen.settings.edit().putString("fileSize", "8").commit();
		screen.findViewById(R.id.CreateLOOP).performClick();
		answer("Confirm");
		// With the file already there, a second confirmation is asked before it is made again; the
		// new size is 8 << 20 = 8388608 bytes.
		assertTrue(StartApp.describe(screen).contains("The loop file already exists. Create it again?"));
		answer("Confirm");
		work();
		assertEquals(8L << 20, new File(IMG).length());
	}

	@Test
	public void format_loop_makes_the_ext_file_system_of_the_setting() throws Exception {
		StartApp.sh("dd if=/dev/zero of=" + IMG + " bs=1M count=16");
		InstallerActivity screen = configured();
		List<String> headers = headers(screen);

		screen.findViewById(R.id.FormatBLOCK).performClick();
		assertTrue(StartApp.describe(screen).contains("Formatting erases everything in the loop file."));
		answer("Confirm");
		work();
		assertTrue(headers.toString(), headers.contains("Loop file formatted."));
		// configured sets extVersion to 4, so the formatted image reports ext4.
		assertEquals("ext4\n", StartApp.sh("blkid -o value -s TYPE " + IMG));
	}

	@Test
	public void mount_loop_mounts_the_image_at_the_mount_point_and_free_loop_releases_it() throws Exception {
		StartApp.sh("dd if=/dev/zero of=" + IMG + " bs=1M count=16 && mke2fs -q -t ext4 -F " + IMG);
		InstallerActivity screen = configured();
		List<String> headers = headers(screen);

		screen.findViewById(R.id.MountBLOCK).performClick();
		// Mounting an image on the SD card brings a warning; Ignore lets the mount go ahead.
		answer("Ignore"); // the loop file is on the SD card
		work();
		assertTrue(headers.toString(), headers.contains("OK"));
		// The mount point must appear in /proc/mounts with type ext4.
		assertTrue(StartApp.sh("cat /proc/mounts").contains(" " + MNT + " ext4 "));
		assertFalse(StartApp.sh("losetup -j " + IMG).isEmpty());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.FreeBLOCK).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.InstallDistro).getVisibility());

		// Clearing the list makes the next "OK" come from freeing the loop and not from the mount.
		headers.clear();
		screen.findViewById(R.id.FreeBLOCK).performClick();
		work();
		assertTrue(headers.toString(), headers.contains("OK"));
		assertFalse(StartApp.sh("cat /proc/mounts").contains(" " + MNT));
		assertEquals("", StartApp.sh("losetup -j " + IMG));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.MountBLOCK).getVisibility());
	}

	@Test
	public void menu_opens_logs_change_page_about_and_tutorial() throws Exception {
		InstallerActivity screen = configured();

		menu(screen, "Logs");
		assertEquals(LogsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		menu(screen, "Change page");
		Intent choose = shadowOf(screen).getNextStartedActivity();
		ChooseActivity chooser = StartApp.open(choose);
		((RadioButton) chooser.findViewById(R.id.CreateIconsActivity)).setChecked(true);
		chooser.findViewById(R.id.Ok).performClick();
		// Hands the chooser's result back to the screen, as Android would after the chooser
		// finishes.
		shadowOf(screen).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(CreateIconsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Choosing another page starts CreateIconsActivity and finishes the installer screen.
		assertTrue(screen.isFinishing());

		menu(screen, "About");
		String about = StartApp.describe(screen);
		// The text of the About dialog is read through StartApp.describe.
		assertTrue(about, about.contains("TextView: 46\n") && about.contains("?app=LinuxInstall"));
		menu(screen, "Quick tutorial");
		assertEquals("Quick tutorial", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	/** Starts the app as a user who has answered the statistics question and set up a loop image. */
	static InstallerActivity configured() throws Exception {
		// Stores answers to the statistics question and a 16 MB ext4 debian image at IMG mounted
		// at MNT, then starts the screen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("StatsCFG", true).putBoolean("Stats", false).putString("distribution", "debian")
				.putString("distributionVersion", "stable").putString("extVersion", "4").putString("fileSize", "16")
				.putString("destLOOP", IMG).putString("MountPOINT", MNT).commit();
		return (InstallerActivity) StartApp.start();
	}

	/** Every text the screen's header shows from now on. */
	static List<String> headers(Activity screen) {
		final List<String> shown = new ArrayList<>();
		((TextView) screen.findViewById(R.id.headerText)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			// Records the header's whole text after each change, not just the part that changed.
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		return shown;
	}

	/** Lets the screen's worker finish: waits until no progress dialog shows. */
	static void work() throws Exception {
		// Allows at most 600 idle rounds, then one more for what was posted as the dialog closed.
		for (int i = 0; i < 600 && busy(); i++)
			StartApp.idle();
		StartApp.idle();
	}

	private static boolean busy() {
		// Only a ProgressDialog that is still showing counts as work in progress; other dialogs do
		// not.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing())
				return true;
		return false;
	}

	/** Presses the button of the latest dialog that has this text. */
	static void answer(String button) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks the positive, negative and neutral buttons in that order and presses the first
		// whose text matches.
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
			if (dialog.getButton(which) != null && dialog.getButton(which).getText().toString().equals(button)) {
				dialog.getButton(which).performClick();
				StartApp.idle();
				return;
			}
		// The failure message describes the dialog's screen, so the button texts that are there
		// can be seen.
		throw new AssertionError("no button " + button + " in " + StartApp.describe(dialog.getOwnerActivity()));
	}

	static void menu(Activity screen, String title) {
		// A fresh menu is built for each call, and the item is found by its title.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findMenuItem(title));
	}

	/** Opens a setting's dialog, enters or picks the value and confirms, as a user does. */
	static void set(PreferenceActivity setup, String key, String value) throws Exception {
		Preference preference = setup.findPreference(key);
		preference.performClick(setup.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) ((DialogPreference) preference).getDialog();
		if (preference instanceof EditTextPreference) {
			((EditTextPreference) preference).getEditText().setText(value);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			// The list item is clicked by its index among the preference's values.
			int index = ((ListPreference) preference).findIndexOfValue(value);
			dialog.getListView().performItemClick(null, index, index);
			dialog.dismiss(); // the list posts its dismiss to a window Robolectric never attaches
		}
		// Lets the change listeners and any toasts run before the test checks the stored value.
		StartApp.idle();
	}

	/**
	 * A click toggles the check box preference and runs its listener, as a tap would.
	 */
	static void click(PreferenceActivity setup, String key) {
		((CheckBoxPreference) setup.findPreference(key)).performClick(setup.getPreferenceScreen());
	}

}
