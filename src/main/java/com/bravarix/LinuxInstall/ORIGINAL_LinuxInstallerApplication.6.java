package com.bravarix.LinuxInstall;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.io.File;

public class ORIGINAL_LinuxInstallerApplication extends Application {
	
	public static final String MSG_TAG = "LinuxInstaller -> " + ORIGINAL_LinuxInstallerApplication.class.getSimpleName();
		
	public static String losetup = "losetup";
	public static String chroot = "";
	private Thread trafficCounterThread=null;
	
	public SharedPreferences settings = null;
	public CoreTask coretask = null;
	public String loopdev = "";

	/**
	 * Search a loopdevice Automatically
	 * 
	 * @returns the loopdevice found, or an empty string if none was found
	 * 
	 */
	String SearchLoop(String filename) {
		Log.d(MSG_TAG, "Enter in SearchLoop");
		String LoopDevice = "";
		int max = Integer.parseInt(settings.getString("NumLoops", "8"));
		
		// Detec figure for autoloop
		int lm = LoopSizeZero();

		// Try to search a loop device
		LoopDevice = SearchLoopDev("/dev/block/loop", lm, filename);
		if (LoopDevice.equals("")) {
			for (int i = 0; i <= max && LoopDevice.equals(""); i++) {
				LoopDevice = SearchLoopDev("/dev/block/loop", i, filename);
			}
		}
		if (LoopDevice.equals("")) {
			for (int i = lm; i <= max && LoopDevice.equals(""); i++) {
				LoopDevice = SearchLoopDev("/dev/loop", i, filename);
			}
		}

		loopdev = LoopDevice;
		if (LoopDevice.equals("")) {
			// Hum, no loopdevice found.
			Log.e(MSG_TAG, "No LOOP devices founds !! Max=" + settings.getString("NumLoops", "8") + " AutoLoop=" + lm);
			coretask.runCommand("echo No LOOP devices founds !! Max=" + settings.getString("NumLoops", "8") + " > "
					+ coretask.DATA_FILE_PATH + "/log/Console.err");
			LoopDevice = "";
		}
		return LoopDevice;
	}

	/**
	 * Search loop figures for autoloop
	 * 
	 * @returns loop figrue
	 * 
	 */
	 private int LoopSizeZero() {
		 int l = 1;
		 String sysDir = "/sys/devices/virtual/block";
		 File files = new File(sysDir);
		 if (files.exists()) {
			 // good method for know the loop number to start.
			 String[] filesRoot = files.list();
			 for (int i = 0; i < filesRoot.length; i++) {
				 Log.d(MSG_TAG, "Test file for looping:" + filesRoot[i]);
				 if (filesRoot[i].toString().startsWith("dm-"))
					 l++;
			 }
			 Log.w(MSG_TAG, "AutoLoopMethod say trying the loop number: " + l);
		 } else {
			 Log.w(MSG_TAG, "Can't find " + sysDir);
			 l = 0;
		 }
		 return l;
	 }

