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

public class LinuxInstallerApplication extends Application {
	
	public static final String MSG_TAG = "LinuxInstaller -> " + LinuxInstallerApplication.class.getSimpleName();
	
	/**
	 * Instance of WebserviceTask
	 */
	public WebserviceTask webserviceTask = null;
	/**
	 * Instance CoreTask
	 */
	public CoreTask coretask = null;
	/**
	 * Instance SharedPreferences
	 */
	public SharedPreferences settings = null;
	
	/**
	 * losetup command
	 */
	public static String losetup = "losetup";
	/**
	 * Chroot Custom command
	 */
	public static String chroot = "";
	
	/**
	 * Checked before starting loop creation or debootstrap.
	 */
	private Thread trafficCounterThread = null;
	
	
	/**
	 * Download an image file in a background thread, then drop its ".tmp" suffix.
	 */
	public void downloadImage(final String downloadFileUrl,final String fileName)
	{
		
		// The download blocks, so it runs on its own thread. Results reach the screen only through
		// viewUpdateHandler, what=8 for progress and what=20 for the outcome.
		final Thread t = new Thread(new Runnable() {
			    public void run() {
					Message msg = Message.obtain();
					msg.what = 8;
					msg.obj = "Downloading image...";
					Log.i(MSG_TAG, msg.obj.toString());
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					if (webserviceTask.downloadImageFile(downloadFileUrl,fileName) )
					{
						Log.i(MSG_TAG,"TRUE:"+fileName);
						File file = new File(fileName);
						// Splitting on the escaped ".tmp" keeps everything before its first
						// occurrence, e.g. "/sdcard/debian.img.tmp" gives "/sdcard/debian.img". A
						// name without ".tmp" is returned whole, so the rename targets the same
						// path.
						String [] tmp = fileName.split("\\.tmp");
						Log.i(MSG_TAG,"File:"+tmp[0]);
		        		file.renameTo(new File(tmp[0]));
		        		msg = Message.obtain();
						msg.what = 20;
						// On success the message carries the name with ".tmp" still attached, and
						// on failure an empty string, so the receiver can tell the two apart by
						// emptiness.
						msg.obj = fileName;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					}else{
						Log.i(MSG_TAG,"FALSE");
						msg = Message.obtain();
						msg.what = 20;
						msg.obj = "";
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					}	
			    }
			  });
			t.start();
		
	}
	public String getVersionName()
	{
	    // The "?" version is returned if the package lookup fails.
	    String version = "?";
	    try {
	        PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
	        version=pi.versionName;
	    } catch (Exception e) {
	       Log.e(MSG_TAG, "Package name not found", e);
	    }
	    return version;
	}
	public int getVersionCode()
	{
		// 0 is returned if the package lookup fails.
		int version = 0;
	    try {
	        PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
	        version=pi.versionCode;
	    } catch (Exception e) {
	       Log.e(MSG_TAG, "Package name not found", e);
	    }
	    return version;
	}
	
	
	/**
	 * Create the LOOP file with dd, unless it is already in use.
	 */
	public int startCreatLoop()
	{
		// Return 0 on success and 2 on any failure.
		int err = 0;
		String filename = settings.getString("destLOOP", "/dev/null");
		int size;
		 Message msg;

        	String [] cmd = {filename};
       		try {
				// Creation goes ahead only when no process matches the file, no counter thread is
				// alive, and the losetup listing piped through grep does not report the file. A
				// true result there is treated as the file being attached to a loop device.
				if (! coretask.isProcessRunning(cmd) && ((trafficCounterThread == null) || (!trafficCounterThread.isAlive() ))
					&& !coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + losetup + " | " + CoreTask.busybox +  "grep \"" + filename + "\""))
				{
					boolean exists = (new File(filename)).exists();
					// An existing file is only logged; dd then overwrites it.
					if (exists)
						Log.w(MSG_TAG, "File : " + filename + " already exist !");
					// fileSize is scaled by 1024 and used as the dd count with bs=1024, so "2048"
					// gives count=2097152, which is 2 GiB. It must stay below 2097152 for the
					// product to fit in an int. A missing setting makes Integer.decode throw,
					// which lands in the catch below with stat "3".
					size = Integer.decode(settings.getString("fileSize", null)).intValue() * 1024;
					// dd errors go to Console.err so the failure message can quote its last line.
					if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "dd if=/dev/zero of=" + filename + " bs=1024 count=" + size + " 2> " + CoreTask.DATA_FILE_PATH +"/log/Console.err"))
					{
						msg = Message.obtain();
			            msg.what = 0;
			            msg.obj = getString(R.string.OKCreateLoop);
			            msg.arg1 = 1;
			            msg.arg2 = InstallerActivity.green;
			            Log.d(MSG_TAG, "Create loop succesfully !");
			            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			            SendStats("0", "1");
			            
						

					}else
					{
			            msg = Message.obtain();
			            msg.what = 0;
			            msg.obj = getString(R.string.KOCreateLoop) + "\n" + coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH +"/log/Console.err");
			            msg.arg2 = InstallerActivity.red;
			            Log.d(MSG_TAG, "ERROR when creating LOOP !");
			            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			            err = 2;
			            SendStats("1", "0");
					}
				}else
				{
		            msg = Message.obtain();
		            msg.what = 0;
		            msg.obj = getString(R.string.ELOOPInUse);
		            msg.arg2 = InstallerActivity.red;
		            Log.d(MSG_TAG, "LOOP file is in use!");
		            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
		            err = 2;
		            SendStats("2", "0");
				}
       		} catch (Exception e) {
                msg = Message.obtain();
                msg.what = 0;
                msg.obj = getString(R.string.KOCreateLoop) + " : " + e;
                msg.arg2 = InstallerActivity.red;
                Log.d(MSG_TAG, "Error when creating LOOP : " + e);
                InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                err = 2;
                SendStats("3", "0");
            }
		return err;
	}
	
	/**
	 * launch debootstrap and install Linux Distribution.
	 */
	public int DebootStrapAndInstall(){
		// One Message is shared by every branch and sent at most once per path. All messages built
		// here use what=0.
		Message msg = Message.obtain();
		msg.what = 0;
		int err = 0;
		try {
			String [] debproc = {"debootstrap"};
		// Installation is refused while a debootstrap process exists or the counter thread is
		// alive.
		if (!coretask.isProcessRunning(debproc) && ((trafficCounterThread == null) || (!trafficCounterThread.isAlive() ))){
			if (Mounted())
			{
				Log.d(MSG_TAG, "Testing noexec and nodev on " + getDistroPath() + " for debootstrap.");
				// Both flags must be off, because debootstrap runs binaries from the target and
				// creates device nodes in it.
				if (! noexec(getDistroPath()) && ! nodev(getDistroPath())){
					Log.i(MSG_TAG, "Starting debootstrap tests");
					String cmdDeb;
					
					// This line is written before debootstrap runs. If it is still the last line
					// of Console.out after stage 2 fails, nothing else ran and the failure is
					// reported as a network error.
					cmdDeb = "echo Please wait ... >> "+ CoreTask.DATA_FILE_PATH +"/log/Console.out || exit 1";
					Log.d(MSG_TAG, cmdDeb);
					coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", cmdDeb);
					
					// Android resolution ?
					
					String server = GetServer(settings.getBoolean("AndroidResolv", false));
				    // An empty server means that name resolution failed, so nothing is started.
				    if (server.equals("")){
				    	String error;
				    	error = "Error : Can't resolve ";
    					InstallerActivityUpdateScreenEnable(false);
    					
						if (settings.getString("server", "").equals(""))
						{
							error += "default server";
						}else{
							error += settings.getString("server", "");
						}
						error += " !";
				    	Log.e(MSG_TAG, error);
    					msg.obj = error;
						msg.arg2 = InstallerActivity.red;
						SendStats("21", "0");
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						err = 2;
				    }else{
				    
				    	
					InstallerActivityUpdateScreenEnable(true);
	
					Log.i(MSG_TAG, "Starting debootstrap stage 1");
					
					boolean debOk = false;
					 // (Stage 1)
					 
					 	cmdDeb = "export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH"
					 		+" && cd "+ CoreTask.DATA_FILE_PATH+"/bin/"
							+ " && export DEBOOTSTRAP_DIR=" + CoreTask.DATA_FILE_PATH + "/bin"
							+ " && export busybox=\"" + CoreTask.busybox + "\""
							+ " && export EXTRACTOR_OVERRIDE=\"$busybox ar\""
							+ " && $busybox sh debootstrap --verbose --arch "
							+ settings.getString("architechtureOfCPU", "armel") + " --foreign " + settings.getString("distributionVersion", null) + " "
							+ getDistroPath()
							+ " "
							+ server
							+ " >> "+ CoreTask.DATA_FILE_PATH + "/log/Console.out 2> "+ CoreTask.DATA_FILE_PATH + "/log/Console.err && "
							+ CoreTask.busybox + "cp " + getDistroPath() + "/debootstrap/debootstrap.log "+ CoreTask.DATA_FILE_PATH + "/log/debootstrap.log" 
							;
					
					if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH+ "/tmp/file", cmdDeb))
					{
						debOk = true;
						Log.i(MSG_TAG,"Normal method for phase 1 is ok.");
					}
					else
					{
						Log.w(MSG_TAG,"Normal method for phase 1 is KO !");
						// This is the same stage 1 command, but interpreted by /system/bin/sh
						// instead of busybox sh.
						cmdDeb = "export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH"
							+" && cd "+ CoreTask.DATA_FILE_PATH+"/bin/"
							+ " && export DEBOOTSTRAP_DIR=" + CoreTask.DATA_FILE_PATH + "/bin"
							+ " && export busybox=\"" + CoreTask.busybox + "\""
							+ " && export EXTRACTOR_OVERRIDE=\"$busybox ar\""
							+ " && /system/bin/sh debootstrap --verbose --arch "
							+ settings.getString("architechtureOfCPU", "armel") + " --foreign " + settings.getString("distributionVersion", null) + " "
							+ getDistroPath()
							+ " "
							+ server										
							+ " >> "+ CoreTask.DATA_FILE_PATH + "/log/Console.out 2> "+ CoreTask.DATA_FILE_PATH + "/log/Console.err && "
							+ CoreTask.busybox + "cp " + getDistroPath() + "/debootstrap/debootstrap.log "+ CoreTask.DATA_FILE_PATH + "/log/debootstrap.log" 
							;
						if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", cmdDeb ))
						{
							Log.i(MSG_TAG,"Second method for phase 1 is ok.");
							debOk = true;
						}
						else
							Log.e(MSG_TAG,"Second method for phase 1 is KO !");
					}
					if (debOk)
					{	
						Log.i(MSG_TAG, "Debootstrap stage 1 is ok");
						Log.i(MSG_TAG, "Starting debootstrap stage 2");
						
						
						
						// busybox and DEBOOTSTRAP_DIR are cleared so the second stage inside the
						// target does not inherit the host paths set for stage 1. stderr is
						// appended here, keeping the stage 1 errors in Console.err.
						cmdDeb = "export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH"
							    + " && export busybox=\"\""
							    + " && export DEBOOTSTRAP_DIR=\"\""
							    + " &&" + chroot + getDistroPath() + " /debootstrap/debootstrap --second-stage >> "+ CoreTask.DATA_FILE_PATH +"/log/Console.out 2>> "+ CoreTask.DATA_FILE_PATH +"/log/Console.err";
						
						// (Stage 2)
						
						Log.d(MSG_TAG, cmdDeb);
						
						if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", cmdDeb))
						{
							Log.i(MSG_TAG, "Debootstrap stage 2 is ok");
							SendStats("22", "1");
							// Copy debootstrap log
							coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "cp " + getDistroPath() + "/debootstrap/debootstrap.log "+ CoreTask.DATA_FILE_PATH + "/log/debootstrap.log");
							
							// OtherTasks
							
							if (OtherTasks(getDistroPath()))
								Log.d(MSG_TAG, "OtherTasks ok.");
							else
								Log.d(MSG_TAG, "OtherTasks KO.");
							
							// Apt-get update

							if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " apt-get update >> "+ CoreTask.DATA_FILE_PATH +"/log/Console.out 2>> "+ CoreTask.DATA_FILE_PATH +"/log/Console.err"))
								Log.d(MSG_TAG, "Apt Get update ok.");
							else
								Log.d(MSG_TAG, "Apt Get update KO.");
							
							// Finish
							
							InstallerActivityUpdateScreenEnable(false);
							Log.d(MSG_TAG, "ALL Install OK Return 0");
							msg.obj = getString(R.string.OKISNT).replace("linuxchroot", settings.getString("linuxchroot", "none"));
							msg.arg1 = 1;
							msg.arg2 = InstallerActivity.green;

							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							
							Message msgNot = Message.obtain();
							msgNot.what = 14;
							msgNot.obj = "Installation : ok";
							msgNot.arg1 = 1;
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msgNot);
							displayToastMessage(msg.obj.toString(), 1);
							// This marker file is written only after stage 2 has succeeded, and
							// before the remount.
							coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "mkdir -p \""+getDistroPath()+"/etc/Bravarix/\";"+CoreTask.busybox+"touch \""+getDistroPath()+"/etc/Bravarix/installed\"");
							Umount();
							Mount();
						}else{
							Log.e(MSG_TAG, "debootstrap stage 2 is KO");
							Log.i(MSG_TAG,cmdDeb);
							InstallerActivityUpdateScreenEnable(false);
							
						
							// Prefixing "" turns a null result into the text "null", so the
							// comparisons below always work on a non-null string.
							String errstr = "" + coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.out");
							if (errstr.equals(""))
							{
								errstr = getString(R.string.TryOtherCPU);
								msg.arg2 = InstallerActivity.red;
								SendStats("23", "0");
							}else if (errstr.equals("Please wait ...")) {
								errstr = "Error during installation (Check log):\nCan't start : network error ?";
								msg.arg2 = InstallerActivity.red;
								SendStats("24", "0");
							}else if (errstr.equals("I: Extracting zlib1g..."))
							{
								errstr = getString(R.string.TryOtherCPU);
								msg.arg2 = InstallerActivity.red;
								msg.arg1 = 1;
								
								SendStats("25", "0");
							}else if (errstr.equals("I: Extracting zlib1g..."))
							{
								errstr = getString(R.string.TryOtherCPU);
								msg.arg2 = InstallerActivity.red;
								msg.arg1 = 1;
								SendStats("26", "0");
							}else if (errstr.equals("I: Base system installed successfully."))
							{
	
								errstr = getString(R.string.OKISNT).replace("linuxchroot", settings.getString("linuxchroot", "none"));
								msg.arg2 = InstallerActivity.green;
								msg.arg1 = 1;
								SendStats("27", "1");
							}else{
								errstr = getString(R.string.KOISNT) + "\n" + errstr;
								msg.arg2 = InstallerActivity.red;
								SendStats("28", "0");
							}
							msg.arg1 = 1;
							msg.obj = "" + errstr;
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							err = 2;
							
								Log.d(MSG_TAG, "Error chroot installation : " + errstr);
							
							SendStats("2W", "0");
	
						}
					}else{
						Log.e(MSG_TAG, "debootstrap stage 1 is KO");
						Log.i(MSG_TAG,cmdDeb);
						InstallerActivityUpdateScreenEnable(false);
						
					
						String errstr = "" + coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.out");
						if (errstr.equals("null")){
							errstr = getString(R.string.KODOE) + "\n" + getString(R.string.chkConsole) + "(W:)";
							SendStats("29", "1");
						}else if (errstr.equals("I: Extracting zlib1g..."))
						{
							errstr = "Read console log for warnings, and\nrestart download or try install button.";
							msg.arg1 = 1;
							msg.arg2 = InstallerActivity.yellow;
							SendStats("2A", "1");
						}else if (errstr.equals("I: Base system installed successfully."))
						{
							
							// The existence of /etc/passwd is taken as the sign that the base
							// system was really unpacked.
							if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+ "ls " + getDistroPath()+"/etc/passwd" ))
							{
								errstr = "Base system installed successfully.\nPlease restart LinuxInstaller GUI";
								msg.arg1 = 1;
								msg.arg2 = InstallerActivity.green;
								SendStats("2B", "1");
							}else{
								errstr = getString(R.string.KODOE);
								msg.arg1 = 1;
								msg.arg2 = InstallerActivity.green;
								SendStats("2C", "0");
							}
						}else{
							errstr = getString(R.string.KODOE) + "\n" + getString(R.string.chkConsole) + "\n" + errstr;
							msg.arg2 = InstallerActivity.red;
							SendStats("2D", "0");
						}
						Message msgNot = Message.obtain();
						msgNot.what = 14;
						msgNot.obj = "Extracting : KO";
						msgNot.arg1 = 1;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msgNot);
						Log.i(MSG_TAG, errstr);
						msg.obj = errstr;
						InstallerActivityUpdateScreenEnable(false);
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						err = 2;
					}
				    }
				}else{
					// The flags are tested again to pick the message. If neither reports true now,
					// the generic partition error is shown.
					if (noexec(getDistroPath()))
					{
						String error = getString(R.string.EPartWithNoExec);
						if (settings.getBoolean("tryExecDev",false))
						{
							error += "\n" + getString(R.string.EPartWithNoExecTicked);
						}
						else
						{
							error += "\n" + getString(R.string.EPartWithNoExecTick);
						}
						Log.e(MSG_TAG, error);
						msg.obj = error;
						msg.arg2 = InstallerActivity.red;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						err = 2;
					}else if (nodev(getDistroPath()))
					{
						String error = getString(R.string.EPartWithNoDev);
						if (settings.getBoolean("tryExecDev",false))
						{
							error += "\n" + getString(R.string.EPartWithNoDevTicked);
						}
						else
						{
							error += "\n" + getString(R.string.EPartWithNoDevTick);
						}
						Log.e(MSG_TAG, error);
						msg.obj = error;
						msg.arg2 = InstallerActivity.red;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						err = 2;
					}else
					{
						String error = "Error : Partition as not detected, please send log throught console !";
						Log.e(MSG_TAG, error);
						msg.obj = error;
						msg.arg2 = InstallerActivity.red;
						SendStats("2V", "0");
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						err = 2;
					}
				}
			}
			else
			{
				// Return 1 when the partition is not mounted. No message is sent on this path,
				// unlike the failure code 2.
				err = 1;
			}
		}else{
			InstallerActivityUpdateScreenEnable(false);
            Log.d(MSG_TAG, "Debootstrap detected !");
            msg.obj = getString(R.string.ProcessExist);
            msg.arg1 = InstallerActivity.red;
            msg.arg2 = InstallerActivity.red;
            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
            err=2;
            SendStats("2E", "0");
		}
		} catch (Exception e) {
			InstallerActivityUpdateScreenEnable(false);
            msg.obj = "Fatal : " + e;
            Log.d(MSG_TAG, "Error : " + e);
            // The text of e has the form "class: detail", so the first token is the exception
            // class name. SendStats runs once per token, e.g. "java.net.UnknownHostException:
            // host" sends "2F" and then "2G".
            StringTokenizer st= new StringTokenizer(e + "",":");
            while (st.hasMoreTokens())
            {
            	if (st.nextToken().equals("java.net.UnknownHostException"))
            	{
            		msg.obj = "Network error : please check your connection.";
                    msg.arg2 = InstallerActivity.red;
                    SendStats("2F", "0");
            	}else{
            		SendStats("2G", "0");
            	}
            }
            
            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
            err = 2;
		}
		return err;
	}

	
}
