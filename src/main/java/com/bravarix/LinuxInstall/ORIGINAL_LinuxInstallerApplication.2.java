package com.bravarix.LinuxInstall;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.util.Log;
import com.bravarix.LinuxInstall.system.CoreTask;
import com.bravarix.LinuxInstall.system.WebserviceTask;
import java.io.File;
import java.util.StringTokenizer;

/**
 * Application object holding the preferences, webservice and core task helpers used to create the
 * loop file and run the two debootstrap stages. Every result reaches the screen as a Message
 * posted to InstallerActivity.currentInstance.viewUpdateHandler, so that activity must exist
 * before any of these methods run.
 */
public class ORIGINAL_LinuxInstallerApplication extends Application {
	public static final String MSG_TAG = "LinuxInstaller -> " + ORIGINAL_LinuxInstallerApplication.class.getSimpleName();

	private Thread trafficCounterThread = null;

	// Preference Storage
	public SharedPreferences settings = null;

	// webservice
	public WebserviceTask webserviceTask = null;

	// Core Task
	public CoreTask coretask = null;

	// Debootstrap & chroot variables
	public static String losetup = "losetup";
	public static String chroot = "";

	public void downloadImage(final String downloadFileUrl,
			final String fileName) {
		// The download runs on its own thread, and status reaches the UI only through the handler.
		new Thread(new Runnable() {
			public void run() {
				Message msg = Message.obtain();
				msg.what = 8;
				msg.obj = "Downloading image...";
				Log.i(MSG_TAG, "Downloading image...");
				InstallerActivity.currentInstance.viewUpdateHandler
						.sendMessage(msg);
				if (webserviceTask.downloadImageFile(downloadFileUrl, fileName)) {
					Log.i(MSG_TAG, "TRUE:" + fileName);
					File file = new File(fileName);
					// split takes a regular expression, so any character followed by "tmp" is a
					// split point. For "/sdcard/x.img.tmp" the first piece is "/sdcard/x.img".
					String[] tmp = fileName.split(".tmp");
					Log.i(MSG_TAG, "File:" + tmp[0]);
					file.renameTo(new File(tmp[0]));
					msg = Message.obtain();
					msg.what = 20;
					// Success and failure both use what 20. Only obj tells them apart: the .tmp
					// name on success, an empty string on failure.
					msg.obj = fileName;
					InstallerActivity.currentInstance.viewUpdateHandler
							.sendMessage(msg);
				} else {
					Log.i(MSG_TAG, "FALSE");
					msg = Message.obtain();
					msg.what = 20;
					msg.obj = "";
					InstallerActivity.currentInstance.viewUpdateHandler
							.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Returns "?" when package info cannot be read.
	 */
	public String getVersionName() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			return pi.versionName;
		} catch (Exception e) {
			Log.e(MSG_TAG, "Package name not found", e);
			return "?";
		}
	}

	/**
	 * Returns 0 when package info cannot be read.
	 */
	public int getVersionCode() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			return pi.versionCode;
		} catch (Exception e) {
			Log.e(MSG_TAG, "Package name not found", e);
			return 0;
		}
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen), so it's becomes 'it'\''s'. String.valueOf makes a null value the word
		// null, quoted as 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Returns 0 when dd succeeds and 2 on every failure path, exceptions included.
	 */
	public int startCreatLoop() {
		int res = 0;
		// With no destLOOP preference set, the target defaults to "/dev/null".
		String filename = settings.getString("destLOOP", "/dev/null");
		String[] cmd = { filename };
		try {
			// the LOOP file must not be in use nor already attached by losetup
			if (!coretask.isProcessRunning(cmd)
					&& (trafficCounterThread == null || !trafficCounterThread
							.isAlive())
					&& !(coretask.runRootCommand(CoreTask.DATA_FILE_PATH
						+ "/tmp/file", CoreTask.busybox + losetup + " | "
						+ CoreTask.busybox + "grep " + shellQuote(filename)))) {
				// An existing file is only logged. dd rewrites it from the start.
				boolean exists = new java.io.File(filename).exists();
				if (exists)
					Log.w(MSG_TAG, "File : " + filename + " already exist !");

				// The fileSize preference counts mebibytes: count is 1024 times the value and bs
				// is 1024, so "512" gives count=524288, a 512 MiB file. Integer.decode also reads
				// "0x" hex and leading-zero octal ("010" is 8). A missing value throws
				// NullPointerException, which the catch reports as failure. Values above 2097151
				// wrap the int product.
				int size = 1024 * Integer.decode(settings.getString(
						"fileSize", null));
				if (coretask
						.runRootCommand(CoreTask.DATA_FILE_PATH
								+ "/tmp/file", CoreTask.busybox + "dd if=/dev/zero of="
								+ shellQuote(filename) + " bs=1024 count=" + size
								+ " 2> " + CoreTask.DATA_FILE_PATH
								+ "/log/Console.err")) {
					Message msg = Message.obtain();
					msg.what = 0;
					msg.obj = getString(R.string.OKCreateLoop);
					msg.arg1 = 1;
					msg.arg2 = InstallerActivity.green;
					Log.d(MSG_TAG, "Create loop succesfully !");
					InstallerActivity.currentInstance.viewUpdateHandler
							.sendMessage(msg);
					SendStats("0","1");
				} else {
					Message msg = Message.obtain();
					msg.what = 0;
					msg.obj = getString(R.string.KOCreateLoop)
							+ "\n"
							+ coretask
									.readLastLineFromFile(CoreTask.DATA_FILE_PATH
											+ "/log/Console.err");
					msg.arg2 = InstallerActivity.red;
					Log.d(MSG_TAG, "ERROR when creating LOOP !");
					InstallerActivity.currentInstance.viewUpdateHandler
							.sendMessage(msg);
					SendStats("1","0");
					res = 2;
				}
			} else {
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = getString(R.string.ELOOPInUse);
				msg.arg2 = InstallerActivity.red;
				Log.d(MSG_TAG, "LOOP file is in use!");
				InstallerActivity.currentInstance.viewUpdateHandler
						.sendMessage(msg);
				SendStats("2","0");
				res = 2;
			}
		} catch (Exception e) {
			Message msg = Message.obtain();
			msg.what = 0;
			msg.obj = getString(R.string.KOCreateLoop) + " : " + e;
			msg.arg2 = InstallerActivity.red;
			Log.d(MSG_TAG, "Error when creating LOOP : " + e);
			InstallerActivity.currentInstance.viewUpdateHandler
					.sendMessage(msg);
			SendStats("3","0");
			res = 2;
		}
		return res;
	}
	
	/**
	 * Return codes: 0 means installed, 1 means the distro path is not mounted, and 2 means any
	 * other failure. Steps run in this order: no debootstrap process is running, the path is
	 * mounted and allows exec and dev, the server resolves, stage 1 (two shells tried), stage 2
	 * inside the chroot, extra tasks, apt-get update, remount.
	 */
	public int DebootStrapAndInstall() {
		int res = 0;
		Message msg = Message.obtain();
		msg.what = 0;
		try {
			String[] cmd = { "debootstrap" };
			if (!coretask.isProcessRunning(cmd)
					&& (trafficCounterThread == null || !trafficCounterThread
							.isAlive())) {
				if (Mounted()) {
					Log.d(MSG_TAG, "Testing noexec and nodev on "
							+ getDistroPath() + " for debootstrap.");
					if (!noexec(getDistroPath()) && !nodev(getDistroPath())) {
						Log.i(MSG_TAG, "Starting debootstrap tests");
						// This marker is the last line of Console.out until debootstrap writes
						// something. The stage 2 check for "Please wait ..." relies on it to
						// detect that nothing ran.
						String cmdDeb = "echo Please wait ... >> "
								+ CoreTask.DATA_FILE_PATH + "/log/Console.out"
								+ " || exit 1";
						Log.d(MSG_TAG, cmdDeb);
						coretask.runRootCommand(CoreTask.DATA_FILE_PATH
								+ "/tmp/file", cmdDeb);
						String server = GetServer(settings.getBoolean(
								"AndroidResolv", false));
						// An empty server string from GetServer is treated as a resolution
						// failure.
						if (server.equals("")){
							String error= "Error : Can't resolve ";
							InstallerActivityUpdateScreenEnable(false);
							if(settings.getString("server", "").equals("")){
								error+="default server";
							}else{
								error+=settings.getString("server", "");
							}
							error+=" !";
							Log.e(MSG_TAG,error);
							msg.obj=error;
							msg.arg2 = InstallerActivity.red; 
							SendStats("21","0");
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							res = 2;
						}else{
							InstallerActivityUpdateScreenEnable(true);
							Log.i(MSG_TAG, "Starting debootstrap stage 1");
							boolean debOk = false;
							String cmdDeb1 = "export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH && cd "
										+ CoreTask.DATA_FILE_PATH + "/bin/ && export DEBOOTSTRAP_DIR="
										+ CoreTask.DATA_FILE_PATH
										+ "/bin && export busybox=\""
										+ CoreTask.busybox
										+ "\" && export EXTRACTOR_OVERRIDE=\"$busybox ar\" && $busybox sh debootstrap --verbose --arch "
										+ shellQuote(settings.getString(
												"architechtureOfCPU", "armel"))
										+ " --foreign "
										+ shellQuote(settings.getString(
												"distributionVersion", null))
										+ " "
										+ getDistroPath()
										+ " "
										+ shellQuote(server)
										+ " >> "
										+ CoreTask.DATA_FILE_PATH
										+ "/log/Console.out"
										+ " 2> "
										+ CoreTask.DATA_FILE_PATH
										+ "/log/Console.err"
										+ " && "
										+ CoreTask.busybox
										+ "cp "
										+ getDistroPath()
										+ "/debootstrap/debootstrap.log"
										+ " "
										+ CoreTask.DATA_FILE_PATH
										+ "/log/debootstrap.log";
							if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH
									+ "/tmp/file", cmdDeb1)) {
								debOk = true;
								Log.i(MSG_TAG,
										"Normal method for phase 1 is ok.");
							} else {
								Log.w(MSG_TAG,
										"Normal method for phase 1 is KO !");
								// The only difference from the first attempt is running
								// debootstrap with /system/bin/sh instead of busybox sh.
								cmdDeb1 = "export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH && cd "
										+ CoreTask.DATA_FILE_PATH
										+ "/bin/ && export DEBOOTSTRAP_DIR="
										+ CoreTask.DATA_FILE_PATH
										+ "/bin && export busybox=\""
										+ CoreTask.busybox
										+ "\" && export EXTRACTOR_OVERRIDE=\"$busybox ar\" && /system/bin/sh debootstrap --verbose --arch "
										+ shellQuote(settings.getString(
												"architechtureOfCPU", "armel"))
										+ " --foreign "
										+ shellQuote(settings.getString(
												"distributionVersion", null))
										+ " "
										+ getDistroPath()
										+ " "
										+ shellQuote(server)
										+ " >> "
										+ CoreTask.DATA_FILE_PATH
										+ "/log/Console.out"
										+ " 2> "
										+ CoreTask.DATA_FILE_PATH
										+ "/log/Console.err"
										+ " && "
										+ CoreTask.busybox
										+ "cp "
										+ getDistroPath()
										+ "/debootstrap/debootstrap.log"
										+ " "
										+ CoreTask.DATA_FILE_PATH
										+ "/log/debootstrap.log";
								if (coretask
										.runRootCommand(
												CoreTask.DATA_FILE_PATH
														+ "/tmp/file",
												cmdDeb1)) {
									Log.i(MSG_TAG,
											"Second method for phase 1 is ok.");
									debOk = true;
								} else
									Log.e(MSG_TAG,
											"Second method for phase 1 is KO !");
							}

							if (debOk) {
								Log.i(MSG_TAG, "Debootstrap stage 1 is ok");
								Log.i(MSG_TAG, "Starting debootstrap stage 2");
								// busybox and DEBOOTSTRAP_DIR are cleared here because stage 1
								// exported host-side paths for them. The chroot prefix is joined
								// to the distro path with no space added, so the prefix must
								// supply its own separator.
								cmdDeb1 = "export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH && export busybox=\"\" && export DEBOOTSTRAP_DIR=\"\" &&"
										+ chroot
										+ getDistroPath()
										+ " /debootstrap/debootstrap --second-stage"
										+ " >> "
										+ CoreTask.DATA_FILE_PATH
										+ "/log/Console.out "
										+ "2>> "
										+ CoreTask.DATA_FILE_PATH
										+ "/log/Console.err";
								Log.d(MSG_TAG, cmdDeb1);
								if (coretask
										.runRootCommand(
												CoreTask.DATA_FILE_PATH
														+ "/tmp/file",
												cmdDeb1)) {
									Log.i(MSG_TAG, "Debootstrap stage 2 is ok");
									SendStats("22","1");
									coretask.runRootCommand(
											CoreTask.DATA_FILE_PATH
													+ "/tmp/file",
											CoreTask.busybox
													+ "cp "
													+ getDistroPath()
													+ "/debootstrap/debootstrap.log "
													+ CoreTask.DATA_FILE_PATH
													+ "/log/debootstrap.log");
									// Failures of OtherTasks and of apt-get update are only
									// logged. The install is still reported as successful.
									if (OtherTasks(getDistroPath())) {
										Log.d(MSG_TAG, "OtherTasks ok.");
									} else
										Log.d(MSG_TAG, "OtherTasks KO.");
									if (coretask
											.runRootCommand(
													CoreTask.DATA_FILE_PATH
															+ "/tmp/file",
													chroot
															+ getDistroPath()
															+ " apt-get update"
															+ " >> "
															+ CoreTask.DATA_FILE_PATH
															+ "/log/Console.out "
															+ "2>> "
															+ CoreTask.DATA_FILE_PATH
															+ "/log/Console.err")) {
										Log.d(MSG_TAG, "Apt Get update ok.");
									} else
										Log.d(MSG_TAG, "Apt Get update KO.");

									InstallerActivityUpdateScreenEnable(false);
									Log.d(MSG_TAG,"ALL Install OK Return 0");
									msg.obj = getString(R.string.OKISNT).replace(
											"linuxchroot",
											settings.getString("linuxchroot",
													"none"));
									msg.arg1 = 1;
									msg.arg2 = InstallerActivity.green;
									InstallerActivity.currentInstance.viewUpdateHandler
											.sendMessage(msg);

									Message msgNot = Message.obtain();
									msgNot.what = 14;
									msgNot.obj = "Installation : ok";
									msgNot.arg1 = 1;
									InstallerActivity.currentInstance.viewUpdateHandler
											.sendMessage(msgNot);
									// Notify that the install is ok with a toast
									displayToastMessage(msg.obj.toString(), 1);
									Umount();
									Mount();
									res = 0;
								} else {
									// stage 2 KO
									Log.e(MSG_TAG,
											"debootstrap stage 2 is KO");
									Log.i(MSG_TAG, cmdDeb1);
									InstallerActivityUpdateScreenEnable(false);
									String errstr = ""
											+ coretask
													.readLastLineFromFile(CoreTask.DATA_FILE_PATH
															+ "/log/Console.out");
									if (errstr.equals("")) {
										errstr = getString(R.string.TryOtherCPU);
										msg.arg2 = InstallerActivity.red;
										SendStats("23","0");
									} else if (errstr.equals("Please wait ...")) {
										errstr = "Error during installation (Check log):\n"
												+ "Can't start : network error ?";
										msg.arg2 = InstallerActivity.red;
										SendStats("24","0");
									} else if (errstr
										.equals("I: Extracting zlib1g...")) {
										errstr = getString(R.string.TryOtherCPU);
										msg.arg2 = InstallerActivity.red;
										msg.arg1=1;
										SendStats("25","0");
									} else if (errstr
										.equals("I: Extracting zlib1g...")) {
										errstr = getString(R.string.TryOtherCPU);
										msg.arg2 = InstallerActivity.red;
										msg.arg1=1;
										SendStats("26","0");
									} else if (errstr
											.equals("I: Base system installed successfully.")) {
										errstr = getString(R.string.OKISNT).replace(
												"linuxchroot",
												settings.getString(
														"linuxchroot", "none"));
										msg.arg2 = InstallerActivity.green;
										msg.arg1=1;
										SendStats("27","1");
									} else {
										errstr = getString(R.string.KOISNT)
												+ "\n" + errstr;
										msg.arg2 = InstallerActivity.red;
										SendStats("28","0");
									}
									// Every stage 2 failure branch ends with arg1 set to 1,
									// whatever the branch set before.
									msg.arg1=1;
									msg.obj = "" + errstr;
									InstallerActivity.currentInstance.viewUpdateHandler
											.sendMessage(msg);
									Log.d(MSG_TAG,"Error chroot installation : " + errstr);
									// A second stat goes out after the branch-specific one on
									// every stage 2 failure.
									SendStats("2W","0");
									res = 2;
								}
							} else {
								// stage 1 KO
								Log.e(MSG_TAG, "debootstrap stage 1 is KO");
								Log.i(MSG_TAG, cmdDeb1);
								InstallerActivityUpdateScreenEnable(false);
								String errstr = ""
										+ coretask
												.readLastLineFromFile(CoreTask.DATA_FILE_PATH
														+ "/log/Console.out");
								// "" + null yields the text "null", so this branch catches
								// readLastLineFromFile returning null, not an empty line.
								if (errstr.equals("null")) {
									errstr = getString(R.string.KODOE) + "\n"
											+ getString(R.string.chkConsole)
											+ "(W:)";
									SendStats("29","1");
								} else if (errstr
										.equals("I: Extracting zlib1g...")) {
									errstr = "Read console log for warnings, and\n"
											+ "restart download or try install button.";
									msg.arg1=1;
									msg.arg2 = InstallerActivity.yellow;
									SendStats("2A","1");
								} else if (errstr
										.equals("I: Base system installed successfully.")) {
									// Stage 1 failed, but the log claims success. The presence of
									// etc/passwd under the distro path decides which message is
									// shown.
									if (coretask.runRootCommand(
											CoreTask.DATA_FILE_PATH
													+ "/tmp/file",
											CoreTask.busybox + "ls "
													+ getDistroPath()
													+ "/etc/passwd")) {
										errstr = "Base system installed successfully.\n"
												+ "Please restart LinuxInstaller GUI";
										msg.arg1=1;
										msg.arg2 = InstallerActivity.green;
										SendStats("2B","1");
									} else {
										errstr = getString(R.string.KODOE);
										msg.arg1=1;
										msg.arg2 = InstallerActivity.green;
										SendStats("2C","0");
									}
								} else {
									errstr = getString(R.string.KODOE) + "\n"
											+ getString(R.string.chkConsole)
											+ "\n" + errstr;
									msg.arg2 = InstallerActivity.red;
									SendStats("2D","0");
								}
								Message msgNot = Message.obtain();
								msgNot.what = 14;
								msgNot.obj = "Extracting : KO";
								msgNot.arg1 = 1;
								InstallerActivity.currentInstance.viewUpdateHandler
										.sendMessage(msgNot);
								Log.i(MSG_TAG, errstr);
								msg.obj = errstr;
								InstallerActivityUpdateScreenEnable(false);
								InstallerActivity.currentInstance.viewUpdateHandler
										.sendMessage(msg);
								res = 2;
							}
						}
					} else {
						// noexec is checked again first, so it wins when the partition has both
						// flags.
						if (noexec(getDistroPath())) {
							String error=getString(R.string.EPartWithNoExec);
							if(settings.getBoolean("tryExecDev", false)){
								error+="\n"+getString(R.string.EPartWithNoExecTicked);
							}else{
								error+="\n"+getString(R.string.EPartWithNoExecTick);
							}
							Log.e(MSG_TAG,error);
							msg.obj=error;
							msg.arg2 = InstallerActivity.red; 
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							res = 2;
						} else if (nodev(getDistroPath())) {
							String error=getString(R.string.EPartWithNoDev);
							if(settings.getBoolean("tryExecDev", false)){
								error+="\n"+getString(R.string.EPartWithNoDevTicked);
							}else{
								error+="\n"+getString(R.string.EPartWithNoDevTick);	
							}
							Log.e(MSG_TAG, error);
							msg.obj=error;
							msg.arg2 = InstallerActivity.red; 
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							res = 2;
						} else {
							String error = "Error : Partition as not detected, please send log throught console !";
							Log.e(MSG_TAG,error);
							msg.obj=error;
							msg.arg2 = InstallerActivity.red;
							SendStats("2V","0");
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							res = 2;
						}
					}
				} else {
					// Not mounted: return 1 without posting any message.
					res = 1;
				}
			} else {
				InstallerActivityUpdateScreenEnable(false);
				Log.d(MSG_TAG,"Debootstrap detected !");
				msg.obj = getString(R.string.ProcessExist);
				msg.arg1 = InstallerActivity.red;
				msg.arg2 = InstallerActivity.red;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				SendStats("2E","0");
				res = 2;
			}
		} catch (Exception e) {
			InstallerActivityUpdateScreenEnable(false);
			msg.obj = "Fatal : " + e;
			Log.d(MSG_TAG, "Error : " + e);
			// e + "" is the exception class name, then ": " and the message, so the first token is
			// the class name. One stat is sent per token, and each token that is not
			// UnknownHostException sends "2G".
			StringTokenizer st = new StringTokenizer(e + "", ":");
			while (st.hasMoreTokens()) {
				String error = st.nextToken();
				if (error.equals("java.net.UnknownHostException")) {
					msg.obj = "Network error : please check your connection.";
					msg.arg2 = InstallerActivity.red;
					SendStats("2F","0");
				} else {
					SendStats("2G","0");
				}

			}
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			res = 2;
		}
		return res;
	}
}
