package com.bravarix.LinuxInstall;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.util.Log;
import com.bravarix.LinuxInstall.system.CoreTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Locale;

public class LinuxInstallerApplication extends Application {

	public final static String MSG_TAG = "LinuxInstaller -> " + LinuxInstallerApplication.class.getSimpleName();

	public SharedPreferences settings = null;
	public static String losetup = "losetup";
	
	public CoreTask coretask = null;
	
	

	/***
	 * This method is used to find the system block device for a specified mount point.
	 * @param mnt The path of the mount point.
	 * @return The system device that maps to the specified mount point. May be the empty string if the mount point is not found in the mounts file.
	 */
	String findPathDevice(String mnt) {
		//Get the devices and their mount points.
		String sysDev = "";

		try {
			String line;

			// Each line is split on single spaces, with the device in field 0. A line must pass
			// the substring test and also have a field exactly equal to mnt. The break only leaves
			// the field loop, so the last matching line wins. For example, "/dev/block/loop0
			// /data/linux ext2 rw 0 0" gives "/dev/block/loop0". An IOException or no match yields
			// "".
			FileInputStream fis = new FileInputStream(coretask.MountsFileList());

			BufferedReader in = new BufferedReader(new InputStreamReader(fis));

			while ((line = in.readLine()) != null) {
				if(line.contains(mnt)) {

					//Split each line unto a device and mount point.
					String[] elements = line.split(" ");

					Log.i(MSG_TAG, "findPathDevice: " + elements[0]);

					//Check if any element matches the given path.
					for(int i = 0; i != elements.length; ++i) {
						if(elements[i].equals(mnt)) {
							//Get the system device path.
							sysDev = elements[0];
							break;
						}
					}

				}
			}
			in.close();

		} catch (IOException ex) {
			Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:" + ex);
		}

		//Return the device path.
		return sysDev;
	}
	
	
	
	
	private boolean Createlinuxchroot (String wok) {
		Log.d(MSG_TAG, "Enter Createlinuxchroot");
		final File f = new File(wok); 
		
			final StatFs stat = new StatFs(f.getPath());
			final long availableBlocks = stat.getAvailableBlocks();     
		    
		    Log.d(MSG_TAG, "availableBlocks:"+availableBlocks);
		    // With no free blocks the method returns false before touching any file. The true
		    // result below depends only on this check, not on the two commands.
		    if(availableBlocks == 0) {
		    	
		    	Log.e(MSG_TAG, "No Free Blocks !");

		    	return false;
		    	
		    }
		    
		    coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "chmod 755 "+shellQuote(wok+"/"+settings.getString("linuxchroot", null)));
 		    coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "cat "+CoreTask.DATA_FILE_PATH+"/tmp/linuxchroot > "+shellQuote(wok+"/"+settings.getString("linuxchroot", null)));

		    return true;
		
	}
		
	/**
	 * Gets the mounted directories to bind into the chroot.
	 * 
	 * @return A string with all directories
	 */
	public String getDirsToBind() {
		Log.d(MSG_TAG, "getDirsToBind()");

		String DirsToBind = "";
		try {
			String line;
			String[] tokens;

			FileInputStream fis = new FileInputStream(coretask.MountsFileList());
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));

			while ((line = in.readLine()) != null) {
				//Split each line unto the tokens
				tokens = line.split(" ");
				
				//Exclude the root dir and Android's system folder(s).
				if (!tokens[1].equals("/") && 
					!tokens[1].startsWith("/dev") &&
					!tokens[1].startsWith("/sys/") &&
					!tokens[1].equals("/sys") &&
					!tokens[1].startsWith("/proc") &&
					!tokens[1].startsWith(getDistroPath())) {
					// Each entry gets a leading space, so the result looks like " /sdcard /data".
					// Any read error returns "" rather than a partial list.
					DirsToBind += " " + tokens[1].trim();
					Log.i(MSG_TAG, "Adding bind dir : " + tokens[1].trim());				
				} 
			}

			in.close();				
		} 
		catch (FileNotFoundException ex) { 
			Log.e(MSG_TAG, "getDirsToBind():" + ex);
			return "";
		}
		catch (IOException ex) { 
			Log.e(MSG_TAG, "getDirsToBind():" + ex);
			return "";
		}
		Log.d(MSG_TAG, "getDirsToBind(): Normal return");
		return DirsToBind;
	}
		
	/**
	 * Rewrites the distribution's resolv.conf with the current DNS servers.
	 * 
	 * @return Always true
	 */
	public boolean UpdateResolv() {
		Log.d(MSG_TAG, "Update resolv.conf");

		String[] DnsList = coretask.getCurrentDns(); 
		Log.d(MSG_TAG, "getCurrentDns: numbers of DNS:" + DnsList.length);		
		// Truncates the file first, then appends one nameserver line per entry. With no DNS
		// servers the file is left empty.
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo -n > " + getDistroPath() + "/etc/resolv.conf");
		for (int i=0; i < DnsList.length; i++) {
			Log.d(MSG_TAG, "getCurrentDns: DNS:" + DnsList[i]);
			coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo nameserver " + DnsList[i] + " >> " + getDistroPath() + "/etc/resolv.conf");
			
		}		
		return true;
	}
	
	
	private boolean OtherTasks (String mnt) throws IOException {

		String LinuxServer = GetServer (false);
		
		

		Log.d(MSG_TAG, "Update source.list");
		
		// The first echo of each branch uses > to replace sources.list and the rest append. A
		// distribution other than these three leaves the file untouched. Each line reads "deb
		// <server> <version> <components>".
		if (settings.getString("distribution", "").equals("debian")) {
		
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb " + LinuxServer + " "+settings.getString("distributionVersion", null)+" main non-free") + " > " + mnt + "/etc/apt/sources.list");
		
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb-src " + LinuxServer + " "+settings.getString("distributionVersion", null)+" main non-free") + " >> " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb http://security."+settings.getString("distribution", null)+".org/ "+settings.getString("distributionVersion", null)+"/updates main non-free") + ">> " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb-src http://security."+settings.getString("distribution", null)+".org/ "+settings.getString("distributionVersion", null)+"/updates main non-free") + ">> " + mnt + "/etc/apt/sources.list");
	
		}
		else if (settings.getString("distribution", "").equals("ubuntu")) {
			
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb " + LinuxServer + " "+settings.getString("distributionVersion", null)+" main multiverse restricted universe") + " > " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb-src " + LinuxServer + " "+settings.getString("distributionVersion", null)+" main multiverse restricted universe") + " >> " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb "+LinuxServer+ " "+settings.getString("distributionVersion", null)+"-security main multiverse restricted universe") + " >> " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb-src "+LinuxServer+ " "+settings.getString("distributionVersion", null)+"-security main multiverse restricted universe") + " >> " + mnt + "/etc/apt/sources.list");
		
		}
	
		else if (settings.getString("distribution", "").equals("raspbian")) {
				
			coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb " + LinuxServer + " "+settings.getString("distributionVersion", null)+" main non-free rpi") + " > " + mnt + "/etc/apt/sources.list");
			coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb-src " + LinuxServer + " "+settings.getString("distributionVersion", null)+" main non-free rpi") + " >> " + mnt + "/etc/apt/sources.list");

		}
		// set UpdateResolv after the sources list
		UpdateResolv();

		
	
		Log.d(MSG_TAG, "Create mounts points");


		Log.d(MSG_TAG, "Create start and stop scripts");
		// With no stored hostname and CPU "armel" this gives "Linbox-ARMEL". Locale.US keeps the
		// upper-casing independent of the device language.
		String hostname = settings.getString("linuxHostname", "Linbox-"+settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US));
		String domainName = settings.getString("linuxDomainName", "localdomain");
		//Create the init.android directory and the rc_enter.sh script, and write the hostname
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"mkdir "+mnt+"/etc/init.android/");
		// The steps are chained with && so a failure stops the rest. '$HOME' stays in single
		// quotes, so it is expanded when rc_enter.sh runs, not now.
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo '#!/bin/sh' > "+mnt+"/etc/init.android/rc_enter.sh && echo "+shellQuote(hostname)+" > "+mnt+"/etc/hostname && echo /etc/init.d/hostname.sh start >> "+mnt+"/etc/init.android/rc_enter.sh && echo '. /etc/environment' >> "+mnt+"/etc/init.android/rc_enter.sh && echo 'cd $HOME' >> "+mnt+"/etc/init.android/rc_enter.sh && echo source /etc/profile >> "+mnt+"/etc/init.android/rc_enter.sh && chmod 755 " + mnt + "/etc/init.android/rc_enter.sh");
	
		// This runs after the chmod 755 above, so the script ends up 775.
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"chmod 775 \"" + mnt + "/etc/init.android/rc_enter.sh\"");
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo '#!/bin/sh' > \"" + mnt + "/etc/init.android/rc_leave.sh\" && echo 'exit 0;' >> \"" + mnt + "/etc/init.android/rc_leave.sh\" && chmod 755 " + mnt + "/etc/init.android/rc_leave.sh");
		

		Log.d(MSG_TAG, "Update hostname and domain name");
		
		// Skips the rewrite when hostname.domain is already in /etc/hosts, so running this again
		// does not prepend the names twice. The redirect binds only to sed, so on a match
		// hosts.tmp is left as it was.
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", new StringBuilder().append("cat ").append(mnt).append("/etc/hosts | ").append(CoreTask.busybox).append("grep -e ").append(shellQuote(hostname + "." + domainName)).append(" || ").append(CoreTask.busybox).append("sed ").append(shellQuote("s/^127.0.0.1\\(.*\\)$/127.0.0.1\\t" + sedEscape(hostname + "." + domainName) + " " + sedEscape(hostname) + " \\1/g")).append(" ").append(mnt).append("/etc/hosts > ").append(mnt).append("/etc/hosts.tmp").toString());
		
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", new StringBuilder().append("cat ").append(mnt).append("/etc/hosts | ").append(CoreTask.busybox).append("grep -e ").append(shellQuote(hostname + "." + domainName)).append(" || ").append(CoreTask.busybox).append("sed ").append(shellQuote("s/^::1\\(.*\\)$/::1\\t\\t" + sedEscape(hostname + "." + domainName) + " " + sedEscape(hostname) + " \\1/g")).append(" ").append(mnt).append("/etc/hosts.tmp > ").append(mnt).append("/etc/hosts").toString());
			
	
		//Create rc_mount.sh
		Log.d(MSG_TAG, "Create rc_mount.sh");
		InputStream mount  = getResources().openRawResource(R.raw.rc_mount_sh);
        BufferedReader in_mount =new BufferedReader(new InputStreamReader(mount, "UTF-8"));
        String str_mount;
        PrintWriter out_rc_mount = new PrintWriter (new FileWriter (CoreTask.DATA_FILE_PATH+"/tmp/rc_mount.sh"));
        while ((str_mount = in_mount.readLine()) != null) {
        	// Only lines containing APKDATAFILEPATH get APKFILENAME replaced too. replaceAll reads
        	// its first argument as a regex, and $ or \ in the replacement as group syntax.
        	if ( str_mount.contains("APKDATAFILEPATH")) {
        		out_rc_mount.println (str_mount.replaceAll("APKDATAFILEPATH", CoreTask.DATA_FILE_PATH).replaceAll("APKFILENAME", getPackageName()));
        	}
        	else {
        		out_rc_mount.println (str_mount);
                
        	}
        }
        in_mount.close();
        out_rc_mount.flush();
        out_rc_mount.close();
        // The temp file is closed and synced before the root shell copies it into the chroot.
        coretask.runCommand("sync"); 
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"cat "+CoreTask.DATA_FILE_PATH+"/tmp/rc_mount.sh > \""+mnt+"/etc/init.android/rc_mount.sh\"");
	
		//Create rc_unmount.sh
		Log.d(MSG_TAG, "Create rc_unmount.sh");
		InputStream unmount  = getResources().openRawResource(R.raw.rc_unmount_sh);
        BufferedReader in_unmount =new BufferedReader(new InputStreamReader(unmount, "UTF-8"));
        String str_unmount;
        PrintWriter out_rc_unmount = new PrintWriter (new FileWriter (CoreTask.DATA_FILE_PATH+"/tmp/rc_unmount.sh"));
        while ((str_unmount = in_unmount.readLine()) != null) {
        	if ( str_unmount.contains("APKDATAFILEPATH")) {
        		out_rc_unmount.println (str_unmount.replaceAll("APKDATAFILEPATH", CoreTask.DATA_FILE_PATH).replaceAll("APKFILENAME", getPackageName()));
        	}
        	else {
        		out_rc_unmount.println (str_unmount);
                
        	}
        }
        in_unmount.close();
        out_rc_unmount.flush();
        out_rc_unmount.close();
        coretask.runCommand("sync"); 
		
		//Install rc_unmount.sh and make both mount scripts executable
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"cat "+CoreTask.DATA_FILE_PATH+"/tmp/rc_unmount.sh > \""+mnt+"/etc/init.android/rc_unmount.sh\"");
		coretask.runCommand("sync"); 
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"chmod 775 \""+mnt+"/etc/init.android/rc_unmount.sh\" ; "+CoreTask.busybox+"chmod 775 \""+mnt+"/etc/init.android/rc_mount.sh\"");
		
    	//If the Android network ids are not present in the '/etc/group' file, then they are added here.
        if(!coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"cat \""+mnt+"/etc/group\" | grep \"AID_NET_RAW\"")) {
                //Add the Android network ids to the '/etc/passwd' file.
                coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"echo \"AID_NET_BT:x:3002:Can_create_a_Bluetooth_socket\" >> \"" + mnt + "/etc/passwd\"");
                coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"echo \"AID_INET:x:3003:Can_create_IPv4_or_IPv6_socket\" >> \"" + mnt + "/etc/passwd\"");
                coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"echo \"AID_NET_RAW:x:3004:Can_create_certain_kinds_of_IPv4_sockets\" >> \"" + mnt + "/etc/passwd\"");
                coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"echo \"AID_NET_ADMIN:x:3005:Allow_CAP_NET_ADMIN_permissions_for_process\" >> \"" + mnt + "/etc/passwd\"");
                
                //Add the Android network groups to the '/etc/group' file.
                coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"echo \"AID_NET_BT:x:3002:\" >> \"" + mnt + "/etc/group\"");
                coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"echo \"AID_INET:x:3003:\" >> \"" + mnt + "/etc/group\"");
                coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"echo \"AID_NET_RAW:x:3004:\" >> \"" + mnt + "/etc/group\"");
                coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"echo \"AID_NET_ADMIN:x:3005:\" >> \"" + mnt + "/etc/group\"");                                
        }
        
		Log.d(MSG_TAG, "Install OK");
		 
		return true;
		
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes so the shell expands nothing inside it. Each embedded
		// quote becomes '\'' (close the quote, add an escaped quote, reopen), so it's becomes
		// 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private static String sedEscape(String value) {
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled again. The slash is escaped because it is the s/// delimiter, and & because it
		// stands for the whole match in a sed replacement. For example, a/b&c becomes a\/b\&c.
		return value.replace("\\", "\\\\").replace("/", "\\/").replace("&", "\\&").replace("\n", "\\\n");
	}

    /**
     * Probes loop index i for the file. A non-empty result is the device to use; "" tells the
     * caller to try the next index. Device nodes are created with block major 7 (the Linux loop
     * driver) and minor i when missing.
     */
    private String SearchLoopDev(String loopdev, int i, String filename) {
            
    		boolean LinuxLoop = new File ("/dev/loop" + i).exists();           
            if (!LinuxLoop) {
            	
            	if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file","if "+CoreTask.busybox+"[ ! -e /dev/loop" + i + " ]; then " + CoreTask.busybox + "mknod /dev/loop" + i + " b 7 " + i + "; fi"))
            		Log.i(MSG_TAG, "The /dev/loop"+i+" loop device is created.");
            	else Log.e(MSG_TAG, "ERROR when creating the /dev/loop"+i+" loop device is NOT created.");
            	
            }
            
            boolean AndroidLoop = new File ("/dev/block/loop" + i).exists();           
            if (!AndroidLoop) {
              	
            	if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file","if "+CoreTask.busybox+"[ ! -e /dev/block/loop" + i + " ]; then " + CoreTask.busybox + "mknod /dev/block/loop" + i + " b 7 " + i + "; fi"))
            		Log.i(MSG_TAG, "The /dev/block/loop"+i+" loop device is created.");
            	else Log.e(MSG_TAG, "ERROR when creating the /dev/block/loop"+i+" loop device is NOT created.");
            	
            }
            
    		boolean LoopDevExists = new File (loopdev + i).exists();
            
            if (!LoopDevExists) {
            
            	//Create Dev If needed
            	if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file","if "+CoreTask.busybox+"[ ! -b "+loopdev+i+" ]; then  mknod "+loopdev+i+" b 7 "+i+"; fi"))
            		Log.i(MSG_TAG, "The "+i+" loop device is created.");
            	else Log.e(MSG_TAG, "The "+i+" loop device can't be create !");
            	
            	if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file","if "+CoreTask.busybox+"[ ! -b "+loopdev+i+" ]; then  mknod "+loopdev+i+" b 7 "+i+"; fi"))
            		Log.i(MSG_TAG, "The "+i+" loop device is created.");
            	else Log.e(MSG_TAG, "The "+i+" loop device can't be create !");
            
            }
              
        //is the loop device already attached?
            
            if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox + losetup + " "+loopdev+i)) {
            	
            	// The device is in use; it is reused only when its backing file matches filename.
            	if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file",CoreTask.busybox + losetup+" "+loopdev+i +" | "+CoreTask.busybox+"grep \""+filename+"\""))
            		{
            		//its alleady mount
            		Log.d(MSG_TAG, "File is aleaready on loop "+i+", return "+loopdev+i);
            		return loopdev+i;
            		
            		} else Log.d(MSG_TAG, "Loop "+i+" is in use");
            	
            } else {
            	
            	// The device is free: attach it as a test, then detach it so it is returned
            	// unattached.
            	if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file",CoreTask.busybox + losetup+" "+loopdev+i +" "+filename )) {
            		//mount return ok.
            		
            		Log.d(MSG_TAG, "mount on loop test Return ok.");
            		if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox + losetup+" -d "+loopdev+i))
            		{
            			
            			Log.i(MSG_TAG, "Return : "+loopdev+i);
        				return loopdev+i;
        				
            		} else {
            			Log.e(MSG_TAG, "BUG : Final umount loop test Return KO.");
            			// The device is returned even though the detach failed.
            			SendStats ("11", "0");
	            			
            			return loopdev+i;
            			
            			
            		}
            		
            	} else {

            		//just test if contain my filename
            		Log.d(MSG_TAG, "Test if contain my filename : "+filename);
            		// The test attach failed; check the global listing for this file on this
            		// device before moving to the next index.
            		if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox + losetup + " | "+CoreTask.busybox+"grep \""+filename+"\" | "+CoreTask.busybox+"grep "+loopdev+i)) { 
                		//FORCING UMOUNT loop test
            			
            			Log.d(MSG_TAG, "FORCING UMOUNT loop test BECAUSE IT CONTAIN my filename : "+filename);
            			if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox + losetup+" -d "+loopdev+i))
                		{
            				Log.d(MSG_TAG, "FORCING UMOUNT : ok");
            				return loopdev+i;
                		} else {
                			Log.d(MSG_TAG, "FORCING UMOUNT : KO");
                			return loopdev+i;
                		}
            			
            		} else {
            			
            			Log.w(MSG_TAG, "KO from test "+loopdev+i + " , try next loop.");
            		}
            		
            	}
            	
            }
            return "";
    	}

}
