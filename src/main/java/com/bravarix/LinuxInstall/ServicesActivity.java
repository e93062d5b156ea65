/*
 * Drives a screen that runs maintenance and service commands against a Linux distribution
 * installed on the device: apt update and upgrade, DNS and root password changes, SSH and X
 * installation, service autostart lists and launcher shortcuts for X programs. Most long commands
 * disable the controls, show the progress dialog and run a root command through the application
 * object on a new thread, which posts its outcome as a Message to viewUpdateHandler via the static
 * currentInstance. The handler runs on the main thread, paints the header text and colour and,
 * depending on what and arg1, calls Toggle. Toggle re-reads the mount state, marker files inside
 * the distribution, preferences and the Paid flag to decide which controls are visible and
 * enabled. Per-service autostart flags live in a ServicesBDD database keyed by service name,
 * shared by the ssh checkbox, Toggle and the autostart dialog.
 */
package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bravarix.LinuxInstall.sqllite.ServicesBDD;
import com.bravarix.LinuxInstall.sqllite.ServicesSQL;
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
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used to launch services or X
 */
public class ServicesActivity extends Activity {

	// Constants - ID_
	private static final int RootPWDDialog_CASE = 0; //This is used to get response from activity call from the user
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct from CHANGE_ACTIVITY (2), which is tested in the same switch.
	 */
	private static final int VNCPWDDialog_CASE = 1; //This is used to get response from activity call from the user
	/**
	 * Values for Message.what sent to viewUpdateHandler: ID_HEADERTXT repaints the header, TOAST
	 * shows msg.obj as a long toast, and any other value only logs before the handler's Toggle
	 * call.
	 */
	public static final int ID_HEADERTXT = 0; // this is used to update the headers
	//Status field (informational messages) of installation. This two constants go together
	public static final int ID_DIALOG_DOING = 1; //this is the id for the dialog
	public static final int TOAST = 15; //toast

	/**
	 * Application object that performs every root operation used here and holds the Paid flag and
	 * the coretask helper; assigned in onCreate before any listener can run.
	 */
	private LinuxInstallerApplication application = null;
	/**
	 * Created lazily by onCreateDialog the first time showDialog(ID_DIALOG_DOING) runs, so it is
	 * null until then. Worker threads check isShowing() before reporting; because the dialog is
	 * cancelable, a user who dismisses it also suppresses the header message for that run.
	 */
	private ProgressDialog progressDialog;
	public static final String MSG_TAG = "LinuxInstaller -> " +ServicesActivity.class.getSimpleName();

	/**
	 * External storage root with a trailing slash, computed once when the class is loaded.
	 */
	public static final String sdDir = Environment.getExternalStorageDirectory() + "/";
	//Header colors
	public static int red = Color.RED;
	/**
	 * Header colours sent in Message.arg2 and applied by viewUpdateHandler to headerImg: yellow
	 * while a command runs, green on success, red on failure, white when the header is reset.
	 */
	public static int green = Color.GREEN;
	public static int yellow = Color.YELLOW;
	public static int white = Color.WHITE;

	/**
	 * Header line and its coloured icon; IPState first fills the text with interface addresses,
	 * and later each command overwrites it with a wait, success or failure message.
	 */
	private TextView headerText = null;
	private ImageView headerImg = null;
	/**
	 * Set to this in onCreate; worker threads and dialog callbacks post through
	 * currentInstance.viewUpdateHandler, so messages reach the most recently created
	 * ServicesActivity, not necessarily the one that started the work.
	 */
	public static ServicesActivity currentInstance = null;


	// Controls
	private TableRow SettingsKORow = null;
	/**
	 * Scroll view holding the service controls; Toggle hides it when the distribution destination
	 * is not available and shows the not-rooted notice instead.
	 */
	private ScrollView mainview = null;
	/**
	 * Default shared preferences. Keys read here include Lockable (take a wake lock, default
	 * true), installBlock and isLoopBlock, destLOOP and MountPOINT (paths checked against external
	 * storage), BindingAndroid, WindowManager and Addv.
	 */
	public SharedPreferences settings = null;
	private Button aptupdate = null;
	private Button XappLNK = null;
	private Button Xapps = null;
	private Button aptupgrade = null;
	private Button changeRootPassword = null;
	private Button updatedns = null;
	private Button installssh = null;
	private Button ChrootON = null;
	private Button ChrootOFF = null;
	private Button Services = null;
	private Button ServicesAuto = null;
	/**
	 * Shows the advanced configuration text as white-on-black HTML; hidden for unpaid installs.
	 */
	private WebView WebViewAdvCfgMenu = null;
	private WebView Infotxt = null;

	/**
	 * Toggle sets its checked state from netstat, so after each refresh it shows whether sshd is
	 * listening rather than what the user last tapped.
	 */
	private ToggleButton sshservice = null;
	/**
	 * Mirrors the enabled field of the "ssh" row in the services database; it is made visible only
	 * for paid installs with an SSH host key present.
	 */
	private CheckBox autosshservice = null;

	private Button installX = null;
	private Button X = null;
	