	/**
	 * Mount the file to a loopdevice Automagically
	 * 
	 * @returns true
	 * @returns false
	 * 
	 */
	public boolean LooSetup() {
		Log.d(MSG_TAG, "Enter in LooSetup");
		boolean retval = false;
		String filename = settings.getString("destLOOP", "");
		if (loopdev.equals("")) {
			loopdev = SearchLoop(filename);
			if (loopdev.equals("")) {
				Log.e(MSG_TAG, "LooSetup - loopdev = null !");
				return false;
			}
		}
		if (filename.equals("")) {
			Log.e(MSG_TAG, "LooSetup - filename = null !");
		} else {
			// Checks if file is already mounted on the loopdev
			if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " | "
					+ coretask.busybox + "grep \"" + filename + "\"")) {
				Log.w(MSG_TAG, "LooSetup > File is aleready on " + loopdev);
				retval = true;
			} else {
				// Mount $loopdev $filename
				if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " "
						+ loopdev + " " + filename)) {
					Log.e(MSG_TAG, "LooSetup > ERROR mount on " + loopdev);
				} else {
					Log.d(MSG_TAG, "LooSetup > loop " + filename + " succesfully mounted on " + loopdev);
					retval = true;
				}
			}
		}
		return retval;
	}

	/**
	 * Check the loopdevice is already mounted or not and mount the file to an available loopdevice
	 * and finally mount the file on MountPOINT.
	 * 
	 * @returns true
	 * @returns false
	 * 
	 */
	public boolean MountLoop() {
		Log.d(MSG_TAG, "Enter in MountLoop()");
		boolean retval = true;
		if (!settings.getBoolean("installBlock", true) || !settings.getBoolean("isLoopBlock", true)) {
			Log.e(MSG_TAG, "MountLoop() called and no LOOP Method detected !");
			return false;
		}
		
		if (isMounted(getDistroPath())) {
			Log.i(MSG_TAG, "MountLoop > loop is aleready mounted on " + getDistroPath() + " !");
			retval = true;
		} else {
			String filename = settings.getString("destLOOP", "");
			if (loopdev.equals("")) {
				loopdev = SearchLoop(filename);
				if (loopdev.equals("")) {
					SharedPreferences.Editor prefEdit = settings.edit();
					prefEdit.putString("MountLoopError", "Can't find loop device.");
					prefEdit.commit();
					return false;
				}
			}
			if (!LooSetup()) {
				SharedPreferences.Editor prefEdit = settings.edit();
				prefEdit.putString("MountLoopError", "Can't attach file to loop device.");
				prefEdit.commit();
				retval = false;
			} else {
				// Preparing mounting cmd .
				String cmd = "mount -o exec,dev -t ext"+settings.getString("extVersion", "2")+" " + loopdev + " " + getDistroPath();
				Log.d(MSG_TAG, "Mount cmd: " + cmd);
				if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", cmd + " 2> "
						+ coretask.DATA_FILE_PATH + "/log/Console.err")) {

					String str = "" + coretask.readLastLineFromFile(coretask.DATA_FILE_PATH + "/log/Console.err");
					Log.e(MSG_TAG, "MountLoop > Error:" + str);
					SharedPreferences.Editor prefEdit = settings.edit();
					prefEdit.putString("MountLoopError", "Format not know.");
					prefEdit.commit();

					retval = false;
				} else {
					Log.i(MSG_TAG, "MountLoop > loop succesfully mounted on " + settings.getString("MountPOINT", "/dev/null")
							+ ".");
					SendStats("N", "1");
				}
			}
		}
		return retval;
	}

	/**
	 * 
	 * Umount loop with several method or return false if the loop still busy.
	 * 
	 * @return true
	 * @return false
	 */
	public boolean UnmountLoop() {
		Log.i(MSG_TAG, "UnmountLoop > Begin");
		KillDist();
		boolean retval = true;
		String filename = settings.getString("destLOOP", "");
		// checks if the loopdevice is free or not
		if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " | "
				+ coretask.busybox + "grep \"" + filename + "\"")
				|| Mounted()) {

			Log.d(MSG_TAG, "UnmountLoop > losetup say loop not free");
			// Umount Block or chroot
			if (Mounted()) {
				String dev = findPathDevice(getDistroPath());
				Log.d(MSG_TAG, "UnmountLoop > mount say is mounted");
				if (UnmountDist()) {
					Log.d(MSG_TAG, "UnmountLoop > UnmountDist(): ok");
					// Checks if the file is still attached to a loopdevice
					if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup
							+ " | " + coretask.busybox + "grep \"" + filename + "\"")) {
						Log.d(MSG_TAG, "UnmountLoop > say loop is not free after umount");
						// frees the loopdevice using the file
						if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
								+ losetup + " -d `" + coretask.busybox + losetup + " | " + coretask.busybox
								+ "grep \"" + filename + "\" | " + coretask.busybox + "cut -d \":\" -f 1 | "
								+ coretask.busybox + "tail -n1`")) {
							Log.i(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and now free");
							if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
									+ losetup + " | " + coretask.busybox + "grep \"" + filename + "\"")) {
								Log.i(MSG_TAG, "UnmountLoop > return true");
								return true;
							}
							Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
						}
					} else if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
							+ losetup + " " + dev + " | " + coretask.busybox + "grep \"" + filename + "\"")) {
						Log.d(MSG_TAG, "UnmountLoop > say loop is not free after umount");
						// frees the loopdevice the distro was mounted from
						if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
								+ losetup + " -d " + dev)) {
							Log.i(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and now free");
							if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
									+ losetup + " " + dev + " | " + coretask.busybox + "grep \"" + filename + "\"")) {
								Log.i(MSG_TAG, "UnmountLoop > return true");
								return true;
							}
							Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
						}
					} else {
						Log.w(MSG_TAG,
								"UnmountLoop > A loop DEVICE had MOUNTED and can be UNmounted succesfully, BUT, loopdevice is vanished !");
						if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
								+ losetup + " | " + coretask.busybox + "grep \"" + filename + "\"")) {
							Log.i(MSG_TAG, "UnmountLoop > return true");
							return true;
						}
						Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
					}
				} else {
					Log.e(MSG_TAG, "UnmountLoop > UnmountDist(): KO");
				}
			} else {
				Log.d(MSG_TAG, "UnmountLoop > mount say is NOT mounted");
				if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " | "
						+ coretask.busybox + "grep \"" + filename + "\"")) {
					Log.i(MSG_TAG, "UnmountLoop > None Loop device found with the file. Loop are free.");
					return true;
				}
				Log.d(MSG_TAG, "UnmountLoop > losetup say loop is mounted");
				// frees the loopdevice using the file
				if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup
						+ " -d `" + coretask.busybox + losetup + " | " + coretask.busybox + "grep \"" + filename
						+ "\" | " + coretask.busybox + "cut -d \":\" -f 1 | " + coretask.busybox + "tail -n1`"
						+ " 2> " + coretask.DATA_FILE_PATH + "/log/Console.err")) {
					Log.i(MSG_TAG, "UnmountLoop > A loop file had MOUNTED and now free");
					if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", losetup + " | "
							+ coretask.busybox + "grep \"" + filename + "\"")) {
						Log.i(MSG_TAG, "UnmountLoop > return true");
						return true;
					}
					Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
				}
			}
			// Loop is not free. return false
			Log.e(MSG_TAG, "UnmountLoop > ERROR : Loop device or file are NOT FREE");
			retval = false;
		} else {
			Log.i(MSG_TAG, "UnmountLoop > None Loop device found with the file. Loop are free.");
		}
		return retval;
	}

	/**
	 * 
	 * Universal Umount for all type of File or Partition
	 * 
	 */
	private boolean UnmountDist() {
		boolean retval = true;

		LineFeedInLogs();
		if (isMounted(getDistroPath())) {
			UnmountBind();
			if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath()
					+ " && sleep 1 || exit 1")) {
				retval = coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount -l " + getDistroPath()
						+ " && sleep 1 || exit 1");
			}
		}
		return retval;
	}

	/**
	 * Mount the block partition on the distro path, or only check that MountPOINT
	 * exists when installBlock is not set.
	 * 
	 * @returns true
	 * @returns false
	 * 
	 */
	public boolean MountBLOCK() {
		Log.i(MSG_TAG, "mountBLOCK > Begin");
		boolean retval = true;

		if (!settings.getBoolean("installBlock", false)) {
			Log.d(MSG_TAG, "Do just test directory beacause TryMount SD Partitition is not set.");
			String filename = settings.getString("MountPOINT", "");
			boolean SDDirFileExists = new File(filename).exists();
			if (SDDirFileExists) {
				Log.d(MSG_TAG, "Directory " + settings.getString("MountPOINT", "") + " exist, I can continue.");
				retval = true;
			} else {
				Log.e(MSG_TAG, "Directory " + settings.getString("MountPOINT", "") + " DOES NOT exist, I CANNOT continue !");
				retval = false;
			}
		} else {
			String BLOCK = "/dev/block/" + settings.getString("BLOCK", "null");
			if (isMounted(getDistroPath())) {
				Log.d(MSG_TAG, "SD Partition aleready mounted.");
				retval = true;
			} else if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "mount -o exec,dev -t ext"+settings.getString("extVersion", "2")+" " + BLOCK + " " + getDistroPath()
					+ " >> " + coretask.DATA_FILE_PATH + "/log/Console.out 2>> " + coretask.DATA_FILE_PATH + "/log/Console.err")) {
				Log.d(MSG_TAG, "SD Partition are now mounted.");
				retval = true;
			} else {
				Log.d(MSG_TAG, "Can't mount SD Partition !");
				retval = false;
			}
		}

		return retval;
	}

	/**
	 * Umount Block Device
	 * 
	 */
	public boolean UnmountBLOCK() {
		Log.i(MSG_TAG, "UnmountBLOCK > Begin");
		boolean retval = true;
		if (!settings.getBoolean("installBlock", false)) {
			Log.d(MSG_TAG, "Do nothing beacause installBlock is not set.");
			retval = true;
		} else {
			Log.d(MSG_TAG, "installBlock is set, testing UnmountDev() ...");
			retval = UnmountDev();
		}

		return retval;
	}

	/**
	 * Umount cHROOT device
	 * 
	 * @returns true
	 * @returns false
	 * 
	 */
	public boolean UnmountCHROOT() {
		Log.i(MSG_TAG, "UnmountCHROOT > Begin");
		KillDist();
		return UnMountBindAndroid();
	}

	/**
	 * Umount Bind Directory
	 * 
	 */
	private void UnmountBind() {
		Log.d(MSG_TAG, "UnmountBind > Begin");
		if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " mount | "
				+ coretask.busybox + "grep /dev/pts")) {

			Log.d(MSG_TAG, "UnmountBind > pts is mounted");
			if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " umount /dev/pts")) {
				Log.d(MSG_TAG, "UnmountBind > chroot umount pts ok");
				coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath() + "/dev/pts");
			}
		}
		if (isMounted(getDistroPath() + "/dev")) {
			Log.d(MSG_TAG, "UnmountBind > dev is mounted");
			coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "sync && umount " + getDistroPath()
					+ "/dev");
		}
		if (isMounted(getDistroPath() + "/proc")) {
			Log.d(MSG_TAG, "UnmountBind > proc is mounted");
			coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath() + "/proc");
		}
		if (isMounted(getDistroPath() + "/sys")) {
			Log.d(MSG_TAG, "UnmountBind > sys is mounted");
			coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath() + "/sys");
		}
	}

	/**
	 * Umount block device
	 * 
	 */
	private boolean UnmountDev() {
		boolean retval = true;
		if (isMounted(getDistroPath())) {
			KillDist();
			UnmountBind();
			if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath())) {
				Log.d(MSG_TAG, "SD Partition are now unmounted.");
				retval = true;
			} else {
				Log.d(MSG_TAG, "Can't unmount SD Partition !");
				retval = false;
			}
		} else {
			Log.d(MSG_TAG, "SD Partition aleready unmounted.");
			retval = true;
		}

		return retval;
	}



	public void ServicesActivityUpdateScreenEnable(boolean enable) {
		Log.d(MSG_TAG,"Call updateScreenEnable !");
		if(enable){
			if (trafficCounterThread == null || !trafficCounterThread.isAlive()) {
			Log.d(MSG_TAG,"updateScreenEnable: START");
				trafficCounterThread = new Thread(new ServicesActivityUpdateScreen());
				trafficCounterThread.start();
			}
		} else {
			if(trafficCounterThread!=null){
				Log.d(MSG_TAG,"updateScreenEnable: INTERRUPT");
				trafficCounterThread.interrupt();
			}				
		}
	}

	public void InstallerActivityUpdateScreenEnable(boolean enable) {
		Log.d(MSG_TAG,"Call updateScreenEnable !");
		if(enable){
			if (trafficCounterThread == null || !trafficCounterThread.isAlive()) {
			Log.d(MSG_TAG,"updateScreenEnable: START");
			Message msg=Message.obtain();
			msg.arg1=4;
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				trafficCounterThread = new Thread(new InstallerActivityUpdateScreen());
				trafficCounterThread.start();
			}
		} else {
			if(trafficCounterThread!=null){
				Log.d(MSG_TAG,"updateScreenEnable: INTERRUPT");
				Message msg=Message.obtain();
				msg.arg1=3;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				trafficCounterThread.interrupt();
			}				
		}
	}

}
