package com.bravarix.LinuxInstall;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.bravarix.LinuxInstall.sqllite.ServicesBDD;
import com.bravarix.LinuxInstall.sqllite.ServicesSQL;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.io.File;
import java.util.Date;

public class ORIGINAL_LinuxInstallerApplication extends Application {
	
	public static final String MSG_TAG =
			"LinuxInstaller -> " + ORIGINAL_LinuxInstallerApplication.class.getSimpleName(); 

	/* The SharedPreferences service to load and store preferences */
	public SharedPreferences settings = null; 

	/* Helper class to execute commands */
	public CoreTask coretask = null;
	
	/**
	 * Prefix put before the distro path in every chroot command, i.e. chroot + getDistroPath() + "
	 * " + command.
	 */
	public static String chroot="";

	/**
	 * LANG=C and a noninteractive frontend keep apt-get from waiting on prompts. Callers append
	 * the subcommand and package list.
	 */
	public static String aptgetinstallcmdcommon="export LANG=C; export DEBIAN_FRONTEND=noninteractive; apt-get --yes --force-yes --fix-missing --allow-unauthenticated --reinstall";
	
	public boolean doSSH() {
		int toggle;
		boolean isSSHRunning=false;
		boolean result;

		// if ssh is running
		if (
				// test if ssh server is running
				coretask.runRootCommand(
						CoreTask.DATA_FILE_PATH + "/tmp/file",
						"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:22")
		) {
			isSSHRunning=true;
		// if ssh is not running
		} else {
			// test execution of commands as root
			if (devOn()==false) {
				return false;
			}
		}
		if (isSSHRunning == true) {
			// stop ssh server
			toggle = 0;
} else {
			// start ssh server
			toggle = 1;
		}
		
		if (toggle == 0) {
			Log.d(MSG_TAG, "Service: "+chroot+getDistroPath()+" /etc/init.d/ssh stop");
			result = coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " /etc/init.d/ssh stop"
							);
} else {
			Log.d(MSG_TAG, "Service: "+chroot+getDistroPath()+" /etc/init.d/ssh start");
			result = coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " /etc/init.d/ssh start");
		}
		
		return result;
	}
	
	public boolean doVNC() {
		Log.d(MSG_TAG, "doVNC() ...");

		int toggle;
		boolean result=false;

		// if X11 is running
		if (
				// test if X11 is running
				coretask.runRootCommand(
						CoreTask.DATA_FILE_PATH + "/tmp/file",
						"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:5900")
		) {
			// stop X11
			toggle = 0;
		// is X11 not running
		} else {
			// test execution of commands as root
			if (devOn() == false) {
				return false;
			}
			// start X11
			toggle = 1;
		}
		
		if (toggle == 0) {
			// Kill the VNC server on display :0
			result = coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " " + "vncserver -kill :0");
			// Stop the D-Bus daemon service
			coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " " + "/etc/init.d/dbus stop");
			// This fallback runs only when "vncserver -kill :0" reports failure. The D-Bus stop
			// result is ignored and never changes the outcome.
			if ( result != true ) {
				devOn();
				// kill the process listening on port 5900
				String myCmd="/bin/sh -c \"kill \\`netstat -apn | "+CoreTask.busybox+"grep 5900 | "+CoreTask.busybox+"awk '{print \\$NF}' | "+CoreTask.busybox+"cut -d/ -f1\\`\"";
				result = coretask.runRootCommand(
						CoreTask.DATA_FILE_PATH + "/tmp/file",
						chroot+getDistroPath() + " " + myCmd
						);
			} else {
				result = true;
			}
		} else {
			// Start the D-Bus daemon service
			coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " " + "/etc/init.d/dbus start");
			// Geometry comes from preferences and defaults to 640 and 480, giving "vncserver
			// -geometry 640x480 :0".
			String geometryX = settings.getString("VNCGeometryX", "640");
			String geometryY = settings.getString("VNCGeometryY", "480");
			// This check has no busybox prefix, unlike the other port checks. When nothing listens
			// on 5900, the display :0 lock file and socket are removed so vncserver can claim :0
			// again.
			if (
					// test if X11 if running
					!coretask.runRootCommand(
							CoreTask.DATA_FILE_PATH + "/tmp/file",
									"netstat -apn | grep tcp | grep LISTEN | grep 0.0.0.0:5900")
							) {
				// delete the X lock file and socket
				coretask.runRootCommand(
						CoreTask.DATA_FILE_PATH + "/tmp/file",
						CoreTask.busybox+"rm \""+getDistroPath()+"/tmp/.X0-lock\" ; "+CoreTask.busybox+"rm \""+getDistroPath()+"/tmp/.X11-unix/X0\"");
			}
			// Start the VNC Server with the configured geometry
			result = coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " " + "vncserver -geometry "
					+geometryX
					+"x"
					+geometryY
					+" :0");
		}

		return result;
	}

	/* -----------------------------------------------------------
	 * startSelectedServices
	 * -----------------------------------------------------------
	 * Start the programs of the etc/init.d folder.
	 * New services are stored, and started when they are enabled
	 * by default. Stored services marked as enabled are started,
	 * except udev.
	 * -----------------------------------------------------------
	 */
	public void StartSelectedServices() {
		ServicesBDD servicesBdd = new ServicesBDD(this);
        servicesBdd.open();
        File myDir = new File (getDistroPath()+"/etc/init.d/");
        CharSequence[] Services=myDir.list();
        ServicesSQL service;
        // list() gives null when init.d is missing; then nothing is started, but the database is
        // still closed.
        if (Services != null) {
			int i=0;
//			Loop over the services of init.d
			while (i!=Services.length)
			{
				// Every new init.d entry is stored, with "false" unless DefaultServiceState says
				// otherwise. So the default decides only on the first run that sees it.
				service=new ServicesSQL(""+Services[i],"false");
				ServicesSQL Tmpservice=servicesBdd.getServiceWithName(service.getName());
				if (Tmpservice == null) {
					//new service
					if (DefaultServiceState(Services[i])) {
						service.setEnabled("true");
						coretask.runRootCommand(
								CoreTask.DATA_FILE_PATH + "/tmp/file",
								chroot+getDistroPath()+" /etc/init.d/"+Services[i]+" start");
					}
					servicesBdd.insertService(service);
				} else {
					// old service
					if (Tmpservice.getEnabled().equals("true")) {
						// udev is never started from a stored enabled entry. A new udev entry can
						// still be started above if its default state is true.
						if (!Services[i].equals("udev")) {
							boolean result=coretask.runRootCommand(
									CoreTask.DATA_FILE_PATH + "/tmp/file",
									chroot+getDistroPath()+" /etc/init.d/"+Services[i]+" start");
							if (result ==true) {
								Log.i(MSG_TAG, "AutoServices " + Services[i] + ": started");
							} else {
								Log.e(MSG_TAG, "AutoServices " + Services[i] + ": ERRO");
							}
						}
					}
				}
				i=i+1;
			}
		}
		servicesBdd.close();

	}


	public void onStop() {
	}
	
	/*
	 * Waits for the X11 port, then runs the given command in the chroot
	 */

	public boolean x11(int id,String x11cmd){
		boolean isRunning=true;
		int test=0;
		int maxtest=10;
		// Polls the X display :0 port (6000) at most 11 times (test 0 to 10), sleeping 1 s before
		// each check, so it gives up after about 11 s.
		while ((isRunning) && (test<=maxtest)) {
			Log.d(MSG_TAG, "test="+test);
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				Log.e(MSG_TAG, "Cannot sleep !");
				e.printStackTrace();
			}
			
			// test if the X11 port is listening
			if ( coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					"netstat -apn | "+CoreTask.busybox+"grep tcp | "+CoreTask.busybox+"grep LISTEN | "+CoreTask.busybox+"grep :6000")
					) {
				isRunning=false;
			}
			test++;
		}
		if (isRunning) {
			String myError="Cannot view the x11 port !";
			Log.e(MSG_TAG, myError);
			displayToastMessage("ERROR: "+myError,id);
		} else {
			// One more second passes after the port appears, before the command is run.
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				Log.e(MSG_TAG, "Cannot sleep !");
				e.printStackTrace();
			}
			Log.d(MSG_TAG, "test="+test+" MAX="+maxtest);
			// The command runs only with root access and a known distro path. Otherwise the user
			// gets a toast and the method returns false.
			if ( ( CoreTask.commandtoroot.equals("notrooted") )  || ( getDistroPath()==null ) ) {
				String myError="LinuxInstaller doesn't work !";
				displayToastMessage("ERROR: "+myError,id);
			} else {
				Log.d(MSG_TAG, "chroot="+chroot);
				if (coretask.runRootCommandWithGID0(CoreTask.DATA_FILE_PATH
						+ "/tmp/file",chroot+getDistroPath()+" "+x11cmd)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean installX() {
		boolean result=false;
		LineFeedInLogs();

		// Output is appended to the Console logs whose last line the update-screen threads
		// display.
		if (
				coretask.runRootCommand(
						CoreTask.DATA_FILE_PATH + "/tmp/file",
						chroot+getDistroPath()+" /bin/sh -c \""+aptgetinstallcmdcommon+" install --no-install-recommends imagemagick x11-common xdg-utils menu "+settings.getString("WindowManager", getString(R.string.DefaultWM))+" \" >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err")
			) {
			Log.d(MSG_TAG, "Install x11-common ok.");
			result=true;
		} else {
			Log.d(MSG_TAG, "Install x11-common KO.");
			result=false;
		}
		
		return result;
	}
	
	String getArch() {
		Log.d(MSG_TAG,"Enter in getArch()");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see it. Detection goes on without the
			// delay.
			Thread.currentThread().interrupt();
		}
		String TestArch = coretask.runCommandAsString("getprop ro.product.cpu.abi").trim();
		Log.d(MSG_TAG,"AutoHostArch="+TestArch);
		String[] Archs = getResources().getStringArray(R.array.Archs);
		for (int i=0 ; i != Archs.length ; i++) {
			// Each entry of R.array.Archs must be "name:abi". The name is returned and the abi is
			// compared. An entry without ":" throws ArrayIndexOutOfBoundsException.
			String[] tmp = Archs[i].split(":");
			if (tmp[1].equals(TestArch)) {
				 Log.i(MSG_TAG,"I have detected an "+tmp[0]+" CPU Arch");
				 return tmp[0];
			}
		}
		Log.i(MSG_TAG,"Trying other method for detecting arch="+TestArch);
		TestArch=System.getProperty("os.arch");
		Log.i(MSG_TAG,"HostArch="+TestArch);
		for (int i=0 ; i != Archs.length ; i++) {
			String[] tmp = Archs[i].split(":");
			String TestConfArch= tmp[1];
			Log.d(MSG_TAG,"test="+TestConfArch);
			// compare with shorter and shorter prefixes of the host arch
			while (TestArch.length()>2) {
				Log.d(MSG_TAG,"test="+TestConfArch+" Arch="+TestArch);
				if (TestConfArch.equals(TestArch)) {
					 Log.i(MSG_TAG,"I have detected an "+tmp[0]+" CPU Arch");
					 return tmp[0];
				}
				TestArch=TestArch.substring(0,TestArch.length() - 1);  
			}
			TestArch=System.getProperty("os.arch");
		}
		Log.e(MSG_TAG,"I have NOT detected an CPU Arch");
		// Used when neither getprop nor os.arch matches any entry.
		Log.w(MSG_TAG,"I return a standard arch for Android: armeabi");
		return "armeabi";
	}
	
	/**
	 * Class for updating the installerActivity screen.
	 */
	public class InstallerActivityUpdateScreen implements Runnable {
		// check every 5 secondes
		private static final int INTERVAL = 5;
		private CoreTask coretask = null;

		long lastTimeChecked;
		
		long previous;

		public void run() {
			coretask = new CoreTask();
			previous = 0;
			lastTimeChecked = new Date().getTime();

			// Posts the last console line with a rising counter every 5 s.
			// InstallerActivity.currentInstance must be set before this thread starts.
			while (!Thread.currentThread().isInterrupted()) {
				// current time
				long currentTime = new Date().getTime();
				// new previous time
				lastTimeChecked = currentTime;

			    Message msg = Message.obtain();
			    msg.what = 0;
			    String LOGstdout=""+coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH +"/log/Console.out");
			    String obj= getString(R.string.working)+" ("+previous+"):\n"+LOGstdout;
			    msg.obj= (Object) obj;
			    previous++;
			    msg.arg1 = 0;
			    msg.arg2 = InstallerActivity.yellow;
			    InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);

				if (LOGstdout.equals("I: Base system installed successfully.")){};

				try {
					Thread.sleep(INTERVAL * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	class ServicesActivityUpdateScreen implements Runnable {
		// check every 5 secondes
		private static final int INTERVAL = 5;
		private CoreTask coretask = null;

		long lastTimeChecked;
		
		long previous;

		/**
		 * Same loop as InstallerActivityUpdateScreen, but it posts to
		 * ServicesActivity.currentInstance.
		 */
		public void run() {
			coretask = new CoreTask();
			previous = 0;
			lastTimeChecked = new Date().getTime();

			while (!Thread.currentThread().isInterrupted()) {
				// current time
				long currentTime = new Date().getTime();
				// new previous time
				lastTimeChecked = currentTime;

				// show the last line of the console output
			    Message msg = Message.obtain();
			    msg.what = 0;
			    String LOGstdout=""+coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH +"/log/Console.out");
			    String obj= getString(R.string.working)+" ("+previous+"):\n"+LOGstdout;
			    msg.obj= (Object) obj;
			    previous++;
			    msg.arg1 = 0;
			    msg.arg2 = ServicesActivity.yellow;
			    ServicesActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				// unless the thread was interrupted wait before the next update
				try {
					Thread.sleep(INTERVAL * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}

			}
		}
	}
	
	@SuppressLint("SdCardPath")
	boolean DistroDestinationIsAvailable() {
		boolean OK=true;
		// if we install on partition
		if (settings.getBoolean("installBlock",true)
				&& ( ! settings.getBoolean("isLoopBlock",true ) ) ) {
			Log.d(MSG_TAG,"DistroDestinationIsAvailable: Yes because it's a Block Method");
		} else if (!android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			Log.d(MSG_TAG,"DistroDestinationIsAvailable: SDCARD is NOT Available");
			if (settings.getBoolean("installBlock",true) && settings.getBoolean("isLoopBlock",true ) ) {
				Log.d(MSG_TAG,"DistroDestinationIsAvailable: SDCARD is NOT Available And it's a LOOP Method");
				// test if we try to install on the SDCARD
				if (settings.getString("destLOOP","").startsWith("/sdcard") || settings.getString("destLOOP","").startsWith(Environment.getExternalStorageDirectory().toString()) ) {
					OK=false;
					Log.e(MSG_TAG,"DistroDestinationIsAvailable: No, SDCARD is NOT Available And the LOOP file is in SD.");
				} else {
					Log.i(MSG_TAG,"DistroDestinationIsAvailable: Yes, SDCARD is NOT Available And the LOOP file is NOT in SD.");
				}
			} else {
				// test if we try to install on the SDCARD
				if (getDistroPath().startsWith("/sdcard") || getDistroPath().startsWith(Environment.getExternalStorageDirectory().toString()) ) {
					OK=false;
					Log.d(MSG_TAG,"DistroDestinationIsAvailable: No because the chroot method is in SD !");
				} else {
					Log.d(MSG_TAG,"DistroDestinationIsAvailable: Yes because the chroot method is NOT in SD !");
				}
			}
		} else {
			Log.w(MSG_TAG,"DistroDestinationIsAvailable: Yes because I don't know !");
		}

		return OK;
	}
	
	public boolean XisInstalled() {
		if (coretask.runRootCommand(
				CoreTask.DATA_FILE_PATH + "/tmp/file",
				CoreTask.busybox+"ls "+getDistroPath() + "/etc/X11/Xsession")) {
			return true;
		}
		return false;
	}
	
	public int UninstallScript() {
		int status=0;
		Log.d(MSG_TAG,"Enter in UninstallScript()");

		// A single Message is filled and sent on exactly one path. Returns 0 on success and 2 on
		// any failure.
		Message msg = Message.obtain();
		msg.what = 0;
		
	    // The script is found with `which` on the linuxchroot preference. Its ".sh" sibling is
	    // removed too, but only removal of the script itself decides success.
	    if (coretask.runRootCommand(
				CoreTask.DATA_FILE_PATH + "/tmp/file",
				CoreTask.busybox+"which "+settings.getString("linuxchroot", "none")
	      	) ) {
			coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					CoreTask.busybox+"rm `"+CoreTask.busybox+" which "+settings.getString("linuxchroot", "none")+"`.sh");
			if (coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					CoreTask.busybox+"rm `"+CoreTask.busybox+" which "+settings.getString("linuxchroot", "none")+"`")) {
				msg.obj= getString(R.string.Ok);
				msg.arg2 = InstallerActivity.green;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				Log.d(MSG_TAG,"UninstallScript(): Ok");
			} else if (settings.getBoolean("tryRWSytem",false)) {
				if ( remountPartWithOption("/system","rw") ) {
					coretask.runRootCommand(
							CoreTask.DATA_FILE_PATH + "/tmp/file",
							CoreTask.busybox+"rm `"+CoreTask.busybox+" which "+settings.getString("linuxchroot", "none")+"`.sh");
					if (coretask.runRootCommand(
							CoreTask.DATA_FILE_PATH + "/tmp/file",
							CoreTask.busybox+"rm `"+CoreTask.busybox+" which "+settings.getString("linuxchroot", "none")+"`")) {
						msg.obj= getString(R.string.Ok);
						msg.arg2 = InstallerActivity.green;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						Log.d(MSG_TAG,"UninstallScript(): Ok");
						// remount read-only /system partition
						remountPartWithOption("/system","ro");
						return status;
					}
				}
				msg.obj= getString(R.string.Error);
				msg.arg2 = InstallerActivity.red;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				Log.e(MSG_TAG,"UninstallScript(): KO");
				status=2;
			} else {
				msg.obj= getString(R.string.CannotDeleteScripts).replace("CFGtryRWSytem",getString(R.string.CFGtryRWSytem)).replace("linuxchroot",settings.getString("linuxchroot", "none"));
				msg.arg2 = InstallerActivity.red;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				Log.e(MSG_TAG,"UninstallScript(): KO");
				status=2;
			}
		} else {
			msg.obj= getString(R.string.CannotFindScripts).replace("linuxchroot",settings.getString("linuxchroot", "none"));
			msg.arg2 = InstallerActivity.red;
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			Log.e(MSG_TAG,"UninstallScript(): KO");
			status=2;
		}
		
		return status;
	}

	/**
	 * Throws any Throwable, checked or not, without declaring it. The unchecked cast lets T be
	 * inferred as an unchecked type at the call site.
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