	/** View update handler. Use this for a callback to update the viewable area. */
	public Handler viewUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler binds to the looper of the thread that constructs the
			// activity, the main thread, so worker threads send Messages here instead of touching
			// views themselves.
			switch (msg.what) {
			case ID_HEADERTXT:
				// msg.obj must be non-null for both handled codes, because toString() is called on
				// it.
				Log.d(MSG_TAG, "headerText: "+ msg.obj.toString());
				headerText.setText(msg.obj.toString());
				// arg2 carries one of the colour constants; TOAST messages ignore it.
				headerImg.setBackgroundColor( msg.arg2 );
				break;
			case TOAST:
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;

			default:
				Log.d(MSG_TAG, "viewUpdateHandler - Nothing to do ?");
				break;
			}
			// Every non-header message refreshes the layout; a header message refreshes it only
			// when arg1 is 1. Example: a successful ChrootOFF sends what=ID_HEADERTXT with arg1=1,
			// so Toggle swaps the mount buttons, while aptupdate sends arg1=0 and the layout
			// stays. A TOAST with arg1=1 passes both tests and runs Toggle twice.
			if (msg.what != ID_HEADERTXT){
				Toggle();
			}
			if (msg.arg1 == 1){
				Toggle();	
			}
			super.handleMessage(msg);
			System.gc();
		}
	};

	/**
	 * Item ids given to addSubMenu and matched in onOptionsItemSelected; they are a separate
	 * namespace from the request codes, so MENU_SETUP sharing the value 2 with CHANGE_ACTIVITY has
	 * no effect.
	 */
	private static final int MENU_BACK = 0;
	private static final int MENU_LOG = 1;
	private static final int MENU_SETUP = 2;
	private static final int MENU_EXIT = 3;
	private static final int MENU_CHOOSEACTIVITY = 4;

	/**
	 * Stores the given instance in the static field that every result-posting thread reads.
	 */
	private static void setCurrent(ServicesActivity current) {
		ServicesActivity.currentInstance = current;
	}



	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d(MSG_TAG, "Calling onCreate()");

		// application and settings are set before any listener below can fire and before the ad
		// and shortcut code at the end reads application.Paid; the intent action is kept for that
		// shortcut check.
		application = ((LinuxInstallerApplication)getApplication());
		settings = PreferenceManager.getDefaultSharedPreferences(ServicesActivity.this);
		Intent intent = getIntent();
		String action = intent.getAction();

		super.onCreate(savedInstanceState);
		// Published before any view is bound, so messages sent from this point reach this
		// instance's handler.
		setCurrent(this);
		setContentView(R.layout.servicesactivity);

		// Views can be looked up only after setContentView has inflated the servicesactivity
		// layout.
		mainview = (ScrollView) findViewById(R.id.mainview);

		//Text of info
		SettingsKORow = (TableRow) findViewById(R.id.SettingsKORow);
		// Receives the red not-rooted notice from Toggle, which looks it up again before loading
		// it.
		Infotxt = (WebView) findViewById(R.id.Infotxt);
		
		//Text of info
		SettingsKORow = (TableRow) findViewById(R.id.SettingsKORow);
		headerText = (TextView) findViewById(R.id.headerText);
		headerImg = (ImageView) findViewById(R.id.headerIcon);

		//WebViewAdvCfgMenu display
		WebViewAdvCfgMenu = (WebView) findViewById(R.id.WebViewAdvCfgMenu);

		//Show the network interfaces and their addresses
		IPState();

		// Bind button - aptupdate - and set its status.
		aptupdate = (Button) findViewById(R.id.aptupdate);
		// Each long-running button follows one sequence: disable controls, paint a yellow wait
		// header, show the progress dialog, then run the root command on a new thread that posts
		// the outcome to viewUpdateHandler.
		aptupdate.setText(getString(R.string.aptupdate));
		aptupdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				// Obtained on the main thread and filled in by the worker; it is final so the
				// Runnable can capture it, and it is sent at most once.
				final Message msg = Message.obtain();
				Log.d(MSG_TAG, "aptupdate pressed ...");
				// Update screen for user intervention!
				headerText.setText(getString(R.string.Pleasewait));
				headerImg.setBackgroundColor( yellow );						
				// Must precede the thread start: the worker reads progressDialog, which
				// onCreateDialog creates the first time this id is shown.
				showDialog(ID_DIALOG_DOING);
				
				// Load It
				new Thread(new Runnable() {
                                    public void run() {
                                     // A SCREEN_DIM wake lock keeps the device awake during the
                                     // command; it is acquired only when the Lockable preference
                                     // is true (default true), and the release at the end checks
                                     // isHeld so an unacquired lock is not released.
                                     PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					 PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LinuxInstallerApplication");
					if (settings.getBoolean("Lockable", true)){					
						wl.acquire ();
					}
					WakeLockBTN(true);
					// The application is told a long operation is running before the call and told
					// again with false once the dialog is dismissed.
					application.ServicesActivityUpdateScreenEnable(true);
					// Blocks this worker thread until the apt run ends; true means success.
					boolean result = application.aptupdate();
                    WakeLockBTN(false);
					// If the user cancelled the progress dialog, no header message is sent for
					// this run.
					if (progressDialog.isShowing()) {	
						application.ServicesActivityUpdateScreenEnable(false);
						// dismissDialog throws IllegalArgumentException when no dialog with this
						// id was shown through showDialog; it is logged and ignored.
						try{
							dismissDialog(ID_DIALOG_DOING);
						}catch (IllegalArgumentException e){
							Log.e(MSG_TAG, "no dialog with id "+ID_DIALOG_DOING+" "+e);						
						}

						if (result){
							Log.d(MSG_TAG, "aptupdate=ok");
							msg.what = ID_HEADERTXT;					
							msg.obj =  getString(R.string.GoodResult);
							msg.arg1 = 0;
							msg.arg2 = green;
							currentInstance.viewUpdateHandler.sendMessage(msg);
						}else{
							Log.e(MSG_TAG, "aptupdate=ERROR !");
							msg.what = ID_HEADERTXT;					
							// The failure text appends the last line of Console.err under
							// DATA_FILE_PATH/log.
							msg.obj =  getString(R.string.BadResult) + application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
							msg.arg1 = 0;
							msg.arg2 = red;
							currentInstance.viewUpdateHandler.sendMessage(msg);						
						}
					}
					if ((wl != null) && wl.isHeld()) wl.release();
				}
				}).start();
				AllButtons(true);				
			}
		});

		// Bind button - aptupgrade - and set its status.
		aptupgrade = (Button) findViewById(R.id.aptupgrade);
		// Same sequence as aptupdate but calling application.aptupgrade; arg1 stays 0 on both
		// outcomes, so the button layout is not recomputed.
		aptupgrade.setText(getString(R.string.aptupgrade));
		aptupgrade.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				final Message msg = Message.obtain();
				Log.d(MSG_TAG, "aptupgrade pressed ...");
				// Update screen for user intervention!
				headerText.setText(getString(R.string.Pleasewait));
				headerImg.setBackgroundColor( yellow );						
				showDialog(ID_DIALOG_DOING);
				// Load It
				new Thread(new Runnable() {
                                    public void run() {
                                     PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					 PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LinuxInstallerApplication");
					if (settings.getBoolean("Lockable", true)){					
						wl.acquire ();
					}

					WakeLockBTN(true);
					application.ServicesActivityUpdateScreenEnable(true);
					boolean result = application.aptupgrade();
                    WakeLockBTN(false);
					if (progressDialog.isShowing()) {	
						application.ServicesActivityUpdateScreenEnable(false);
						try{
							dismissDialog(ID_DIALOG_DOING);
						}catch (IllegalArgumentException e){
							Log.e(MSG_TAG, "no dialog with id "+ID_DIALOG_DOING+" "+e);						
						}

						if (result){
							Log.d(MSG_TAG, "aptupgrade=ok");
							msg.what = ID_HEADERTXT;					
							msg.obj =  getString(R.string.GoodResult);
							msg.arg1 = 0;
							msg.arg2 = green;
							currentInstance.viewUpdateHandler.sendMessage(msg);
						}else{
							Log.e(MSG_TAG, "aptupgrade=ERROR !");
							msg.what = ID_HEADERTXT;					
							msg.obj =  getString(R.string.BadResult) + application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
							msg.arg1 = 0;
							msg.arg2 = red;
							currentInstance.viewUpdateHandler.sendMessage(msg);						
						}
					}
					if ((wl != null) && wl.isHeld()) wl.release();
				}
				}).start();
				AllButtons(true);				
			}
		});


		// Bind button - ChrootON - and set its status.
		ChrootON = (Button) findViewById(R.id.ChrootON);
		// Warns before mounting when the Linux image or the mount point lies on external storage,
		// and lets the user override.
		ChrootON.setText(getString(R.string.ChrootON));
		ChrootON.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				Log.d(MSG_TAG, "MountBLOCK pressed ...");

				// && binds tighter than ||, so the test reads (destLOOP on external storage AND
				// installBlock AND isLoopBlock) OR MountPOINT on external storage. Example: with
				// external storage at /sdcard, destLOOP=/sdcard/linux.img with both flags true
				// warns; with installBlock false it warns only if MountPOINT is on external
				// storage. Missing path keys default to /dev/null, which is not under the storage
				// root.
				if ((settings.getString("destLOOP", "/dev/null").startsWith(Environment.getExternalStorageDirectory().toString()) || 
						settings.getString("destLOOP", "/dev/null").startsWith(Environment.getExternalStorageDirectory().getPath())) && 
						settings.getBoolean("installBlock", true ) && 
						settings.getBoolean("isLoopBlock", true ) ||
						settings.getString("MountPOINT", "/dev/null").startsWith(Environment.getExternalStorageDirectory().toString()) || 
						settings.getString("MountPOINT", "/dev/null").startsWith(Environment.getExternalStorageDirectory().getPath())
				){

					//Don't allow Chroot because sdcard
					Log.w(MSG_TAG, "BLOCK or chroot is in SDCARD !");
					// The warning body is a separate layout whose Message view receives the
					// MNTIsInSD text.
					View warnings = LayoutInflater.from(ServicesActivity.this).inflate(R.layout.warningview, null);			    		
                    TextView versionName = (TextView) warnings.findViewById(R.id.Message);
                    String FormatLost =  getString(R.string.MNTIsInSD);
                    versionName.setText(FormatLost);
					new AlertDialog.Builder(ServicesActivity.this)
					.setTitle(getString(R.string.Warning))
					.setIcon(R.drawable.warning)
					.setView(warnings)
					.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked cancel so do some stuff */
							Log.d(MSG_TAG, "Cancel pressed");
						}
					})
					.setNeutralButton(getString(R.string.Overide), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked continue so do some stuff */
							Log.d(MSG_TAG, "Override pressed");
							// Override mounts anyway; Cancel only logs, leaving the distribution
							// unmounted.
							MountBlock();
						}
					})
					.show(); /* show the dialog */
				}else{
					MountBlock();
				}
				// These run as soon as the dialog is shown or the mount thread starts, not when
				// mounting ends; the layout after a successful mount is recomputed by the handler,
				// which receives arg1=1.
				AllButtons(true);		
				Toggle();
			}
		});

		// Bind button - ChrootOFF - and set its status.
		ChrootOFF = (Button) findViewById(R.id.ChrootOFF);
		// Unmounts through application.StopLinux on a worker thread. Success sends arg1=1 so
		// Toggle shows ChrootON again; failure sends arg1=0 with a bare BadResult text and no
		// Console.err line.
		ChrootOFF.setText(getString(R.string.ChrootOFF));
		ChrootOFF.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				final Message msg = Message.obtain();
				Log.d(MSG_TAG, "ChrootOFF pressed ...");
				// Update screen for user intervention!
				headerText.setText(getString(R.string.Pleasewait));
				headerImg.setBackgroundColor( yellow );						
				showDialog(ID_DIALOG_DOING);

				new Thread(new Runnable() {
                                    public void run() {

                                     PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					 PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,	"LinuxInstallerApplication");
					if (settings.getBoolean("Lockable", true)){					
						wl.acquire ();
					}
					WakeLockBTN(true);
					boolean result = application.StopLinux();
					WakeLockBTN(false);

					if (progressDialog.isShowing()) {	
						try{
							dismissDialog(ID_DIALOG_DOING);
						}catch (IllegalArgumentException e){
							Log.e(MSG_TAG, "no dialog with id "+ID_DIALOG_DOING+" "+e);						
						}
						if (result){
							Log.d(MSG_TAG, "ChrootOFF=ok");
							msg.what = ID_HEADERTXT;					
							msg.obj =  getString(R.string.GoodResult);
							msg.arg1 = 1;
							msg.arg2 = green;
							currentInstance.viewUpdateHandler.sendMessage(msg);
						}else{
							Log.e(MSG_TAG, "ChrootOFF=ERROR !");
							msg.what = ID_HEADERTXT;					
							msg.obj =  getString(R.string.BadResult);
							msg.arg1 = 0;
							msg.arg2 = red;
							currentInstance.viewUpdateHandler.sendMessage(msg);						
						}
					}
					if ((wl != null) && wl.isHeld()) wl.release();
				}
				}).start();
				AllButtons(true);
			}
		});



		// Bind button - changeRootPassword - and set its status.
		changeRootPassword = (Button) findViewById(R.id.changeRootPassword);
		// Opens InputDialog for the new password; the change itself happens in onActivityResult
		// under RootPWDDialog_CASE, so this handler only updates the header.
		changeRootPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				Log.d(MSG_TAG, "changeRootPassword pressed ...");
				// Update screen for user intervention!
				headerText.setText(getString(R.string.changeRootPassword));
				headerImg.setBackgroundColor( yellow );						
				startRootPWDDialog();
				AllButtons(true);
			}
		});

		// Bind button - updatedns - and set its status.
		updatedns = (Button) findViewById(R.id.updatedns);
		// UpdateResolv runs directly on the main thread with no progress dialog, so the UI does
		// not respond until it returns. sendMessage only queues, so the result header replaces the
		// updatedns text after this click handler finishes.
		updatedns.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				Log.d(MSG_TAG, "updatedns pressed ...");
				final Message msg = Message.obtain();

				// Update screen for user intervention!
				headerText.setText(getString(R.string.updatedns));
				headerImg.setBackgroundColor( yellow );						

				if (application.UpdateResolv()){
					Log.d(MSG_TAG, "updatedns=ok");
					msg.what = ID_HEADERTXT;					
					msg.obj =  getString(R.string.GoodResult);
					msg.arg1 = 0;
					msg.arg2 = green;
					currentInstance.viewUpdateHandler.sendMessage(msg);
				}else{
					Log.e(MSG_TAG, "updatedns=ERROR !");
					msg.what = ID_HEADERTXT;					
					msg.obj =  getString(R.string.BadResult) + application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
					msg.arg1 = 0;
					msg.arg2 = red;
					currentInstance.viewUpdateHandler.sendMessage(msg);					
				}
				AllButtons(true);
			}
		});

		// Bind button - installssh - and set its status.
		installssh = (Button) findViewById(R.id.installssh);
		// Installs SSH inside the distribution. Here the wake lock is taken after installssh
		// returns and only while the progress dialog is still showing. Success sends arg1=1 so
		// Toggle can find the new host key, hide this button and show the ssh toggle.
		installssh.setText(getString(R.string.installssh));
		installssh.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				final Message msg = Message.obtain();
				Log.d(MSG_TAG, "installssh pressed ...");
				// Update screen for user intervention!
				headerText.setText(getString(R.string.Pleasewait));
				headerImg.setBackgroundColor( yellow );						
				showDialog(ID_DIALOG_DOING);

				// Load It
				new Thread(new Runnable() {
                                    public void run() {
					 WakeLockBTN(true);
					application.ServicesActivityUpdateScreenEnable(true);
					boolean result = application.installssh();
                    WakeLockBTN(false);
					if (progressDialog.isShowing()) {	
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LinuxInstallerApplication");
						if (settings.getBoolean("Lockable", true)){					
							wl.acquire ();
						}

						application.ServicesActivityUpdateScreenEnable(false);
						try{
							dismissDialog(ID_DIALOG_DOING);
						}catch (IllegalArgumentException e){
							Log.e(MSG_TAG, "no dialog with id "+ID_DIALOG_DOING+" "+e);						
						}

						if (result){
							Log.d(MSG_TAG, "installssh=ok");
							msg.what = ID_HEADERTXT;					
							msg.obj =  getString(R.string.GoodResult);
							msg.arg1 = 1;
							msg.arg2 = green;
							currentInstance.viewUpdateHandler.sendMessage(msg);
						}else{
							Log.e(MSG_TAG, "installssh=ERROR !");
							msg.what = ID_HEADERTXT;					
							msg.obj =  getString(R.string.BadResult) + application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
							msg.arg1 = 0;
							msg.arg2 = red;
							currentInstance.viewUpdateHandler.sendMessage(msg);						
						}
						if ((wl != null) && wl.isHeld()) wl.release();
					}
				}
				}).start();
				AllButtons(true);
			}
		});

		// Bind button - sshservice - and set its status.
		sshservice = (ToggleButton) findViewById(R.id.sshservice);
		// Runs application.doSSH on a worker thread without a wake lock. Both outcomes set arg1=1,
		// so Toggle re-reads netstat and resets the toggle to the real listening state; a false
		// result is shown as Cancelled in red.
		sshservice.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				Log.d(MSG_TAG, "sshservice pressed ...");
				final Message msg = Message.obtain();
				// Update screen for user intervention!
				headerText.setText(getString(R.string.Pleasewait));
				headerImg.setBackgroundColor( yellow );						
				showDialog(ID_DIALOG_DOING);

				// Load It

				new Thread(new Runnable() {
                                    public void run() {
					 boolean result = application.doSSH();
					if (progressDialog.isShowing()) {	
						try{
							dismissDialog(ID_DIALOG_DOING);
						}catch (IllegalArgumentException e){
							Log.e(MSG_TAG, "no dialog with id "+ID_DIALOG_DOING+" "+e);						
						}
						if (result){
							Log.d(MSG_TAG, "Service ssh=ok");
							msg.what = ID_HEADERTXT;					
							msg.obj =  getString(R.string.GoodResult);
							msg.arg1 = 1;
							msg.arg2 = green;
							currentInstance.viewUpdateHandler.sendMessage(msg);
						}else{
							Log.e(MSG_TAG, "Service ssh=ERROR !");
							msg.what = ID_HEADERTXT;					
							msg.obj =  getString(R.string.Cancelled);
							msg.arg1 = 1;
							msg.arg2 = red;
							currentInstance.viewUpdateHandler.sendMessage(msg);						
						}
					}
				}
				}).start();
				AllButtons(true);
			}
		});

		// Bind button - autosshservice - and set its status.
		final Context activity = this;
		// A click flips the "ssh" autostart row: a missing row is inserted as "false" and the box
		// cleared; a stored "true" becomes "false" and unchecked; anything else becomes "true" and
		// checked. The box is set from the value written, so it matches the database after each
		// click.
		autosshservice = (CheckBox) findViewById(R.id.autosshservice);
		autosshservice.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				ServicesBDD ServicesBDD = new ServicesBDD(activity);
				ServicesBDD.open();
				ServicesSQL service = new ServicesSQL("ssh","false");
				ServicesSQL num = ServicesBDD.getServiceWithName(service.getName());
				if (num == null){
					autosshservice.setChecked(false);
					ServicesBDD.insertService(service);
				}else{
					if (num.getEnabled().equals("true")){
						autosshservice.setChecked(false);
						num.setEnabled("false");
					}else{
						autosshservice.setChecked(true);
						num.setEnabled("true");
					}
					ServicesBDD.updateService(num.getId(), num);
				}
				ServicesBDD.close();
				AllButtons(true);
			}
		});

		// Bind button - installX - and set its status.
		installX = (Button) findViewById(R.id.installX);
		// Installs X with the chosen window manager in the same pattern as installssh. Success
		// sends arg1=1 so Toggle detects /etc/X11/Xsession, hides this button and shows X and
		// XappLNK.
		installX.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				final Message msg = Message.obtain();
				Log.d(MSG_TAG, "installX pressed ...");
				// Update screen for user intervention!
				headerText.setText(getString(R.string.Pleasewait));
				headerImg.setBackgroundColor( yellow );						
				showDialog(ID_DIALOG_DOING);

				// Load It
				new Thread(new Runnable() {
                                    public void run() {
					 WakeLockBTN(true);
					application.ServicesActivityUpdateScreenEnable(true);
					boolean result = application.installX();
                    WakeLockBTN(false);
					if (progressDialog.isShowing()) {
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,	"LinuxInstallerApplication");
						if (settings.getBoolean("Lockable", true)){					
							wl.acquire ();
						}
						application.ServicesActivityUpdateScreenEnable(false);
						try{
							dismissDialog(ID_DIALOG_DOING);
						}catch (IllegalArgumentException e){
							Log.e(MSG_TAG, "no dialog with id "+ID_DIALOG_DOING+" "+e);						
						}

						if (result){
							Log.d(MSG_TAG, "installX=ok");
							msg.what = ID_HEADERTXT;					
							msg.obj =  getString(R.string.GoodResult);
							msg.arg1 = 1;
							msg.arg2 = green;
							currentInstance.viewUpdateHandler.sendMessage(msg);
						}else{
							Log.e(MSG_TAG, "installX=ERROR !");
							msg.what = ID_HEADERTXT;					
							msg.obj =  getString(R.string.BadResult) + application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
							msg.arg1 = 0;
							msg.arg2 = red;
							currentInstance.viewUpdateHandler.sendMessage(msg);						
						}
						if ((wl != null) && wl.isHeld()) wl.release();
					}
				}
				}).start();
				AllButtons(true);
			}
		});

		// Bind button - X - and set its status.
		X = (Button) findViewById(R.id.X);
		X.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Log.d(MSG_TAG, "X pressed ...");
				// Starts the external startx activity from a new thread; when it is not installed,
				// the error goes to the handler as a TOAST message so the toast is made on the
				// main thread.
				new Thread(new Runnable() {
                                    public void run() {
					try{
						Intent intent = new Intent(Intent.ACTION_MAIN);
						// unflattenFromString splits the "package/class" string into a
						// ComponentName that names an activity in another package.
						intent.setComponent(ComponentName.unflattenFromString("com.bravarix.LinuxInstallPRO/com.bravarix.LinuxInstallPRO.startx"));
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						startActivity(intent);
					}catch (ActivityNotFoundException e) {
						final Message msg = Message.obtain();
						msg.what = TOAST;					
						msg.obj =  "The startx application from Linux Installer ADVANCED needs to be installed";
						msg.arg1 = 1;
						msg.arg2 = red;
						Log.d(MSG_TAG, "The XServer application needs to be installed");
						currentInstance.viewUpdateHandler.sendMessage(msg);	
					}
				}
				}).start();
			}
		});



		// Bind button - XappLNK - and set its status.
		XappLNK = (Button) findViewById(R.id.XappLNK);
		// exitAfter is false here, so the activity stays open after shortcuts are saved.
		XappLNK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				dialCreateXIcons(false);
				AllButtons(true);
			}
		});


		// Bind button - Services - and set its status.
		Services = (Button) findViewById(R.id.Services);
		// The Services array is passed as both labels and names: each entry is checked with which
		// inside the chroot and passed to apt-get. The calls after dialApps run as soon as the
		// dialog is shown; the install itself runs later from the dialog button.
		Services.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				WakeLockBTN(true);				
				Message msg = Message.obtain();
				dialApps(getString(R.string.Services),
						application.getResources().getString(R.string.SelectServices),
						application.getResources().getStringArray(R.array.Services),
						application.getResources().getStringArray(R.array.Services),
						msg,false);
				application.ServicesActivityUpdateScreenEnable(false);
				WakeLockBTN(false);
				AllButtons(true);
			}
		});

		// Bind button - ServicesAuto - and set its status.
		ServicesAuto = (Button) findViewById(R.id.ServicesAuto);
		// Shows the autostart picker built from the distribution's init.d scripts; saving writes
		// the choices to the services database only.
		ServicesAuto.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AllButtons(false);
				WakeLockBTN(true);
				Message msg = Message.obtain();
				dialAutoServices(msg);
				WakeLockBTN(false);
				AllButtons(true);
			}
		});

		// Ads
		AdView ads = (AdView)this.findViewById(R.id.adView);
		// The banner is created in code and added to the adView container. Unpaid installs always
		// request ads; paid installs hide the container unless the Addv preference is false.
		final AdView ad = new com.google.android.gms.ads.AdView(this);
		ad.setAdSize(AdSize.BANNER);
		if (application.Paid){
			ad.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			if (!settings.getBoolean("Addv", true)){
				Log.d(MSG_TAG, "PUB");
			}else{
				ads.setVisibility( View.INVISIBLE);
			}
		}else{
			Log.d(MSG_TAG, "PUB");
			ad.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
		}

		// The banner starts GONE and becomes VISIBLE only once an ad loads, so a failed load takes
		// no space.
		AdListener listener = new AdListener() {
			@Override
			public void onAdLoaded() {
				ad.setVisibility( View.VISIBLE );
				super.onAdLoaded();
			}
		};
		ad.setAdListener(listener);

		ad.setVisibility( View.GONE );
		ads.addView(ad);
		ad.loadAd(new AdRequest.Builder().build());

		// If ACTION_CREATE_SHORTCUT, show the shortcut creation dialog.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			// Reached when a launcher starts this activity to create a shortcut. InitializeAPP is
			// called here because onStart, which also calls it, runs only after onCreate. Unpaid
			// installs get a toast and close; paid installs pick X programs with exitAfter=true
			// when the distribution is mounted, otherwise MainActivity opens and this one closes.
			Log.i(MSG_TAG, "Starting ACTION_CREATE_SHORTCUT ! Paid is "+application.Paid);
			application.InitializeAPP(LinuxInstallerApplication.idServicesActivity);
			if (!application.Paid){
				String str = getString(R.string.notfullversion);
				final Message msg = Message.obtain();
				msg.what = TOAST;					
				msg.obj =  str;
				msg.arg1 = 1;
				msg.arg2 = red;
				currentInstance.viewUpdateHandler.sendMessage(msg);
				Log.e(MSG_TAG, str);
				finish();	
			}else{
				if (application.Mounted()){
					dialCreateXIcons(true);
				}else{
					startActivityForResult(new Intent(this,MainActivity.class) , 0);
					finish();
				}
			}
		}
	}

	private void IPState() {
		String txt = "";
		getSystemService(Context.WIFI_SERVICE);

		//Ok try to find ip
		try {

			Enumeration<?> e = NetworkInterface.getNetworkInterfaces();
			while(e.hasMoreElements())
			{
				NetworkInterface ni = (NetworkInterface) e.nextElement();
				if (!ni.getName().equals("lo") && ni.isUp()) {
					txt += ni.getName();
					Enumeration<?> e2 = ni.getInetAddresses();
					while(e2.hasMoreElements())
					{
						InetAddress ip = (InetAddress) e2.nextElement();
						txt += ip.toString();		    	
					}
					txt += "\n";
				}
			}
			headerText.setText(txt);	
		} catch (final SocketException e) {
			Log.e(MSG_TAG, "headerText:"+e);
			e.printStackTrace();
		}

	}

	/**
	 * Recomputes which controls are visible and enabled from the current state: availability of
	 * the distribution destination, whether it is mounted, marker files inside it tested as root,
	 * preferences and the Paid flag. It runs from onStart, onResume, the ChrootON click and the
	 * handler, all on the main thread, and a mounted distribution costs several root command runs
	 * per call.
	 */
	private void Toggle() {

		// When the destination is not available the else branch hides the whole main view and
		// shows a red not-rooted notice.
		if (application.DistroDestinationIsAvailable()) {
			// Unpaid installs lose the paid controls here; later code makes them visible again
			// only inside application.Paid checks.
			if (!application.Paid){
				autosshservice.setVisibility(View.GONE);
				ServicesAuto.setVisibility(View.GONE);
				WebViewAdvCfgMenu.setVisibility(View.GONE);
				installX.setVisibility(View.GONE);
				X.setVisibility(View.GONE);
				XappLNK.setVisibility(View.GONE);
				Services.setVisibility(View.GONE);
				XappLNK.setVisibility(View.GONE);
			}

			SettingsKORow.setVisibility(View.GONE);

			// An unmounted distribution shows only ChrootON; AllButtons(false) disables the rest,
			// and ChrootON stays usable because AllButtons does not touch it.
			if (!application.Mounted()){
				Log.w(MSG_TAG, "Distro is not mounted !");
				ChrootON.setVisibility(View.VISIBLE);
				ChrootOFF.setVisibility(View.GONE);
				sshservice.setChecked(false);
				AllButtons(false);
			}else{
				//Mounted
				boolean isUsable = application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"[ -f \""+application.getDistroPath()+"/etc/Bravarix/installed\" ]");
				// isUsable is the exit status of a root busybox test for the installed marker file
				// under the distribution's /etc; a mounted tree without it disables the controls
				// and shows the settings warning row.
				ChrootON.setVisibility(View.GONE);
				ChrootOFF.setVisibility(View.VISIBLE);
				ChrootOFF.setEnabled(true);
				ChrootOFF.setClickable(true);
				if (isUsable){
					AllButtons(true);
				} else {
					AllButtons(false);
					Log.w(MSG_TAG, "isUsable=NO ! Can't find installation of Linux here !");
					SettingsKORow.setVisibility(View.VISIBLE);
				}
				// installBlock false (default true) selects the chroot method. Then, with
				// BindingAndroid on, the buttons follow /proc/mounts: a line containing a space
				// followed by the distribution's /dev path counts as bound. Example: distribution
				// /data/local/linux matches "tmpfs /data/local/linux/dev tmpfs ...". With
				// BindingAndroid off both buttons are hidden.
				boolean ChrootMethod = false;

				if (!settings.getBoolean("installBlock", true)){
					ChrootMethod = true;
				}

				if (ChrootMethod){
					Log.i(MSG_TAG, "ChrootMethod !");
					if (settings.getBoolean("BindingAndroid", false)){
						Log.d(MSG_TAG, "BindingAndroid=true ! "+application.getDistroPath());
						if (application.coretask.runCommand("cat /proc/mounts | "+CoreTask.busybox+"grep \" "+application.getDistroPath()+"/dev\"")){
							Log.d(MSG_TAG, "command=true !");
							ChrootON.setVisibility(View.GONE);
							ChrootOFF.setVisibility(View.VISIBLE);
						}else{
							Log.d(MSG_TAG, "command=false !");
							ChrootON.setVisibility(View.VISIBLE);
							ChrootOFF.setVisibility(View.GONE);
						}
					}else{				
						ChrootON.setVisibility(View.GONE);
						ChrootOFF.setVisibility(View.GONE);
					}
				}

				// ssh
				if (application.Paid){
					ServicesBDD ServicesBDD = new ServicesBDD(this);
					ServicesBDD.open();
					ServicesSQL service = new ServicesSQL("ssh","false");
					ServicesSQL num = ServicesBDD.getServiceWithName(service.getName());
					if (num == null){
						autosshservice.setChecked(false);
						ServicesBDD.insertService(service);
					}else{
						if (num.getEnabled().equals("true")){
							autosshservice.setChecked(true);
						}else{
							autosshservice.setChecked(false);
						}
					}
					ServicesBDD.close();
				}

				boolean SshdFileExists = application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"[ -f \""+application.getDistroPath()+"/etc/ssh/ssh_host_rsa_key.pub\" ]");
				Log.d(MSG_TAG, "SshdFileExists="+SshdFileExists);
				if (SshdFileExists){
					//We have an sshd config
					sshservice.setVisibility(View.VISIBLE);
					if (application.Paid){
						autosshservice.setVisibility(View.VISIBLE);
					}
					installssh.setVisibility(View.GONE);
					// Find out if ssh is listening and set toggle button correctly
					sshservice.setChecked(application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", "netstat -apn | grep tcp | grep LISTEN | grep 0.0.0.0:22"));
				}else{
					// Without a host key both ssh controls hide; installssh keeps the visibility
					// it already had.
					sshservice.setVisibility(View.GONE);
					autosshservice.setVisibility(View.GONE);
				}

				// An /etc/X11/Xsession file marks X as installed and swaps the install button for
				// the start and shortcut buttons.
				if (application.Paid){
					//Set XServer  Button
					boolean XFileExists = application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"[ -f \""+application.getDistroPath()+"/etc/X11/Xsession\" ]");
					if (XFileExists){
						//We have an XServer config
						installX.setVisibility(View.GONE);
						X.setVisibility(View.VISIBLE);
						XappLNK.setVisibility(View.VISIBLE);
					}else{
						// The label appends the WindowManager preference, or the DefaultWM string
						// when that preference is unset.
						installX.setText(getString(R.string.installX)+" + "+settings.getString("WindowManager", getString(R.string.DefaultWM)));
						installX.setVisibility(View.VISIBLE);
						X.setVisibility(View.GONE);
						XappLNK.setVisibility(View.GONE);
					}	
				}

				// The AdvCfgMenu string is HTML wrapped in a white span and drawn on a black
				// background, with both scroll bars turned off.
				String HEADER = "<span style=\"color: white;\">";
				String FOOTER = "</span>";
				WebViewAdvCfgMenu.setBackgroundColor(Color.parseColor("#000000"));
				WebViewAdvCfgMenu.loadDataWithBaseURL("fake://fakeme",HEADER + getString(R.string.AdvCfgMenu) + FOOTER, "text/html", 
						"UTF-8", "fake://fakeme");

				WebViewAdvCfgMenu.setVerticalScrollBarEnabled(false);
				WebViewAdvCfgMenu.setHorizontalScrollBarEnabled(false);
			}

		}else{
			// Without an available destination the controls are hidden and only the settings row
			// with the not-rooted notice is shown.
			mainview.setVisibility(View.GONE);
			SettingsKORow.setVisibility(View.VISIBLE);
			Log.e(MSG_TAG, "Not ROOTED");
			String HEADER = "<span style=\"color: red;\">";
			String FOOTER = "</span>";
			Infotxt = (WebView) findViewById(R.id.Infotxt);
			Infotxt.loadDataWithBaseURL("fake://fakeme",HEADER + "<b>Please root your phone to get ALL functions.</b>" + FOOTER, "text/html", 
					"UTF-8", "fake://fakeme");		
		}

	} 

	/**
	 * Enables or disables the action controls together. ChrootON and ChrootOFF are not included,
	 * so mounting and unmounting stay available while the rest are off; autosshservice has only
	 * its enabled flag set.
	 */
	private void AllButtons(boolean state) {
		ServicesAuto.setClickable(state);
		ServicesAuto.setEnabled(state);

		aptupdate.setClickable(state);
		aptupdate.setEnabled(state);

		aptupgrade.setClickable(state);
		aptupgrade.setEnabled(state);

		changeRootPassword.setClickable(state);
		changeRootPassword.setEnabled(state);

		updatedns.setClickable(state);
		updatedns.setEnabled(state);

		installssh.setClickable(state);
		installssh.setEnabled(state);

		sshservice.setClickable(state);
		sshservice.setEnabled(state);

		installX.setClickable(state);
		installX.setEnabled(state);

		X.setClickable(state);
		X.setEnabled(state);

		autosshservice.setEnabled(state);

		XappLNK.setClickable(state);
		XappLNK.setEnabled(state);


		XappLNK.setEnabled(state);

		XappLNK.setEnabled(state);

		Services.setClickable(state);
		Services.setEnabled(state);
	}

	/**
	 * Waits one second on the calling thread, then recomputes the layout; on interruption it
	 * restores the interrupt flag and skips Toggle. Toggle changes views, so callers must be on
	 * the main thread.
	 */
	public void BtnState(){
		try {
			Thread.sleep(1000);
			Toggle();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}    

	@Override
	public void onStart() {
		Log.d(MSG_TAG, "Calling onStart()");
		// InitializeAPP receives this screen's id before Toggle reads application state; onResume
		// calls Toggle again, so a fresh start runs it twice.
		application.InitializeAPP(LinuxInstallerApplication.idServicesActivity);
		Toggle();
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.d(MSG_TAG, "Calling onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(MSG_TAG, "Calling onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		Log.d(MSG_TAG, "Calling onResume()");
		Toggle();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The setup item is added only for paid installs; all items share group and order 0, so
		// they appear in the order they are added.
		boolean supRetVal = super.onCreateOptionsMenu(menu);
		//Menu
		menu.addSubMenu(0, MENU_LOG, 0, getString(R.string.logtext)).setIcon(R.drawable.log);
		if (application.Paid){
			menu.addSubMenu(0, MENU_SETUP, 0, getString(R.string.Setup)).setIcon(R.drawable.setup);
		}
		menu.addSubMenu(0, MENU_CHOOSEACTIVITY, 0, getString(R.string.MenuChangeActivity)).setIcon(android.R.drawable.ic_input_get);
		menu.addSubMenu(0, MENU_EXIT, 0, getString(R.string.Exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return supRetVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// extract the menu item's id from the menuItem argument.
		boolean supRetVal = super.onOptionsItemSelected(menuItem);
		Log.d(MSG_TAG, "Menuitem: getId - " + menuItem.getItemId());
		switch (menuItem.getItemId()) {
		case MENU_BACK:
			finish();
			break;
		case MENU_LOG:
			startActivityForResult(new Intent(this,LogsActivity.class) , 0);
			break;
		case MENU_SETUP:
			// Before setup opens, an unset VNC geometry ("0", the default) is replaced by the
			// screen size in pixels. Example: a 1080x1920 portrait display stores
			// VNCGeometryX=1080 and VNCGeometryY=1920, and a toast reports them.
			if (application.settings.getString("VNCGeometryX", "0").equals("0")){
				Log.d(MSG_TAG, "VNC Screen resolution is not set, restoring defaults: X="+getResources().getDisplayMetrics().widthPixels+" Y="+getResources().getDisplayMetrics().heightPixels+"");
				SharedPreferences.Editor prefEdit = application.settings.edit();
				prefEdit.putString("VNCGeometryX", "" + getResources().getDisplayMetrics().widthPixels);
				prefEdit.putString("VNCGeometryY", "" + getResources().getDisplayMetrics().heightPixels);
				prefEdit.commit();
				Toast.makeText(this, getString(R.string.VNCDefaultRES)+"X="+getResources().getDisplayMetrics().widthPixels+" Y="+getResources().getDisplayMetrics().heightPixels, Toast.LENGTH_LONG).show();
			}else{
				Log.d(MSG_TAG, "VNC Screen resolution is set: X="+application.settings.getString("VNCGeometryX", "0")+" Y="+application.settings.getString("VNCGeometryY", "0"));
			}
			startActivityForResult(new Intent(this,ServicesSetupActivity.class) , 0);
			break;
		case MENU_CHOOSEACTIVITY:
			startChangeActivity();
			break;
		case MENU_EXIT:
			// finish() is followed by System.exit(0), which ends the whole process, including any
			// command thread still running.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,	"LinuxInstallerApplication");
			if ((wl != null) && wl.isHeld()) wl.release();
			finish();
			System.exit (0);
			break;
		}
		return supRetVal;
	}

	/**
	 * Builds the one managed dialog, the progress dialog for long commands. It is cancelable, so
	 * back dismisses it; workers then see isShowing() false and skip their header message. Managed
	 * dialogs are cached per id, so later showDialog calls reuse the same ProgressDialog.
	 */
	@Override
	/**
	 * This is where a progressbar is declared
	 * @param id This is the id of the dialog to create.
	 */
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;

		switch (id) {
		case ID_DIALOG_DOING:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.Pleasewait));
			progressDialog.setMessage(getString(R.string.PleasewaitWork));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * The result returns in onActivityResult under RootPWDDialog_CASE, with the password in the
	 * RootPWDDialog extra.
	 */
	private void startRootPWDDialog(){
		Intent myIntent = new Intent(this,InputDialog.class);
		myIntent.putExtra("Btn", getString(R.string.Update));
		myIntent.putExtra("title", getString(R.string.changeRootPassword));
		startActivityForResult(myIntent,RootPWDDialog_CASE);
	}

	/**
	 * Same as startRootPWDDialog but without a title extra; the result arrives under
	 * VNCPWDDialog_CASE in the VNCPWDDialog extra.
	 */
	private void startVNCPWDDialog(){
		Intent myIntent = new Intent(this,InputDialog.class);
		myIntent.putExtra("Btn", getString(R.string.Update));
		startActivityForResult(myIntent,VNCPWDDialog_CASE);
	}
	//End Dialog

	private static final int CHANGE_ACTIVITY = 2;
	/**
	 * ChooseActivity returns the name of the screen to switch to in its Activity extra.
	 */
	private void startChangeActivity(){
		Intent myIntent = new Intent(this,ChooseActivity.class);
		startActivityForResult(myIntent,CHANGE_ACTIVITY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(MSG_TAG, "onActivityResult()");
		Log.d(MSG_TAG, "onActivityResult() requestCode:"+requestCode);
		Log.d(MSG_TAG, "onActivityResult() resultCode:"+resultCode);
		// Without data, whatever the request code or result, the header is cleared to empty text
		// on white.
		if (data == null){
			Log.d(MSG_TAG, "No data");
			final Message msg = Message.obtain();
			msg.what = ID_HEADERTXT;					
			msg.obj =  "";
			msg.arg1 = 0;
			msg.arg2 = white;
			currentInstance.viewUpdateHandler.sendMessage(msg);
		}else{
			Log.d(MSG_TAG, "onActivityResult() data:"+data.toString());
			super.onActivityResult(requestCode, resultCode, data);

			final Message msg = Message.obtain();
			switch(requestCode){
			// RESULT_OK passes the entered text to changeRootPassword; any other result shows
			// BadResult with the last Console.err line on a white header.
			case RootPWDDialog_CASE:
				if(resultCode==RESULT_OK){
					// Coming back from the Dialog...
					InputDialog.titleStr = getString(R.string.TrootPWD);
					Log.d(MSG_TAG, "Coming back from the RootPWDDialog..");
					String returnOfDialog = data.getStringExtra("RootPWDDialog");

					Log.d(MSG_TAG, "RootPWDDialog result received");
					boolean result = application.changeRootPassword(returnOfDialog);
					if (result){
						Log.d(MSG_TAG, "RootPWDDialog=ok");
						msg.what = ID_HEADERTXT;					
						msg.obj =  getString(R.string.GoodResult);
						msg.arg1 = 0;
						msg.arg2 = green;
						currentInstance.viewUpdateHandler.sendMessage(msg);
					}else{
						Log.e(MSG_TAG, "RootPWDDialog=ERROR !");
						msg.what = ID_HEADERTXT;					
						msg.obj =  getString(R.string.BadResult) + application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
						msg.arg1 = 0;
						msg.arg2 = red;
						currentInstance.viewUpdateHandler.sendMessage(msg);						
					}
				}else{
					Log.e(MSG_TAG, "TODO RootPWDDialog=ERROR !");
					msg.what = ID_HEADERTXT;					
					msg.obj =  getString(R.string.BadResult) + application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
					msg.arg1 = 0;
					msg.arg2 = white;
					currentInstance.viewUpdateHandler.sendMessage(msg);
				}
				break;
			// Handled like the root password case but through changeVNCPassword.
			case VNCPWDDialog_CASE:
				if(resultCode==RESULT_OK){
					Log.d(MSG_TAG, "Coming back from the VNCPWDDialog...");
					InputDialog.titleStr = getString(R.string.TVNCPWD);
					String returnOfDialog = data.getStringExtra("VNCPWDDialog");

					Log.d(MSG_TAG, "VNCPWDDialog result received");
					boolean result = application.changeVNCPassword(returnOfDialog);
					if (result){
						Log.d(MSG_TAG, "VNCPWDDialog=ok");
						msg.what = ID_HEADERTXT;					
						msg.obj =  getString(R.string.GoodResult);
						msg.arg1 = 0;
						msg.arg2 = green;
						currentInstance.viewUpdateHandler.sendMessage(msg);
					}else{
						Log.e(MSG_TAG, "VNCPWDDialog=ERROR !");
						msg.what = ID_HEADERTXT;					
						msg.obj =  getString(R.string.BadResult) + application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
						msg.arg1 = 0;
						msg.arg2 = red;
						currentInstance.viewUpdateHandler.sendMessage(msg);						
					}
				}else{
					Log.e(MSG_TAG, "TODO VNCPWDDialog=ERROR !");
					msg.what = ID_HEADERTXT;					
					msg.obj =  getString(R.string.BadResult) + application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
					msg.arg1 = 0;
					msg.arg2 = white;
					currentInstance.viewUpdateHandler.sendMessage(msg);
				}
				break;
			case CHANGE_ACTIVITY:
				String GUI = data.getExtras().getString("Activity");

				// Only InstallerActivity and CreateIconsActivity switch screens, each closing this
				// one; any other name keeps this screen open.
				if (GUI.equals("InstallerActivity")){
					startActivity(new Intent(this,InstallerActivity.class) );
					finish();
				}else if (GUI.equals("CreateIconsActivity")){
					startActivity(new Intent(this,CreateIconsActivity.class) );
					finish();
				}
				break;
			}
		}
	}


	/**
	 * Shows a checklist of packages and, on InstallPackages, makes the distribution match it with
	 * apt-get. Titles label the rows and are the names installed or removed; Boxs are the names
	 * checked with which. Both arrays are indexed together, so they must have the same length and
	 * order.
	 */
	private void dialApps(String Title, String Message, String[] Titles, final String[] Boxs, final Message msg, final boolean b) {
		// A row starts ticked when which finds its name inside the chroot.
		final boolean[] states = new boolean[Boxs.length] ; // save the state of checkboxes
		for (int i=0;i!=states.length;i++){
			if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", LinuxInstallerApplication.chroot + application.getDistroPath()+" which "+Boxs[i])){
				states[i] = true;
			}else{
				states[i] = false;
			}		
		}

		new AlertDialog.Builder(this)
		.setTitle(R.string.Warning)
		.setTitle(Title)
		.setMultiChoiceItems( Titles,states,new DialogInterface.OnMultiChoiceClickListener() {
			// Empty listener: the dialog's ListView tracks the ticks, and the button reads them
			// with getCheckedItemPositions.
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			}
		})
		.setNeutralButton(getString(R.string.InstallPackages), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				// The screen flag is raised on the main thread and cleared by the worker after
				// either outcome.
				application.ServicesActivityUpdateScreenEnable(true);
				Log.d(MSG_TAG, "InstallPackages pressed");
				// Update screen for user intervention!
				showDialog(ID_DIALOG_DOING);
				headerText.setText(getString(R.string.Pleasewait));
				headerImg.setBackgroundColor( yellow );						

				// Load It
				new Thread(new Runnable() {
                                    public void run() {
					 PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					 PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LinuxInstallerApplication");
					if (settings.getBoolean("Lockable", true)){					
						wl.acquire ();
					}
					// -y keeps apt-get from asking questions, because no terminal is attached.
					String cmd = LinuxInstallerApplication.chroot + application.getDistroPath() + " apt-get -y -q";				
					// Every row lands in one list: ticked names go to install, unticked ones to
					// remove, so pressing the button without changes still reinstalls present
					// packages and removes absent ones. Example: rows a, b, c with a and c ticked
					// give "install  a c" and "remove  b".
					final SparseBooleanArray CheCked = ((AlertDialog) dialog).getListView().getCheckedItemPositions();

					String remove = "";
					Boolean toRemove = false;

					String install = "";
					Boolean toInstall = false;

					for ( int i=0;i!=states.length;i++) {
						if (CheCked.get(i)) {
							toInstall = true;
							install = install + " " + Titles[i];
							Log.d(MSG_TAG, "Boxs "+ Titles[i]+"=oui");

						}else{
							toRemove = true;
							remove = remove + " " + Titles[i];
							Log.d(MSG_TAG, "Boxs "+ Titles[i]+"=non");
						}
					}

					boolean Iok = false;
					boolean Rok = false;

					// An empty list counts as success, so Iok and Rok are true when there is
					// nothing to do. Output is appended to Console.out and Console.err under
					// DATA_FILE_PATH/log.
					if (toInstall){
						if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file",  cmd + " install " + install+" >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH + "/log/Console.err")){
							Iok = true;
						}
					}else{
						Iok = true;
					}

					if (toRemove){
						if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", cmd + " remove " + remove+" >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH + "/log/Console.err")){
							// autoremove runs only after a successful remove, and its own status
							// does not affect Rok.
							if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", cmd + " autoremove"+" >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH + "/log/Console.err")){
							}
							Rok = true;
						}
					}else{
						Rok = true;
					}


					if (Rok && Iok){
						application.ServicesActivityUpdateScreenEnable(false);
						Log.d(MSG_TAG, "All cmd are OK");
						msg.what = ID_HEADERTXT;					
						msg.obj =  getString(R.string.GoodResult);
						msg.arg1 = 0;
						msg.arg2 = green;
						currentInstance.viewUpdateHandler.sendMessage(msg);
					}else{
						application.ServicesActivityUpdateScreenEnable(false);
						Log.e(MSG_TAG, "cmd ERROR !");
						msg.what = ID_HEADERTXT;					
						msg.obj =  getString(R.string.BadResult) + application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
						msg.arg1 = 0;
						msg.arg2 = red;
						currentInstance.viewUpdateHandler.sendMessage(msg);						

					}

					// The wake lock is released and the progress dialog dismissed on both
					// outcomes, without the isShowing check used by the button threads.
					if ((wl != null) && wl.isHeld()) wl.release();
					try{
						dismissDialog(ID_DIALOG_DOING);
					}catch (IllegalArgumentException e){
						Log.e(MSG_TAG, "no dialog with id "+ID_DIALOG_DOING+" was ever shown via Activity#showDialog");					
					}
				}
				}).start();
			}
		})
		.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				/* User clicked No so do some stuff */
				dialog.cancel();
			}
		})
		.show(); /* show the dialog */
	}

	/**
	 * Builds the autostart checklist from the script names in the distribution's /etc/init.d,
	 * sorted alphabetically, and stores the choices in the services database.
	 */
	private void dialAutoServices(Message msg) {
		ServicesBDD ServicesBDD = new ServicesBDD(this);
		ServicesBDD.open();
		File devDir = new File(application.getDistroPath()+"/etc/init.d/");
		CharSequence[] ServicesTMP = devDir.list();
		Arrays.sort(ServicesTMP);
		for (int i=0;i!=ServicesTMP.length;i++){
			if (ServicesTMP[i].equals("README")){
			}else if (ServicesTMP[i].equals("depend.boot")){
			}else if (ServicesTMP[i].equals("depend.start")){
			}else if (ServicesTMP[i].equals("depend.stop")){
			}
		}

		CharSequence[] Services = ServicesTMP;
		// Every listed script gets a database row: a new one starts enabled only if
		// DefaultServiceState says so, and an existing row keeps its stored value. Example: a
		// first-seen "cron" with DefaultServiceState true is inserted as "true" and shown ticked.
		final boolean[] states = new boolean[Services.length] ; // save the state of checkboxes
		for (int i = 0; i!=states.length; i++) {	
			final ServicesSQL service = new ServicesSQL(""+Services[i],"false");
			ServicesSQL num = ServicesBDD.getServiceWithName(service.getName());
			if (num == null){
				if (application.DefaultServiceState(Services[i])){
					service.setEnabled("true");
					states[i] = true;
				}else{
					states[i] = false;
				}
				ServicesBDD.insertService(service);	
			}else{
				Log.d(MSG_TAG, "Boxs " + Services[i]+"=not null "+service.getEnabled());
				if (num.getEnabled().equals("true")){
					states[i] = true;
				}else{
					states[i] = false;
				}
			}
		}
		ServicesBDD.close();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ServicesAuto));
		builder.setMultiChoiceItems(Services, states, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			}
		});
		final Context activity = this;
		// Save writes every row, ticked or not, looked up with getServiceWithName; each row exists
		// because the loop that built the dialog inserted missing ones. A script named ssh also
		// updates the separate autostart checkbox.
		builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				final SparseBooleanArray CheCked = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
				ServicesBDD ServicesBDD = new ServicesBDD(activity);
				ServicesBDD.open();

				for (int i = 0; i!=states.length; i++) {
					if (CheCked.get(i)) {
						final ServicesSQL service = ServicesBDD.getServiceWithName(""+Services[i]);
						service.setEnabled("true");
						ServicesBDD.updateService(service.getId(), service);
					}else{ 
						final ServicesSQL service = ServicesBDD.getServiceWithName(""+Services[i]);
						service.setEnabled("false");
						ServicesBDD.updateService(service.getId(), service);
					}
					if (Services[i].equals("ssh")){
						autosshservice.setChecked(CheCked.get(i));
					}
				}
				ServicesBDD.close();
			}
		});
		// Cancel discards the ticks; rows inserted while building the dialog stay in the database.
		builder.setNeutralButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Reads the Debian menu files under the distribution's /usr/share/menu, keeps X11 entries
	 * whose command exists in the chroot, and lets the user pick which become launcher shortcuts.
	 * exitAfter finishes the activity once Save has handled every choice.
	 */
	private void dialCreateXIcons(final boolean exitAfter) {
		Log.d(MSG_TAG, "In dialCreateXIcons");
		File devDir = new File(application.getDistroPath()+"/usr/share/menu/");
		CharSequence[] ServicesTMP = devDir.list();

		// Both maps are keyed by command and written together, so icone has a value for every key
		// of app; a repeated command keeps the last title and icon.
		final Map<String, String> app = new HashMap<String, String>();
		final Map<String, String> icone = new HashMap<String, String>();
		// With no readable menu directory only a log line is written and no dialog is shown.
		if(ServicesTMP == null)
		{		
			Log.d(MSG_TAG, "ServicesTMP is null!");
		}else{
			Arrays.sort(ServicesTMP);	

			for(int i=0;i!=ServicesTMP.length;i++){
				Log.e(MSG_TAG, "File:  "+ServicesTMP[i]);
				
			   
			    try {
					FileInputStream fis = new FileInputStream(application.getDistroPath()+"/usr/share/menu/"+ServicesTMP[i]);
					BufferedReader in = new BufferedReader(new InputStreamReader(fis));

					
					String line;		
					boolean x11 = false;
					String title = "";
					String icon = "";
					String command = "";
					
					// Lines are scanned in order; a line containing ?package closes the previous
					// entry and resets the fields, and an entry is also stored on any line once
					// title, command and needs=X11 are all known.
					while ((line = in.readLine()) != null) {

						if (line.contains("?package")){
							if (!title.equals("") && !command.equals("") && x11){
								app.put(command, title);
								icone.put(command, icon);
							}
							x11 = false;
							title = "";
							icon = "";
							command = "";
						}
						
						
						if (line.contains("needs=\"")){
							// Splitting on the double quote puts each attribute value right after
							// the piece holding its key. Example: ?package(foo):needs="X11"
							// title="Foo" splits into "?package(foo):needs=", "X11", " title=",
							// "Foo", "", so the value is the next element.
							String[] str = line.split("\"", -1) ;
							for (int l=0;l!=str.length;l++){					
								if (str[l].contains("needs=")){
									// needs matches X11 in any letter case.
									if (str[l+1].toLowerCase(Locale.US).equals("x11")){
										x11 = true;
									}
								}
							}
						}
						
						
						if (line.contains("title=\"")){
							String[] str = line.split("\"", -1) ;
							for (int l=0;l!=str.length;l++){					
								if (str[l].contains("title=")){
									title = str[l+1];
								}
							}
						}
						
						if (line.contains("icon=\"")){
							String[] str = line.split("\"", -1) ;
							for (int l=0;l!=str.length;l++){					
								if (str[l].contains("icon=")){
									icon = str[l+1] ;
								}
							}
						}
						
						if (line.contains("command=\"")){
							String[] str = line.split("\"", -1) ;
							for (int l=0;l!=str.length;l++){					
								if (str[l].contains("command=")){
									command = str[l+1];
								}
							}
							// Only the first word of the command is checked with which inside the
							// chroot; if it is not found the command is cleared so the entry is
							// not stored.
							str = command.split(" ") ;
							if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", LinuxInstallerApplication.chroot + application.getDistroPath()+" which "+shellQuote(str[0]))){
								Log.d(MSG_TAG, "command:"+command+" detected");
							}else{
								command = "";
								Log.e(MSG_TAG, "command:"+command+" not exist !");
							}							
						}

						if (!title.equals("") && !command.equals("") && x11){
							app.put(command, title);
							icone.put(command, icon);
						}						
					}
				} catch (IOException e) {
					Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:"+e);
				}
			}

			// The rows follow the HashMap's iteration order, not sorted order, and all start
			// unticked.
			Object[] keys = app.keySet().toArray(); 
			final CharSequence apps[] = new CharSequence[keys.length];
			for (int i=0; i != keys.length; i++) {
				apps[i] = keys[i].toString();	
			}

			final boolean[] states = new boolean[apps.length] ; // save the state of checkboxes
			for (int i = 0; i!=states.length; i++) {	
				states[i] = false;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.CreateXIcons));
			builder.setMultiChoiceItems(apps, states, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {

				}
			});

			final Context activity = this;
			// For each ticked program, Save builds an icon where possible and broadcasts a
			// launcher install-shortcut request.
			builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id) {
					final SparseBooleanArray CheCked = ((AlertDialog) dialog).getListView().getCheckedItemPositions();

					for (int i = 0; i!=states.length; i++) {
						if (CheCked.get(i)) {
							//Calculate icon
							String iconFile = "";
							Bitmap scaledBitmap = null;
							// A bitmap is built only when the entry has an icon path and
							// /usr/bin/convert exists in the chroot; any failed step clears
							// iconFile, so the shortcut falls back to R.drawable.icon.
							if (!icone.get(apps[i]).equals("")){
								if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", LinuxInstallerApplication.chroot+ application.getDistroPath()+" ls /usr/bin/convert")){
									iconFile= icone.get(apps[i]);
									File file = new File(iconFile);
									String File1 = file.getName() ;
									file.getParent();
									// The file is converted to BMP in the chroot's /tmp. It is
									// then moved into DATA_FILE_PATH/bmp, made readable, decoded and
									// scaled to 128x128, and deleted.
									if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", LinuxInstallerApplication.chroot+ application.getDistroPath()+" /usr/bin/convert "+shellQuote(iconFile)+" "+shellQuote("/tmp/"+File1+".bmp"))){								
										//copy to the phone
										if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", "mv "+shellQuote(application.getDistroPath()+"/tmp/"+File1+".bmp")+" "+ CoreTask.DATA_FILE_PATH +"/bmp/ && chmod 644 "+ CoreTask.DATA_FILE_PATH +"/bmp/"+shellQuote(File1+".bmp"))){
											// Find icon on the phone
											File file1 = new File(CoreTask.DATA_FILE_PATH+"/bmp/"+File1+".bmp");
											if(file1.exists()){
												String fname = file1.getAbsolutePath();
												// The scale ignores the source aspect ratio, so
												// non-square icons are stretched to the square.
												scaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(fname),128,128,true);
												//remove file
												file1.delete();
											}else{
												iconFile = "";
											}									
										}else{
											iconFile = "";
										}
									}else{
										iconFile = "";
									}
								}
							}

							headerText.setText(getString(R.string.Pleasewait));
							headerImg.setBackgroundColor( yellow );						

							// Lets create the shortcut
							final Intent shortcutIntent = new Intent();
							// The shortcut starts this package's startx activity. The chosen
							// command is passed in the "cmd" extra, with the app's key.
							shortcutIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".startx"));
							shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							shortcutIntent.putExtra("cmd", apps[i]);
							shortcutIntent.putExtra("duplicate", false);
							shortcutIntent.putExtra("key", application.getShortcutKey());

							// Then, set up the container intent
							final Intent putShortCutIntent = new Intent();
							putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
							putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.get(apps[i]));

							if (iconFile.equals("")){
								putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.icon));
							}else{
								putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
							}

							// Now, ask the launcher to install the shortcut
							putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");	
							// The header is reset to the app name within the same main-thread
							// call, so the wait text set above is not drawn in between.
							sendBroadcast(putShortCutIntent);

							headerImg.setBackgroundColor( white );						
							headerText.setText(getString(R.string.app_name));
						}else{ 
							Log.d(MSG_TAG, apps[i] + "=non");
						}
					}
					// Used by the launcher shortcut flow in onCreate, which closes the activity
					// after every ticked row is handled.
					if (exitAfter){	
						finish();	
					}
				}
			});
			builder.setNeutralButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void WakeLockBTN(boolean state) {}

	/**
	 * Wraps s in single quotes for the shell and turns each embedded quote into '\'' (close,
	 * escaped quote, reopen), so the shell reads the whole string as one literal word. Example:
	 * it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Mounts the distribution through application.StartLinux on a worker thread with the same
	 * dialog, wake lock and header pattern as the other commands. Success sends arg1=1 so Toggle
	 * swaps ChrootON for ChrootOFF and re-enables the controls; failure shows a bare BadResult.
	 */
	private void MountBlock(){
		Log.d(MSG_TAG, "ChrootON pressed ...");
		final Message msg = Message.obtain();
		// Update screen for user intervention!
		headerText.setText(getString(R.string.Pleasewait));
		headerImg.setBackgroundColor( yellow );						
		showDialog(ID_DIALOG_DOING);

		// Mount It
		new Thread(new Runnable() {
			public void run() {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,	"LinuxInstallerApplication");
				if (settings.getBoolean("Lockable", true)){					
					wl.acquire ();	
				}
				boolean result = application.StartLinux();
				WakeLockBTN(false);

				if (progressDialog.isShowing()) {	
					try{
						dismissDialog(ID_DIALOG_DOING);
					}catch (IllegalArgumentException e){
						Log.e(MSG_TAG, "no dialog with id "+ID_DIALOG_DOING+" "+e);						
					}
					if (result){
						Log.d(MSG_TAG, "ChrootON=ok");
						msg.what = ID_HEADERTXT;					
						msg.obj =  getString(R.string.GoodResult);
						msg.arg1 = 1;
						msg.arg2 = green;
						currentInstance.viewUpdateHandler.sendMessage(msg);
					}else{
						Log.e(MSG_TAG, "ChrootON=ERROR !");
						msg.what = ID_HEADERTXT;					
						msg.obj =  getString(R.string.BadResult);
						msg.arg1 = 0;
						msg.arg2 = red;
						currentInstance.viewUpdateHandler.sendMessage(msg);						
					}
				}
				if ((wl != null) && wl.isHeld()) wl.release();
			}
		}).start();
	}

}
