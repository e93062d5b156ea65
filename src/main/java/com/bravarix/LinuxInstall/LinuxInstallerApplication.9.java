package com.bravarix.LinuxInstall;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class LinuxInstallerApplication extends Application {

	public static final String		MSG_TAG								= "LinuxInstaller -> "
																					+ LinuxInstallerApplication.class
																							.getSimpleName();

	public CoreTask					coretask							= null;
	public SharedPreferences		settings							= null;
	public static boolean			Paid 								= false;
	public static String			chroot								= "";
	public static String			aptgetinstallcmdcommon				= "export LANG=C; export DEBIAN_FRONTEND=noninteractive; "
																				+ "apt-get --yes --force-yes --fix-missing --allow-unauthenticated --reinstall";

	private static boolean checkFsWritable() {
		// Create a temporary ".probe" file in DCIM to check if the
		// filesystem is writable.

		String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File directory = new File(directoryName);
		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				return false;
			}
		}

		File f = new File(directoryName, ".probe");

		try {
			// Remove stale file if any
			if (f.exists()) {
				f.delete();
			}
			if (!f.createNewFile()) {
				return false;
			}
			f.delete();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	String embeddedBusybox() {
		return ((settings.getBoolean("embeddedBusybox", true) ? CoreTask.DATA_FILE_PATH + "/bin/busybox " : ""));
	}

	public boolean DefaultServiceState(CharSequence services) {
		return (services.equals("rc.local") || services.equals("hostname.sh"));
	}

	void installBootLinuxScript() {
		String s;
		StringTokenizer st;
		int i;
		ArrayList<String> NotInitFiles = new ArrayList<String>();

		File files = new File("/");
		CharSequence[] filesRoot = files.list();
		// check all initation files

		for (i = filesRoot.length - 1; i >= 0; i--) {
			if (filesRoot[i].toString().startsWith("init.")) {
				Log.d(MSG_TAG, "File init:" + filesRoot[i].toString());
				try {
					s = coretask.runCommandByShell("cat \"/" + filesRoot[i].toString()
							+ "\" | grep service | grep \"\\.sh\" | awk '{print $NF}'");

					if (!s.equals("")) {
						st = new StringTokenizer(s, "\n");
						while (st.hasMoreTokens()) {
							String tmp = st.nextToken();

							if ((new File(tmp)).exists()) {
								Log.d(MSG_TAG, tmp + " exite");
							} else {
								NotInitFiles.add(tmp);
								Log.d(MSG_TAG, tmp + " n'existe exite pas");
							}
						}
					}
				} catch (Exception e) {
					Log.d(MSG_TAG, "installBootLinuxScript - Error:" + e);
				}
			}
		}

		if (NotInitFiles.size() == 0) {
			Log.e(MSG_TAG, "No files in init can be used !");
		} else {
			boolean writed;

			for (i = 0; i < NotInitFiles.size(); i++) {
				try {
					String file = NotInitFiles.get(i);
					Log.d(MSG_TAG, "Testing " + file);
					try {
						(new File(file)).createNewFile();
					} catch (IOException e) {
						Log.i(MSG_TAG, "Catching: " + e);
						st = new StringTokenizer(e.toString(), ":");
						while (st.hasMoreTokens()) {
							String tmp = st.nextToken();
							if (tmp.equals(" Read-only file system")) {
								if (settings.getBoolean("tryRWSytem", false)) {
									Log.i(MSG_TAG, "No R/W Path found ! Try to mount system as R/W !");

									// Get mount point partition.
									if (remountPartWithOption(getPathMountPoint(file), "rw")) {
										// Test again if we can write in this
										// path.
										try {
											writed = (new File(file).createNewFile());
											Log.i(MSG_TAG, file + " " + writed);
										} catch (IOException ioe) {
											Log.e(MSG_TAG, "Can't wirte " + file + ": " + ioe);
										}
									}
								} else {
									Log.i(MSG_TAG, "tryRWSytem is disabled");
								}
							}
						}
					}

					if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "touch "
							+ file)) {
						FileWriter fw = new FileWriter(CoreTask.DATA_FILE_PATH + "/tmp/boot");
						BufferedWriter output = new BufferedWriter(fw);

						// Make a boot script

						output.write("#!" + CoreTask.shell + "\n");
						output.write("cat " + CoreTask.DATA_FILE_PATH
								+ "/shared_prefs/com.bravarix.LinuxInstall_preferences.xml | grep StartOnBoot | grep true\n");
						output.write("OK=$?\n");
						output.write("if " + CoreTask.busybox + "[ $OK -eq 0 ]\n");
						output.write("then\n");
						output.write("\t" + settings.getString("linuxchroot", "none") + "\n");
						output.write("fi\n");
						output.flush();
						output.close();
						s = "sync && cp " + CoreTask.DATA_FILE_PATH + "/tmp/boot " + file;
						coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", s);
						coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "chmod 755 " + file + " && sync");
						return;
					}
				} catch (IOException e) {
					Log.d(MSG_TAG, "installBootLinuxScript - Error:" + e);
				}
			}
		}
	}

	public void WakeLockBTN(boolean state) {
		if (settings.getBoolean("Lockable", true)) {
			Log.d(MSG_TAG, "WakeLock is enabled.");

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm
					.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LinuxInstallerApplication");
			if (state) {
				if (wl == null || !wl.isHeld()) {
					wl.acquire();
				}
			} else {
				if (wl != null && wl.isHeld()) {
					wl.release();
				}
			}
		} else {
			Log.d(MSG_TAG, "WakeLock is disabled.");
		}

	}

	public boolean StartLinux() {
		Log.d(MSG_TAG, "Enter StartLinux.");
		if (!Mounted()) {
			if (Mount()) {
				devOn();
				if (Paid) {
					StartSelectedServices();
				}
			} else {
				return false;
			}
		} else {
			StartSelectedServices();
		}

		return true;
	}

	public boolean StopLinux() {
		Log.d(MSG_TAG, "Enter stopLinux.");

		return Umount();
	}

	public void LineFeedInLogs() {
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo >> " + CoreTask.DATA_FILE_PATH
				+ "/log/Console.out");
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo >> " + CoreTask.DATA_FILE_PATH
				+ "/log/Console.err");
	}

	public boolean installssh() {
		LineFeedInLogs();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.e(MSG_TAG, "Cannot sleep !");
			e.printStackTrace();
		}
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /bin/sh -c \""
				+ aptgetinstallcmdcommon + " install ssh && /etc/init.d/ssh stop\" >> " + CoreTask.DATA_FILE_PATH
				+ "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
			Log.d(MSG_TAG, "Install SSH ok.");
		} else {
			Log.d(MSG_TAG, "Install SSH KO.");
			return false;
		}
		return true;
	}

	public boolean installafp() {
		LineFeedInLogs();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.e(MSG_TAG, "Cannot sleep !");
			e.printStackTrace();
		}
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " "
				+ aptgetinstallcmdcommon + " build-dep netatalk >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "
				+ CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(MSG_TAG, "Cannot sleep !");
				e.printStackTrace();
			}
			if (coretask
					.runRootCommand(
							CoreTask.DATA_FILE_PATH + "/tmp/file",
							chroot
									+ getDistroPath()
									+ " /bin/sh -c \"cd /tmp ; apt-get source netatalk ; cd netatalk-* ; "
									+ "DEB_BUILD_OPTIONS=ssl debuild && " + "dpkg -i ../netatalk*.deb && "
									+ "echo \"netatalk hold\" | sudo dpkg --set-selections\" >> "
									+ CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH
									+ "/log/Console.err")) {
				Log.d(MSG_TAG, "Install AFP ok.");
			} else {
				Log.d(MSG_TAG, "Build-Dep AFP KO.");
				return false;
			}
		} else {
			Log.d(MSG_TAG, "Install AFP KO.");
			return false;
		}
		return true;
	}

	public boolean installsmb() {
		LineFeedInLogs();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.e(MSG_TAG, "Cannot sleep !");
			e.printStackTrace();
		}
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " "
				+ aptgetinstallcmdcommon + " install samba >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "
				+ CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
			Log.d(MSG_TAG, "Install SMB ok.");
		} else {
			Log.d(MSG_TAG, "Install SMB KO.");
			return false;
		}
		return true;
	}

	public boolean aptupdate() {
		LineFeedInLogs();
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
				+ " dpkg --configure -a >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "
				+ CoreTask.DATA_FILE_PATH + "/log/Console.err");
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
				+ " apt-get -f install -y -q --force-yes >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "
				+ CoreTask.DATA_FILE_PATH + "/log/Console.err");
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
				+ " apt-get update >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH
				+ "/log/Console.err")) {
			Log.d(MSG_TAG, "Apt Get update ok.");
		} else {
			Log.d(MSG_TAG, "Apt Get update KO.");
			return false;
		}
		return true;
	}

	public boolean aptupgrade() {
		LineFeedInLogs();
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
				+ " apt-get dist-upgrade -y >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "
				+ CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
			Log.d(MSG_TAG, "Apt Get upgrade ok.");
		} else {
			Log.d(MSG_TAG, "Apt Get upgrade KO.");
			return false;
		}
		return true;
	}

	private static String quoteForInnerShell(String value) {
		String quoted = "'" + value.replace("'", "'\\''") + "'";
		return quoted.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

	public boolean changeRootPassword(String pwd) {
		LineFeedInLogs();
		String quotedPwd = quoteForInnerShell(pwd);
		String rootcmd = "/bin/sh -c \" { echo " + quotedPwd + "; echo " + quotedPwd + "; } | passwd\" >> "
				+ CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err";

		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + rootcmd)) {
			Log.d(MSG_TAG, "Password update ok.");
		} else {
			Log.d(MSG_TAG, "Password update KO.");
			return false;
		}
		return true;
	}

	public boolean installvnc() {
		LineFeedInLogs();
		if (coretask
				.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file",
						chroot
								+ getDistroPath()
								+ " "
								+ aptgetinstallcmdcommon
								+ " install tightvncserver xterm xutils "
								+ settings.getString("WindowManager", getString(R.string.DefaultWM))
								+ "> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2> " + CoreTask.DATA_FILE_PATH
								+ "/log/Console.err")) {
			Log.d(MSG_TAG, "Install VNC ok.");
		} else {
			Log.d(MSG_TAG, "Install VN KO.");
			return false;
		}
		return true;
	}

	public boolean installWEB() {
		LineFeedInLogs();
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " "
				+ aptgetinstallcmdcommon + " install " + settings.getString("WebServer", "")
				+ "> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2> "
				+ CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
			Log.d(MSG_TAG, "Install WEB ok.");
		} else {
			Log.d(MSG_TAG, "Install WEB KO.");
			return false;
		}
		return true;
	}

	public boolean installSQL() {
		LineFeedInLogs();
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " "
				+ aptgetinstallcmdcommon + " install mysql-server >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out "
				+ "2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
			Log.d(MSG_TAG, "Install SQL ok.");
		} else {
			Log.d(MSG_TAG, "Install SQL KO.");
			return false;
		}
		return true;
	}

	public boolean changeVNCPassword(String pwd) {
		String rootcmd = "/bin/sh -c \" echo " + quoteForInnerShell(pwd) + " | vncpasswd -f > /root/.vnc/passwd ; sync; "
				+ "chmod 600 /root/.vnc/passwd\"";

		LineFeedInLogs();
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + rootcmd)) {
			Log.d(MSG_TAG, "VNC Password update ok.");
		} else {
			Log.d(MSG_TAG, "VNC Password update KO.");
			return false;
		}
		return true;
	}

	public void KillAllServices() {
		// Check for OpenSSH

		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | " + CoreTask.busybox
				+ "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:22")) {
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
					+ " /etc/init.d/ssh stop");
		}

		// Check for VNC

		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | " + CoreTask.busybox
				+ "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:5900")) {
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
					+ " vncserver -kill :0");
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
					+ " /etc/init.d/dbus stop");

			if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | " + CoreTask.busybox
					+ "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:5900")) {
				devOn();
				{
					String cmd;

					// Kill whatever still listens on port 5900.

					cmd = "/bin/sh -c \"kill \\`netstat -apn | " + CoreTask.busybox + "grep 5900 | " + CoreTask.busybox
							+ "awk '{print \\$NF}' | " + CoreTask.busybox + "cut -d/ -f1\\`\"";
					coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " "
							+ cmd);
				}
			}
		}

		// Check for SMB

		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | " + CoreTask.busybox
				+ "grep udp | " + CoreTask.busybox + "grep 0.0.0.0:137")) {
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
					+ " /etc/init.d/samba stop");
		}

		// Check for AFP

		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | " + CoreTask.busybox
				+ "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:548")) {
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
					+ " /etc/init.d/netatalk stop");
		}

		// Check for HTTP

		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | " + CoreTask.busybox
				+ "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:80")) {
			coretask
					.runRootCommand(
							CoreTask.DATA_FILE_PATH + "/tmp/file",
							chroot
									+ getDistroPath()
									+ " /etc/init.d/"
									+ settings.getString("WebServer", "PlaceholderErrorNull")
									+ " stop");
		}

		// Check for SQL

		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | " + CoreTask.busybox
				+ "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:3306")) {
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
					+ " /etc/init.d/mysql stop");
		}
	}

	public boolean doWEB() {
		String toggle;

		// Check for HTTP

		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | " + CoreTask.busybox
				+ "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:80")) {
			toggle = "stop";
		} else {
			if (devOn()) {
				toggle = "start";
			} else {
				return false;
			}
		}
		return (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot
				+ getDistroPath()
				+ " /etc/init.d/"
				+ settings.getString("WebServer", "PlaceholderErrorNull") + " " + toggle));
	}

	public boolean doSQL() {
		String toggle;

		// Check for SQL

		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | " + CoreTask.busybox
				+ "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:3306")) {
			toggle = "stop";
		} else {
			if (devOn()) {
				toggle = "start";
			} else {
				return false;
			}
		}
		return (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
				+ " /etc/init.d/mysql " + toggle));
	}
}
