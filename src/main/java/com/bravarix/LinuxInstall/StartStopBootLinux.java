/*
 * Brings the Linux chroot up at boot and down at shutdown or reboot by running the configured
 * linuxchroot script as root with mount or umount. onReceive loads preferences first, because
 * StartLinux and StopLinux read them, and ends the process with System.exit(0) when done. Boot
 * start happens only when StartOnBoot is set and Paid is true.
 */
package com.bravarix.LinuxInstall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravarix.LinuxInstall.system.CoreTask;

public class StartStopBootLinux extends BroadcastReceiver {
	public static final String MSG_TAG = "LinuxInstaller -> "+StartStopBootLinux.class.getSimpleName();
	public static StartStopBootLinux currentInstance = null;
	private LinuxInstallerApplication application=null;

	public static final String sdDir = Environment.getExternalStorageDirectory().toString();
	public SharedPreferences settings = null;
	public CoreTask coretask=null;

	@Override
	public void onReceive(Context c, Intent intent) {
	    Log.d(MSG_TAG, "onReceive Start !");
	    String action = intent.getAction();
	    Log.d(MSG_TAG, "BroadcastReceiver:"+action);
	    settings = PreferenceManager.getDefaultSharedPreferences(c);
	    Log.d(MSG_TAG, "onReceive application !");
	    if (action.equals("android.intent.action.BOOT_COMPLETED")) {
	    	Log.d(MSG_TAG, "ACTION_BOOT_COMPLETETED Receved");
			// With StartOnBoot off, the process exits here instead of going on to the shutdown
			// check.
			if ( settings.getBoolean("StartOnBoot", false) ) {
				boolean ret=StartLinux(c);
				if (ret) {
					Log.i(MSG_TAG, "Linux is succesfully up !");
				}else {
					Log.e(MSG_TAG, "Cannot start up Linux !");
				}
			}else {
				Log.d(MSG_TAG, "Nothing to do : User don't want Linux at boot.");
				System.exit(0);
			}
	    }
	    if (action.equals("android.intent.action.ACTION_SHUTDOWN") || action.equals("android.intent.action.REBOOT")) {  		
	    	 Log.d(MSG_TAG, "  ACTION_SHUTDOWN or ACTION_REBOOT or ACTION_PACKAGE_REMOVED Receved");
			boolean ret=StopLinux(c);
			if (ret) {
				Log.i(MSG_TAG, "Linux is succesfully down !");
			}else {
				Log.e(MSG_TAG, "Cannot shut down Linux !");
			}
	    }

	    System.exit(0);
	}

	private boolean StartLinux(Context c) {
		Log.d(MSG_TAG, "Enter StartLinux.");
		boolean started=false;

	    application = (LinuxInstallerApplication) c.getApplicationContext();
	    application.InitializeAPP(LinuxInstallerApplication.idStartStopBootLinux);
		String MountDevice;
		// Only the device path is chosen here: a loop file from destLOOP, a node under /dev/block,
		// or the distribution path. It is used just to decide whether to wait for the SD card; the
		// first else belongs to the isLoopBlock check.
		if(settings.getBoolean("installBlock", false))
			if(settings.getBoolean("isLoopBlock", false))
				MountDevice=settings.getString("destLOOP", "/dev/null");
			else {
				MountDevice="/dev/block/"+settings.getString("BLOCK", "null");
			}
		else
			MountDevice=application.getDistroPath();
		if(MountDevice.startsWith(sdDir)) {
			Log.i(MSG_TAG, "The distribution is on SDCARD.");
			// Wait for the SD card to be mounted
			String storagestate = Environment.getExternalStorageState();
			int nbloop=0;
			int nbmaxloop=10;
			// Polls at most 10 times, one second apart, so boot waits about 10 seconds at most and
			// then carries on even if the card is still not mounted.
			while (!storagestate.equals(Environment.MEDIA_MOUNTED) && nbloop<nbmaxloop) {
				nbloop++;
				Log.w(MSG_TAG, "SDCARD is not mounted, try:"+nbloop+"/"+nbmaxloop);
            	try {
            		Thread.sleep(1000);
            	} catch (InterruptedException e) {
            		// Restores the interrupt flag; later sleeps then throw at once, so the
            		// remaining tries pass without waiting.
            		Thread.currentThread().interrupt();
            		Log.e(MSG_TAG, "InterruptedException:" + e);
            	}
            	storagestate = Environment.getExternalStorageState();
			}
		}							
		// Without Paid nothing runs, and false is returned and logged as a failed start.
		if (LinuxInstallerApplication.Paid) {
			String linuxchroot = settings.getString("linuxchroot", "/dev/null");
			// Success is whatever runRootCommand returns; with linuxchroot unset the command
			// becomes "/dev/null mount".
			started=application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", linuxchroot+" mount");
		}
		return started;	
	}
	
	private boolean StopLinux(Context c) {
		Log.d(MSG_TAG, "Enter stopLinux.");
	    application = (LinuxInstallerApplication) c.getApplicationContext();
	    application.InitializeAPP(LinuxInstallerApplication.idStartStopBootLinux);
		String linuxchroot = settings.getString("linuxchroot", "/dev/null");
		// Runs on every shutdown or reboot action, without checking Paid or StartOnBoot.
		return application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", linuxchroot+" umount");
	}

}
