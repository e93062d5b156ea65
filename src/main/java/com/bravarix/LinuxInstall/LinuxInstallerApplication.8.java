package com.bravarix.LinuxInstall;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import com.bravarix.LinuxInstall.system.CoreTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class LinuxInstallerApplication extends Application {
	
	/** Variables Pointers **/
	public CoreTask coretask = null;
	
	public SharedPreferences settings = null;
	
	/** Variables Strings **/
	public static final String MSG_TAG = "LinuxInstaller -> " + LinuxInstallerApplication.class.getSimpleName();
	
	public static int idInstallerActivity = 1;

	boolean checkOption(String Option, String mountpoint) {
		try {
	        FileInputStream fis = new FileInputStream(coretask.MountsFileList());
	        BufferedReader in = new BufferedReader(new InputStreamReader(fis));
	        String line = "";
	        while ((line = in.readLine()) != null) {
	            // The mount point must be surrounded by spaces, so "/data" does not match a
	            // "/data/media" line. The option test here is only a substring prefilter: "exec"
	            // is also found inside "noexec".
	            if (line.contains(" " + mountpoint + " ") && line.contains(Option)) {
	                Log.d(MSG_TAG, line);
	                StringTokenizer st = new StringTokenizer(line, " ");
	                st.nextToken();
	                st.nextToken();
	                st.nextToken();
	                // Fields are device, mount point, filesystem type, then the comma-separated
	                // option list.
	                String options = st.nextToken().toString();
	                Log.d(MSG_TAG, options);
	                StringTokenizer st1 = new StringTokenizer(options, ",");
	                while(st1.hasMoreTokens()) {
	                	// Options are compared whole, so "noexec" never counts as "exec".
	                	if(st1.nextToken().toString().equals(Option)) {
	                		in.close();
		                    return true;
	                	}
	                }
	            }
	        }
	        in.close();
		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:" + e);
		}
	    return false;    
	}

    /**
     * Plain substring match per line, so a name that is part of another listed name also counts.
     */
    boolean checkFileSystem(String fs) {
        try {
            FileInputStream fis = new FileInputStream("/proc/filesystems");
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            String line = "";
            while ((line = in.readLine()) != null) {
                if (line.contains(fs)) {
                    return true;
                }
            }
        } catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:" + e);
		}
        return false;   
    }
        
    /**
     * /proc/devices pairs major numbers with driver names. Any line naming loop means the loop
     * driver is registered.
     */
    boolean checkLoopDevice() {
        try {
            FileInputStream fis = new FileInputStream("/proc/devices");
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            String line = "";
            while ((line = in.readLine()) != null) {
                if (line.contains("loop")) {
                    in.close();
                    return true;
                }
            }
            in.close();
        } catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:" + e);
		}
        return false;   
    }

	/**
	 * Returns true when files under Path cannot be executed. With tryExecDev set, a remount with
	 * "exec" is tried and the test is run again. If the remount fails, the result stays true.
	 */
	public boolean noexec(String Path) {
		boolean result = false;
		Log.i(MSG_TAG, "Entering into noexec");
		if(settings.getBoolean("tryExecDev", false) == true) {
			Log.i(MSG_TAG, "noexec: tryExecDev is set.");
			if(noexecTest(Path)) {
				if(remountPartWithOption(Path, "exec"))
					result = noexecTest(Path);
				else
					result = true;
			}
		}
		else {
			Log.i(MSG_TAG, "tryExecDev is NOT set.");
			result = noexecTest(Path);
		}
		return result;
	}
	
	public boolean noexecTest(String Path) {
		String mountpoint = getPathMountPoint(Path);
		if (checkOption("noexec", mountpoint)) {
			Log.d(MSG_TAG, "noexec DETECTED in " + mountpoint);
			return true;
		}
		else
		{
			// The test writes a tiny shell script, marks it executable and runs it. Only a
			// successful run proves that exec is allowed.
			String testExec = shellQuote(Path + "/test-exec");
			Log.d(MSG_TAG, CoreTask.busybox + "ls " + testExec);
			if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "ls " + testExec)){
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm " + testExec);
			}
			if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox.equals("") ? "printf '#!" + CoreTask.shell + "\n:\n' > " + testExec : CoreTask.busybox + "printf '#!" + CoreTask.shell + "\n:\n' > " + testExec)) {
				if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "chmod 777 " + testExec)) {
					Log.d(MSG_TAG, testExec);
					if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", testExec)) {
						coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm " + testExec);
						return false;
					}
					else
						Log.e(MSG_TAG, "noexec: Can't exec test-exec");
				}
				else
					Log.e(MSG_TAG, "noexec: Can't chmod test-exec");
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm " + testExec);
			}
			else {
				Log.e(MSG_TAG, "noexec: Can't printf");
				displayToastMessage("ERROR: noexec: Can't printf", idInstallerActivity);
			}
		}
		// Any failed step counts as noexec.
		return true;
	}
	
	/**
	 * Same scheme as noexec, for device nodes and the "dev" option.
	 */
	public boolean nodev(String Path) {
		boolean result = false;
		Log.i(MSG_TAG, "Entering into nodev.");
		if(settings.getBoolean("tryExecDev", false) == true) {
			Log.i(MSG_TAG, "tryExecDev is set.");
			if(nodevTest(Path)) {
				if(remountPartWithOption(Path, "dev"))
					result = nodevTest(Path);
				else
					result = true;
			}
		}
		else {
			Log.i(MSG_TAG, "tryExecDev is NOT set.");
			result = nodevTest(Path);
		}
		return result;
	}
	
	public boolean nodevTest(String Path) {
		String mountpoint = getPathMountPoint(Path);
		if (checkOption("nodev", mountpoint)) {
			Log.d(MSG_TAG, "nodev DETECTED");
			return true;
		}
		else
		{
			// The node is created with major 1, minor 3, the same numbers as /dev/null, as the
			// file name says. Writing to it succeeds only if device nodes work on this mount.
			String testDev = shellQuote(Path + "/test-dev-null");
			// A leftover node from an earlier run is removed first so that mknod does not fail on
			// an existing file.
			if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "ls " + testDev + " || return 1")){
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm " + testDev);
			}
			// "|| return 1" makes a failed mknod give a failing exit status.
			if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "mknod " + testDev + " c 1 3 || return 1")) {
				if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo test > " + testDev)) {
					coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm " + testDev);
					return false;
				}
				else {
					Log.e(MSG_TAG, "nodev: Can't echo into test-dev-null");
					coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm " + testDev);
				}
			}
			else
			{
				Log.e(MSG_TAG, "nodev: Can't mknod");
				Log.e(MSG_TAG, "Command: " + CoreTask.busybox + "mknod " + testDev + " c 1 3 || return 1");
			}
		}
		// Any failed step counts as nodev.
		return true;
	}
	
	/**
	 * Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen). For example, a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Tries the remount directly, then again through su. The result is false only when both fail.
	 */
	boolean remountPartWithOption(String Path, String Option) {
	    boolean result = true;
	    Log.d(MSG_TAG, "remountPartWithOption Option: " + Option);
	    String mountpoint = getPathMountPoint(Path);
	    Log.d(MSG_TAG, "remountPartWithOption mountpoint: " + mountpoint);
	    String Block = findPathDevice(mountpoint);
	    Log.d(MSG_TAG, "remountPartWithOption blockdevice: " + Block);
	    String FS = findSystemFilesystem(mountpoint);
	    Log.d(MSG_TAG, "remountPartWithOption Filesystem: " + FS);
	    Log.i(MSG_TAG, "remountPartWithOption: Remounting "  + Block + " with " + Option + " option into " + mountpoint);
	    if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "mount -o remount," + Option + " -t " + FS + " " + Block + " " + mountpoint)) {
	    	Log.i(MSG_TAG, "remountPartWithOption1: ok");
	    } else {
		    Log.e(MSG_TAG, "remountPartWithOption1: KO");
		    if(coretask.runRootCommand("/dev/tmpfile", "echo \"mount -o remount," + Option + " -t " + FS + " " + Block + " " + mountpoint + "\" | su")) {
			     Log.i(MSG_TAG, "remountPartWithOption2: ok");
		    } else {
			    Log.e(MSG_TAG, "remountPartWithOption2: KO");
			    result = false;
		    }
	    }
		return result;
	}
	
	/**
	 * The first pass returns at once if the path itself is listed as a mount point. Otherwise it
	 * walks the path one element at a time and drops candidates that are not a prefix of the
	 * growing path.
	 */
	String getPathMountPoint(String path) {
		String pathTst = "";
        String tmp = "";
     
		Log.d(MSG_TAG, "getPathMountPoint(" + path + ")");
        InputStream ins = null;
        BufferedReader br = null;
        
		ArrayList<String> Path = new ArrayList<String>();
			
		// Collect the mount points (second column) of the mounts file
		try {

	        ins = new FileInputStream(new File(coretask.MountsFileList()));
	        br = new BufferedReader(new InputStreamReader(ins),8192);
	 
	        String lineAct = "";     
	 
	        while (true) {
	        	lineAct = "";
				if((lineAct = br.readLine()) == null) break;
				if(CoreTask.debug>3) ;
				
				StringTokenizer st = new StringTokenizer(lineAct, " ");				
				// The countdown from 2 makes i == 1 the second column, the mount point. The rest
				// of the line is not read.
				int i = 2;
				while(st.hasMoreTokens() && i!=0) {
					tmp = st.nextToken();
					if (i==1) {
						if(tmp.equals(path))
							return tmp;
						if(CoreTask.debug>3) ;
						Path.add(tmp);
					}					
					--i;
				}
			}
		}
		catch (Exception e) {
			Log.e(MSG_TAG,"Unexpected error - Here is what I know: "+e.getMessage());
		}
		finally {
			try {ins.close(); br.close();}
			catch (Exception e) {Log.e(MSG_TAG,"readLastLineFromFile - ERROR : " + e);}
		}
		
		StringTokenizer st = new StringTokenizer(path, "/");
		pathTst = "";
		int tst = 0;
		int index = 0;
				
		while(st.hasMoreTokens()) {
			tmp = st.nextToken();

			String pathAnc = pathTst;
			pathTst += "/" + tmp;
			if(CoreTask.debug>3) Log.d(MSG_TAG, "pathTst:" + pathTst);
			// The loop stops before index 0, so the first listed mount point is never examined or
			// removed.
			for(int i=Path.size()-1; i!=0; --i) {	
				if (CoreTask.debug>3) Log.d(MSG_TAG, "Path.get(i):" + Path.get(i));
				if(pathTst.startsWith(Path.get(i))) {
					if (CoreTask.debug>3) Log.d(MSG_TAG, "Path.get(" + i + ") match !");
					// tst keeps counting across all prefixes and is not reset per element.
					++tst;
					index = i;
					if(st.hasMoreTokens() == false && Path.get(i).equals(pathTst)) {
						Log.d(MSG_TAG, "Path.get(" + i + ") match and has no next tokens, it's the FULL PATH !");
						return pathTst;
					}
				} else {
					if (CoreTask.debug>3) Log.d(MSG_TAG, "Path.get(" + i + ") NOT match, deleting:" + Path.get(i));
					Path.remove(i);
				}
					
			}
			
			if(CoreTask.debug>3) Log.d(MSG_TAG, "TST = " + tst);
			if(tst == 0) {
				String str = "";
				Log.d(MSG_TAG, "No path matching, Go to reccursive tests whit getPathMountPoint(" + pathAnc.substring(0, pathAnc.length()-1) + ") !");
				try {	
		        	str = pathAnc.substring(0, pathAnc.length()-1);
				} catch (StringIndexOutOfBoundsException e) {
		     		Log.e(MSG_TAG, "ERROR into getPathMountPoint: " + e);
		        }	
				return getPathMountPoint(str);
			}
			
		}
		if(CoreTask.debug>2) Log.d(MSG_TAG, "FINAL TST = " + tst);
		if (tst > 1) {
			// Several mount points match: drop the last path element and retry
			StringTokenizer st1 = new StringTokenizer(path, "/");
			int nbTokens = st1.countTokens();
			if (CoreTask.debug>3) Log.d(MSG_TAG, "st.countTokens() = " + st1.countTokens());
			pathTst = "/";
			for (int i = 0; i != nbTokens-1; i++)
				pathTst += st1.nextToken() + "/";
			pathTst = pathTst.substring(0, pathTst.length()-1);
			if (CoreTask.debug>2) Log.d(MSG_TAG, "FINAL TST > 1 - remove children / to path and go recursive whit " + pathTst + " !");
			return getPathMountPoint(pathTst);
		}
		Log.d(MSG_TAG, "final pathTst:" + Path.get(index));	
		return pathTst;
	}
	
	/**
	 * Each command for which testCmd reports false adds a "- name" line. An empty result means
	 * none did. id and su are looked up without the busybox prefix.
	 */
	public String testAllCMD() {
		String cmdHSs = "";
		if(testCmd(CoreTask.busybox + "[") == false)
			cmdHSs += "- [\n";
		if(testCmd(CoreTask.busybox + "cat") == false)
			cmdHSs += "- cat\n";
		if(testCmd(CoreTask.busybox + "chmod") == false)
			cmdHSs += "- chmod\n";
		if(testCmd(CoreTask.busybox + "chroot") == false)
			cmdHSs += "- chroot\n";
		if(testCmd(CoreTask.busybox + "cp") == false)
			cmdHSs += "- cp\n";
		if(testCmd(CoreTask.busybox + "dd") == false)
			cmdHSs += "- dd\n";
		if(testCmd(CoreTask.busybox + "echo") == false)
			cmdHSs += "- echo\n";
        if(testCmd(CoreTask.busybox + "grep") == false)
            cmdHSs += "- grep\n";
		if(testCmd(CoreTask.busybox + "gunzip") == false)
			cmdHSs += "- gunzip\n";
		if(testCmd(CoreTask.busybox + "head") == false)
			cmdHSs += "- head\n";
        if(testCmd("id") == false)
            cmdHSs += "- id\n";
		if(testCmd(CoreTask.busybox + "kill") == false)
			cmdHSs += "- kill\n";
		if(testCmd(CoreTask.busybox + "losetup") == false)
			cmdHSs += "- losetup\n";
        if(testCmd(CoreTask.busybox + "ls") == false)
            cmdHSs += "- ls\n";
        if(testCmd(CoreTask.busybox + "md5sum") == false)
            cmdHSs += "- md5sum\n";
        if(testCmd(CoreTask.busybox + "mkdir") == false)
			cmdHSs += "- mkdir\n";
		if(testCmd(CoreTask.busybox + "mknod") == false)
			cmdHSs += "- mknod\n";
		if(testCmd(CoreTask.busybox + "printf") == false)
			cmdHSs += "- printf\n";
		if(testCmd(CoreTask.busybox + "rm") == false)
			cmdHSs += "- rm\n";
		if(testCmd(CoreTask.busybox + "sed") == false)
			cmdHSs += "- sed\n";
		if(testCmd(CoreTask.busybox + "sleep") == false)
			cmdHSs += "- sleep\n";
		if(testCmd(CoreTask.busybox + "sort") == false)
			cmdHSs += "- sort\n";
		if(testCmd("su") == false)
			cmdHSs += "- su\n";
		if(testCmd(CoreTask.busybox + "touch") == false)
			cmdHSs += "- touch\n";
		if(testCmd(CoreTask.busybox + "tail") == false)
			cmdHSs += "- tail\n";
        if(testCmd(CoreTask.busybox + "tar") == false)
            cmdHSs += "- tar\n";
        if(testCmd(CoreTask.busybox + "tr") == false)
            cmdHSs += "- tr\n";
        if(testCmd(CoreTask.busybox + "uniq") == false)
            cmdHSs += "- uniq\n";
		if(testCmd(CoreTask.busybox + "wget") == false)
			cmdHSs += "- wget\n";
        if(testCmd(CoreTask.busybox + "wc") == false)
            cmdHSs += "- wc\n";
        if(testCmd(CoreTask.busybox + "zcat") == false)
            cmdHSs += "- zcat\n";
        return cmdHSs;
    }
	
	public boolean testCmd(String cmd) {
		boolean result = true;
		File testC;
		try {
			// A missing PATH variable throws here, which makes the result false.
			String[] tokens = System.getenv().get("PATH").split(":");
			for(int i=0; i!=tokens.length; i++) {
				testC = new File(tokens[i] + "/" + cmd);
				if(testC.exists() && testC.isFile())
					return result;
			}
			Log.i(MSG_TAG, "testCmd: " + cmd + " ok");
		} catch (Exception ex) {
			result = false;
			Log.e(MSG_TAG, "testCmd: " + cmd + " KO: " + ex);
        }
        return result;
	}
	
	/**
	 * A read-only mount satisfies the check only when write access is not required. Any other
	 * state gives false.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		boolean result = true;
		String state = Environment.getExternalStorageState();

		Log.v(MSG_TAG, "storage state is "+state);

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				result = checkFsWritable();
				Log.v(MSG_TAG, "storage writable is "+result);
			}
		}
		else if (!requireWriteAccess
				&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			result = true;
		}
		else {
			result = false;
		}

		return (result);
	}

}
