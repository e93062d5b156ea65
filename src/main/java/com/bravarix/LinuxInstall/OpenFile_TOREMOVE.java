package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.bravarix.LinuxInstall.system.CoreTask;

public class OpenFile_TOREMOVE extends Activity {
	public static final int			ID_HEADERTXT 					= 0;
	public static final String		MSG_TAG 						= "LinuxInstaller -> "+OpenFile_TOREMOVE.class.getSimpleName();
	/**
	 * External storage root with a trailing slash appended, so a relative name can be joined to it
	 * directly.
	 */
	public static final String		sdDir 							= Environment.getExternalStorageDirectory()+"/";
	/**
	 * Static handle to the latest instance, assigned in onCreate; every error path below posts its
	 * toast through it rather than through this.
	 */
	public static OpenFile_TOREMOVE currentInstance					= null;
	private LinuxInstallerApplication application					= null;
	public SharedPreferences 		settings 						= null;
	boolean configured=false;

	/**
	 * Fixed notification id, so each notification posted by the handler replaces the previous one
	 * instead of stacking.
	 */
	private static final int HELLO_ID = 1;

	private static void setCurrent(OpenFile_TOREMOVE current) {
		currentInstance = current;
	}

	public Handler viewUpdateHandler = new Handler() {
		// Only TOAST and MESSAGE_NOTIFICATION produce output; every other code, including the
		// dialog and download codes below, just logs the default line.
		public void handleMessage(Message msg) {
			if (CoreTask.debug>1) Log.d(MSG_TAG,"Message what: "+msg.what);
			switch (msg.what) {
				case TOAST:
			        // Uses the application context, so the toast can still appear after finish()
			        // has closed the activity, which happens as soon as onCreate has queued the
			        // message.
			        Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				case MESSAGE_NOTIFICATION:
					// A notification is built only when arg1 is 1 and the text is non-empty;
					// arg1=1 with obj "done" posts one, while arg1=0 or obj "" posts nothing.
					if(msg.arg1 == 1 && msg.obj!=null && !msg.obj.toString().equals("")) {
						String ns = Context.NOTIFICATION_SERVICE;
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
						int icon = R.drawable.icon;
						CharSequence tickerText = "Linux Installer";
						long when = System.currentTimeMillis();
						
						Notification notification = new Notification(icon, tickerText, when);
						Context context = getApplicationContext();
						CharSequence contentTitle = "Linux Installer";
						CharSequence contentText = msg.obj.toString();
						Intent notificationIntent = new Intent(OpenFile_TOREMOVE.this, OpenFile_TOREMOVE.class);
						// The relaunch intent carries no data, so in the paid build onCreate finds
						// no scheme on it and simply finishes.
						PendingIntent contentIntent = PendingIntent.getActivity(OpenFile_TOREMOVE.this, 0, notificationIntent, 0);
						
						notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
						// Auto-cancel removes the notification once the user taps it.
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						mNotificationManager.notify(HELLO_ID, notification);						
					}
					break;
				default:
					Log.d(MSG_TAG,"Message what: default");
					break;
			}
			super.handleMessage(msg);
			System.gc();
		}
	};
	/**
	 * Message codes for msg.what; of these, viewUpdateHandler acts only on TOAST and
	 * MESSAGE_NOTIFICATION.
	 */
	public static final int TOAST = 15;
	public static final int POPUPGEN = 16;
	public static final int NOTROOTDIAL = 17;
	public static final int BOOTED = 18;
	public static final int ID_DIALOG_STARTING_INSTALL = 1;
	public static final int ID_DIALOG_STARTING_CREATELOOP = 2;
	public static final int ID_DIALOG_STARTING_FORMATLOOP = 3;
	public static final int ID_DIALOG_STARTING_FORMATSD = 10;
	public static final int ID_DIALOG_STARTING_FREELOOP = 9;
	public static final int ID_DIALOG_STARTING_FREESD = 11;
	public static final int ID_DIALOG_STARTING_MOUNTLOOP = 13;
	public static final int ID_DIALOG_STARTING_MOUNTSD = 12;
	public static final int ID_DIALOG_STARTING_EXTRACT = 4;
	public static final int ID_DIALOG_SCRIPT_INSTALL = 5;
	public static final int MESSAGE_DOWNLOAD_PROGRESS = 6;	
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 7;
	public static final int MESSAGE_DOWNLOAD_STARTING = 8;
	public static final int MESSAGE_NOTIFICATION = 14;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(MSG_TAG,"Calling onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		Log.d(MSG_TAG, newConfig.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(MSG_TAG,"Calling onCreate()");
		// Logs the value Paid holds before the package-name check below updates it.
		Log.d(MSG_TAG,"Paid is "+LinuxInstallerApplication.Paid);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		application = (LinuxInstallerApplication) getApplication();
		
		super.onCreate(savedInstanceState);
		
		// Must come before every sendMessage call below, since they all go through
		// currentInstance.
		setCurrent(this);
		application.InitializeAPP(LinuxInstallerApplication.idcmdActivity);
		// The free package clears Paid and the PRO package sets it; any other package name leaves
		// the current value unchanged.
		if (this.getPackageName().equals("com.bravarix.LinuxInstall")) {
			LinuxInstallerApplication.Paid=false;
		}else if (this.getPackageName().equals("com.bravarix.LinuxInstallPRO")) {
			LinuxInstallerApplication.Paid=true;
		}
		if (LinuxInstallerApplication.Paid) {
			// Only content: and file: URIs are handled; any other scheme, or none, goes straight
			// to finish() with no message.
			String intentUriScheme = getIntent().getScheme();
			if( (ContentResolver.SCHEME_CONTENT.equals(intentUriScheme)) || (ContentResolver.SCHEME_FILE.equals(intentUriScheme)) ){
				String file = getIntent().getData().getPath();
				// Escape characters that are special inside double quotes in the shell
				String quotedFile = file.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
				String cmd = "";
				// When not mounted, one Mount attempt is made and the state is read again; if it
				// still fails, the "doesn't work" toast below is shown.
				boolean Mounted = application.Mounted();
				if(!Mounted) {
					application.Mount();
					Mounted = application.Mounted();
				}
				if (Mounted){
					// busybox ls run as root succeeds only when root can see the path; only then
					// is cmd filled, otherwise it stays empty.
					if(application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+" ls \""+quotedFile+"\"")) {
							Log.d(MSG_TAG,file +" can be show.");
							cmd = "/usr/bin/xdg-open \""+quotedFile+"\"";
						}
						else {
							String errorText= file +" can't be show !";
							Message msg = Message.obtain();
							msg.what = TOAST;
							msg.obj = errorText;
							msg.arg1 = 1;
							msg.arg2 = 0;
							Log.d(MSG_TAG,errorText);
							currentInstance.viewUpdateHandler.sendMessage(msg);
							Log.e(MSG_TAG,errorText);
						}
						/** XServer is install ? **/
						if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+" ls "
								+application.getDistroPath()+"/etc/X11/Xsession")
								&& !cmd.equals("")) {
							// Reaching here needs an Xsession script under the distribution path
							// and a non-empty cmd, so a missing file also brings the
							// X-not-installed toast after the can't-be-shown one. If no app
							// handles the x11 URI, startActivity throws and the catch below
							// reports it.
							Uri uriUrl = Uri.parse("x11://localhost:6000");
							Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
							try {
								startActivity(intent);
								// StartWMBefore defaults to true, so the window manager is started
								// first unless the user turned it off.
								if (settings.getBoolean("StartWMBefore", true)) {
									application.x11(LinuxInstallerApplication.idcmdActivity, "x-window-manager &");
								}
								// For a file /sdcard/a.pdf, cmd becomes /usr/bin/xdg-open
								// "/sdcard/a.pdf" & and runs in the background.
								cmd += " &";
								Log.d(MSG_TAG,"cmd="+cmd);
								application.x11(LinuxInstallerApplication.idcmdActivity, cmd);
								Log.d(MSG_TAG,"Exit now OpenFile");
							} catch (ActivityNotFoundException anfe) {
								String errorText="The XServer application needs to be installed";
								Message msg = Message.obtain();
								msg.what = TOAST;
								msg.obj = errorText;
								msg.arg1 = 1;
								msg.arg2 = 0;
								Log.d(MSG_TAG,errorText);
								currentInstance.viewUpdateHandler.sendMessage(msg);
								// To go to intent to market
								try {
				                	// The MarketXLink string holds the placeholder AndroidArchABI,
				                	// which is replaced with the ARCH value before the link is
				                	// opened.
				                	Uri uriUrl2 = Uri.parse(getString(R.string.MarketXLink).replaceAll("AndroidArchABI", LinuxInstallerApplication.ARCH));
				                	Intent launchBrowser = new Intent(Intent.ACTION_VIEW,uriUrl2);
				                	startActivity(launchBrowser);
								} catch (ActivityNotFoundException anf) {
									// Reached only when neither an X server nor any app for the
									// store link is installed, giving two toasts in a row.
									String errorText2="The Browser application needs to be installed";
									msg = Message.obtain();
									msg.what = TOAST;
									msg.obj = errorText2;
									msg.arg1 = 1;
									msg.arg2 = 0;
									Log.d(MSG_TAG,errorText2);
									currentInstance.viewUpdateHandler.sendMessage(msg);
								}
							}
						} else {
							String errorText= "The LinuxInstaller X is not installed !";
							Message msg = Message.obtain();
							msg.what = TOAST;
							msg.obj = errorText;
							msg.arg1 = 1;
							msg.arg2 = 0;
							Log.d(MSG_TAG,errorText);
							currentInstance.viewUpdateHandler.sendMessage(msg);
						}
					}else {
						// Shown when the distribution is still not mounted after the retry above.
						String errorText= "The LinuxInstaller doesn't work !";
						Message msg = Message.obtain();
						msg.what = TOAST;
						msg.obj = errorText;
						msg.arg1 = 1;
						msg.arg2 = 0;
						Log.d(MSG_TAG,errorText);
						currentInstance.viewUpdateHandler.sendMessage(msg);
					}
			}
		}else {
			// Non-paid editions never open the file; they only show this notice.
			String errorText= "This version of LinuxInstaller is not full !";
			Message msg = Message.obtain();
			msg.what = TOAST;
			msg.obj = errorText;
			msg.arg1 = 1;
			msg.arg2 = 0;
			Log.d(MSG_TAG,errorText);
			currentInstance.viewUpdateHandler.sendMessage(msg);
		}
		// Runs on every path, so the activity never stays on screen; toasts already queued are
		// still shown by the handler afterwards.
		finish();
	}

	@Override
	public void onStart() {
		Log.d(MSG_TAG,"Calling onStart()");		
		application.InitializeAPP(LinuxInstallerApplication.idcmdActivity);
		super.onStart();
	}

	public void onStop(Bundle savedInstanceState) {
		Log.d(MSG_TAG,"Calling onStop()");
		super.onStop();
	}

	public void onDestroy(Bundle savedInstanceState) {
		Log.d(MSG_TAG,"Calling onDestroy()");
		super.onDestroy();
	}
	
	public void onPause(Bundle savedInstanceState) {
		Log.d(MSG_TAG,"Calling onPause()");
		super.onDestroy();
	}
	
	public void onResume(Bundle savedInstanceState) {
		Log.d(MSG_TAG,"Calling onResume()");
		super.onResume();
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(MSG_TAG,"onRestoreInstanceState");
		// Marks the restored bundle with started=true before the framework reads it.
		savedInstanceState.putBoolean("started", true);
		super.onRestoreInstanceState(savedInstanceState);		
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(MSG_TAG,"onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
	
	public boolean isFinishing() {
		Log.d(MSG_TAG,"isFinishing");
		return super.isFinishing();
	}
	
	public void finish() {
		Log.d(MSG_TAG,"finish");
		super.finish();
	}
	
	@Override
	public void onLowMemory() {
		// The low-memory callback shows up as a short on-screen toast before the default handling
		// runs.
		Toast.makeText(this, "onLowMemory", Toast.LENGTH_SHORT).show();
		super.onLowMemory();
	}

}
