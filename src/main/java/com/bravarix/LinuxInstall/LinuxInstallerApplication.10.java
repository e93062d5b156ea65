package com.bravarix.LinuxInstall;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.bravarix.LinuxInstall.sqllite.ServicesBDD;
import com.bravarix.LinuxInstall.sqllite.ServicesSQL;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class LinuxInstallerApplication extends Application {
	public final static String MSG_TAG = "LinuxInstaller -> " + LinuxInstallerApplication.class.getSimpleName();
	public static String chroot = "";
	/**
	 * Non-interactive settings keep apt-get from prompting, since no terminal is attached.
	 */
	public static String aptgetinstallcmdcommon = "export LANG=C; export DEBIAN_FRONTEND=noninteractive; apt-get --yes --force-yes --fix-missing --allow-unauthenticated --reinstall";

	public SharedPreferences settings = null;
	public CoreTask coretask = null;

    public boolean doSSH(){
    	String argument;
    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | "+CoreTask.busybox+"grep tcp | "+CoreTask.busybox+"grep LISTEN | "+CoreTask.busybox+"grep 0.0.0.0:22")) {
    		argument = "stop";
    	} else {
    		// Starting is abandoned when devOn() fails; stopping does not need it.
    		if(!devOn()) return false;
    		argument = "start";
    	}
  	 	Log.d(MSG_TAG, "Service: " + chroot + getDistroPath() + " /etc/init.d/ssh " + argument);
    	return coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /etc/init.d/ssh " + argument);
    }

	public boolean doVNC() {
		Log.d(MSG_TAG, "doVNC() ...");
		boolean isStopVNC = coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | "+CoreTask.busybox+"grep tcp | "+CoreTask.busybox+"grep LISTEN | "+CoreTask.busybox+"grep 0.0.0.0:5900");
		if (isStopVNC) {
			boolean result = coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " vncserver -kill :0");
			// Stop DBus after stopping the VNC server
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /etc/init.d/dbus stop");
			// A clean "vncserver -kill" ends here; only a failed kill falls through to killing by
			// port.
			if (result) return true;
			devOn();
			// Kill whatever process still holds port 5900
			String cmd = "/bin/sh -c \"kill \\`netstat -apn | "+CoreTask.busybox+"grep 5900 | "+CoreTask.busybox+"awk '{print \\$NF}' | "+CoreTask.busybox+"cut -d/ -f1\\`\"";
			return coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + cmd);
		} else {
			if(!devOn()) return false;
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /etc/init.d/dbus start");
			
			String geometryx = settings.getString("VNCGeometryX", "640");
			String geometryy = settings.getString("VNCGeometryY", "480");
			// Remove stale X lock files when nothing listens on port 5900
			if (! coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | grep tcp | grep LISTEN | grep 0.0.0.0:5900")) {
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"rm \""+getDistroPath()+"/tmp/.X0-lock\" ; " + CoreTask.busybox+"rm \""+getDistroPath()+"/tmp/.X11-unix/X0\"");
			}
	    	// With the defaults this runs "vncserver -geometry 640x480 :0".
	    	return coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " vncserver -geometry " + geometryx + "x" + geometryy + " :0");
		}
	}

	public void StartSelectedServices() {
		ServicesBDD servicesBdd = new ServicesBDD(this);
	    servicesBdd.open();

  		File dev = new File(getDistroPath()+"/etc/init.d/");
  		CharSequence Services[] = dev.list();

	    if(Services != null) {
  		    for(int i = 0 ; i != Services.length;i++) {
	  	    	// Each script under /etc/init.d/ becomes a row, disabled unless
	  	    	// DefaultServiceState() enables it.
	  	    	ServicesSQL newService = new ServicesSQL(""+Services[i], "false");

	  	    	ServicesSQL donotexist = null; 
    			donotexist = servicesBdd.getServiceWithName(newService.getName());

    			// A script with no row yet is seen for the first time. It is started at once when
    			// enabled by default, then stored, so later calls follow the stored flag.
    			if (donotexist == null) {
  	      			if(DefaultServiceState(Services[i])) {
  	      				newService.setEnabled("true");
  	      				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /etc/init.d/" + Services[i] + " start");
  	      			}

  	      			servicesBdd.insertService(newService);	      			
	      		} else {
	      			// Start the enabled services, except udev
	      			if (donotexist.getEnabled().equals("true")) {
	      				// udev is skipped only for stored services; a newly found udev is still
	      				// started when its default state is enabled.
	      				if(Services[i].equals("udev")) continue;

	      				if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /etc/init.d/" + Services[i] + " start")) {
							Log.i(MSG_TAG, "AutoServices "+Services[i]+": started");
						} else {
							Log.e(MSG_TAG, "AutoServices "+Services[i]+": ERRO");
						}
					}
	      		}
	  	    }
  		}
  		// The database is closed even when the directory is missing and list() returned null.
  		servicesBdd.close();
	}

	public void onStop() {
	}

	public boolean x11(int message_id,String cmd) {
		int test = 0;
		// The loop runs while test <= MAX, so up to 11 checks, about one second apart.
		int MAX = 10; // Maximum times of trying if the x11 port is available or not...

		boolean cannot_access_x11_port = true;
		while (cannot_access_x11_port && (test <= MAX)) {
			Log.d(MSG_TAG, "test=" + test);

			// Give a timeslice for starting our application
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(MSG_TAG, "Cannot sleep !");
				e.printStackTrace();
			}

			// Port 6000 is the TCP port of X display :0.
			if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | "+CoreTask.busybox+"grep tcp | "+CoreTask.busybox+"grep LISTEN | "+CoreTask.busybox+"grep :6000")) {
				cannot_access_x11_port = false;
			}
			test++;
		}

		if (cannot_access_x11_port) {
			String error = "Cannot view the x11 port !";
			Log.e(MSG_TAG, error);
			displayToastMessage("ERROR: " + error, message_id);
		} else {
			// Give a timeslice for starting our application
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(MSG_TAG, "Cannot sleep !");
				e.printStackTrace();
			}

			Log.d(MSG_TAG, "test=" + test + " MAX=" + MAX);
			// The command runs only when the device is rooted and a distro path exists; every
			// failure path returns false.
			if(!CoreTask.commandtoroot.equals("notrooted") && getDistroPath()!=null) {
				Log.d(MSG_TAG, "chroot=" + chroot);
				return coretask.runRootCommandWithGID0(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + cmd);
			} else {
				displayToastMessage("ERROR: LinuxInstaller doesn't work !", message_id);
			}
		}
		return false;
	}

	public boolean installX() {	
		String commandsToExecute = "/bin/sh -c \"";

		LineFeedInLogs();
		// Install the X packages and the chosen window manager
		commandsToExecute += aptgetinstallcmdcommon + " install --no-install-recommends " + "xterm imagemagick x11-common xdg-utils menu " + settings.getString("WindowManager", getString(R.string.DefaultWM)); 
		// The redirection sits outside the quoted sh -c string, so the outer shell appends to the
		// host log files that the update-screen threads read.
		commandsToExecute += " \" >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err";
		
		if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + commandsToExecute)) {
			Log.d(MSG_TAG, "Install x11-common ok.");
			return true;
		} else {
			Log.d(MSG_TAG, "Install x11-common KO.");
			return false;
		}
	}

	String getArch(){
		Log.d(MSG_TAG, "Enter in getArch()");

		try {
		    Thread.sleep(1000);
		} catch (InterruptedException e) {
		    // Re-sets the interrupt flag instead of dropping it.
		    Thread.currentThread().interrupt();
		}

		String HostArch = coretask.runCommandAsString("getprop ro.product.cpu.abi").trim();

		Log.d(MSG_TAG, "AutoHostArch="+HostArch);

		String Archs[] = getResources().getStringArray(R.array.Archs);
		String tmp[];
		for(int i=0;i!=Archs.length;i++){
			// Each entry must read "name:abi"; an entry without a colon throws here.
			tmp = Archs[i].split(":");
			if (! tmp[1].equals(HostArch)) { continue; }
			Log.i(MSG_TAG, "I have detected an "+tmp[0]+" CPU Arch");
			return tmp[0];
		}

		Log.i(MSG_TAG, "Trying other method for detecting arch="+HostArch);

		HostArch = System.getProperty("os.arch");
		Log.i(MSG_TAG, "HostArch="+HostArch);

		// Compare each known arch against ever shorter prefixes of os.arch
		for(int i=0;i!=Archs.length;i++){
			String test;
			tmp = Archs[i].split(":");
			test = tmp[1];

			Log.d(MSG_TAG, "test="+test);

			while(HostArch.length()>2) {
				Log.d(MSG_TAG, "test="+test+" Arch="+HostArch);

				if (test.equals(HostArch)) {
					Log.i(MSG_TAG, "I have detected an "+tmp[0]+" CPU Arch");
					return tmp[0];
				}

				HostArch = HostArch.substring(0, HostArch.length()-1);
			}

			HostArch = System.getProperty("os.arch");
		}

		Log.e(MSG_TAG, "I have NOT detected an CPU Arch");
		Log.w(MSG_TAG, "I return a standard arch for Android: armeabi");
		return "armeabi";
	}

	boolean DistroDestinationIsAvailable() {
		// A block device that is not a loop file needs no external storage.
		if (settings.getBoolean("installBlock", true) && !settings.getBoolean("isLoopBlock", true)) {
			Log.d(MSG_TAG, "DistroDestinationIsAvailable: Yes because it's a Block Method");
			return true;
		}
		
		String root = Environment.getExternalStorageState();
		if(!root.equals(Environment.MEDIA_MOUNTED)) {
			Log.d(MSG_TAG, "DistroDestinationIsAvailable: SDCARD is NOT Available");
			
			if (settings.getBoolean("installBlock", true) && settings.getBoolean("isLoopBlock", true)) {
				Log.d(MSG_TAG, "DistroDestinationIsAvailable: SDCARD is NOT Available And it's a LOOP Method");
				if (settings.getString("destLOOP", "").startsWith("/sdcard") || settings.getString("destLOOP", "").startsWith(Environment.getExternalStorageDirectory().toString())) {
					Log.e(MSG_TAG, "DistroDestinationIsAvailable: No, SDCARD is NOT Available And the LOOP file is in SD.");
					return false;
				} else {
					Log.i(MSG_TAG, "DistroDestinationIsAvailable: Yes, SDCARD is NOT Available And the LOOP file is NOT in SD.");
					return true;
				}
			} else {
				if (!getDistroPath().startsWith("/sdcard") && !getDistroPath().startsWith(Environment.getExternalStorageDirectory().toString())) {
					Log.d(MSG_TAG, "DistroDestinationIsAvailable: Yes because the chroot method is NOT in SD !");
					return true;
				} else {
					Log.d(MSG_TAG, "DistroDestinationIsAvailable: No because the chroot method is in SD !");
					return false;
				}
			}
		} else {
			// Mounted external storage is taken as available without checking the destination
			// itself.
			Log.w(MSG_TAG, "DistroDestinationIsAvailable: Yes because I don't know !");
			return true;
		}
	}

	public boolean XisInstalled() {
		// Tests for a regular file at /etc/X11/Xsession inside the distro tree.
		return coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"[ -f  \"" + getDistroPath() + "/etc/X11/Xsession\" ]");
	}

	public class InstallerActivityUpdateScreen implements Runnable {
		private static final int INTERVAL = 5;
		private CoreTask coretask = null;
		long lastTimeChecked;
		long previous;

		@Override
		public void run() {
			coretask = new CoreTask();
			previous = 0;
			lastTimeChecked = new Date().getTime();
			while (true) {
				// Stop the thread gracefully
				if (Thread.currentThread().isInterrupted()) { break; }

				long currentTime = new Date().getTime();
				lastTimeChecked = currentTime;
				Message msg = Message.obtain();
				msg.what = 0;
				// Concatenating with "" turns a null last line into the text "null", so the equals
				// below cannot throw.
				String currentline = "" + coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.out");
				msg.obj = getString(R.string.working) + " (" + previous + "):\n" + currentline;
				previous++;
				msg.arg1 = 0;
				msg.arg2 = InstallerActivity.yellow;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				if(currentline.equals("I: Base system installed successfully.")) {
				}

				try {
				    Thread.sleep(INTERVAL*1000);
				} catch (InterruptedException e) {
				    // Restoring the flag makes the check at the top of the loop end the thread.
				    Thread.currentThread().interrupt();
				}
			}
		}
	}

	class ServicesActivityUpdateScreen implements Runnable {
		private static final int INTERVAL = 5;
		private CoreTask coretask = null;
		long lastTimeChecked;
		long previous;

		@Override
		public void run() {
			coretask = new CoreTask();
			previous = 0;
			lastTimeChecked = new Date().getTime();
			while (true) {
				// Stop the thread gracefully
				if (Thread.currentThread().isInterrupted()) { break; }

				long currentTime = new Date().getTime();
				lastTimeChecked = currentTime;
				Message msg = Message.obtain();
				msg.what = 0;
				String currentline = "" + coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.out");
				msg.obj = getString(R.string.working) + " (" + previous + "):\n" + currentline;
				previous++;
				msg.arg1 = 0;
				msg.arg2 = ServicesActivity.yellow;
				ServicesActivity.currentInstance.viewUpdateHandler.sendMessage(msg);

				try {
				    Thread.sleep(INTERVAL*1000);
				} catch (InterruptedException e) {
				    Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Returns 0 on success and 2 on any failure, after posting the result to InstallerActivity.
	 */
	public int UninstallScript() {
		Log.d(MSG_TAG, "Enter in UninstallScript()");
		Message msg = Message.obtain();
		msg.what = 0;

		if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "which " + settings.getString("linuxchroot", "none"))) {
			// The .sh companion is removed first; success is judged only by removing the script
			// itself.
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm `" + CoreTask.busybox + " which " + settings.getString("linuxchroot", "none") + "`.sh");
			if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm `" + CoreTask.busybox + " which " + settings.getString("linuxchroot", "none") + "`")) {
				msg.obj = getString(R.string.Ok);
				msg.arg2 = InstallerActivity.green;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				Log.d(MSG_TAG, "UninstallScript(): Ok");
				return 0;
			} else {
				if(settings.getBoolean("tryRWSytem", false)) {
					// /system is switched back to read-only only after a successful retry.
					if(remountPartWithOption("/system", "rw")) {
						coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm `" + CoreTask.busybox + " which " + settings.getString("linuxchroot", "none") + "`.sh");
						if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm `" + CoreTask.busybox + " which " + settings.getString("linuxchroot", "none") + "`")) {
							msg.obj = getString(R.string.Ok);
							msg.arg2 = InstallerActivity.green;
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							Log.d(MSG_TAG, "UninstallScript(): Ok");
							remountPartWithOption("/system", "ro");
							return 0;
						}
					}
					msg.obj = getString(R.string.Error);
					msg.arg2 = InstallerActivity.red;
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					Log.e(MSG_TAG, "UninstallScript(): KO");
					return 2;
				} else {
					String error = getString(R.string.CannotDeleteScripts);
					// "CFGtryRWSytem" and "linuxchroot" are placeholders inside the resource
					// strings.
					error = error.replace("CFGtryRWSytem", getString(R.string.CFGtryRWSytem));
					error = error.replace("linuxchroot", settings.getString("linuxchroot", "none"));
					msg.obj = error;
					msg.arg2 = InstallerActivity.red;
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					Log.e(MSG_TAG, "UninstallScript(): KO");
					return 2;
				}
			}
		} else {
			String error = getString(R.string.CannotFindScripts);
			error = error.replace("linuxchroot", settings.getString("linuxchroot", "none"));
			msg.obj = error;
			msg.arg2 = InstallerActivity.red;
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			Log.e(MSG_TAG, "UninstallScript(): KO");
			return 2;
		}
	}

	public boolean touch(String fileName){
		File file;
		try {
			file = new File(fileName);
			// An existing file is left untouched; false comes only from an IOException.
			if(!file.exists()){
		        new FileOutputStream(file).close();		        
		    }
		} catch (IOException e) {
			return false;
		}
	    return true;
	}


}
