/*
 * Tests the error paths of the services screen: a failing apt-get, a job cancelled with back, a
 * folder without installed Linux, an image on the SD card, and a shortcut request in the free
 * edition. Each test uses one ServicesTest instance for its settings, tree files, screen and
 * clicks. That instance's cleanUp, called after every test, kills leftover processes and undoes
 * the mounts and loop devices its tests made.
 */
package com.bravarix.LinuxInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Dialog;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths the services screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServicesRulesTest {

	final ServicesTest jobs = new ServicesTest();

	@After
	public void cleanUp() throws Exception {
		jobs.cleanUp();
	}

	@Test
	public void failed_apt_get_shows_bad_result_with_the_last_error_line() throws Exception {
		// The fake apt-get writes one error line to stderr and exits with 100; the header must
		// show Error: followed by that line.
		jobs.open(jobs.settings(), "usr/bin/apt-get", "#!/bin/sh\necho \"E: Could not resolve mirror\" >&2\nexit 100\n");

		jobs.click(R.id.aptupdate);

		assertEquals("Error: E: Could not resolve mirror", jobs.header());
	}

	@Test
	public void apt_get_cancelled_with_back_still_releases_the_screen_wake_lock() throws Exception {
		jobs.open(jobs.settings(), "usr/bin/apt-get", "#!/bin/sh\nsleep 1\n");

		// performClick and not click, because the progress dialog must be cancelled while the
		// one-second apt-get still runs.
		jobs.view(R.id.aptupdate).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// cancel is what the back key does to a cancelable dialog.
		progress.cancel();

		PowerManager.WakeLock lock = null;
		// Polls every 100 ms, up to 100 times, until the latest wake lock exists and is no longer
		// held.
		for (int i = 0; i < 100 && (lock == null || lock.isHeld()); i++) {
			Thread.sleep(100);
			lock = ShadowPowerManager.getLatestWakeLock();
		}
		// a cancelled job leaves the header's ticker on: stopped here, for the next test's screen
		((LinuxInstallerApplication) jobs.screen.getApplication()).ServicesActivityUpdateScreenEnable(false);
		assertFalse(lock.isHeld());
	}

	@Test
	public void folder_without_an_installed_linux_disables_the_jobs() throws Exception {
		// MountPOINT names a path in the tree holding no installed Linux, so the jobs are disabled
		// and the error row shows.
		jobs.open(jobs.settings().putString("MountPOINT", jobs.tree + "/empty"));

		assertFalse(jobs.view(R.id.aptupdate).isEnabled());
		assertFalse(jobs.view(R.id.changeRootPassword).isEnabled());
		assertEquals(View.VISIBLE, jobs.view(R.id.SettingsKORow).getVisibility());
	}

	@Test
	public void image_on_the_sd_card_warns_before_mounting_and_cancel_mounts_nothing() throws Exception {
		String image = Environment.getExternalStorageDirectory() + "/Linux.img";
		jobs.open(jobs.settings().putBoolean("installBlock", true).putString("destLOOP", image));

		jobs.view(R.id.ChrootON).performClick();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(jobs.screen.getString(R.string.MNTIsInSD), ((TextView) warning.findViewById(R.id.Message)).getText().toString());
		// The negative button declines; after idling, the header must not be the please-wait text,
		// ChrootON must still show and losetup must list no device for the image.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StartApp.idle();

		assertFalse(jobs.header().equals(jobs.screen.getString(R.string.Pleasewait)));
		assertEquals(View.VISIBLE, jobs.view(R.id.ChrootON).getVisibility());
		assertFalse(StartApp.sh("losetup -a").contains(image));
	}

	@Test
	public void shortcut_request_in_the_free_edition_answers_not_full_version() throws Exception {
		// Only the settings are saved; no tree is written or opened.
		jobs.settings().commit();

		// ACTION_CREATE_SHORTCUT asks the screen for a shortcut; the free edition is expected to
		// toast and finish.
		Activity screen = StartApp.open(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(RuntimeEnvironment.getApplication(), ServicesActivity.class));
		StartApp.idle();

		assertEquals("Only in the full version.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
