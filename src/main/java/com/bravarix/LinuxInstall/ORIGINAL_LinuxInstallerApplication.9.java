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

public class ORIGINAL_LinuxInstallerApplication extends Application {

	public static final String MSG_TAG = "LinuxInstaller -> "
		+ ORIGINAL_LinuxInstallerApplication.class.getSimpleName();
	public static String chroot = "";
	public static String aptgetinstallcmdcommon = "export LANG=C; "
		+ "export DEBIAN_FRONTEND=noninteractive; "
		  + "apt-get --yes --force-yes --fix-missing --allow-unauthenticated --reinstall";

	public static boolean Paid = false;
	
	public SharedPreferences settings = null;
	public CoreTask coretask = null;

	public static boolean hasStorage(boolean requireWriteAccess) {
        boolean retval = true;
        String state = Environment.getExternalStorageState();
        Log.v(MSG_TAG, "storage state is " + state);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (requireWriteAccess) {
                boolean writable = checkFsWritable();
                Log.v(MSG_TAG, "storage writable is " + writable);
                retval = writable;
            }
        } else if (!requireWriteAccess
                && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            retval = true;
        } else {
            retval = false;
        }

        return retval;
    }
	
	private static boolean checkFsWritable() {
        // Create a temporary file to see whether a volume is really writeable.
        String directoryName = Environment.getExternalStorageDirectory()
                .toString()
                + "/DCIM";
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

	String embeddedBusybox(){
		return settings.getBoolean("embeddedBusybox", true) ? CoreTask.DATA_FILE_PATH + "/bin/busybox " : "";
	}
	
	public boolean DefaultServiceState(CharSequence s) { 
		return (s.equals("rc.local") || s.equals("hostname.sh"));
	}
	
	void installBootLinuxScript() {
		// Find files in "/" starting with "init.", then cat them, find all files named *.sh and check their access
	    ArrayList<String> NotInitFiles = new ArrayList<String>();

	    File root = new File("/");
	    CharSequence rootlist[] = root.list();
		
	    for (int i = (rootlist.length-1); i !=0; --i) { 
	    	if(rootlist[i].toString().startsWith("init.")) {
		    	Log.d(MSG_TAG, "File init:" + rootlist[i].toString());
		    	try { 
		    		String tmp = coretask.runCommandByShell( 
		    			  "cat \"/" + rootlist[i].toString() + "\""
			    	    + " | grep service"
			    	    + " | grep \"\\.sh\""
			    	    + " | awk '{print $NF}'"
			        );
		    		
		    		if (!tmp.equals("")) {
			    		StringTokenizer st = new StringTokenizer(tmp,"\n");
			    		
			            while (st.hasMoreTokens()) {
			    			tmp = st.nextToken();

			    			if (new File(tmp).exists() ) {
						    	Log.d(MSG_TAG, tmp + " exite");
			    			} else {
						    	NotInitFiles.add(tmp);
						    	Log.d(MSG_TAG, tmp + " n'existe exite pas");
			    			}
			            }
		    		}	    	
		    	} catch(Exception e) { 
		    		Log.d(MSG_TAG, "installBootLinuxScript - Error:" + e); 
	    		}
	    	}
	    }
		
	    if (NotInitFiles.size() == 0) {
	    	Log.e(MSG_TAG, "No files in init can be used !");
	    } else {
	    	for(int i=0; i<NotInitFiles.size(); i++) {
	    		try { 
	    			String file = NotInitFiles.get(i);
			    	Log.d(MSG_TAG, "Testing " + file.toString()); 

					try {
						new File(file).createNewFile();
			    	} catch (IOException e) { 
				    	Log.i(MSG_TAG, "Catching: " + e);
				    	
				    	StringTokenizer st = new StringTokenizer(e.toString(), ":");
				    	
				    	while (st.hasMoreTokens()) {
				    		String token = st.nextToken();
				    		
				    		if (token.equals(" Read-only file system")) {
				    			if (settings.getBoolean("tryRWSytem", false)) {
					    	    	Log.i(MSG_TAG, "No R/W Path found ! Try to mount system as R/W !");
									if (remountPartWithOption(getPathMountPoint(file), "rw")) {
										try {
											boolean writeOK = new File(file).createNewFile();
											Log.i(MSG_TAG, file + " " + writeOK);
										} catch (IOException e2) {
											Log.e(MSG_TAG, "Can't wirte " + file +": " + e2);
										}
									}
								} else {
					    	    	Log.i(MSG_TAG, "tryRWSytem is disabled");
				    			}
				        	}
			            }
			    	}
			    	
			    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "touch " + file)) {
				    	FileWriter output = new FileWriter(CoreTask.DATA_FILE_PATH + "/tmp/boot");
					    BufferedWriter out = new BufferedWriter(output);
				    	out.write("#!"+CoreTask.shell+"\n");
				    	out.write("cat " + CoreTask.DATA_FILE_PATH + "/shared_prefs/com.bravarix.LinuxInstall_preferences.xml | grep StartOnBoot | grep true\n");
				    	out.write("OK=$?\n");
				    	out.write("if " + CoreTask.busybox + "[ $OK -eq 0 ]\n");
				    	out.write("then\n");
				    	out.write("\t" + settings.getString("linuxchroot", "none")+"\n");
				    	out.write("fi\n");
				    	out.flush();
				    	out.close();
				    	String cmd = "sync && cp " + CoreTask.DATA_FILE_PATH+"/tmp/boot " + file;
				    	coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", cmd);
				    	coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "chmod 755 " + file + " && sync");
						return;
			    	}
	    		} catch(IOException e) { 
	    			Log.d(MSG_TAG, "installBootLinuxScript - Error:" + e); 
	    		}
	    	}
	    }
	}
	
	public void WakeLockBTN(boolean action) { // Keep Android awake
		if (settings.getBoolean("Lockable", true)) {
	    	Log.d(MSG_TAG, "WakeLock is enabled.");
	    	PowerManager mgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
	    	final PowerManager.WakeLock wl = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"LinuxInstallerApplication");
	    	if (action) {
		   	   	if(wl == null || !wl.isHeld()) {
		    		wl.acquire();
		    	}
	    	} else {
	    	   	if(wl != null && wl.isHeld()) {
	    	   		wl.release();
	    	   	}
	    	}
		} else {
	    	Log.d(MSG_TAG, "WakeLock is disabled.");
		}
	}	
	
	public boolean StartLinux() {
    	Log.d(MSG_TAG,"Enter StartLinux.");
    	boolean retval = true;
    	if (!Mounted()) {
    		if (Mount()) {
    			devOn();
    			
    			if(Paid) {
    				StartSelectedServices();
    			}
    		} else {
    			retval=false;
    		}
    	} else {
			StartSelectedServices();
    	}
   	return retval;
    }

	public boolean StopLinux() {
    	Log.d(MSG_TAG, "Enter stopLinux.");
		return Umount();
    }

	public void LineFeedInLogs() {
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out");
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo >> " + CoreTask.DATA_FILE_PATH + "/log/Console.err");
	}

    public boolean installssh() {
		LineFeedInLogs();
    	boolean result;

    	try { Thread.sleep(1000); }
	    catch (InterruptedException e) {
	    	Log.e(MSG_TAG, "Cannot sleep !");
	    	e.printStackTrace();
	    }
    	
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() +" /bin/sh -c \"" + aptgetinstallcmdcommon + " install ssh" + " && /etc/init.d/ssh stop\" >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err")) {
	    	Log.d(MSG_TAG, "Install SSH ok.");
	    	result=true;
		} else {
	    	Log.d(MSG_TAG, "Install SSH KO." );
	    	result=false;
	    }
    	
    	return result;
    }

    public boolean installafp() {
		LineFeedInLogs();
    	boolean result = false;
		
    	try { Thread.sleep(1000); }
	    catch (InterruptedException e) {
	    	Log.e(MSG_TAG, "Cannot sleep !");
	    	e.printStackTrace();
	    }
    	
    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + aptgetinstallcmdcommon + " build-dep netatalk >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err")) {

    	try { Thread.sleep(1000); }
	    catch (InterruptedException e) {
	    	Log.e(MSG_TAG, "Cannot sleep !");
	    	e.printStackTrace();
	    }
    		if (coretask.runRootCommand(
    			  CoreTask.DATA_FILE_PATH + "/tmp/file"
		    	, chroot +  getDistroPath() + 
		    	  " /bin/sh -c \"cd /tmp ; apt-get source netatalk ;" + 
		    	  " cd netatalk-* ;" +
		    	  " DEB_BUILD_OPTIONS=ssl debuild && dpkg -i ../netatalk*.deb &&" +
		    	  " echo \"netatalk hold\" | sudo dpkg --set-selections\" >> " +
		    	  CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
    	    	Log.d(MSG_TAG, "Install AFP ok.");
    	    	result=true;
    		} else {
		    	Log.d(MSG_TAG, "Build-Dep AFP KO.");
    		}
		} else {
	    	Log.d(MSG_TAG, "Install AFP KO.");
	    }

    	return result;
    }

    public boolean installsmb() {
    	boolean result;
		LineFeedInLogs();
		
    	try { Thread.sleep(1000); }
	    catch (InterruptedException e) {
	    	Log.e(MSG_TAG, "Cannot sleep !");
	    	e.printStackTrace();
	    }
    	
        if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + aptgetinstallcmdcommon + " install samba >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err")) {
	    	Log.d(MSG_TAG, "Install SMB ok.");
	    	result=true;
		} else {
	    	Log.d(MSG_TAG, "Install SMB KO.");
	    	result=false;
	    }

        return result;
    }

    public boolean aptupdate() {
		LineFeedInLogs();

		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot +  getDistroPath() + " dpkg --configure -a >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err"); // Finish all pending dpkg setups

    	boolean result;
    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " apt-get update >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err")) {
	    	Log.d(MSG_TAG, "Apt Get update ok.");
	    	result=true;
		} else {
	    	Log.d(MSG_TAG, "Apt Get update KO.");
	    	result=false;
		}

    	return result;
    }
    
    public boolean aptupgrade(){
		LineFeedInLogs();
    	boolean result;
        if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " apt-get dist-upgrade -y >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err")) {
	    	Log.d(MSG_TAG, "Apt Get upgrade ok.");
	    	result=true;
		} else {
	    	Log.d(MSG_TAG, "Apt Get upgrade KO.");
	    	result=false;
	    }

    	return result;
    }
	
    /* Quotes a value for the inner "/bin/sh -c" shell and escapes it for the surrounding double quotes. */
    private static String quoteForInnerShell(String s) {
    	String single = "'" + s.replace("'", "'\\''") + "'";
    	return single.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    public boolean changeRootPassword(String pwd) {
		LineFeedInLogs();
    	boolean result;
    	String quotedPwd = quoteForInnerShell(pwd);
    	String rootcmd = "/bin/sh -c \" { echo "+quotedPwd+"; echo "+quotedPwd+"; } | passwd\" >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err";
        if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " " + rootcmd)) {
	    	Log.d(MSG_TAG, "Password update ok.");
	    	result=true;
		} else {
	    	Log.d(MSG_TAG, "Password update KO.");
	    	result=false;
	    }

    	return result;
    }

    public boolean installvnc() {
		LineFeedInLogs();
		boolean result =false;
    	// Install VNC and the Window Manager package
    	String rootcmd = aptgetinstallcmdcommon + " install tightvncserver xterm xutils " + settings.getString("WindowManager", getString(R.string.DefaultWM));

    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " " + rootcmd + "> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
	    	Log.d(MSG_TAG, "Install VNC ok.");
	    	result=true;
		} else {
		    Log.d(MSG_TAG, "Install VN KO.");
		    result=false;
		}

		return result;
    }
    
    public boolean installWEB() {
		LineFeedInLogs();    	
		boolean result =false;
    	String rootcmd = aptgetinstallcmdcommon + " install " + settings.getString("WebServer", "");

    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " " + rootcmd + "> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
	    	Log.d(MSG_TAG, "Install WEB ok.");
	    	result=true;
		} else {
		    Log.d(MSG_TAG, "Install WEB KO.");
		    result=false;
		}

		return result;
    }

    public boolean installSQL() {
		LineFeedInLogs();
		boolean result =false;
    	String rootcmd = aptgetinstallcmdcommon + " install mysql-server";

    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " " + rootcmd + " >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err")) {
	    	Log.d(MSG_TAG, "Install SQL ok.");
	    	result=true;
		} else {
		    Log.d(MSG_TAG, "Install SQL KO.");
		    result=false;
		}

		return result;
    }

    public boolean changeVNCPassword( String pwd) {
    	// FIXME: don't hardcode HOME path.
    	String rootcmd = "/bin/sh -c \" echo " + quoteForInnerShell(pwd) + " | vncpasswd -f > /root/.vnc/passwd ; sync; chmod 600 /root/.vnc/passwd\"";

    	boolean result=false;
		LineFeedInLogs();

    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " " + rootcmd)) {
	    	Log.d(MSG_TAG, "VNC Password update ok.");
	    	result=true;
		} else {
	    	Log.d(MSG_TAG, "VNC Password update KO.");
	    	result=false;
	    }

    	return result;
    }
    
	public void KillAllServices() {
	
		if(
			coretask.runRootCommand(
    				CoreTask.DATA_FILE_PATH + "/tmp/file",   
    				"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | "+ CoreTask.busybox + "grep 0.0.0.0:22"
    			)
    	) {    		
    		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " /etc/init.d/ssh stop");
    	}
	
		if(
				coretask.runRootCommand(
	    				CoreTask.DATA_FILE_PATH + "/tmp/file",   
	    				"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | "+ CoreTask.busybox + "grep 0.0.0.0:5900"
	    			)
	    	) {
			
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " vncserver -kill :0" );
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " /etc/init.d/dbus stop");
			
			// If VNC is still present
			if( coretask.runRootCommand(
    				CoreTask.DATA_FILE_PATH + "/tmp/file",   
    				"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | "+ CoreTask.busybox + "grep 0.0.0.0:5900"
    			)) {
    			devOn();
				String cmd = "/bin/sh -c \"kill \\`netstat -apn | " + CoreTask.busybox + "grep 5900 | " + CoreTask.busybox + "awk '{print \\$NF}' | " + CoreTask.busybox + "cut -d/ -f1\\`\"";
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + cmd);
			}
		}
	
		if(
				coretask.runRootCommand(
	    				CoreTask.DATA_FILE_PATH + "/tmp/file",   
	    				"netstat -apn | " + CoreTask.busybox + "grep udp | " + CoreTask.busybox + "grep 0.0.0.0:137"
	    			)
	    	) {
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " /etc/init.d/samba stop");
		}
		
		if( coretask.runRootCommand(
    				CoreTask.DATA_FILE_PATH + "/tmp/file",   
    				"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | "+ CoreTask.busybox + "grep 0.0.0.0:548"
    			)
		) {
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " /etc/init.d/netatalk stop");
		}
		
		if( coretask.runRootCommand(
				CoreTask.DATA_FILE_PATH + "/tmp/file",   
				"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | "+ CoreTask.busybox + "grep 0.0.0.0:80"
			)
	) {
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " /etc/init.d/"+ settings.getString("WebServer", "BravarixErrorNull") + " stop");
		}
		
		if( coretask.runRootCommand(
				CoreTask.DATA_FILE_PATH + "/tmp/file",   
				"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | "+ CoreTask.busybox + "grep 0.0.0.0:3306"
			)
	) {
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " /etc/init.d/mysql stop");
		}
	}

    /* Two functions to start/stop web server and database server */
	
	public boolean doWEB() {
		boolean retval = false;
		String cmd = "stop";

		if(
				!coretask.runRootCommand(
    				CoreTask.DATA_FILE_PATH + "/tmp/file",   
    				"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | "+ CoreTask.busybox + "grep 0.0.0.0:80"
    			)
    	) {
			if(!devOn()) {
				return retval;
			}
			cmd = "start";
		}
			
		retval = coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " /etc/init.d/"+ settings.getString("WebServer", "BravarixErrorNull") + " "+cmd);

		return retval;
	}

	public boolean doSQL() {
		boolean retval = false;
		String cmd = "stop";

		if(
			!coretask.runRootCommand(
				CoreTask.DATA_FILE_PATH + "/tmp/file",   
				"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | "+ CoreTask.busybox + "grep 0.0.0.0:3306"
			)
		) {
			if(!devOn()) {
				return retval;
			}
			cmd = "start";
		}
			
		retval = coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " /etc/init.d/mysql "+cmd);

		return retval;
	}

}
