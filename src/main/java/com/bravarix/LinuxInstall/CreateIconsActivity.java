/*
 * Builds home-screen launcher shortcuts for programs inside a mounted Linux tree and for typed
 * Linux or Android commands. It is reached either from its three buttons or from a launcher's
 * ACTION_CREATE_SHORTCUT request, where the short class name of the launching component picks one
 * path. The X path reads menu entry files from the distro, keeps entries that need x11 and whose
 * command exists in the chroot, and lets the user pick some in a multi-choice dialog. It then
 * optionally converts their icons to PNG and broadcasts INSTALL_SHORTCUT. The command paths open
 * InputDialog with request code 2 or 3, and onActivityResult builds the shortcut from the returned
 * extras. State is shared through the static currentInstance, its viewUpdateHandler for toasts,
 * and the application object, which supplies mount state, distro path, root command runner and
 * shortcut key.
 */
package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bravarix.LinuxInstall.system.CoreTask;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CreateIconsActivity extends Activity {
	final static String MSG_TAG = "LinuxInstaller -> " + CreateIconsActivity.class.getSimpleName();
	final static String IMGExtension = "png";
	/**
	 * Root of external storage with a trailing slash, so a relative path can be appended directly.
	 */
	public final static String  sdDir = Environment.getExternalStorageDirectory()+"/";
	
	/**
	 * Colour constants that onCreate stores in msg.arg2 of TOAST messages.
	 */
	public static int red = Color.RED;
	public static int green = Color.GREEN;
	public static int yellow = Color.YELLOW;
	public static int white = Color.WHITE;
	// Menu
	private static final int MENU_BACK = 0;
	/**
	 * Item ids matched in onOptionsItemSelected; MENU_SETUP is only added to the menu in the paid
	 * build.
	 */
	private static final int MENU_LOG = 1;
	private static final int MENU_SETUP = 2;
	private static final int MENU_EXIT = 3;
	private static final int MENU_CHOOSE = 4;
	// Dialog
	public static final int ID_HEADERTXT = 0;
	public static final int ID_DIALOG_DOING = 1;
	// Message for thread
	public static final int TOAST = 15;

	
	/**
	 * Application object that holds mount state, distro path, the root command runner and the
	 * shortcut key used by every shortcut built here.
	 */
	private LinuxInstallerApplication application = null;
	public SharedPreferences settings = null;

	// BUTTONS
	private Button XappLNK = null;
	private Button CreateAndroidCMDIcon = null;
	private Button CreateLinuxCMDIcon = null;
	private TextView CreateIconsFromLinux = null;
	/**
	 * Static handle set in onCreate; the shortcut-request branches post their toasts through
	 * currentInstance.viewUpdateHandler.
	 */
	public static CreateIconsActivity currentInstance = null;

	private static void setCurrent(CreateIconsActivity current) {
		currentInstance = current;
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		Log.d(MSG_TAG, "Calling onCreate()");
		// The intent action is read before super.onCreate so the shortcut branch below can tell a
		// launcher request from a normal start.
		application = (LinuxInstallerApplication) getApplication();
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent = getIntent();
		String action = intent.getAction();

		super.onCreate(savedInstanceState);
		// This must come before the ACTION_CREATE_SHORTCUT branch, because that branch reaches the
		// handler through currentInstance.
		setCurrent(this);

		setContentView(R.layout.createiconsactivity);
		
		this.XappLNK = (Button) this.findViewById(R.id.XappLNK);
		this.XappLNK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The X dialog is shown before dialCreateXIcons returns, so the buttons are
				// enabled again while it is still open. They are only disabled while the menu
				// files are scanned.
				AllButtons(false);
				Log.d(MSG_TAG, "Click on XappLNK");
				dialCreateXIcons(false);
				AllButtons(true);
			}
		});
		this.CreateLinuxCMDIcon = (Button) this.findViewById(R.id.CreateLinuxCMDIcon);
		this.CreateLinuxCMDIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AllButtons(false);
				dialCreateLinuxCMDIcon(false);
				AllButtons(true);
			}
		});
		// AllButtons never touches this button, so it stays enabled through the other buttons'
		// click handling.
		this.CreateAndroidCMDIcon = (Button) this.findViewById(R.id.CreateAndroidCMDIcon);
		this.CreateAndroidCMDIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AllButtons(false);
				dialCreateAndroidCMDIcon(false);
				AllButtons(true);
			}
		});
		
		CreateIconsFromLinux = (TextView) this.findViewById(R.id.CreateIconsFromLinux);
		CreateIconsFromLinux.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click only disables and re-enables the buttons; nothing else is started.
				AllButtons(false);
				AllButtons(true);
			}
		});
		// Manage Ads (Images, code, ...) and "donate" version
		if (LinuxInstallerApplication.Paid) {
			if (!settings.getBoolean("Addv", true)) {
				Log.d(MSG_TAG, "PUB");
				final AdView adView = new AdView(this);
				adView.setAdUnitId("YOUR_PAID_AD_UNIT_ID");
				adView.setAdSize(AdSize.BANNER);
				AdView ads = (AdView) findViewById(R.id.adView);
				ads.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		} else {
			Log.d(MSG_TAG, "PUB");
			final AdView adView = new AdView(this);
			adView.setAdUnitId("YOUR_FREE_AD_UNIT_ID");
			adView.setAdSize(AdSize.BANNER);
			AdView ads = (AdView) findViewById(R.id.adView);
			ads.addView(adView);
			adView.loadAd(new AdRequest.Builder().build());
		}
		
		// A launcher asking for a shortcut starts this activity through one of the generator
		// components. Its short class name chooses X program, Linux command or Android command.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			String ShortClassName = "";

			// If the component has no short class name, ShortClassName stays empty and falls to
			// the "Unknow" branch.
			if (intent.getComponent().getShortClassName() != null) {
				Log.i(MSG_TAG, "Starting ACTION_CREATE_SHORTCUT: " + intent.getComponent().getShortClassName());
				ShortClassName = intent.getComponent().getShortClassName();
			}
			application.InitializeAPP(LinuxInstallerApplication.idServicesActivity);
			Log.d(MSG_TAG, "Mounted=YES!!! and " + ShortClassName);
			// X program shortcuts need the paid build and a mounted distro. Otherwise a red toast
			// is queued and the activity finishes.
			if (ShortClassName.equals(".ShortcutGeneratorXLinux")) {
				if (LinuxInstallerApplication.Paid) {
					if (application.Mounted()) {
						dialCreateXIcons(true);
					} else {
						String str = "Please mount Linux first !";
						Message msg = Message.obtain();
						msg.what = TOAST;
						msg.obj = str;
						msg.arg1 = 1;
						msg.arg2 = red;
						// The message is queued and handled after onCreate returns. The handler
						// uses the application context, so the toast still shows after finish().
						currentInstance.viewUpdateHandler.sendMessage(msg);
						Log.e(MSG_TAG, str);
						// MainActivity is opened so the user can mount, and this activity is
						// closed.
						startActivityForResult(new Intent(this, MainActivity.class), 0);
						finish();
					}
				} else {
					String str = getString(R.string.notfullversion);
					Message msg = Message.obtain();
					msg.what = TOAST;
					msg.obj = str;
					msg.arg1 = 1;
					msg.arg2 = red;
					currentInstance.viewUpdateHandler.sendMessage(msg);
					Log.e(MSG_TAG, str);
					finish();
				}
			} else if (ShortClassName.equals(".ShortcutGeneratorCMDLinux")) {
				if (application.Mounted()) {
					dialCreateLinuxCMDIcon(true);
				} else {
					String str = "Please mount Linux first !";
					Message msg = Message.obtain();
					msg.what = TOAST;
					msg.obj = str;
					msg.arg1 = 1;
					msg.arg2 = red;
					currentInstance.viewUpdateHandler.sendMessage(msg);
					Log.e(MSG_TAG, str);
					startActivityForResult(new Intent(this, MainActivity.class), 0);
					finish();
				}
			} else if (ShortClassName.equals(".ShortcutGeneratorCMDAndroid")) {
				// Android command shortcuts need no mounted distro, so this case runs without the
				// mount check.
				dialCreateAndroidCMDIcon(true);
			} else {
				// Any other generator name ends the request with a toast naming it.
				String str = "Unknow (" + ShortClassName + ")";
				Message msg = Message.obtain();
				msg.what = TOAST;
				msg.obj = str;
				msg.arg1 = 1;
				msg.arg2 = red;
				currentInstance.viewUpdateHandler.sendMessage(msg);
				Log.e(MSG_TAG, str);
				finish();
			}
		}
		// A second banner is added to the same container. It starts GONE and becomes visible only
		// when onAdLoaded fires.
		final AdView ads = (AdView) findViewById(R.id.adView);
		// Create an ad.
		final AdView ad = new AdView(this);
		ad.setAdSize(AdSize.BANNER);
		if (LinuxInstallerApplication.Paid) {
			ad.setAdUnitId("YOUR_PAID_LEGACY_AD_UNIT_ID");
			// Paid build with "Addv" true (the default): the whole container is set INVISIBLE, so
			// it still takes layout space but nothing in it shows.
			if (!settings.getBoolean("Addv", true)) {
				Log.d(MSG_TAG, "PUB");
			} else {
				ads.setVisibility(View.INVISIBLE);
			}
		} else {
			Log.d(MSG_TAG, "PUB");
			ad.setAdUnitId("YOUR_FREE_LEGACY_AD_UNIT_ID");
		}
		// Set an AdListener.
		AdListener listener = new AdListener() {
			@Override
			public void onAdLoaded() {
				ad.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}

		};
		ad.setAdListener(listener);
		ad.setVisibility(View.GONE);
		ads.addView(ad);
		ad.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Sets which buttons can be used. In the paid build the X and Linux command buttons are
	 * enabled only when the distro destination is available, it is mounted and X is installed; if
	 * it is mounted but X is not installed, their state is left as it was. The free build hides
	 * the X button and the CreateIconsFromLinux text.
	 */
	private void Toggle() {
		Log.d(MSG_TAG, "Toggle()");
		if (LinuxInstallerApplication.Paid) {
			if (application.DistroDestinationIsAvailable()) {
				if (application.Mounted()) {
					if (application.XisInstalled()) {
						this.XappLNK.setEnabled(true);
						this.CreateLinuxCMDIcon.setEnabled(true);
					}
				} else {
					Log.d(MSG_TAG, "NOT Mounted()");
					this.XappLNK.setEnabled(false);
					this.CreateLinuxCMDIcon.setEnabled(false);
				}
			} else {
				Log.d(MSG_TAG, "NOT Mounted() because not available !");
				this.XappLNK.setEnabled(false);
				this.CreateLinuxCMDIcon.setEnabled(false);
			}
		} else {
			this.XappLNK.setVisibility(View.GONE);
			this.CreateIconsFromLinux.setVisibility(View.GONE);
		}
	}

	/**
	 * Enables or disables the X button, the text view and the Linux command button together.
	 */
	private void AllButtons(boolean state) {
		this.XappLNK.setEnabled(state);
		this.CreateIconsFromLinux.setEnabled(state);
		this.CreateLinuxCMDIcon.setEnabled(state);
	}

	// Function to call when leaving
	public void onStop() {
		Log.d(MSG_TAG, "Calling onStop()");
		super.onStop();
	}

	public void onDestroy() {
		Log.d(MSG_TAG, "Calling onDestroy()");
		super.onDestroy();
	}

	public void onResume() {
		Log.d(MSG_TAG, "Calling onResume()");
		// Toggle runs again here so that a mount or unmount done in another activity is reflected
		// on return.
		Toggle();
		super.onResume();
	}

	// Menu
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean supRetVal = super.onCreateOptionsMenu(menu);

		// The log, choose and exit items are always added; setup only in the paid build.
		menu.addSubMenu(0, MENU_LOG, 0, getString(R.string.logtext)).setIcon(R.drawable.log);
		if (LinuxInstallerApplication.Paid) {
			menu.addSubMenu(0, MENU_SETUP, 0, getString(R.string.Setup)).setIcon(R.drawable.setup);
		}
		menu.addSubMenu(0, MENU_CHOOSE, 0, getString(R.string.MenuChangeActivity)).setIcon(android.R.drawable.ic_input_get);
		menu.addSubMenu(0, MENU_EXIT, 0, getString(R.string.Exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return supRetVal;
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean supRetVal = super.onOptionsItemSelected(menuItem);
		Log.d(MSG_TAG, "Menuitem: getId - " + menuItem.getItemId());
		switch (menuItem.getItemId()) {
			case MENU_BACK: {
				finish();
				break;
			}
			case MENU_LOG: {
				startActivityForResult(new Intent(this, LogsActivity.class), 0);
				break;
			}
			/**
			 * Section Setup, let's set some parameters before working
			 */
			case MENU_SETUP: {
				/**
				 Manage VNC screen resolution: if not set yet, default to the
				 current screen size (VNCGeometryX and VNCGeometryY)
				 */
				if(application.settings.getString("VNCGeometryX","0").equals("0"))
				{
					// A stored "0" (also the default) means no VNC size is set. The current
					// display size is saved as strings, e.g. a 720x1280 screen stores "720" and
					// "1280", before the setup screen opens.
					Log.d(MSG_TAG, "VNC Screen resolution is not set, restoring defaults: X=" + this.getResources().getDisplayMetrics().widthPixels + " Y=" + this.getResources().getDisplayMetrics().heightPixels);
					SharedPreferences.Editor prefEdit = application.settings.edit();
					prefEdit.putString("VNCGeometryX", "" + this.getResources().getDisplayMetrics().widthPixels);
					prefEdit.putString("VNCGeometryY", "" + this.getResources().getDisplayMetrics().heightPixels);
					prefEdit.commit();
					Toast.makeText(this, getString(R.string.VNCDefaultRES) + "X=" + this.getResources().getDisplayMetrics().widthPixels + " Y=" + this.getResources().getDisplayMetrics().heightPixels, Toast.LENGTH_LONG).show();
				} else{
					Log.d(MSG_TAG, "VNC Screen resolution is set: X=" + application.settings.getString("VNCGeometryX","0") + " Y=" + application.settings.getString("VNCGeometryY","0"));
				}
				startActivityForResult(new Intent(this, ServicesSetupActivity.class), 0);
				break;
			}
			case MENU_EXIT: {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LinuxInstallerApplication");
				if ((wl != null) && (wl.isHeld())) wl.release();
				finish();
				// System.exit ends the whole process, not only this activity.
				System.exit(0);
				break;
			}
			case MENU_CHOOSE: {
				Intent intent = new Intent(this, ChooseActivity.class);
				startActivityForResult(intent, 0);
				break;
			}
		}
		return supRetVal;
	}

	public void onStart() {
		Log.d(MSG_TAG, "Calling onStart()");
		// InitializeAPP gets this activity's id before Toggle reads mount and install state.
		application.InitializeAPP(LinuxInstallerApplication.idCreateIconsActivity);
		Toggle();
		super.onStart();
	}

	/**
	 * Scans the distro's /usr/share/menu files, builds command→title and command→icon maps for
	 * entries that need x11, and shows them in a multi-choice dialog. exitAfter makes both dialog
	 * buttons finish the activity afterwards.
	 */
	private void dialCreateXIcons(final boolean exitAfter) {
		Log.d(MSG_TAG, "In dialCreateXIcons");

		File devDir = new File(application.getDistroPath() + "/usr/share/menu/");
		int i = 0;
		// list() gives null when the directory is missing or unreadable; then only a log line is
		// written and no dialog appears.
		CharSequence[] ServicesTMP = devDir.list();
		if (ServicesTMP == null) {
			Log.d(MSG_TAG, "ServicesTMP is null!");
		} else {
			Map<String, String> app = new HashMap<String, String>();
			Map<String, String> icone = new HashMap<String, String>();

			// Tri Alphabetique
			Arrays.sort(ServicesTMP);
			// The names were sorted first, so files are read in alphabetical order.
			for (i = 0; i != ServicesTMP.length; i++) {
				Log.e(MSG_TAG, "File:  " + ServicesTMP[i]);
				try {
					String title = "";
					String icon = "";
					String command = "";
					boolean x11 = false;
					String s;
					FileInputStream fis = new FileInputStream(application.getDistroPath() + "/usr/share/menu/" + ServicesTMP[i]);
					BufferedReader in = new BufferedReader(new InputStreamReader(fis));
					while ((s = in.readLine()) != null) {
						// A "?package" line starts a new entry: the previous one is stored if it
						// has a title, a command and x11, then all fields are reset.
						if (s.contains("?package")) {
							if ((!title.equals("")) && (!command.equals("")) && (x11)) {
								app.put(command, title);
								icone.put(command, icon);
							}
							title = "";
							icon = "";
							command = "";
							x11 = false;
						}
						if (s.contains("needs=\"")) {
							// With limit -1 the split keeps empty trailing tokens, and a key's
							// value is the token after the one containing the key. E.g.
							// ?package(foo):needs="X11" title="Foo" splits into
							// ["?package(foo):needs=", "X11", " title=", "Foo", ""], giving
							// x11=true because the check is case-insensitive.
							String[] str = s.split("\"", -1);
							for (int l = 0; l != str.length; l++) {
								if (str[l].contains("needs=")) {
									if (str[l + 1].toLowerCase(Locale.US).equals("x11")) {
										x11 = true;
									}
								}
							}
						}
						if (s.contains("title=\"")) {
							String[] str = s.split("\"", -1);
							for (int l = 0; l != str.length; l++) {
								if (str[l].contains("title=")) {
									title = str[l + 1];
								}
							}
						}
						if (s.contains("icon=\"")) {
							String[] str = s.split("\"", -1);
							for (int l = 0; l != str.length; l++) {
								if (str[l].contains("icon=")) {
									icon = str[l + 1];
								}
							}
						}
						if (s.contains("command=\"")) {
							String[] str = s.split("\"", -1);
							for (int l = 0; l != str.length; l++) {
								if (str[l].contains("command=")) {
									command = str[l + 1];
								}
							}
							// Only the first word of the command is checked with which inside the
							// chroot. E.g. "xterm -e top" checks 'xterm'. On failure the command
							// is cleared, so the entry is never stored.
							str = command.split(" ");

							if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", LinuxInstallerApplication.chroot + application.getDistroPath() + " which " + shellQuote(str[0]))) {
								Log.d(MSG_TAG, "command:" + command + " detected");
							} else {
								Log.e(MSG_TAG, "command:" + command + " not exist !");
								command = "";
							}
						}
						// This check runs after every line, so a complete entry is stored as soon
						// as its last field is read. Entries are keyed by command, so two entries
						// with the same command keep the later title and icon.
						if ((!title.equals("")) && (!command.equals("")) && (x11)) {
							app.put(command, title);
							icone.put(command, icon);
						}
					}
				} catch (IOException e1) {
					Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:" + e1);
				}
			}
			// Transform Map() in CharSequence []
			Object[] keys = app.keySet().toArray();
			final CharSequence[] apps = new CharSequence[keys.length];
			// Every item starts unchecked.
			final boolean[] states = new boolean[keys.length];
			for (i = 0; i != keys.length; i++) {
				apps[i] = keys[i].toString();
				states[i] = false;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(CreateIconsActivity.this);
			builder.setTitle(getString(R.string.CreateXIcons));
			// No per-click state is kept; Save reads the checked positions from the dialog's list
			// view.
			builder.setMultiChoiceItems(apps, states, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialogInterface, int item, boolean state) {
				}
			});
			builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SparseBooleanArray CheCked = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
					for (int i = 0; i != states.length; i++) {
						if (CheCked.get(i)) {
							String iconFile = "";
							Bitmap scaledBitmap = null;
							Log.d(MSG_TAG, String.valueOf(apps[i]) + "=oui");
							
							// An empty icon, or no /usr/bin/convert in the chroot, leaves iconFile
							// empty, and the app's own icon is used.
							if (!icone.get(apps[i]).equals("")) {
								if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", LinuxInstallerApplication.chroot + application.getDistroPath() + " ls /usr/bin/convert")) {
									iconFile = icone.get(apps[i]);
									File file = new File(iconFile);
									String File1 = file.getName();
									file.getParent();
									// Trying to create a PNG
									if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", LinuxInstallerApplication.chroot + application.getDistroPath() + " /usr/bin/convert " + shellQuote(iconFile) + " " + shellQuote("/tmp/" + File1 + ".png"))) {
										// The PNG is copied as root out of the distro tree into
										// the app's bmp directory and made world-readable, so
										// BitmapFactory can open it.
										if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "cat " + application.getDistroPath() + "/tmp/" + shellQuote(File1 + ".png") + " > " + CoreTask.DATA_FILE_PATH + "/bmp/" + shellQuote(File1 + ".png") + " && chmod 777 " + CoreTask.DATA_FILE_PATH + "/bmp/" + shellQuote(File1 + ".png"))) {
											File file1 = new File(CoreTask.DATA_FILE_PATH + "/bmp/" + File1 + ".png");
											if (file1.exists()) {
												String fname = file1.getAbsolutePath();
												Log.d(MSG_TAG, "fname=" + fname);
												Bitmap bitmap = BitmapFactory.decodeFile(fname);
												// The decoded icon is scaled to 64x64 for the
												// shortcut.
												scaledBitmap = Bitmap.createScaledBitmap(bitmap, 64, 64, true);
											} else {
												// Each failed step clears iconFile, which falls back
												// to the bundled icon below.
												iconFile = "";
											}
										} else {
											iconFile = "";
										}
									} else {
										iconFile = "";
									}
								}
							}
							Intent shortcutIntent = new Intent();
							// The shortcut starts this package's startx component with the chosen
							// command and the application's shortcut key.
							shortcutIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".startx"));
							shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							shortcutIntent.putExtra("cmd", apps[i]);
							shortcutIntent.putExtra("duplicate", false);
							shortcutIntent.putExtra("key", application.getShortcutKey());
							Intent putShortCutIntent = new Intent();
							putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
							putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.get(apps[i]));
							if (iconFile.equals("")) {
								Parcelable iconResource = Intent.ShortcutIconResource.fromContext(CreateIconsActivity.this, R.drawable.icon);
								putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
							} else {
								putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
							}
							// The legacy launcher broadcast that installs a shortcut from the
							// name, target intent and icon extras.
							putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
							sendBroadcast(putShortCutIntent);
						} else {
							Log.d(MSG_TAG, String.valueOf(apps[i]) + "=non");
						}
					}
					// Set when started for a launcher shortcut request, so the activity closes
					// once shortcuts are sent.
					if (exitAfter)
						finish();
				}
			});
			builder.setNeutralButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					if (exitAfter)
						finish();
				}
			});
			builder.create().show();

		}
	}

	/**
	 * Results without data are only logged. An "Activity" extra switches to the installer or
	 * services screen. Otherwise request codes 2 and 3 come from InputDialog, with "input" as the
	 * command and "input2" as the shortcut name.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(MSG_TAG, "onActivityResult()");
		Log.d(MSG_TAG, "onActivityResult() requestCode:" + requestCode);
		Log.d(MSG_TAG, "onActivityResult() resultCode:" + resultCode);
		if (data != null) {
			Log.d(MSG_TAG, "onActivityResult() data:" + data.toString());
			super.onActivityResult(requestCode, resultCode, data);
			String GUI = data.getExtras().getString("Activity");
			Log.d(MSG_TAG, "GUI: " + GUI);
			if (GUI != null) {
				if (GUI.equals("InstallerActivity")) {
					startActivity(new Intent(this, InstallerActivity.class));
					finish();
				} else if (GUI.equals("ServicesActivity")) {
					startActivity(new Intent(this, ServicesActivity.class));
					finish();
				}
			} else {
				switch (requestCode) {
					case 2: {
						Log.d(MSG_TAG, "shortcutIntentAndroidCMD");
						// ANDROIDCMD
						Intent shortcutIntentAndroidCMD = new Intent();
						// Android and Linux command shortcuts both open cmdActivity, told apart by
						// the "AndroidOrLinux" extra.
						shortcutIntentAndroidCMD.setComponent(new ComponentName(getPackageName(), getPackageName() + ".cmdActivity"));
						shortcutIntentAndroidCMD.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						shortcutIntentAndroidCMD.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						shortcutIntentAndroidCMD.putExtra("cmd", data.getExtras().getString("input"));
						shortcutIntentAndroidCMD.putExtra("AndroidOrLinux", "AndroidCMD");
						shortcutIntentAndroidCMD.putExtra("duplicate", false);
						shortcutIntentAndroidCMD.putExtra("key", application.getShortcutKey());
						shortcutIntentAndroidCMD.putExtra("WaitForProcess", data.getExtras().getBoolean("WaitForProcess"));
						final Intent putShortCutIntentAndroidCMD = new Intent();
						putShortCutIntentAndroidCMD.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntentAndroidCMD);
						putShortCutIntentAndroidCMD.putExtra(Intent.EXTRA_SHORTCUT_NAME, data.getExtras().getString("input2"));
						// For android command : program icon
						Parcelable AndroidCMDiconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.android_cmd);
						putShortCutIntentAndroidCMD.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, AndroidCMDiconResource);
						putShortCutIntentAndroidCMD.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
						sendBroadcast(putShortCutIntentAndroidCMD);
					}
					break;
					case 3: {
						Log.d(MSG_TAG, "shortcutIntentLinuxCMD");
						// LINUXCMD
						Intent shortcutIntentLinuxCMD = new Intent();
						shortcutIntentLinuxCMD.setComponent(new ComponentName(getPackageName(), getPackageName() + ".cmdActivity"));
						shortcutIntentLinuxCMD.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						shortcutIntentLinuxCMD.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						shortcutIntentLinuxCMD.putExtra("cmd", data.getExtras().getString("input"));
						shortcutIntentLinuxCMD.putExtra("AndroidOrLinux", "LinuxCMD");
						shortcutIntentLinuxCMD.putExtra("WaitForProcess", data.getExtras().getBoolean("WaitForProcess"));
						// Only Linux command shortcuts pass StartInxTerm on.
						shortcutIntentLinuxCMD.putExtra("StartInxTerm", data.getExtras().getBoolean("StartInxTerm"));
						shortcutIntentLinuxCMD.putExtra("duplicate", false);
						shortcutIntentLinuxCMD.putExtra("key", application.getShortcutKey());
						final Intent putShortCutIntentLinuxCMD = new Intent();
						putShortCutIntentLinuxCMD.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntentLinuxCMD);
						putShortCutIntentLinuxCMD.putExtra(Intent.EXTRA_SHORTCUT_NAME, data.getExtras().getString("input2"));
						// For linux command : program icon
						Parcelable LinuxCMDiconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.linux_cmd);
						putShortCutIntentLinuxCMD.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, LinuxCMDiconResource);
						putShortCutIntentLinuxCMD.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
						sendBroadcast(putShortCutIntentLinuxCMD);
					}
					break;
				}
			}
		}
		// A launcher shortcut request ends after any result, including one with no data.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction()))
			finish();
	}

	/**
	 * Wraps s in single quotes for the shell and turns each embedded quote into '\''. E.g. it's
	 * becomes 'it'\''s'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Request code 2 is matched in onActivityResult to build an Android command shortcut.
	 */
	private void dialCreateAndroidCMDIcon(final boolean exitAfter) {
		Intent intent = new Intent(this, InputDialog.class);
		intent.putExtra("Btn", getString(R.string.Create));
		intent.putExtra("title", getString(R.string.CreateAndroidCMDIcon));
		intent.putExtra("title2", getString(R.string.IconName));
		intent.putExtra("exitAfter", exitAfter);
		intent.putExtra("WaitForProcess", true);
		startActivityForResult(intent, 2);
	}

	/**
	 * Like the Android variant but with request code 3 and StartInxTerm set, so onActivityResult
	 * builds a Linux command shortcut.
	 */
	private void dialCreateLinuxCMDIcon(final boolean exitAfter) {
		Intent intent = new Intent(this, InputDialog.class);
		intent.putExtra("Btn", getString(R.string.Create));
		intent.putExtra("title", getString(R.string.CreateLinuxCMDIcon));
		intent.putExtra("title2", getString(R.string.IconName));
		intent.putExtra("exitAfter", exitAfter);
		intent.putExtra("WaitForProcess", true);
		intent.putExtra("StartInxTerm", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * Manage communication between threads and view
	 */
	public Handler viewUpdateHandler = new Handler() {
		// Only TOAST is acted on: msg.obj's text is shown as a long toast through the application
		// context. arg1 and arg2 are not read.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TOAST: {
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				}
				default: {
					Log.d(MSG_TAG, "viewUpdateHandler - Nothing to do ?");
				}
			}
			super.handleMessage(msg);
			// A garbage collection is requested after each message.
			System.gc();
		}
	};
}
