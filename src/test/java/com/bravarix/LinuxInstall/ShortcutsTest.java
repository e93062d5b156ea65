/*
 * Drives the app's shortcut screen under Robolectric. Each test starts the app or opens a launcher
 * alias, fills in the input dialog, hands its result back, and then inspects the INSTALL_SHORTCUT
 * broadcasts. The helpers run in that order: answer needs a screen that has just started the
 * dialog for a result, installed gathers the test's install broadcasts in send order, and kept
 * round-trips a shortcut intent through its URI form. The preferences that freshApp writes before
 * each test name the start page and the Linux folder.
 */
package com.bravarix.LinuxInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
	/**
	 * Serves both as the package in component names and as the prefix of resource names such as
	 * PKG + ":drawable/android_cmd".
	 */
	static final String PKG = "com.bravarix.LinuxInstall";

	/**
	 * Gives each test its own folder, deleted after the test, so one test's install never sees
	 * another test's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each test is a fresh app process (CoreTask's static state unset, so InitializeAPP installs the
	 * app's files into this test's data dir), set up for a folder install at linux.
	 */
	static void freshApp(String linux) {
		CoreTask.methoddtorun = null;
		// commit writes synchronously, so these values are in place before start() builds
		// MainActivity; MountPOINT is the folder path with a trailing slash.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DefaultStartPageGUI", "CreateIconsActivity").putBoolean("installBlock", false)
				.putString("MountPOINT", linux + "/").putString("distribution", "debian")
				.putString("distributionVersion", "bookworm").commit();
	}

	@Before
	public void setUp() throws Exception {
		// A new subfolder per test means the mount point differs from test to test.
		freshApp(tmp.newFolder("linux").getPath());
	}

	/** Answers the InputDialog that a screen opened and hands its result back to that screen. */
	static void answer(Activity screen, String cmd, String name, boolean wait, boolean xterm) throws Exception {
		// getNext removes the queued request, so another call to answer needs a new request from
		// the screen.
		IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		// The dialog is built from the very intent the screen sent, so it gets the same extras and
		// component.
		Activity dialog = StartApp.open(asked.intent);
		((EditText) dialog.findViewById(R.id.inputStr)).setText(cmd);
		((EditText) dialog.findViewById(R.id.inputStr2)).setText(name);
		((CheckBox) dialog.findViewById(R.id.WaitForProcess)).setChecked(wait);
		((CheckBox) dialog.findViewById(R.id.StartInxTerm)).setChecked(xterm);
		// Robolectric records whatever result code and intent the click sets, and the next line
		// reads them back.
		dialog.findViewById(R.id.Btn).performClick();
		// Robolectric does not pass results between activities by itself; receiveResult matches
		// asked.intent to its request code and calls the screen's onActivityResult with the
		// dialog's result.
		shadowOf(screen).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/** The INSTALL_SHORTCUT broadcasts sent so far. */
	static List<Intent> installed() {
		// Filtering works on a copy, so the list the shadow keeps is never changed and each call
		// sees all of the current test's broadcasts, oldest first.
		List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		// Other broadcasts are dropped, so index 0 is the first shortcut installed in the test.
		sent.removeIf(i -> !"com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()));
		return sent;
	}

	/** The shortcut's intent as a launcher keeps it and reads it back. */
	static Intent kept(Intent install) throws Exception {
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// toUri(0) and parseUri mimic a launcher storing the shortcut as a string, so only what
		// survives that form reaches the assertions.
		return Intent.parseUri(shortcut.toUri(0), 0);
	}

	/** Makes a command shortcut through a button of the shortcuts screen; returns it as kept. */
	static Intent makeShortcut(int button, String cmd, boolean wait, boolean xterm) throws Exception {
		Activity icons = StartApp.start();
		icons.findViewById(button).performClick();
		answer(icons, cmd, "cmd", wait, xterm);
		// The newest install broadcast is the one this click produced; after two earlier shortcuts
		// it sits at index 2.
		return kept(installed().get(installed().size() - 1));
	}

	@Test
	public void android_command_shortcut_is_installed_on_the_launcher() throws Exception {
		Activity icons = StartApp.start();
		// The shortcuts screen hides the XappLNK view in this setup.
		assertEquals(View.GONE, icons.findViewById(R.id.XappLNK).getVisibility());
		icons.findViewById(R.id.CreateAndroidCMDIcon).performClick();
		answer(icons, "echo hi", "Hello", true, false);

		Intent install = installed().get(0);
		assertEquals("Hello", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(PKG + ":drawable/android_cmd", icon.resourceName);
		Intent sent = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Checked before the round trip as well, so a component that is lost only in the URI form
		// fails the next check instead of this one.
		assertEquals(new ComponentName(PKG, PKG + ".cmdActivity"), sent.getComponent());
		Intent shortcut = kept(install);
		assertEquals(new ComponentName(PKG, PKG + ".cmdActivity"), shortcut.getComponent());
		assertEquals("echo hi", shortcut.getStringExtra("cmd"));
		assertEquals("AndroidCMD", shortcut.getStringExtra("AndroidOrLinux"));
		// The default is false, so only a stored true passes.
		assertTrue(shortcut.getBooleanExtra("WaitForProcess", false));
	}

	@Test
	public void linux_command_shortcut_carries_the_xterm_choice() throws Exception {
		Activity icons = StartApp.start();
		icons.findViewById(R.id.CreateLinuxCMDIcon).performClick();
		// peek leaves the request queued, so answer below can still take it.
		Activity dialog = StartApp.open(shadowOf(icons).peekNextStartedActivityForResult().intent);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.StartInxTerm).getVisibility());
		answer(icons, "ls /", "List", false, true);

		Intent install = installed().get(0);
		Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(PKG + ":drawable/linux_cmd", icon.resourceName);
		Intent shortcut = kept(install);
		assertEquals("LinuxCMD", shortcut.getStringExtra("AndroidOrLinux"));
		assertTrue(shortcut.getBooleanExtra("StartInxTerm", false));
		// The default is true, so this passes only if a false was stored.
		assertFalse(shortcut.getBooleanExtra("WaitForProcess", true));
	}

	@Test
	public void cancelled_dialog_installs_nothing() throws Exception {
		Activity icons = StartApp.start();
		icons.findViewById(R.id.CreateAndroidCMDIcon).performClick();
		IntentForResult asked = shadowOf(icons).getNextStartedActivityForResult();
		Activity dialog = StartApp.open(asked.intent);
		dialog.findViewById(R.id.Cancel).performClick();
		// The result is handed back just as in answer, but after Cancel.
		shadowOf(icons).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertTrue(installed().isEmpty());
		// Unlike the launcher aliases, the shortcuts screen stays open after a cancel.
		assertFalse(icons.isFinishing());
	}

	/**
	 * Builds CreateIconsActivity directly from a create-shortcut request whose component names the
	 * alias, the way a launcher asks, then idles so background work posts to the screen.
	 */
	static Activity createShortcut(String alias) throws Exception {
		Intent ask = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(new ComponentName(PKG, PKG + alias));
		Activity screen = Robolectric.buildActivity(CreateIconsActivity.class, ask).setup().get();
		StartApp.idle();
		return screen;
	}

	@Test
	public void launcher_command_aliases_ask_then_install_and_close() throws Exception {
		Activity screen = createShortcut(".ShortcutGeneratorCMDAndroid");
		answer(screen, "echo hi", "Hello", true, false);
		// Installs pile up over the test, so the second alias's shortcut sits at index 1.
		assertEquals("AndroidCMD", kept(installed().get(0)).getStringExtra("AndroidOrLinux"));
		assertTrue(screen.isFinishing());

		screen = createShortcut(".ShortcutGeneratorCMDLinux");
		answer(screen, "ls", "List", true, false);
		assertEquals("LinuxCMD", kept(installed().get(1)).getStringExtra("AndroidOrLinux"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void launcher_linux_alias_asks_to_mount_an_unmounted_image() throws Exception {
		// These flags describe a block or loop-image install that nothing in the test mounts, so
		// the Linux alias refuses and sends the user to MainActivity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("installBlock", true).putBoolean("isLoopBlock", true).commit();
		Activity screen = createShortcut(".ShortcutGeneratorCMDLinux");
		assertEquals("Please mount Linux first !", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void x_alias_and_open_file_answer_as_the_free_edition() throws Exception {
		Activity screen = createShortcut(".ShortcutGeneratorXLinux");
		assertEquals(screen.getString(R.string.notfullversion), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// Nothing is started, so the toast and the finish are the alias's whole answer.
		assertNull(shadowOf(screen).getNextStartedActivity());

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///etc/hostname"))
				.setComponent(new ComponentName(PKG, PKG + ".OpenFile")).putExtra(Intent.EXTRA_TITLE, "hostname");
		// The OpenFile alias intent runs on cmdActivity, which refuses in the same way with its
		// own toast text.
		screen = Robolectric.buildActivity(cmdActivity.class, view).setup().get();
		StartApp.idle();
		assertEquals("This version of LinuxInstaller is not full !", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
