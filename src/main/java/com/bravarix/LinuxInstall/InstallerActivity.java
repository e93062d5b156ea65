/*
 * Drives the installer screen that prepares a loop file or block partition, mounts it, installs a
 * Linux distribution into it with debootstrap, and adds or removes a chroot launch script. Most
 * button handlers show a progress dialog and then run the long root operation on a new thread
 * through LinuxInstallerApplication, holding a screen-dim wake lock while the Lockable preference
 * is on. The threads report back by posting Messages to viewUpdateHandler through the static
 * currentInstance. The handler updates the header, progress row, notifications and dialogs on the
 * UI thread, and many paths end in toggleOKKO, which reads the shared preferences and probes the
 * mounted chroot to decide which buttons are shown and what they say. Only the loading row is
 * visible until a BOOTED message sets booted, and InitializeUI must run before toggleOKKO because
 * it binds every view field that toggleOKKO touches.
 */
package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravarix.LinuxInstall.system.CoreTask;
import com.bravarix.LinuxInstall.system.Logcat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallerActivity extends Activity {

	public static final String MSG_TAG = "LinuxInstaller -> "
			+ InstallerActivity.class.getSimpleName();
	/**
	 * Resolved once, when the class is loaded. The click handlers compare destLOOP and MountPOINT
	 * against this prefix and also against a freshly read getExternalStorageDirectory() path, to
	 * tell whether the loop file or chroot lies on external storage.
	 */
	public static final String sdDir = Environment
			.getExternalStorageDirectory().toString();

	/**
	 * These color ints travel in Message.arg2 and become the background of the header icon.
	 * Workers use green after a success and red after a failure, and the UI code sets yellow while
	 * an operation is running.
	 */
	public static int white = Color.WHITE;
	public static int red = Color.RED;
	public static int green = Color.GREEN;
	public static int yellow = Color.YELLOW;
	/**
	 * Message code sent once the startup checks let the user continue. The handler sets booted and
	 * lays out the screen. The Override button of the not-root dialog also sends it, so a device
	 * that fails the root test can still be used.
	 */
	public static final int BOOTED = 18;
	public static final int MESSAGE_DOWNLOAD_PROGRESS = 6;
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 7;
	public static final int MESSAGE_DOWNLOAD_STARTING = 8;
	public static final int MESSAGE_DOWNLOAD_STATUS = 20;
	public static final int MESSAGE_NOTIFICATION = 14;
	/**
	 * Message.what codes for viewUpdateHandler. ID_HEADERTXT is 0, which is also the what of a
	 * fresh Message.obtain(). A message posted without setting what therefore lands in the header
	 * case, and this is how the arg1 = 3 and arg1 = 4 messages enable or disable all buttons.
	 */
	public static final int ID_HEADERTXT = 0;
	/**
	 * Ids passed to showDialog and dismissDialog. onCreateDialog turns each of them into one
	 * ProgressDialog. The format, free and mount steps each have a loop id and a block id, so the
	 * dialog title matches the storage mode chosen by the isLoopBlock and installBlock
	 * preferences.
	 */
	public static final int ID_DIALOG_STARTING_INSTALL = 1;
	public static final int ID_DIALOG_STARTING_CREATELOOP = 2;
	public static final int ID_DIALOG_STARTING_FORMATLOOP = 3;
	public static final int ID_DIALOG_STARTING_EXTRACT = 4;
	public static final int ID_DIALOG_SCRIPT_INSTALL = 5;
	public static final int ID_DIALOG_STARTING_FREELOOP = 9;
	public static final int ID_DIALOG_STARTING_FORMATSD = 10;
	public static final int ID_DIALOG_STARTING_FREESD = 11;
	public static final int ID_DIALOG_STARTING_MOUNTSD = 12;
	public static final int ID_DIALOG_STARTING_MOUNTLOOP = 13;
	public static final int ID_DIALOG_SCRIPT_UNINSTALL = 21;
	/**
	 * This is a Message code, not a dialog id. After a successful script install the handler shows
	 * an instruction dialog with the menu button names put into the text.
	 */
	public static final int ID_HELP_AFTER_SCRIPTS = 23;
	public static final int TOGGLE = 22;
	public static final int TOAST = 15;
	/**
	 * The obj of a POPUPGEN message must be an Object[] of six entries: missing commands, free
	 * text, missing modules, root test result, the noexec flag as text, and the popup count as
	 * text. The handler passes them to popupGenerator in that order.
	 */
	public static final int POPUPGEN = 16;
	public static final int NOTROOTDIAL = 17;
	public static final int NOTROOTDIALNATIVEDL = 19;

	/**
	 * Worker threads and dialog listeners post through this static reference rather than through
	 * their enclosing instance. onCreate assigns it, so a message posted after the activity is
	 * recreated reaches the newest instance.
	 */
	public static InstallerActivity currentInstance = null;
	/**
	 * Holds the ProgressDialog that onCreateDialog built most recently. Every build replaces it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Item ids for the options menu. onOptionsItemSelected switches on these values.
	 */
	private static final int MENU_SETUP = 0;
	private static final int MENU_LOG = 1;
	private static final int MENU_ABOUT = 2;
	private static final int MENU_EXIT = 3;
	private static final int MENU_INFO = 4;
	private static final int MENU_ADD = 5;
	private static final int MENU_BACK = 6;
	private static final int MENU_X11 = 8;
	private static final int MENU_HELP = 9;
	private static final int MENU_CHOOSE = 10;
	/**
	 * Notification id used for every status notification. Because the id is reused, each new
	 * notification replaces the previous one instead of stacking.
	 */
	private static final int HELLO_ID = 1;
	/**
	 * Owns the shell, mount and install operations. onCreate sets it before any click handler can
	 * reach it.
	 */
	private LinuxInstallerApplication application = null;
	/**
	 * View references bound by InitializeUI. Each setContentView call creates new views, so these
	 * fields have to be looked up again after every inflation, as onConfigurationChanged does.
	 */
	private TextView headerText = null;
	private ImageView headerImg = null;
	private TableRow SettingsOKRow = null;
	private TableRow SettingsKORow = null;
	private TableRow LoadingRow = null;
	private TextView KOtxt = null;
	private Button FormatBLOCK = null;
	private Button FreeBLOCK = null;
	private Button MountBLOCK = null;
	private Button CreateLOOP = null;
	private Button InstallDistro = null;
	private Button InstallScript = null;
	private Button UnInstallScript = null;
	private Button GUIBTN = null;
	private TextView progressTitle = null;
	private TextView progressText = null;
	private ProgressBar progressBar = null;
	private TableRow downloadUpdateLayout = null;
	/**
	 * These WebViews are looked up inside toggleOKKO, not in InitializeUI. They stay null until
	 * the configured and rooted branch there has run at least once.
	 */
	private WebView OKTxt = null;
	private WebView Infotxt = null;
	private WebView Warntxt = null;

	public SharedPreferences settings = null;

	/**
	 * toggleOKKO sets this to true once a distribution preference exists. Nothing in this class
	 * sets it back to false. It also gates the ad banner.
	 */
	boolean configured = false;
	/**
	 * False until a BOOTED message arrives. While it is false, toggleOKKO only shows the loading
	 * row.
	 */
	private boolean booted = false;

	/**
	 * Set the current instance of the activity so that it is usable in static
	 * contexts
	 * 
	 * @param current
	 *            the current instance of the activity
	 */
	private static void setCurrent(InstallerActivity current) {
		currentInstance = current;
	}

	/**
	 * Created while the activity is being built, so it handles messages on the UI thread. That is
	 * why background workers post here instead of touching views themselves. Every branch ends by
	 * passing the message to super.handleMessage and then asking for a garbage collection.
	 */
	public Handler viewUpdateHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (CoreTask.debug > 1) {
				Log.d(MSG_TAG, "Message what: " + msg.what);
			}
			switch (msg.what) {
			case (ID_HEADERTXT):
				// arg1 selects an extra action: 1 lays out the screen again, 2 hides the install
				// buttons, 3 enables all buttons and 4 disables them. The header changes only when
				// obj holds non-empty text, with arg2 as the icon color. For example, a successful
				// unmount sends obj "OK", arg1 1 and arg2 green, which refreshes the layout and
				// then shows "OK" on green.
				if (msg.arg1 == 1) {
					toggleOKKO();
				} else if (msg.arg1 == 2) {
					InstallDistro.setVisibility(View.GONE);
					InstallScript.setVisibility(View.GONE);
				} else if (msg.arg1 == 3) {
					allButtonsState(true);
				} else if (msg.arg1 == 4) {
					allButtonsState(false);
				}
				if (msg.obj != null && !msg.obj.toString().equals("")) {
					headerText.setText(msg.obj.toString());
					headerImg.setBackgroundColor(msg.arg2);
				}
				break;
			// arg1 is the number of kilobytes done and arg2 the total. For 512 and 2048 the text
			// reads "512k /2048k" and the bar is set to 51200 / 2048 = 25. Multiplying before
			// dividing keeps small fractions from truncating to zero. Senders must put a nonzero
			// total in arg2, because it is the divisor.
			case MESSAGE_DOWNLOAD_PROGRESS:
				Log.d(MSG_TAG, "Message what: MESSAGE_DOWNLOAD_PROGRESS");
				progressBar.setIndeterminate(false);
				progressText.setText(msg.arg1 + "k /" + msg.arg2 + "k");
				progressBar.setProgress((msg.arg1 * 100) / msg.arg2);
				break;

			// The bar stays indeterminate until the first progress message arrives. obj carries
			// the title, and the row that holds the bar is made visible.
			case MESSAGE_DOWNLOAD_STARTING:
				Log.d(MSG_TAG, "Message what: MESSAGE_DOWNLOAD_STARTING");
				Log.d(MSG_TAG, "Start progress bar");
				progressBar.setIndeterminate(true);
				progressTitle.setText((String) msg.obj);
				progressText.setText(getString(R.string.Starting));
				downloadUpdateLayout.setVisibility(View.VISIBLE);
				break;
			// Clears the text and hides the progress row once the download has ended.
			case MESSAGE_DOWNLOAD_COMPLETE:
				Log.d(MSG_TAG, "Message what: ID_HEADERTXT");
				Log.d(MSG_TAG, "Finished download.");
				progressText.setText("");
				progressTitle.setText("");
				downloadUpdateLayout.setVisibility(View.GONE);
				break;
			// An empty obj marks a failed download: the progress row is hidden and an error dialog
			// is shown. Any other text restarts the application through RebootApp.
			case MESSAGE_DOWNLOAD_STATUS:
				if (msg.obj.toString().equals("")) {
					progressText.setText("");
					progressTitle.setText("");
					downloadUpdateLayout.setVisibility(View.GONE);
					LayoutInflater li = LayoutInflater
							.from(InstallerActivity.this);
					View view = li.inflate(R.layout.warningview, null);
					TextView messageView = (TextView) view
							.findViewById(R.id.Message);
					messageView.setText(getString(R.string.DownloadError));
					new AlertDialog.Builder(InstallerActivity.this)
							.setTitle(getString(R.string.Error))
							.setIcon(R.drawable.warning).setView(view)
							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											Log.d(MSG_TAG, "OK pressed");
										}
									}).show();

				} else {
					RebootApp();
				}
				break;
			case (TOGGLE):
				toggleOKKO();
				break;
			// Posts a notification only when arg1 is 1 and obj holds non-empty text. Tapping it
			// opens InstallerActivity again, and FLAG_AUTO_CANCEL removes it once it is tapped.
			case (MESSAGE_NOTIFICATION):
				if (msg.arg1 == 1 && msg.obj != null
						&& !msg.obj.toString().equals("")) {
					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
					int icon = R.drawable.icon;
					CharSequence tickerText = "Linux Installer";
					long when = System.currentTimeMillis();
					Notification notification = new Notification(icon,
							tickerText, when);
					Context context = getApplicationContext();
					CharSequence contentTitle = "Linux Installer";
					CharSequence contentText = msg.obj.toString();
					Intent notificationIntent = new Intent(InstallerActivity.this,
							InstallerActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(InstallerActivity.this, 0,
							notificationIntent, 0);
					notification.setLatestEventInfo(context, contentTitle,
							contentText, contentIntent);
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					mNotificationManager.notify(HELLO_ID, notification);
				}
				break;
			// Shows obj as a long toast. The arg1 and arg2 values that senders set are not read
			// here.
			case (TOAST):
				Toast toast = Toast.makeText(getApplicationContext(),
						msg.obj.toString(), Toast.LENGTH_LONG);
				toast.show();
				break;
			// Unpacks the six-entry array described at POPUPGEN. Entry 4 goes through
			// Boolean.valueOf, so only the text "true" in any case counts as true. Entry 5 must
			// parse as an int, or parseInt throws.
			case (POPUPGEN):
				popupGenerator(((Object[]) msg.obj)[0].toString(),
						((Object[]) msg.obj)[1].toString(),
						((Object[]) msg.obj)[2].toString(),
						((Object[]) msg.obj)[3].toString(),
						Boolean.valueOf(((Object[]) msg.obj)[4].toString()),
						Integer.parseInt(((Object[]) msg.obj)[5].toString()));
				break;
			// Both root dialogs receive their explanation text in obj.
			case (NOTROOTDIAL):
				openNotRootDialog(msg.obj.toString());
				break;
			case (NOTROOTDIALNATIVEDL):
				openNotRootDialogNativeDL(msg.obj.toString());
				break;
			case (BOOTED):
				booted = true;
				toggleOKKO();
				break;
			// Replaces the placeholders ChangeAPPBTN and DistMNGT in the help text with the
			// current labels of the matching menu entry and screen. replaceAll reads its first
			// argument as a regex, and these placeholders contain only letters.
			case (ID_HELP_AFTER_SCRIPTS):
				LayoutInflater li2 = LayoutInflater
						.from(InstallerActivity.this);
				View view2 = li2.inflate(R.layout.warningview, null);
				TextView messageView2 = (TextView) view2
						.findViewById(R.id.Message);
				String Text = getString(R.string.HelpAfterInstallingScripts)
						.replaceAll("ChangeAPPBTN",
								getString(R.string.MenuChangeActivity))
						.replaceAll("DistMNGT",
								getString(R.string.ServicesActivity));
				messageView2.setText(Text);

				new AlertDialog.Builder(InstallerActivity.this)
						.setTitle(getString(R.string.Instruction))
						.setIcon(R.drawable.warning).setView(view2)
						.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Log.d(MSG_TAG, "OK pressed");
									}
								}).show();
				break;
			// Any other what value simply triggers a new layout pass.
			default:
				Log.d(MSG_TAG, "Message what: default");
				toggleOKKO();
				break;
			}
			super.handleMessage(msg);
			System.gc();
		}

		// Starts MainActivity, finishes this activity and then ends the whole process with
		// System.exit. All static state, including currentInstance, is lost with the process.
		private void RebootApp() {
			Log.d(MSG_TAG, "Reboot application");
			startActivityForResult(new Intent(InstallerActivity.this,
					MainActivity.class), 0);
			InstallerActivity.this.finish();
			System.exit(0);
		}
	};

	/**
	 * Inflating the layout again for the new configuration rebinds every view field, and resets
	 * the rows to the loading state. toggleOKKO must follow so that the buttons come back.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(MSG_TAG, "Calling onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		InitializeUI();
		Log.d(MSG_TAG, newConfig.toString());
		toggleOKKO();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d(MSG_TAG, "Calling onCreate()");
		Log.d(MSG_TAG, "Paid is " + LinuxInstallerApplication.Paid);
		// settings and application are assigned before InitializeUI. setCurrent runs first as
		// well, so listeners and workers started later find currentInstance already set.
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		application = (LinuxInstallerApplication) this.getApplication();
		super.onCreate(savedInstanceState);
		InstallerActivity.setCurrent(this);
		InitializeUI();

	}

	/**
	 * Reports the results of the startup self-test. When nbpopups starts above zero, each
	 * non-empty problem adds one to it. A total below 3 opens one dialog per problem, and a larger
	 * total merges all problems into a single warning. For example, a count of 1 with only missing
	 * modules gives 2, so the modules dialog opens on its own. A count of 1 with missing modules
	 * and a message gives 3, so one combined warning is shown. A count of zero instead runs the
	 * first-start prompts.
	 */
	private void popupGenerator(String cmdHSs, String message, String missingModules,
			String rootReesult, boolean noexec, int nbpopups) {
		Log.d(MSG_TAG, "Popups: " + nbpopups);
		if (nbpopups > 0) {
			String txt = "";
			if (!missingModules.equals("")) {
				nbpopups++;
				txt += "Module(s) not found(s):\n" + missingModules + "\n";
			}
			if (!message.equals("")) {
				nbpopups++;
				txt += "\n" + message + "\n";
			}
			if (rootReesult.equals("notrootedDoubleShell")) {
				nbpopups++;
				txt += "\n" + getString(R.string.NotRootDoubleShell) + "\n";
			}
			if (!cmdHSs.equals("")) {
				nbpopups++;
				txt += "Command(s) not found(s):\n" + cmdHSs + "\n";
			}
			if (nbpopups < 3) {
				if (noexec) {
					openNotExecDialog(getString(R.string.LinuxInstallerNoExec));
				}
				// The statistics prompt appears only while StatsCFG is unset. Both of its buttons
				// set StatsCFG, so it is asked once.
				if (!settings.getBoolean("StatsCFG", false)) {
					openStatsDialog();
				}
				if (!cmdHSs.equals("")) {
					openWarningDialog(getString(R.string.IntTestFail),
							getString(R.string.CMDNotFounds) + cmdHSs);
				}
				if (!message.equals("")) {
					openWarningDialog(getString(R.string.IntTestFail), message);
				}
				if (!missingModules.equals("")) {
					openNoModulesDialog(missingModules);
				}
				if (rootReesult.equals("notrootedDoubleShell")) {
					openWarningDialog(getString(R.string.IntTestFail),
							getString(R.string.NotRootDoubleShell));
				}

			} else {
				if (noexec) {
					openNotExecDialog(getString(R.string.LinuxInstallerNoExec));
				}
				// The combined text lists modules, message, root note and commands in the order
				// they were added above.
				openWarningDialog(getString(R.string.IntTestFail), txt);
			}
		} else {
			// This branch covers a clean self-test. On the first start it either offers to migrate
			// data, when this is the paid build and the standard package is installed, or asks
			// about statistics and fills in extVersion.
			Log.d(MSG_TAG, "LIinstalled=" + LinuxInstallerApplication.LIinstalled
					+ " LIinstalledPRO="
					+ LinuxInstallerApplication.LIPROinstalled);
			if (!settings.getBoolean("StatsCFG", false)) {
				if (LinuxInstallerApplication.Paid
						&& LinuxInstallerApplication.LIinstalled) {
					openMigrateDataDialog("Standard", "Advanced");
				} else {

					openStatsDialog();
					/*
					 * Autodetect extVersion from /proc/filesystems when it has
					 * not been set yet
					 */
					if (settings.getString("extVersion", null) == null) {
						// Runs only while extVersion has never been stored. It takes the highest
						// ext version listed in /proc/filesystems, stores it through
						// application.settings and shows it in a toast.
						String maxExtVersion = checkMaxExtVersion();
						Message toast = Message.obtain();
						toast.what = TOAST;
						toast.obj = "Autodetected extverion as "
								+ maxExtVersion;
						toast.arg1 = 1;
						toast.arg2 = red;
						Log.d(MSG_TAG, "Autodetected extverion as "
								+ maxExtVersion);
						currentInstance.viewUpdateHandler.sendMessage(toast);
						SharedPreferences.Editor prefEdit = application.settings.edit();
						prefEdit.putString("extVersion", maxExtVersion);
						prefEdit.commit();
					}
				}

			}
		}
	}

	/**
	 * Inflates the installer layout and binds all view fields and click listeners. It is called
	 * from onCreate and onConfigurationChanged. The rows start in the loading state and toggleOKKO
	 * reveals the real content later.
	 */
	void InitializeUI() {

		setContentView(R.layout.installeractivity);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressText = (TextView) findViewById(R.id.progressText);
		progressTitle = (TextView) findViewById(R.id.progressTitle);
		downloadUpdateLayout = (TableRow) findViewById(R.id.layoutDownloadUpdate);

		SettingsOKRow = (TableRow) findViewById(R.id.SettingsOKRow);
		SettingsKORow = (TableRow) findViewById(R.id.SettingsKORow);
		LoadingRow = (TableRow) findViewById(R.id.LoadingRow);

		SettingsOKRow.setVisibility(View.GONE);
		SettingsKORow.setVisibility(View.GONE);
		LoadingRow.setVisibility(View.VISIBLE);

		headerText = (TextView) findViewById(R.id.headerText);
		headerImg = (ImageView) findViewById(R.id.headerIcon);

		KOtxt = (TextView) findViewById(R.id.KOtxt);
		KOtxt.setText(getString(R.string.KOtxt));

		CreateLOOP = (Button) findViewById(R.id.CreateLOOP);
		CreateLOOP.setText(getString(R.string.CreateLOOP));
		FormatBLOCK = (Button) findViewById(R.id.FormatBLOCK);
		FreeBLOCK = (Button) findViewById(R.id.FreeBLOCK);
		MountBLOCK = (Button) findViewById(R.id.MountBLOCK);
		InstallDistro = (Button) findViewById(R.id.InstallDistro);
		InstallDistro.setText(getString(R.string.InstallDistro));
		InstallScript = (Button) findViewById(R.id.InstallScript);
		UnInstallScript = (Button) findViewById(R.id.UnInstallScript);
		GUIBTN = (Button) findViewById(R.id.GUIBTN);

		/* CreateLOOP */
		CreateLOOP.setOnClickListener(new View.OnClickListener() {

			// Creating the loop file goes ahead directly unless destLOOP points at external
			// storage. In that case the user must first confirm a warning, and only Confirm calls
			// doCreateLoop. When destLOOP is unset, the default "/dev/null" counts as not on
			// external storage.
			public void onClick(View v) {
				Log.d(MSG_TAG, "Create LOOP pressed ...");
				CreateLOOP.setEnabled(false);
				if (!settings.getString("destLOOP", "/dev/null").startsWith(
						sdDir)
						&& !settings
								.getString("destLOOP", "/dev/null")
								.startsWith(
										Environment
												.getExternalStorageDirectory()
												.getPath())) {
					doCreateLoop();
				} else {
					Log.w(MSG_TAG, "LOOP is in SDCARD !");
					View view = LayoutInflater.from(InstallerActivity.this)
							.inflate(R.layout.warningview, null);
					TextView messageView = (TextView) view
							.findViewById(R.id.Message);

					messageView.setText(getString(R.string.LoopIsInSD));
					new AlertDialog.Builder(InstallerActivity.this)
							.setTitle(getString(R.string.Warning) + ": loop")
							.setIcon(R.drawable.warning)
							.setView(view)
							.setNegativeButton(getString(R.string.Cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											Log.d(MSG_TAG, "Cancel pressed");
										}
									})
							.setNeutralButton(getString(R.string.Confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Log.d(MSG_TAG, "Confirm pressed");

											doCreateLoop();
										}
									}).show();
				}
				// show() does not wait for the user's answer, so the button is enabled again as
				// soon as this handler returns.
				CreateLOOP.setEnabled(true);
			}
		});
		/* Format */
		FormatBLOCK.setOnClickListener(new View.OnClickListener() {

			// Loop mode means both isLoopBlock and installBlock are true, and both default to
			// true. This mode picks both the warning text and the progress dialog id.
			public void onClick(View v) {
				final boolean LoopMethod = settings.getBoolean("isLoopBlock", true)
						&& settings.getBoolean("installBlock", true);
				Log.d(MSG_TAG, "FormatBLOCK pressed ...");
				View view = LayoutInflater.from(InstallerActivity.this)
						.inflate(R.layout.warningview, null);

				TextView messageView = (TextView) view
						.findViewById(R.id.Message);
				String FormatLost = getString(R.string.FormatBLOCKLost);
				if (LoopMethod) {
					FormatLost = getString(R.string.FormatLOOPLost);
				}
				messageView.setText(FormatLost);

				new AlertDialog.Builder(InstallerActivity.this)
						.setTitle(getString(R.string.Warning))
						.setIcon(R.drawable.warning).setView(view)
						.setNegativeButton(getString(R.string.Cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										Log.d(MSG_TAG, "Close pressed");
									}
								})
						.setNeutralButton(getString(R.string.Confirm),
								new DialogInterface.OnClickListener() {
									// Only Confirm formats. The header turns yellow, the matching
									// progress dialog is shown, and the format runs on a new
									// thread so the UI thread stays free.
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Log.d(MSG_TAG, "Confirm pressed");
										headerText
												.setText(getString(R.string.Pleasewait));
										headerImg.setBackgroundColor(yellow);
										final int ID_DIALOG_STARTING = id();
										showDialog(ID_DIALOG_STARTING);
										new Thread(new Runnable() {

											public void run() {

												// A screen-dim wake lock keeps the device awake
												// during the long root operation, but only while the
												// Lockable preference is on, which it is by default.
												// It is released once the operation returns.
												PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
												PowerManager.WakeLock wl = null;
												if (settings.getBoolean(
														"Lockable", true)) {
													wl = pm.newWakeLock(
															PowerManager.SCREEN_DIM_WAKE_LOCK,
															"LinuxInstallerApplication");
													if (wl == null
															|| !wl.isHeld()) {
														wl.acquire();
													}
												}

												// Blocks this worker thread until the format has
												// finished.
												application.startFormatBLOCK();

												if ((wl != null)
														&& wl.isHeld()) {
													wl.release();
												}

												// dismissDialog throws IllegalArgumentException when
												// no dialog with that id was shown, for example
												// after the activity was recreated. The exception is
												// only logged.
												try {
													dismissDialog(ID_DIALOG_STARTING);
												} catch (IllegalArgumentException e) {
													Log.e(MSG_TAG,
															"no dialog with id "
																	+ ID_DIALOG_STARTING
																	+ " was ever shown via Activity#showDialog: "
																	+ e);
												}
											}
										}).start();
										Log.d(MSG_TAG,
												"FormatSD is end in onClick");

									}

									// Returns ID_DIALOG_STARTING_FORMATLOOP (3) in loop mode and
									// ID_DIALOG_STARTING_FORMATSD (10) otherwise.
									private int id() {
										int ID_DIALOG_STARTING = ID_DIALOG_STARTING_FORMATSD;
										if (LoopMethod) {
											ID_DIALOG_STARTING = ID_DIALOG_STARTING_FORMATLOOP;
										}
										return ID_DIALOG_STARTING;
									}
								}).show();

			}
		});

		InstallDistro.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d(MSG_TAG, "InstallDistro pressed ...");
				// Uses busybox test -f as root to check for the marker file at
				// etc/Bravarix/installed under the distro path. When the marker exists, the
				// distribution counts as installed and a reinstall must be confirmed first.
				if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH
						+ "/tmp/file",
						CoreTask.busybox + " [ -f \""
								+ application.getDistroPath()
								+ "/etc/Bravarix/installed\" ]")) {
					View view = LayoutInflater.from(InstallerActivity.this)
							.inflate(R.layout.warningview, null);
					((TextView) view.findViewById(R.id.Message))
							.setText(R.string.Reinstall);

					new AlertDialog.Builder(InstallerActivity.this)
							.setTitle(R.string.Warning)
							.setIcon(R.drawable.warning)
							.setView(view)
							.setNegativeButton(getString(R.string.Cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											Log.d(MSG_TAG, "Cancel pressed");
										}
									})
							.setNeutralButton(getString(R.string.Confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Log.d(MSG_TAG, "Confirm pressed");

											headerText
													.setText(getString(R.string.Pleasewait));

											headerImg.setBackgroundColor(yellow);
											showDialog(ID_DIALOG_STARTING_INSTALL);

											new Thread(new Runnable() {

												public void run() {

													PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
													PowerManager.WakeLock wl = null;
													if (settings.getBoolean(
															"Lockable", true)) {
														wl = pm.newWakeLock(
																PowerManager.SCREEN_DIM_WAKE_LOCK,
																"LinuxInstallerApplication");
														if (wl == null
																|| !wl.isHeld()) {
															wl.acquire();
														}
													}

													// Blocks until debootstrap and the install have
													// finished. Afterwards a message with what 0 and
													// arg1 3 enables all buttons again through the
													// header case.
													application.DebootStrapAndInstall();
													Message msg = Message
															.obtain();
													msg.arg1 = 3;
													currentInstance.viewUpdateHandler
															.sendMessage(msg);

													if ((wl != null)
															&& wl.isHeld()) {
														wl.release();
													}
													try {
														dismissDialog(ID_DIALOG_STARTING_INSTALL);

													} catch (IllegalArgumentException e) {
														Log.e(MSG_TAG,
																"no dialog with id "
																		+ ID_DIALOG_STARTING_INSTALL
																		+ " was ever shown via Activity#showDialog");

													}
												}
											}).start();
										}
									}).show();

				} else {
					// No marker file was found, so the install starts right away with the same
					// progress dialog and wake lock.
					headerText.setText(getString(R.string.Pleasewait));
					headerImg.setBackgroundColor(yellow);
					showDialog(ID_DIALOG_STARTING_INSTALL);

					new Thread(new Runnable() {

						public void run() {

							PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
							PowerManager.WakeLock wl = null;
							if (settings.getBoolean("Lockable", true)) {
								wl = pm.newWakeLock(
										PowerManager.SCREEN_DIM_WAKE_LOCK,
										"LinuxInstallerApplication");
								if (wl == null || !wl.isHeld()) {
									wl.acquire();
								}
							}

							application.DebootStrapAndInstall();

							if ((wl != null) && wl.isHeld()) {
								wl.release();
							}
							try {
								dismissDialog(ID_DIALOG_STARTING_INSTALL);

							} catch (IllegalArgumentException e) {
								Log.e(MSG_TAG,
										"no dialog with id "
												+ ID_DIALOG_STARTING_INSTALL
												+ " was ever shown via Activity#showDialog");

							}
						}
					}).start();
				}

			}
		});

		FreeBLOCK.setOnClickListener(new View.OnClickListener() {

			// Unmounts the loop file or partition on a worker thread and reports success or
			// failure in the header. arg1 is 1 in both cases, so the handler also lays out the
			// screen again.
			public void onClick(View v) {
				Log.d(MSG_TAG, "FreeBLOCK pressed ...");
				headerText.setText(getString(R.string.Pleasewait));
				headerImg.setBackgroundColor(yellow);
				showDialog(id());
				new Thread(new Runnable() {

					public void run() {

						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						PowerManager.WakeLock wl = null;
						if (settings.getBoolean("Lockable", true)) {
							wl = pm.newWakeLock(
									PowerManager.SCREEN_DIM_WAKE_LOCK,
									"LinuxInstallerApplication");
							if (wl == null || !wl.isHeld()) {
								wl.acquire();
							}
						}

						boolean freed = application.Umount();

						try {
							dismissDialog(id());

						} catch (IllegalArgumentException e) {
							Log.e(MSG_TAG, "no dialog with id " + id()
									+ " was ever shown via Activity#showDialog");
						}

						if (freed) {
							Message msg = Message.obtain();
							msg.what = ID_HEADERTXT;
							msg.obj = "OK";
							msg.arg1 = 1;
							msg.arg2 = green;
							currentInstance.viewUpdateHandler
									.sendMessage(msg);
							Log.d(MSG_TAG, "Free BLOCK succesfully !");
						}

						if (!freed) {
							Message msg = Message.obtain();
							msg.what = ID_HEADERTXT;
							msg.obj = "Can't Umount BLOCK Device";
							msg.arg1 = 1;
							msg.arg2 = red;
							Log.d(MSG_TAG, "ERROR when unmount BLOCK !");
							currentInstance.viewUpdateHandler
									.sendMessage(msg);
						}
						if ((wl != null) && wl.isHeld()) {
							wl.release();
						}
					}

				}).start();
			}

			// Returns ID_DIALOG_STARTING_FREELOOP (9) in loop mode and ID_DIALOG_STARTING_FREESD
			// (11) otherwise. It is evaluated again on the worker thread, so the preferences
			// decide the id each time.
			private int id() {
				boolean LoopMethod = settings.getBoolean("isLoopBlock", true)
						&& settings.getBoolean("installBlock", true);
				int ID_DIALOG_STARTING = ID_DIALOG_STARTING_FREESD;
				if (LoopMethod) {
					ID_DIALOG_STARTING = ID_DIALOG_STARTING_FREELOOP;
				}
				return ID_DIALOG_STARTING;
			}
		});

		MountBLOCK.setOnClickListener(new View.OnClickListener() {

			// Mounts directly only when the mount point is off external storage and, in loop mode,
			// the loop file is too. With the defaults that toggleOKKO writes, destLOOP is sdDir +
			// "/Linux.loop", so loop mode shows the warning and needs Override before mounting.
			public void onClick(View v) {
				Log.d(MSG_TAG, "MountBLOCK pressed ...");
				if (((!settings.getString("destLOOP", "/dev/null").startsWith(
						sdDir) && !settings
						.getString("destLOOP", "/dev/null")
						.startsWith(
								Environment.getExternalStorageDirectory()
										.getPath()))
						|| !settings.getBoolean("installBlock", true)
						|| !settings.getBoolean("isLoopBlock", true))
						&& !settings.getString("MountPOINT", "/dev/null")
								.startsWith(sdDir)
						&& !settings
								.getString("MountPOINT", "/dev/null")
								.startsWith(
										Environment
												.getExternalStorageDirectory()
												.getPath())) {
					doMountBlock();
				} else {
					Log.w(MSG_TAG, "BLOCK or chroot is in SDCARD !");
					View view = LayoutInflater.from(InstallerActivity.this)
							.inflate(R.layout.warningview, null);
					TextView messageView = (TextView) view
							.findViewById(R.id.Message);

					messageView.setText(getString(R.string.MNTIsInSD));
					new AlertDialog.Builder(InstallerActivity.this)
							.setTitle(
									getString(R.string.Warning) + ": chroot")
							.setIcon(R.drawable.warning)
							.setView(view)
							.setNegativeButton(
									getString(R.string.Cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											Log.d(MSG_TAG, "Cancel pressed");
										}
									})
							.setNeutralButton(
									getString(R.string.Overide),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Log.d(MSG_TAG,
													"Override pressed");

											doMountBlock();
										}
									}).show();
				}
			}
		});

		InstallScript.setOnClickListener(new View.OnClickListener() {

			// installScript returns 0 when it succeeds. Only then does the screen refresh and the
			// help dialog appear.
			public void onClick(View v) {
				Log.d(MSG_TAG, "Install script pressed ...");
				headerText.setText(getString(R.string.Pleasewait));
				headerImg.setBackgroundColor(yellow);
				showDialog(ID_DIALOG_SCRIPT_INSTALL);

				new Thread(new Runnable() {

							public void run() {

								PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
								PowerManager.WakeLock wl = null;
								if (settings.getBoolean("Lockable", true)) {
									wl = pm.newWakeLock(
											PowerManager.SCREEN_DIM_WAKE_LOCK,
											"LinuxInstallerApplication");
									if (wl == null || !wl.isHeld()) {
										wl.acquire();
									}
								}

								int started = application.installScript();
								try {
									dismissDialog(ID_DIALOG_SCRIPT_INSTALL);
								} catch (IllegalArgumentException e) {
									Log.e(MSG_TAG,
											"no dialog with id "
													+ ID_DIALOG_SCRIPT_INSTALL
													+ " was ever shown via Activity#showDialog");
								}
								if (started == 0) {

									// The TOGGLE message is queued before the help message, so the
									// buttons are updated before the instructions open.
									Message msg = Message.obtain();
									msg.what = TOGGLE;
									currentInstance.viewUpdateHandler
											.sendMessage(msg);

									msg = Message.obtain();
									msg.what = ID_HELP_AFTER_SCRIPTS;
									currentInstance.viewUpdateHandler
											.sendMessage(msg);
								}
								if ((wl != null) && wl.isHeld()) {
									wl.release();
								}
							}
						}).start();

			}
		});

		UnInstallScript.setOnClickListener(new View.OnClickListener() {

			// Removes the launch script in the same way. A return of 0 triggers a layout refresh
			// so the script buttons change.
			public void onClick(View v) {
				Log.d(MSG_TAG, "UnInstall script pressed ...");
				headerText.setText(getString(R.string.Pleasewait));
				headerImg.setBackgroundColor(yellow);
				showDialog(ID_DIALOG_SCRIPT_UNINSTALL);

				new Thread(new Runnable() {

					public void run() {

						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						PowerManager.WakeLock wl = null;
						if (settings.getBoolean("Lockable", true)) {
							wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
									"LinuxInstallerApplication");
							if (wl == null || !wl.isHeld()) {
								wl.acquire();
							}
						}

						int started = application.UninstallScript();
						try {
							dismissDialog(ID_DIALOG_SCRIPT_UNINSTALL);
						} catch (IllegalArgumentException e) {
							Log.e(MSG_TAG, "no dialog with id "
									+ ID_DIALOG_SCRIPT_UNINSTALL
									+ " was ever shown via Activity#showDialog");
						}
						if (started == 0) {
							Message msg = Message.obtain();
							msg.what = TOGGLE;
							currentInstance.viewUpdateHandler.sendMessage(msg);
						}
						if ((wl != null) && wl.isHeld()) {
							wl.release();
						}
					}
				}).start();
			}
		});

		// The GUI button gets a listener only in the paid build. In other builds, taps do nothing.
		if (LinuxInstallerApplication.Paid) {
			GUIBTN.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Log.d(MSG_TAG, "GUIBTN pressed ...");
					headerText.setText(getString(R.string.Pleasewait));
					try {
						// Starts a launcher activity in a separate package through an explicit
						// component name. ActivityNotFoundException is caught when that package is
						// not installed and is reported with a toast.
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setComponent(ComponentName
								.unflattenFromString("com.bravarix.LinuxInstallPRO/com.bravarix.LinuxInstallPRO.startx"));

						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						startActivity(intent);
					} catch (android.content.ActivityNotFoundException e) {
						Message msg = Message.obtain();
						msg.what = TOAST;
						msg.obj = "The startx application from Linux Installer ADVANCED needs to be installed";
						msg.arg1 = 1;
						msg.arg2 = red;
						Log.d(MSG_TAG, "The XServer application needs to be installed");
						currentInstance.viewUpdateHandler.sendMessage(msg);
					}
					// startActivity returns at once, so the header goes back to the app name right
					// after the launch request.
					headerText.setText(getString(R.string.app_name));
				}
			});
		}
	}

	@Override
	public void onStart() {
		try {
			// Copies every intent extra into a JSONObject only so that it can be logged. A
			// JSONException while putting a value is logged and does not stop the start.
			if (getIntent().getExtras() != null) {
				JSONObject extras = new JSONObject();
				for (String key : getIntent().getExtras().keySet()) {
					extras.put(key, getIntent().getExtras().get(key));
				}
				Log.d(MSG_TAG, "extras==" + extras);
			}
		} catch (JSONException e) {
			Log.e(MSG_TAG, "Problem while parsing extras", e);
		}

		Log.d(MSG_TAG, "Calling onStart()");
		// Initializes the application for this screen before super.onStart. The startup checks
		// that later send BOOTED or the dialog messages are expected to begin from there.
		application.InitializeAPP(LinuxInstallerApplication.idInstallerActivity);

		super.onStart();
	}

	public void onStop(Bundle savedInstanceState) {

		Log.d(MSG_TAG, "Calling onStop()");

		super.onStop();
	}

	public void onDestroy(Bundle savedInstanceState) {

		Log.d(MSG_TAG, "Calling onDestroy()");

		super.onDestroy();
	}

	public void onPause(Bundle savedInstanceState) {
		Log.d(MSG_TAG, "Calling onPause()");
		super.onDestroy();
	}

	/**
	 * Puts the configured ext version into the format button label, so extVersion "4" gives
	 * "(ext4)" and an unset value gives "(ext2)". It then refreshes the layout.
	 */
	public void onResume(Bundle savedInstanceState) {
		Log.d(MSG_TAG, "Calling onResume()");
		FormatBLOCK.setText(getString(R.string.FormatBLOCK) + " (ext"
				+ settings.getString("extVersion", "2") + ")");
		toggleOKKO();
		super.onResume();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(MSG_TAG, "onRestoreInstanceState");
		// Marks the restored bundle with started = true before it is passed on, then refreshes the
		// layout.
		savedInstanceState.putBoolean("started", true);
		toggleOKKO();
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(MSG_TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	public boolean isFinishing() {
		Log.d(MSG_TAG, "isFinishing");
		return super.isFinishing();
	}

	public void finish() {
		Log.d(MSG_TAG, "finish");

		super.finish();
	}

	public void onLowMemory() {
		Toast.makeText(this, "onLowMemory", Toast.LENGTH_SHORT).show();
		super.onLowMemory();
	}

	/**
	 * Rebuilds the screen from the preferences and the live mount state. Before booted, it shows
	 * only the loading row. When the distro destination is unavailable, it disables everything and
	 * asks to turn off SD storage. On the first configuration it writes default paths. Without
	 * root it asks for root. Otherwise it probes the chroot and sets the visibility and labels of
	 * every button. Finally it checks for a running debootstrap and adds the ad banner once.
	 */
	void toggleOKKO() {
		if (booted) {
			LoadingRow.setVisibility(View.GONE);
			// installBlock alone selects block or loop storage, and loop mode also needs
			// isLoopBlock. For example, installBlock true with isLoopBlock false means a block
			// partition, and installBlock false means a plain chroot directory.
			final boolean BlockMethod = settings.getBoolean("installBlock",
					true);
			final boolean LoopMethod = settings.getBoolean("installBlock", true)
					&& settings.getBoolean("isLoopBlock", true);
			if (application.DistroDestinationIsAvailable()) {
				SettingsKORow.setVisibility(View.GONE);
				SettingsOKRow.setVisibility(View.VISIBLE);
				if (settings.getString("distribution", null) != null) {
					configured = true;
				}

				Log.d(MSG_TAG, "Toggle(): configured=" + configured);
				Log.d(MSG_TAG, "Toggle(): CoreTask.commandtoroot=" + CoreTask.commandtoroot);
				// The first pass without a distribution writes default mount point and loop paths.
				// It maps ARCH arm to armel and x86 to i386 and leaves other ARCH values unset.
				// Then it shows the not-configured row so that the user goes to setup.
				if (!configured) {
					SharedPreferences.Editor prefEdit = settings.edit();

					prefEdit.putString("MountPOINT", "/data/local/mnt/Linux");
					prefEdit.putString("destLOOP", sdDir + "/Linux.loop");
					if (LinuxInstallerApplication.ARCH.equals("arm")) {
						prefEdit.putString("architechtureOfCPU", "armel");
					} else if (LinuxInstallerApplication.ARCH.equals("x86")) {
						prefEdit.putString("architechtureOfCPU", "i386");
					}

					prefEdit.commit();

					Log.d(MSG_TAG,
							"Toggle(): MountPOINT="
									+ settings.getString("MountPOINT", null));

					SettingsOKRow.setVisibility(View.GONE);
					SettingsKORow.setVisibility(View.VISIBLE);
					LoadingRow.setVisibility(View.GONE);
				} else if (!configured || CoreTask.commandtoroot == null
						|| CoreTask.commandtoroot.startsWith("not")) {
					// A root command template that is null or starts with "not" means no working
					// root method was found, so every action is hidden behind a request to root
					// the device.
					SettingsKORow.setVisibility(View.VISIBLE);
					SettingsOKRow.setVisibility(View.GONE);

					KOtxt.setText("Please root your device.");

				} else {
					try {
						// Pauses one second before probing the mount state.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.e(MSG_TAG, "Cannot sleep !");
						e.printStackTrace();
					}
					// The probes below run as root, and only when the distro is mounted, because
					// they read files inside the chroot. Otherwise the three installed flags stay
					// false.
					boolean Mounted = application.Mounted();
					boolean DistroInstalled = false;
					boolean ScriptInstalled = false;
					boolean XisInstalled = false;
					boolean LoopExist = new File(settings.getString("destLOOP",
							"")).exists();

					// Capitalizes the first letter of the stored distribution and version for
					// display, so "stable" becomes "Stable".
					String distribution = settings.getString("distribution",
							null).substring(0, 1).toUpperCase(Locale.US)
							+ settings.getString("distribution", null)
									.substring(1);
					String distributionVersion = settings.getString(
							"distributionVersion", null).substring(0, 1)
							.toUpperCase(Locale.US)
							+ settings.getString("distributionVersion", null)
									.substring(1);
					if (Mounted) {

						DistroInstalled = application.coretask.runRootCommand(
								CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox
										+ " [ -f \"" + application.getDistroPath()
										+ "/etc/Bravarix/installed\" ]");
						Log.d(MSG_TAG, application.getDistroPath() + "/etc/Bravarix/installed:" + DistroInstalled);
						XisInstalled = application.XisInstalled();
						Log.d(MSG_TAG, application.getDistroPath() + "/etc/X11/Xsession:" + XisInstalled);
						// busybox which succeeds only when the command named by linuxchroot is on
						// the PATH. That is the test for an installed launch script.
						ScriptInstalled = application.coretask.runRootCommand(
								CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox
										+ " which "
										+ settings.getString("linuxchroot",
												"none"));
						Log.d(MSG_TAG, "ScriptInstalled:" + ScriptInstalled);
						if (LinuxInstallerApplication.Paid && XisInstalled) {
							GUIBTN.setVisibility(View.VISIBLE);
						} else {
							GUIBTN.setVisibility(View.GONE);
						}
					}

					OKTxt = (WebView) findViewById(R.id.OKtxt);
					OKTxt.setBackgroundColor(Color.parseColor("#000000"));
					String HEADER = "<span style=\"color: white;\">";
					String FOOTER = "</span>";
					// Builds the location part of the summary. Loop mode shows the loop file and
					// the mount point. Block mode shows /dev/block/ followed by the BLOCK
					// preference and the mount point. Chroot mode shows only the mount point.
					String Where = " chroot:<br/>"
							+ settings.getString("MountPOINT",
									"/data/local/mnt/Linux");

					if (LoopMethod) {
						Where = " LOOP:<br/>"
								+ settings.getString("destLOOP", "")
								+ "<br/>"

								+ getString(R.string.MountPoint)
								+ "<br/>"
								+ settings.getString("MountPOINT",
										"/data/local/mnt/Linux");
					} else if (BlockMethod) {
						Where = " BLOCK:<br/>/dev/block/"
								+ settings.getString("BLOCK", "/dev/null")
								+ "<br/>Mount point:<br/>"
								+ settings.getString("MountPOINT",
										"/data/local/mnt/Linux");
					}
					// The summary is HTML wrapped in a white span on black and loaded from a
					// string with UTF-8 encoding.
					OKTxt.loadDataWithBaseURL(
							"fake://fakeme",
							HEADER + getString(R.string.install) + " "
									+ distribution + " " + distributionVersion
									+ " " + getString(R.string.into) + " "
									+ Where + FOOTER, "text/html", "UTF-8",
							"fake://fakeme");
					OKTxt.setVerticalScrollBarEnabled(false);
					OKTxt.setHorizontalScrollBarEnabled(false);

					Warntxt = (WebView) findViewById(R.id.Warntxt);
					Warntxt.setBackgroundColor(Color.parseColor("#C0C0C0"));
					HEADER = "<span style=\"color: red;\"><b>";
					FOOTER = "</b></span>";
					Warntxt.loadDataWithBaseURL("fake://fakeme", HEADER
							+ getString(R.string.Warntxt) + FOOTER,
							"text/html", "UTF-8", "fake://fakeme");
					Warntxt.setVerticalScrollBarEnabled(false);
					Warntxt.setHorizontalScrollBarEnabled(false);

					Infotxt = (WebView) findViewById(R.id.Infotxt);
					Infotxt.setBackgroundColor(Color.parseColor("#000000"));
					HEADER = "<span style=\"color: white;\">";
					FOOTER = "</span>";
					// Replaces the word linuxchroot in the info text with the configured script
					// name, with "none" as the default.
					Infotxt.loadDataWithBaseURL("fake://fakeme", HEADER
							+ getString(R.string.Infotxt).replace("linuxchroot",
									settings.getString("linuxchroot", "none"))
							+ FOOTER, "text/html", "UTF-8", "fake://fakeme");
					Infotxt.setVerticalScrollBarEnabled(false);
					Infotxt.setHorizontalScrollBarEnabled(false);

					SettingsOKRow.setVisibility(View.VISIBLE);
					SettingsKORow.setVisibility(View.GONE);
					// The create-loop button appears only in loop mode and only while nothing is
					// mounted.
					if (LoopMethod) {
						if (Mounted) {
							CreateLOOP.setVisibility(View.GONE);
						} else {
							CreateLOOP.setVisibility(View.VISIBLE);
							CreateLOOP.setText(getString(R.string.CreateLOOP));
						}
					} else {
						CreateLOOP.setVisibility(View.GONE);
					}

					// While mounted, only free is offered among the storage buttons. Its label
					// follows the mode, and it is hidden in chroot mode.
					if (Mounted) {
						Log.i(MSG_TAG, "Toggle(): The distro is detected as mounted.");
						FreeBLOCK.setVisibility(View.VISIBLE);
						FormatBLOCK.setVisibility(View.GONE);
						MountBLOCK.setVisibility(View.GONE);
						if (LoopMethod) {
							FreeBLOCK.setText(getString(R.string.FreeLOOP));
						} else if (BlockMethod) {
							FreeBLOCK.setText(getString(R.string.FreeBLOCK));
						} else {
							FreeBLOCK.setVisibility(View.GONE);
						}

					} else {
						Log.i(MSG_TAG, "Toggle(): The distro is NOT detected as mounted.");
						FormatBLOCK.setVisibility(View.VISIBLE);
						FreeBLOCK.setVisibility(View.GONE);
						InstallScript.setVisibility(View.GONE);
						UnInstallScript.setVisibility(View.GONE);
						GUIBTN.setVisibility(View.GONE);
						// While unmounted in loop mode, mount and format appear only when the loop
						// file exists, so a fresh setup must create the file first.
						if (LoopExist && LoopMethod) {

							MountBLOCK.setVisibility(View.VISIBLE);

							MountBLOCK.setText(getString(R.string.MountLOOP));
							FormatBLOCK.setText(getString(R.string.FormatLOOP));

						} else if (LoopMethod) {

							MountBLOCK.setVisibility(View.GONE);
							FormatBLOCK.setVisibility(View.GONE);

						} else if (BlockMethod) {

							MountBLOCK.setVisibility(View.VISIBLE);

							MountBLOCK.setText(getString(R.string.MountBLOCK));
							FormatBLOCK
									.setText(getString(R.string.FormatBLOCK));
						} else {
							FormatBLOCK.setVisibility(View.GONE);
							MountBLOCK.setVisibility(View.GONE);
						}
					}

					// In block or loop mode, the install, reinstall and script buttons depend on
					// being mounted. Reinstall and the script buttons need the marker file, and
					// uninstall appears whenever the script is found, even without the marker.
					if (BlockMethod) {
						Log.d(MSG_TAG, "Toggle(): This is block or loop configuration.");
						if (Mounted) {
							InstallDistro.setVisibility(View.VISIBLE);
							Log.d(MSG_TAG, "if DistroInstalled:" + DistroInstalled);
							if (DistroInstalled) {
								InstallScript.setVisibility(View.VISIBLE);
								if (LoopMethod) {
									InstallDistro
											.setText(getString(R.string.REInstallLOOP));
								} else if (BlockMethod) {
									InstallDistro
											.setText(getString(R.string.REInstallBLOCK));
								} else {
									InstallDistro
											.setText(getString(R.string.REInstallDistro));
								}

								Log.d(MSG_TAG, "ScriptInstalled - 1:" + ScriptInstalled);

								if (ScriptInstalled) {
									Log
											.d(MSG_TAG,
													"Toggle(): Script: "
															+ settings
																	.getString(
																			"linuxchroot",
																			"none")
															+ " file found");
									InstallScript
											.setText(getString(
													R.string.UpdateScript)
													.replace("linuxchroot",
															settings.getString(
																	"linuxchroot",
																	"none")));
									UnInstallScript
											.setText(getString(
													R.string.UnInstallScript)
													.replace("linuxchroot",
															settings.getString(
																	"linuxchroot",
																	"none")));
									UnInstallScript
											.setVisibility(View.VISIBLE);
								} else {
									UnInstallScript.setVisibility(View.GONE);
									Log.d(
											MSG_TAG,
											"Toggle(): "
													+ settings.getString(
															"linuxchroot",
															"none")
													+ " NOT installed");
									InstallScript
											.setText(getString(
													R.string.InstallScript)
													.replace("linuxchroot",
															settings.getString(
																	"linuxchroot",
																	"none")));
								}
							} else {
								GUIBTN.setVisibility(View.GONE);
								if (LoopMethod) {
									InstallDistro
											.setText(getString(R.string.InstallDistroLOOP));
								} else if (BlockMethod) {
									InstallDistro
											.setText(getString(R.string.InstallDistroBLOCK));
								} else {
									InstallDistro
											.setText("Error ! Please Report !");
								}
								InstallScript.setVisibility(View.GONE);
								if (ScriptInstalled) {
									UnInstallScript
											.setText(getString(
													R.string.UnInstallScript)
													.replace("linuxchroot",
															settings.getString(
																	"linuxchroot",
																	"none")));
									UnInstallScript
											.setVisibility(View.VISIBLE);
								} else {
									UnInstallScript.setVisibility(View.GONE);
								}
							}

						} else {
							InstallDistro.setVisibility(View.GONE);
							InstallDistro.setVisibility(View.GONE);
							GUIBTN.setVisibility(View.GONE);
						}

					} else {

						// In chroot mode nothing needs to be mounted first. The marker file alone
						// chooses between install and reinstall with script controls.
						Log.d(MSG_TAG, "BPF:" + DistroInstalled);
						if (DistroInstalled) {
							InstallDistro.setVisibility(View.VISIBLE);
							InstallDistro
									.setText(getString(R.string.REInstallDistro));
							if (LinuxInstallerApplication.Paid && XisInstalled) {
								GUIBTN.setVisibility(View.VISIBLE);
							}
							InstallScript.setVisibility(View.VISIBLE);
							Log.d(MSG_TAG, "ScriptInstalled - 2:" + ScriptInstalled);
							if (ScriptInstalled) {
								Log.d(MSG_TAG, "Toggle(): "
												+ settings.getString("linuxchroot", "none")
												+ " installer file found");
								InstallScript
										.setText(getString(
												R.string.UpdateScript).replace(
												"linuxchroot",
												settings.getString(
														"linuxchroot", "none")));
								UnInstallScript.setVisibility(View.VISIBLE);
							} else {
								Log.d(MSG_TAG, "Toggle(): " + settings.getString("linuxchroot", "none")
												+ " NOT installed");
								InstallScript
										.setText(getString(
												R.string.InstallScript).replace(
												"linuxchroot",
												settings.getString(
														"linuxchroot", "none")));
								UnInstallScript.setVisibility(View.GONE);
							}
						} else {
							InstallDistro.setVisibility(View.VISIBLE);
							GUIBTN.setVisibility(View.GONE);
							InstallScript.setVisibility(View.GONE);
							UnInstallScript.setVisibility(View.GONE);
							InstallDistro
									.setText(getString(R.string.InstallDistroChroot));
						}


					}
				}
				// While a debootstrap process is running, all buttons are disabled through an arg1
				// = 4 header message, and the application is told to keep updating the screen.
				// Otherwise arg1 = 3 enables them. Errors from the process check are only logged.
				String[] cmd = new String[1];
				cmd[0] = "debootstrap";
				try {
					if (application.coretask.isProcessRunning(cmd)) {
						Message msg = Message.obtain();
						msg.arg1 = 4;
						currentInstance.viewUpdateHandler.sendMessage(msg);
						application.InstallerActivityUpdateScreenEnable(true);
					} else {
						Message msg = Message.obtain();
						msg.arg1 = 3;
						currentInstance.viewUpdateHandler.sendMessage(msg);
						application.InstallerActivityUpdateScreenEnable(false);
					}
				} catch (Exception e) {
					Log.e(MSG_TAG, "toggleOKKO - Error : " + e);
				}

			} else {
				// The distro destination is not available, so every button is disabled and a red
				// on white notice is shown instead.
				allButtonsState(false);
				SettingsKORow.setVisibility(View.VISIBLE);
				SettingsOKRow.setVisibility(View.GONE);
				Log.e(MSG_TAG, "Please disable SD Storage");
				KOtxt.setText("Please disable SD Storage");
				KOtxt.setBackgroundColor(white);
				KOtxt.setTextColor(red);
				KOtxt.setTextSize(16);

			}
		} else {
			LoadingRow.setVisibility(View.VISIBLE);
		}
		// one banner: toggleOKKO runs again on every state change
		if (configured && ((AdView) findViewById(R.id.adView)).getChildCount() == 0) {
			// A banner is created only when the container is still empty. The paid build keeps the
			// container invisible unless Addv is false. The new view stays hidden until onAdLoaded
			// makes it visible, so a failed load leaves no blank space.
			AdView ads = (AdView) findViewById(R.id.adView);
			final AdView ad = new AdView(this);
			ad.setAdSize(AdSize.BANNER);

			if (LinuxInstallerApplication.Paid) {
				ad.setAdUnitId("YOUR_PAID_AD_UNIT_ID");
				if (!settings.getBoolean("Addv", true)) {
					Log.d(MSG_TAG, "PUB");
				} else {
					ads.setVisibility(View.INVISIBLE);
				}
			} else {
				Log.d(MSG_TAG, "PUB");
				ad.setAdUnitId("YOUR_FREE_AD_UNIT_ID");
			}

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
	}

	/**
	 * Each entry is added as a one-item submenu, and its id is the one onOptionsItemSelected
	 * switches on.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(MSG_TAG, "Calling onCreateOptionsMenu");
		boolean supRetVal = super.onCreateOptionsMenu(menu);
		menu.addSubMenu(0, MENU_SETUP, 0, getString(R.string.Setup)).setIcon(
				R.drawable.setup);
		menu.addSubMenu(0, MENU_LOG, 0, getString(R.string.logtext))
				.setIcon(R.drawable.log);
		menu.addSubMenu(0, MENU_CHOOSE, 0, getString(R.string.MenuChangeActivity))
				.setIcon(android.R.drawable.ic_input_get);
		menu.addSubMenu(0, MENU_ABOUT, 0, getString(R.string.abouttext))
				.setIcon(R.drawable.about);
		menu.addSubMenu(0, MENU_HELP, 0, getString(R.string.Quicktutotext))
				.setIcon(android.R.drawable.ic_menu_help);
		menu.addSubMenu(0, MENU_EXIT, 0, getString(R.string.Exit)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

		return supRetVal;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(MSG_TAG, "onPrepareOptionsMenu");
		// Returning true lets the menu open every time without changing it.
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(MSG_TAG, "onContextItemSelected");
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean supRetVal = super.onOptionsItemSelected(menuItem);
		Log.d(MSG_TAG, "Menuitem:getId - " + menuItem.getItemId());
		PowerManager.WakeLock wl = null;
		switch (menuItem.getItemId()) {
		case MENU_SETUP:
			// Setup is refused while the storage is mounted in block or loop mode, so that paths
			// cannot change under a live mount.
			if (application.Mounted() && settings.getBoolean("installBlock", true)) {
				Toast.makeText(this,
						getString(R.string.NoConfigMounted), Toast.LENGTH_LONG)
						.show();
			} else {
				startActivityForResult(new Intent(this,
						InstallerSetupActivity.class), 0);
			}
			break;
		case MENU_LOG:
			startActivityForResult(
					new Intent(this, LogsActivity.class), 0);
			break;
		case MENU_EXIT:
			// Finishes the activity and ends the process with System.exit, which also drops static
			// state such as currentInstance.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					"LinuxInstallerApplication");
			if ((wl != null) && wl.isHeld()) {
				wl.release();
			}
			finish();
			System.exit(0);
			break;
		case MENU_ABOUT:
			openAboutDialog();
			break;
		case MENU_INFO:
			startActivityForResult(new Intent(this,
					InfoActivity.class), 0);
			break;
		case MENU_ADD:
			startActivityForResult(new Intent(this,
					ServicesActivity.class), 0);
			break;
		case MENU_CHOOSE:
			Intent chooseactivity = new Intent(this,
					ChooseActivity.class);
			startActivityForResult(chooseactivity, 0);
			break;
		case MENU_BACK:
			finish();
			break;
		case MENU_HELP:
			openHelpDialog();
			break;
		case MENU_X11:
			// Asks an X server app to view an x11 URI and then lets the application start the
			// session script. When no app handles the URI, a toast explains this and a store page
			// built from the MarketXLink template opens instead.
			Uri uriUrl = Uri.parse("x11://localhost:6000");
			Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
			try {
				startActivity(intent);
				application.x11(LinuxInstallerApplication.idInstallerActivity, "/etc/X11/Xsession");
			} catch (android.content.ActivityNotFoundException e) {

				Message msg = Message.obtain();
				msg.what = TOAST;
				msg.obj = "The XServer application needs to be installed";
				msg.arg1 = 1;
				msg.arg2 = red;
				Log.d(MSG_TAG, "The XServer application needs to be installed");
				currentInstance.viewUpdateHandler.sendMessage(msg);

				try {
					// Fills the APP and AndroidArchABI placeholders with the package name and
					// ARCH, then removes the package prefix.
					uriUrl = Uri.parse(getString(R.string.MarketXLink)
							.replaceFirst("APP", getPackageName())
							.replaceAll("AndroidArchABI", LinuxInstallerApplication.ARCH)
							.replaceAll("com.bravarix.", ""));
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW,
							uriUrl);
					startActivity(launchBrowser);
				} catch (android.content.ActivityNotFoundException eee) {
					msg = Message.obtain();
					msg.what = TOAST;
					msg.obj = "The Browser application needs to be installed";
					msg.arg1 = 1;
					msg.arg2 = red;
					Log.d(MSG_TAG, "The Browser application needs to be installed");
					currentInstance.viewUpdateHandler.sendMessage(msg);
				}
			}

			break;
		}
		return supRetVal;
	}

	/**
	 * Offers three ways out of a failed root test. Close ends the process. Send report writes a
	 * diagnostic log and shares it. Override sends BOOTED and carries on without root.
	 */
	private void openNotRootDialog(String cause) {
		if (!currentInstance.isFinishing()) {

			LayoutInflater li = LayoutInflater.from(this);
			View view = li.inflate(R.layout.warningview, null);
			TextView messageView = (TextView) view.findViewById(R.id.Message);
			messageView.setText(cause);
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.NotRootTitle))
					.setIcon(R.drawable.warning)
					.setView(view)
					.setNegativeButton(getString(R.string.Close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Log.d(MSG_TAG, "Close pressed");
									finish();
									System.exit(0);
								}
							})
					.setPositiveButton(getString(R.string.SendRepport),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Log.d(MSG_TAG, "Mail log pressed");

									// The report goes to LinuxInstaller.log on external storage.
									// It contains command tests, /proc/mounts, free blocks of
									// /system, /data and external storage, both root tests for
									// each root method, device facts, kernel config flags and the
									// logcat dump.
									Logcat mLogDumper = new Logcat();
									String dump = mLogDumper.dump();

									try {
										FileWriter fw = new FileWriter(
												Environment
														.getExternalStorageDirectory()
														+ "/LinuxInstaller.log");
										BufferedWriter output = new BufferedWriter(
												fw);
										output.write("testAllCmd:\n");
										output.write(application.testAllCMD());
										output.write("\nMounts:\n");
										try {
											FileInputStream fis = new FileInputStream(
													"/proc/mounts");
											BufferedReader in = new BufferedReader(
													new InputStreamReader(fis));
											String line;
											while ((line = in.readLine()) != null) {
												output.write(line + "\n");
											}
										} catch (IOException e) {
											Log.e(MSG_TAG,
													"ERROR : findSystemFilesystem - IOException:"
															+ e);

										}
										StatFs stat = new StatFs("/system");
										output.write("DF:\n");
										output.write("/system:"
												+ stat.getAvailableBlocks()
												+ "\n");
										StatFs stat1 = new StatFs("/data");
										output.write("/data:"
												+ stat1.getAvailableBlocks()
												+ "\n");
										StatFs stat2 = new StatFs(sdDir);
										output.write(sdDir
												+ ":"
												+ stat2.getAvailableBlocks()
												+ "\n");
										output.write("Root tests:\n");
										// Walks testRootcmd from the last entry to the first. For
										// each method it writes one line for the library test (L)
										// and one for the process test (P).
										for (int i = CoreTask.testRootcmd.length; i != 0; i--) {
											output.write("Root method: "
													+ CoreTask.testRootcmd[i - 1] + "\n");
											output.write("L:"
													+ application.coretask
															.testRootPermissionByLib(CoreTask.testRootcmd[i - 1])
													+ "\n");
											output.write("P:"
													+ application.coretask
															.testRootPermissionByProcess(CoreTask.testRootcmd[i - 1])
													+ "\n");
										}
										output.write("Config:\n");
										// BasicNameValuePair renders as name=value, so each line
										// reads like Model=<device model>.
										output.write(String
												.valueOf(new BasicNameValuePair(
														"Model", Build.MODEL))
												+ "\n");
										output.write(String
												.valueOf(new BasicNameValuePair(
														"AndroidVersion",
														Build.VERSION.RELEASE))
												+ "\n");
										output.write(String
												.valueOf(new BasicNameValuePair(
														"Build", Build.DISPLAY))
												+ "\n");
										output.write(String
												.valueOf(new BasicNameValuePair(
														"Kernel",
														application
																.getKernelVersion()))
												+ "\n");
										output.write(String
												.valueOf(new BasicNameValuePair(
														"CPUInfo",
														application
																.getCpuInfo()))
												+ "\n");
										output.write("ABI:" + application.getArch()
												+ "\n");
										output.write("LinuxInstallerVersion:"
												+ application.getVersionName()
												+ "\n");
										output.write("EBB:"
												+ application.isembeddedBusybox()
												+ "\n");
										output.write("CONFIG_BLK_DEV_LOOP:"
												+ application.coretask
														.hasKernelFeature("CONFIG_BLK_DEV_LOOP=")
												+ "\n");
										output.write("CONFIG_EXT2_FS:"
												+ application.coretask
														.hasKernelFeature("CONFIG_EXT2_FS=")
												+ "\n");
										output.write("CONFIG_EXT3_FS:"
												+ application.coretask
														.hasKernelFeature("CONFIG_EXT3_FS=")
												+ "\n");
										output.write("CONFIG_EXT4_FS:"
												+ application.coretask
														.hasKernelFeature("CONFIG_EXT4_FS=")
												+ "\n");
										output.write("LogCat:\n");
										output.write(dump);
										output.flush();
										output.close();
										fw.close();

										File file = new File(
												Environment
														.getExternalStorageDirectory()
														+ "/LinuxInstaller.log");
										// Shares the log as a file URI attachment through a
										// chooser, with a subject that carries the current date.
										// If no app can handle it, the error is only logged.
										Intent shareIntent = new Intent(
												Intent.ACTION_SEND);
										shareIntent.setType("text/plain");
										shareIntent
												.putExtra(
														android.content.Intent.EXTRA_EMAIL,
														new String[] { "support@example.com" });
										shareIntent
												.putExtra(
														android.content.Intent.EXTRA_SUBJECT,
														"LinuxInstaller NotROOT Log: "
																+ new Date());
										shareIntent
												.putExtra(
														android.content.Intent.EXTRA_TEXT,
														"Please explain how get root terminal on your ROM before send this mail.\nThank you.");
										Log.d(MSG_TAG, "Logfile to send is :"
												+ Environment
														.getExternalStorageDirectory()
												+ "/LinuxInstaller.log");
										shareIntent
												.putExtra(
														Intent.EXTRA_STREAM,
														Uri.parse("file://"
																+ file.getAbsolutePath()));
										startActivity(Intent.createChooser(
												shareIntent,
												"Share LinuxInstaller Log ..."));

									} catch (android.content.ActivityNotFoundException ex) {
										Log.e(MSG_TAG,
												"There are no email clients installed:"
														+ ex);
									} catch (IOException e) {
										Log.e(MSG_TAG, "File error:" + e);
									}
									// The activity finishes after the report whether or not
									// writing and sharing worked.
									finish();
								}
							})
					.setNeutralButton(getString(R.string.Overide),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Log.d(MSG_TAG, "Overide root pressed");
									Message msg = Message.obtain();
									msg.what = BOOTED;
									msg.obj = "";
									msg.arg1 = 1;
									currentInstance.viewUpdateHandler
											.sendMessage(msg);
								}
							}).show();
		} else {
			Log.e(MSG_TAG, "openNotRootDialog: currentInstance is NULL !");
		}

	}

	/**
	 * Same close behavior as the root dialog. Yes downloads the native helper library for this
	 * ARCH into a .tmp file under the library directory.
	 */
	private void openNotRootDialogNativeDL(String cause) {
		if (!currentInstance.isFinishing()) {

			LayoutInflater li = LayoutInflater.from(this);
			View view = li.inflate(R.layout.warningview, null);
			TextView messageView = (TextView) view.findViewById(R.id.Message);
			messageView.setText(cause);
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.NotRootTitle))
					.setIcon(R.drawable.warning)
					.setView(view)
					.setNegativeButton(getString(R.string.Close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Log.d(MSG_TAG, "Close pressed");
									finish();
									System.exit(0);
								}
							})
					.setPositiveButton(getString(R.string.Yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Log.d(MSG_TAG, "Yes pressed");

									application
											.downloadImage(
													"https://android.example/"
															+ getApplicationContext()
																	.getPackageName()
															+ "/files/libNativeTask.so?arch="
															+ LinuxInstallerApplication.ARCH,
													CoreTask.DATA_FILE_PATH
															+ "/library/libNativeTask.so.tmp");
								}
							}).show();
		} else {
			Log.e(MSG_TAG, "openNotRootDialog: currentInstance is NULL !");
		}

	}

	/**
	 * Offers to remount the partition that holds the data directory with the exec option. It finds
	 * the mount point, then its block device, then its filesystem type, and runs the mount through
	 * the root command template by replacing the word command. If that fails, it pipes the same
	 * mount line into su. The activity is then started again and the process exits.
	 */
	private void openNotExecDialog(String cause) {

		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.warningview, null);
		TextView messageView = (TextView) view.findViewById(R.id.Message);
		messageView.setText(cause);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.NotExecTitle))
				.setIcon(R.drawable.warning)
				.setView(view)
				.setNegativeButton(getString(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Log.d(MSG_TAG, "No pressed");
							}
						})
				.setPositiveButton(getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.d(MSG_TAG, "Yes pressed");
								String mountpoint = application
										.getPathMountPoint(CoreTask.DATA_FILE_PATH);
								Log.d(MSG_TAG,
										"remountPartWithOption mountpoint: "
												+ mountpoint);
								String Block = application
										.findPathDevice(mountpoint);
								Log.d(MSG_TAG,
										"remountPartWithOption blockdevice: "
												+ Block);
								String FS = application
										.findSystemFilesystem(mountpoint);
								Log.d(MSG_TAG,
										"remountPartWithOption Filesystem: "
												+ FS);
								Log.i(MSG_TAG,
										"remountPartWithOption: Remounting "
												+ Block
												+ " with exec option into "
												+ mountpoint);
								Log.i(MSG_TAG,
										"remountPartWithOption: command: "
												+ CoreTask.commandtoroot.replace(
														"command",
														"mount -o remount,exec -t "
																+ FS + " "
																+ Block + " "
																+ mountpoint));
								if (!application.coretask
										.runCommand(CoreTask.commandtoroot.replace(
												"command",
												"mount -o remount,exec -t "
														+ FS + " " + Block
														+ " " + mountpoint))) {
									application.coretask
											.runCommand("echo \"mount -o remount,exec -t "
													+ FS
													+ " "
													+ Block
													+ " "
													+ mountpoint + "\" | su");
								}

								startActivityForResult(new Intent(
										InstallerActivity.this,
										InstallerActivity.class), 0);
								finish();
								System.exit(0);
							}
						}).show();
	}

	/**
	 * Both answers set StatsCFG so the question is not asked again. Stats records whether the user
	 * agreed.
	 */
	private void openStatsDialog() {
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.warningview, null);
		TextView MSGStatsPopUp = (TextView) view.findViewById(R.id.Message);
		MSGStatsPopUp.setText(getString(R.string.MSGStatsPopUp));
		new AlertDialog.Builder(this).setTitle(getString(R.string.PlsStats))
				.setIcon(R.drawable.warning).setView(view)
				.setNegativeButton(getString(R.string.No),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						Log.d(MSG_TAG, "No statistics pressed");
						SharedPreferences.Editor prefEdit = application.settings.edit();
						prefEdit.putBoolean("StatsCFG", true);
						prefEdit.putBoolean("Stats", false);
						prefEdit.commit();
					}
				}).setNeutralButton(getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.d(MSG_TAG, "Yes statistics pressed");
								SharedPreferences.Editor prefEdit = application.settings.edit();
								prefEdit.putBoolean("StatsCFG", true);
								prefEdit.putBoolean("Stats", true);
								prefEdit.commit();
							}
						}).show();

	}

	/**
	 * Close ends the process. Override calls installFiles(1) and keeps going without the missing
	 * modules.
	 */
	private void openNoModulesDialog(String txt) {
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.nonemodulesview, null);
		TextView messageView = (TextView) view.findViewById(R.id.Modules);
		messageView.setText(txt);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.KernelModulesMiss))
				.setIcon(R.drawable.warning)
				.setView(view)
				.setNegativeButton(getString(R.string.Close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Log.d(MSG_TAG, "Close pressed");
								finish();
								System.exit(0);
							}
						})
				.setNeutralButton(getString(R.string.Overide),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.d(MSG_TAG, "Override pressed");
								application.installFiles(1);
							}
						}).show();
	}

	/**
	 * Close ends the process. Override only closes the dialog so the user can continue.
	 */
	void openWarningDialog(String title, String txt) {

		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.warningview, null);
		TextView messageView = (TextView) view.findViewById(R.id.Message);
		messageView.setText(txt);
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setIcon(R.drawable.warning)
				.setView(view)
				.setNegativeButton(getString(R.string.Close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Log.d(MSG_TAG, "Close pressed");
								finish();
								System.exit(0);
							}
						})
				.setNeutralButton(getString(R.string.Overide),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.d(MSG_TAG, "Override pressed");
							}
						}).show();
	}

	/**
	 * Shows the raw changelog resource as HTML with a single close button.
	 */
	void openChangeLogDialog(String title) {
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.webview, null);
		WebView webviewLog = (WebView) view.findViewById(R.id.webviewLog);
		webviewLog.loadData(readTextFromResource(R.raw.changelog), "text/html",
				"utf-8");
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setIcon(android.R.drawable.star_on)
				.setView(view)
				.setNegativeButton(getString(R.string.Close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Log.d(MSG_TAG, "Close pressed");

							}
						}).show();
	}

	private void openAboutDialog() {

		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.aboutview, null);
		TextView versionName = (TextView) view.findViewById(R.id.versionName);
		versionName.setText(application.getVersionName());
		TextView PackageName = (TextView) view.findViewById(R.id.PackageName);
		PackageName.setText("http://android.example/?app="
				+ application.getPackageName().replace("com.bravarix.", ""));
		PackageName.setText("http://android.example/?app="
				+ application.getPackageName().replace("com.bravarix.", ""));

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.abouttext))
				.setIcon(R.drawable.about)
				.setView(view)
				.setNegativeButton(getString(R.string.Close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Log.d(MSG_TAG, "Close pressed");

							}
						}).show();
	}

	/**
	 * Reads the raw resource byte by byte and decodes it with the platform default charset. On
	 * IOException, whatever was read so far is returned.
	 */
	private String readTextFromResource(int resourceID) {
		InputStream raw = getResources().openRawResource(resourceID);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int i;
		try {
			i = raw.read();
			while (i != -1) {
				stream.write(i);
				i = raw.read();
			}
			raw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream.toString();
	}

	private void openHelpDialog() {
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.webview, null);
		WebView webviewLog = (WebView) view.findViewById(R.id.webviewLog);
		webviewLog.loadData(readTextFromResource(R.raw.tuto_en), "text/html",
				"utf-8");
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.Quicktutotext))
				.setIcon(R.drawable.about)
				.setView(view)
				.setNegativeButton(getString(R.string.Close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Log.d(MSG_TAG, "Close pressed");

							}
						}).show();
	}

	/**
	 * Yes hands the URL and target file name to application.downloadImage, whose progress comes
	 * back as download messages. No only closes the dialog.
	 */
	public void openUpdateDialog(final String downloadFileUrl,
			final String fileName) {

		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.downloadview, null);
		new AlertDialog.Builder(this)
				.setTitle("Update Application?")
				.setIcon(R.drawable.download)
				.setView(view)
				.setNeutralButton(getString(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Log.d(MSG_TAG, "No pressed");
							}
						})
				.setNegativeButton(getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.d(MSG_TAG, "Yes pressed");

								application.downloadImage(downloadFileUrl,
										fileName);
							}
						}).show();
	}

	/**
	 * No runs the first-start steps: it detects extVersion if unset and asks about statistics. Yes
	 * uses root to copy the preferences file of the data directory named by DATA_FILE_PATH with
	 * every "PRO" removed into this package's preferences file, then restarts through MainActivity
	 * and exits the process.
	 */
	public void openMigrateDataDialog(String FromVersion, String ToVersion) {

		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.downloadview, null);
		new AlertDialog.Builder(this)
				.setTitle(FromVersion + " -> " + ToVersion)
				.setIcon(R.drawable.download)
				.setView(view)
				.setNeutralButton(getString(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Log.d(MSG_TAG, "No pressed");
								if (settings.getString("extVersion", null) == null) {
									String maxExtVersion = checkMaxExtVersion();
									Message toast = Message.obtain();
									toast.what = TOAST;
									toast.obj = "Autodetected extverion as "
											+ maxExtVersion;
									toast.arg1 = 1;
									toast.arg2 = red;
									Log.d(MSG_TAG,
											"Autodetected extverion as "
													+ maxExtVersion);
									currentInstance.viewUpdateHandler
											.sendMessage(toast);
									SharedPreferences.Editor prefEdit = application.settings
											.edit();
									prefEdit.putString("extVersion",
											maxExtVersion);
									prefEdit.commit();
								}

								openStatsDialog();

							}
						})
				.setPositiveButton(getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.d(MSG_TAG, "Yes pressed");

								application.coretask.runRootCommand(
										CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox
												+ " cat "
												+ CoreTask.DATA_FILE_PATH.replace("PRO",
														"")
												+ "/shared_prefs/com.bravarix.LinuxInstall_preferences.xml > "
												+ CoreTask.DATA_FILE_PATH
												+ "/shared_prefs/com.bravarix.LinuxInstallPRO_preferences.xml");
								startActivityForResult(new Intent(
										InstallerActivity.this,
										MainActivity.class), 0);
								finish();
								System.exit(0);
							}
						}).show();
	}

	/**
	 * Builds a cancelable ProgressDialog for each known id, with a title that matches the step. An
	 * unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == ID_DIALOG_STARTING_FORMATLOOP) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.FormatingLOOP));

			progressDialog.setMessage(getString(R.string.PleasewaitWork));

			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == ID_DIALOG_STARTING_FORMATSD) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.FormatingBLOCKPart));

			progressDialog.setMessage(getString(R.string.PleasewaitWork));

			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == ID_DIALOG_STARTING_EXTRACT) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Installation");

			progressDialog.setMessage(getString(R.string.ExtractingBLOCK));

			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == ID_DIALOG_STARTING_CREATELOOP) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.CreatingLOOPFile));

			progressDialog.setMessage(getString(R.string.PleasewaitWork));

			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			// Cancel stops the loop file creation by killing every dd process as root.
			progressDialog.setButton(getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							Log.d(MSG_TAG, "Cancel pressed");

							application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH
									+ "/tmp/file", "killall dd");
						}
					});
			dialog = progressDialog;
		} else if (id == ID_DIALOG_STARTING_FREELOOP) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.LiberatingLOOPFile));
			progressDialog.setMessage(getString(R.string.PleasewaitWork));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == ID_DIALOG_STARTING_MOUNTSD) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.MountingBLOCKPart));
			progressDialog.setMessage(getString(R.string.PleasewaitWork));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == ID_DIALOG_STARTING_FREESD) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.LiberatingBLOCKPart));
			progressDialog.setMessage(getString(R.string.PleasewaitWork));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == ID_DIALOG_STARTING_MOUNTLOOP) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.MountingLOOPFile));
			progressDialog.setMessage(getString(R.string.PleasewaitWork));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == ID_DIALOG_STARTING_INSTALL) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Installation ...");

			progressDialog.setMessage(getString(R.string.InstallingBLOCK));

			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setButton(getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							Log.d(MSG_TAG, "Cancel pressed");

							// Kills the first process whose /proc cmdline mentions debootstrap. A
							// grep line such as /proc/1234/cmdline:... cut on "/" gives field 3,
							// which is 1234. The command is sent twice.
							application.coretask
									.runRootCommand(CoreTask.DATA_FILE_PATH
											+ "/tmp/file",
											"kill `"
													+ CoreTask.busybox
													+ " grep debootstrap /proc/*/cmdline | "
													+ CoreTask.busybox
													+ " head -n 1 | "
													+ CoreTask.busybox
													+ " cut -d \"/\" -f 3`");
							application.coretask
									.runRootCommand(CoreTask.DATA_FILE_PATH
											+ "/tmp/file",
											"kill `"
													+ CoreTask.busybox
													+ " grep debootstrap /proc/*/cmdline | "
													+ CoreTask.busybox
													+ " head -n 1 | "
													+ CoreTask.busybox
													+ " cut -d \"/\" -f 3`");
						}
					});
			dialog = progressDialog;
		} else if (id == ID_DIALOG_SCRIPT_INSTALL) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Installation - Script");
			progressDialog.setMessage(getString(R.string.InstallingScript));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == ID_DIALOG_SCRIPT_UNINSTALL) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Uninstallation - Script");
			progressDialog.setMessage(getString(R.string.UnInstallingScript));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			dialog = progressDialog;

		}
		return dialog;
	}

	/**
	 * Polls the file every 100 ms and copies new bytes to standard output. After each read it puts
	 * the last line of Console.out into the header. It only stops with an exception, and the
	 * finally block closes the stream.
	 */
	public void tailForEver(File file) throws IOException, InterruptedException {
		InputStream stream = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			while (true) {
				int len = stream.available();
				if (len > 0) {
					len = stream.read(buf);
					System.out.write(buf, 0, len);
					headerText.setText("Running : "
							+ application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH
									+ "/log/Console.out"));
				}
				Thread.sleep(100);
			}
		} finally {
			stream.close();
		}
	}

	/**
	 * Sets the clickable and enabled state of every action button together. The handler cases for
	 * arg1 3 and 4 rely on this.
	 */
	public void allButtonsState(boolean state) {
		CreateLOOP.setClickable(state);
		CreateLOOP.setEnabled(state);
		FormatBLOCK.setClickable(state);
		FormatBLOCK.setEnabled(state);
		MountBLOCK.setEnabled(state);
		MountBLOCK.setEnabled(state);
		FreeBLOCK.setClickable(state);
		FreeBLOCK.setEnabled(state);
		InstallDistro.setClickable(state);
		InstallDistro.setEnabled(state);
		InstallScript.setClickable(state);
		InstallScript.setEnabled(state);
		GUIBTN.setClickable(state);
		GUIBTN.setEnabled(state);
		UnInstallScript.setClickable(state);
		UnInstallScript.setEnabled(state);

	}

	/**
	 * When the loop file already exists, the user must confirm before it is recreated. That path
	 * posts an "ok" notification for result 0 and a "KO" notification for result 2, and other
	 * results post nothing. A new file is created without a prompt or notification.
	 */
	private void doCreateLoop() {
		if (new File(settings.getString("destLOOP", null)).exists()) {
			View view = LayoutInflater.from(InstallerActivity.this).inflate(
					R.layout.warningview, null);
			((TextView) view.findViewById(R.id.Message))
					.setText(R.string.LoopExist);

			new AlertDialog.Builder(InstallerActivity.this)
					.setTitle(R.string.Warning).setIcon(R.drawable.warning)
					.setView(view)
					.setNegativeButton(getString(R.string.Cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Log.d(MSG_TAG, "Close pressed");
								}
							})
					.setNeutralButton(getString(R.string.Confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Log.d(MSG_TAG, "Override pressed");
									headerText
											.setText(getString(R.string.Pleasewait));
									headerImg.setBackgroundColor(yellow);
									showDialog(ID_DIALOG_STARTING_CREATELOOP);
									new Thread(new Runnable() {

										public void run() {

											PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
											PowerManager.WakeLock wl = null;
											if (settings.getBoolean(
													"Lockable", true)) {
												wl = pm.newWakeLock(
														PowerManager.SCREEN_DIM_WAKE_LOCK,
														"LinuxInstallerApplication");
												if (wl == null
														|| !wl.isHeld()) {
													wl.acquire();
												}
											}
											showDialog(ID_DIALOG_STARTING_CREATELOOP);
											int started = application
													.startCreatLoop();
											if (started == 0) {

												Message msg = Message.obtain();
												msg.what = MESSAGE_NOTIFICATION;
												msg.obj = "Creating LOOP : ok";
												msg.arg1 = 1;
												currentInstance.viewUpdateHandler
														.sendMessage(msg);
											}
											if (started == 2) {

												Message msg = Message.obtain();
												msg.what = MESSAGE_NOTIFICATION;
												msg.obj = "Creating LOOP : KO";
												msg.arg1 = 1;
												currentInstance.viewUpdateHandler
														.sendMessage(msg);
											}
											try {
												dismissDialog(ID_DIALOG_STARTING_CREATELOOP);
											} catch (IllegalArgumentException e) {
												Log.e(MSG_TAG,
														"no dialog with id "
																+ ID_DIALOG_STARTING_CREATELOOP
																+ " was ever shown via Activity#showDialog");
											}
											if ((wl != null) && wl.isHeld()) {
												wl.release();
											}
										}

									}).start();

								}
							}).show();
		} else {

			showDialog(ID_DIALOG_STARTING_CREATELOOP);
			new Thread(new Runnable() {

				public void run() {

					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wl = null;
					if (settings.getBoolean("Lockable", true)) {
						wl = pm.newWakeLock(
								PowerManager.SCREEN_DIM_WAKE_LOCK,
								"LinuxInstallerApplication");
						if (wl == null || !wl.isHeld()) {
							wl.acquire();
						}
					}

					application.startCreatLoop();
					try {
						dismissDialog(ID_DIALOG_STARTING_CREATELOOP);
					} catch (IllegalArgumentException e) {
						Log.e(MSG_TAG, "no dialog with id "
								+ ID_DIALOG_STARTING_CREATELOOP
								+ " was ever shown via Activity#showDialog");
					}
					if ((wl != null) && wl.isHeld()) {
						wl.release();
					}
				}

			}).start();

		}
	}

	/**
	 * In the paid build StartLinux is used, otherwise Mount. Either way the mount runs on a worker
	 * under the same dialog and wake lock pattern, and the result goes to the header in green or
	 * red.
	 */
	private void doMountBlock() {
		headerText.setText(getString(R.string.Pleasewait));
		headerImg.setBackgroundColor(yellow);
		showDialog(idBlockMSG());
		new Thread(new Runnable() {

			public void run() {

				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = null;
				if (settings.getBoolean("Lockable", true)) {
					wl = pm.newWakeLock(
							PowerManager.SCREEN_DIM_WAKE_LOCK,
							"LinuxInstallerApplication");
					if (wl == null || !wl.isHeld()) {
						wl.acquire();
					}
				}
				boolean mounted = false;

				if (LinuxInstallerApplication.Paid) {
					Log.d(MSG_TAG, "MountBLOCK pressed: Choose StartLinux Method");
					mounted = application.StartLinux();
				} else {
					Log.d(MSG_TAG, "MountBLOCK pressed: Choose Mount Method");
					mounted = application.Mount();
				}
				try {
					dismissDialog(idBlockMSG());
				} catch (IllegalArgumentException e) {
					Log.e(MSG_TAG, "no dialog with id " + idBlockMSG()
							+ " was ever shown via Activity#showDialog");
				}

				if (mounted) {
					Message msg = Message.obtain();
					msg.what = ID_HEADERTXT;
					msg.obj = "OK";
					msg.arg1 = 1;
					msg.arg2 = green;
					currentInstance.viewUpdateHandler.sendMessage(msg);
					Log.d(MSG_TAG, "Mount BLOCK Part succesfully !");
				}

				// Picks a hint from the last line of Console.err. "No such device" suggests an
				// unsupported ext version, "Invalid argument" an ext version mismatch, and a line
				// starting with "No LOOP devices founds" suggests raising the loop count. Anything
				// else suggests the storage was not formatted.
				if (!mounted) {
					Message msg = Message.obtain();
					String str = application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH
							+ "/log/Console.err");
					String hlp = "Did you forget to format ?\n";
					if (str.contains("No such device")) {
						hlp = "I think this ext version is not supported !";
					} else if (str.contains("Invalid argument")) {
						hlp = "EXT version mismatch !";
					} else if (str.startsWith("No LOOP devices founds")) {
						hlp = "Change MAX LOOP";
					}
					msg.what = ID_HEADERTXT;
					msg.obj = "Can't Mount BLOCK Part:\n" + hlp + "\n"
							+ str;

					msg.arg1 = 1;
					msg.arg2 = red;
					Log.d(MSG_TAG, "ERROR when mount BLOCK !"
							+ "\nDid you forget to format ?");
					currentInstance.viewUpdateHandler.sendMessage(msg);
				}
				if ((wl != null) && wl.isHeld()) {
					wl.release();
				}
			}

		}).start();
	}

	/**
	 * Returns ID_DIALOG_STARTING_MOUNTLOOP (13) in loop mode and ID_DIALOG_STARTING_MOUNTSD (12)
	 * otherwise.
	 */
	private int idBlockMSG() {
		boolean LoopMethod = settings.getBoolean("isLoopBlock", true)
				&& settings.getBoolean("installBlock", true);
		int ID_DIALOG_STARTING = ID_DIALOG_STARTING_MOUNTSD;
		if (LoopMethod) {
			ID_DIALOG_STARTING = ID_DIALOG_STARTING_MOUNTLOOP;
		}
		return ID_DIALOG_STARTING;
	}

	/**
	 * A child activity can ask to switch screens by returning an Activity extra. ServicesActivity
	 * or CreateIconsActivity then replaces this one. Results without data are ignored, and results
	 * with data must carry extras.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(MSG_TAG, "onActivityResult()");
		Log.d(MSG_TAG, "onActivityResult() requestCode:" + requestCode);
		Log.d(MSG_TAG, "onActivityResult() resultCode:" + resultCode);
		if (data != null) {
			Log.d(MSG_TAG, "onActivityResult() data:" + data.toString());
			super.onActivityResult(requestCode, resultCode, data);
			String GUI = data.getExtras().getString("Activity");
			if (GUI.equals("ServicesActivity")) {
				startActivity(new Intent(InstallerActivity.this,
						ServicesActivity.class));
				finish();
			} else if (GUI.equals("CreateIconsActivity")) {
				startActivity(new Intent(InstallerActivity.this,
						CreateIconsActivity.class));
				finish();
			}
		}
	}

	/**
	 * Reads /proc/filesystems and returns the highest supported ext version
	 */
	String checkMaxExtVersion() {
		// Starts at 2, so that value is returned when nothing higher is listed or the file cannot
		// be read.
		int ext = 2;/* default */
		try {
			FileInputStream fis = new FileInputStream("/proc/filesystems");
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.contains("ext")) {
					String[] fs = line.split("\\s+"); /* split on whitespace */
					/* read fs list backwards */
					for (int i = fs.length; i != 0; i--) {
						if (fs[i - 1].contains("ext")) {
							// the digits after "ext": "ext4dev" counts as 4
							String[] versionfs = line.split("ext");
							// Cuts each line at "ext" and keeps the leading digits of the rest. A
							// line holding "ext4" splits into the text before it and "4", and
							// "\D.*" removes nothing from that, so the version is 4.
							String version = versionfs[1].replaceAll("\\D.*", "");
							if (Integer.parseInt(version) > ext) {
								ext = Integer.parseInt(version);
							}
						}
					}
				}
			}
			in.close();
		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:" + e);

		}
		Log.d(MSG_TAG, "MAX EXT VERSION IS " + ext);
		// Returned as text because the caller stores it directly as the extVersion preference.
		return Integer.toString(ext);
	}
}
