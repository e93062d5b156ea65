package com.bravarix.LinuxInstall;

import android.app.Application;
import android.content.SharedPreferences;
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

public class ORIGINAL_LinuxInstallerApplication extends Application
{
	public static final String MSG_TAG = "LinuxInstaller -> "
			+ ORIGINAL_LinuxInstallerApplication.class.getSimpleName();
	
	/**
	 * Activity id passed to displayToastMessage.
	 */
	public static int idInstallerActivity = 1;
	
	public SharedPreferences settings = null;
	/**
	 * Must be set before any mount check, since every reader of the mounts list goes through it.
	 */
	public CoreTask coretask = null;
	
	/**
	 * Test option [on] on device.
	 */
	boolean checkOption (String Option, String mountpoint)
	{
		try
		{
			FileInputStream fis2 = new FileInputStream(coretask.MountsFileList());
   			BufferedReader in = new BufferedReader(new InputStreamReader(fis2));
   			String line;
   			while ((line = in.readLine()) != null)
   			{
   				// The spaces around the mount point stop "/data" from matching a "/data/local"
   				// line, and the contains test is only a quick filter.
   				if ( line.contains(" " + mountpoint + " ") && line.contains(Option) )
				{
					Log.d(MSG_TAG, line);
   					StringTokenizer st=new StringTokenizer(line, " ");
   					st.nextToken();//skip block device
   					st.nextToken();//skip mount point
   					st.nextToken();//skip filesystem
   					// The fourth field of a mounts line holds the option list, so a line needs at
   					// least four fields here.
   					String options = st.nextToken().toString();
					Log.d(MSG_TAG, options);
					st=new StringTokenizer(options, ",");
					while (st.hasMoreTokens())
					{
						String argu = st.nextToken().toString();
						// Exact comparison of each comma-separated option, so "exec" does not
						// match "noexec".
						if (argu.equals(Option))
						{
							in.close();
							return true;
						}
					}
				}
			}
			in.close();
		}
		catch(IOException e)
		{
			Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:"+e);
		}
		return false;
	}
	
	/**
	 * Check system Filesystem before mount.
	 */
	boolean checkFileSystem (String fs)
	{
		try
		{
			FileInputStream fis2 = new FileInputStream("/proc/filesystems");
   			BufferedReader in = new BufferedReader(new InputStreamReader(fis2));
   			String line;
   			while ((line = in.readLine()) != null)
   			{
				// Substring match, so a name that is part of a longer filesystem name also returns
				// true.
				if ( line.contains(fs) )
					return true;
   			}
   			return false;
		}
		catch(IOException e)
		{
			Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:"+e);
		}
		return false;
	}
	
	boolean checkLoopDevice ()
	{
		try
		{
			FileInputStream fis2 = new FileInputStream("/proc/devices");
   			BufferedReader in = new BufferedReader(new InputStreamReader(fis2));
   			String line;
   			while ((line = in.readLine()) != null)
   			{
				// True as soon as any line of /proc/devices mentions loop.
				if ( line.contains("loop") )
				{
					in.close();
					return true;
				}
   			}
   			in.close();
		}
		catch(IOException e)
		{
			Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:"+e);
		}
		return false;
	}
	
	/**
	 * Test exec option.
	 */
	public boolean noexec (String Path)
	{
		boolean result = false;
		Log.i(MSG_TAG, "Entering into noexec");
		// settings must be assigned before this call.
		if (settings.getBoolean("tryExecDev", false) == true)
		{
			Log.i(MSG_TAG, "noexec: tryExecDev is set.");
			if (noexecTest(Path) == true)
			{
				if (remountPartWithOption(Path, "exec") == true)
					result = noexecTest(Path);
				else
					result = true;
			}
		}
		else
		{
			Log.i(MSG_TAG, "tryExecDev is NOT set.");
			result = noexecTest(Path);
		}
		return result;
	}
	
	public boolean noexecTest (String Path)
	{
		boolean result = false;
		String mountpoint = getPathMountPoint(Path);
		if ( checkOption("noexec", mountpoint) )
		{
			Log.d(MSG_TAG, "noexec DETECTED in "+mountpoint);
			result = true;
		}
		else
		{
			Log.d(MSG_TAG, CoreTask.busybox+"ls \""+Path+"/test-exec\"");
			if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"ls "+shellQuote(Path+"/test-exec")))
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"rm "+shellQuote(Path+"/test-exec"));
			
			String err = "";
			if (CoreTask.busybox.equals("") == true)
				err = "printf '#!"+CoreTask.shell+"\n:\n' > "+shellQuote(Path+"/test-exec");
			else
				err = CoreTask.busybox+"printf '#!"+CoreTask.shell+"\n:\n' > "+shellQuote(Path+"/test-exec");
			if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", err) == true)
			{
				if ( coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"chmod 777 "+shellQuote(Path+"/test-exec")) )
				{
					/* Works even with path with space like: ->  shellQuote(Path+"/test-exec") */
					Log.d(MSG_TAG, shellQuote(Path+"/test-exec"));
					// Runs the script by its quoted path, so a zero exit status means exec works
					// and result stays false.
					if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", shellQuote(Path+"/test-exec")))
						result = false;
					else
					{
						Log.e(MSG_TAG, "noexec: Can't exec test-exec");
						result = true;
					}
				}
				else
				{
					Log.e(MSG_TAG, "noexec: Can't chmod test-exec");
					result = true;
				}
				// The test file is removed whether or not chmod or exec succeeded, but only once
				// printf has created it.
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"rm "+shellQuote(Path+"/test-exec"));
			}
			else
			{
				Log.e(MSG_TAG, "noexec: Can't printf");
				result = true;
				displayToastMessage("ERROR: noexec: Can't printf", idInstallerActivity);
			}
		}
		return result;
	}
	
	/**
	 * Test dev option.
	 */
	public boolean nodev (String Path)
	{
		boolean result = false;
		Log.i(MSG_TAG, "Entering into nodev.");
		if (settings.getBoolean("tryExecDev", false) == true)
		{
			Log.i(MSG_TAG, "tryExecDev is set.");
			if (nodevTest(Path) == true)
			{
				if (remountPartWithOption(Path, "dev") == true)
					result = nodevTest(Path);
				else
					result = true;
			}
		}
		else
		{
			Log.i(MSG_TAG, "tryExecDev is NOT set.");
			result = nodevTest(Path);
		}
		return result;
	}
	
	public boolean nodevTest (String Path)
	{
		boolean result = false;
		String mountpoint = getPathMountPoint(Path);
		if (checkOption("nodev", mountpoint))
		{
			Log.d(MSG_TAG, "nodev DETECTED");
			result = true;
		}
		else
		{
			if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"ls "+shellQuote(Path+"/test-dev-null")+" || return 1"))
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"rm "+shellQuote(Path+"/test-dev-null"));
			// Creates a character device with major 1 and minor 3. The "|| return 1" forces a
			// failure status when mknod fails.
			if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"mknod "+shellQuote(Path+"/test-dev-null")+" c 1 3 || return 1"))
			{
				// Writing succeeds only if device nodes work on this mount.
				if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo test > "+shellQuote(Path+"/test-dev-null")))
					result = false;
				else
				{
					Log.e(MSG_TAG, "nodev: Can't echo into test-dev-null");
					result = true;
				}
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"rm "+shellQuote(Path+"/test-dev-null"));
			}
			else
			{
				Log.e(MSG_TAG, "nodev: Can't mknod");
				Log.e(MSG_TAG, "Command: " + CoreTask.busybox + "mknod "+shellQuote(Path+"/test-dev-null")+" c 1 3 || return 1");
				result = true;
			}
		}
		return result;
	}

	boolean remountPartWithOption (String Path, String Option)
	{
		boolean success = true;
		Log.d(MSG_TAG, "remountPartWithOption Option: "+Option);
		String mountpoint = getPathMountPoint(Path);
		Log.d(MSG_TAG, "remountPartWithOption mountpoint: "+mountpoint);
		String Block = findPathDevice(mountpoint);
		Log.d(MSG_TAG, "remountPartWithOption blockdevice: "+Block);
		String FS = findSystemFilesystem(mountpoint);
		Log.d(MSG_TAG, "remountPartWithOption Filesystem: "+FS);
		Log.i(MSG_TAG, "remountPartWithOption: Remounting "+Block+" with "+Option+" option into "+mountpoint);
		// First tries the remount directly through runRootCommand. If that fails, the same command
		// is piped into su.
		if ( coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "mount -o remount,"+Option+" -t "+FS+" "+Block+" "+mountpoint) )
			Log.i(MSG_TAG, "remountPartWithOption1: ok");
		else
		{
			Log.e(MSG_TAG, "remountPartWithOption1: KO");
			if ( coretask.runRootCommand("/dev/tmpfile", "echo \"mount -o remount,"+Option+" -t "+FS+" "+Block+" "+mountpoint+"\" | su") )
				Log.i(MSG_TAG, "remountPartWithOption2: ok");
			else
			{
				Log.e(MSG_TAG, "remountPartWithOption2: KO");
				success = false;
			}
		}
		return success;
	}
	
	
	/**
	 * Find the mount point holding 'path', using the list of mounts.
	 */
	String getPathMountPoint (String path)
	{
		try
		{
			Log.d(MSG_TAG, "getPathMountPoint("+path+")");
			InputStream ins = null;
			BufferedReader br = null;
			ArrayList<String> Path = new ArrayList<String>();
			try
			{
				ins = new FileInputStream(new File(coretask.MountsFileList()));
				br = new BufferedReader(new InputStreamReader(ins), 8192);
				String lineAct;
				while( (lineAct = br.readLine()) != null)
				{
					if ( CoreTask.debug > 3 )
						Log.d(MSG_TAG, "lineAct:"+lineAct);
					String tmp = "";
					StringTokenizer st=new StringTokenizer(lineAct, " ");
					// Counts down over the first two space-separated fields, so only the second
					// field, the mount point, is compared or kept.
					int nbTk = 2;
					while (st.hasMoreTokens() && nbTk != 0)
					{
						tmp = st.nextToken();
						if (nbTk == 1)	/* second field: the mount point */
						{
							if ( tmp.equals(path) )
								return tmp;
							else
							{
								if ( CoreTask.debug > 3 )
			    					Log.d(MSG_TAG, "Get path:"+tmp);
			    				Path.add(tmp);
			    			}
						}
						nbTk--;
					}
				}
			}
			catch(Exception e)
			{
				Log.e(MSG_TAG, "Unexpected error - Here is what I know: "+e.getMessage());
			}
			finally{
				try{ins.close();br.close();}catch (Exception e){Log.e(MSG_TAG, "readLastLineFromFile - ERROR : "+e);}
			}
			int tst = 0;
			int i = 0;
			int index = 0;
			String pathTst = "";
			String pathAnc;
			StringTokenizer st=new StringTokenizer(path, "/");
			while (st.hasMoreTokens())	/* /system/lib - st.hasMoreTokens   .system   system   .lib   lib */
			{
				String tmp = st.nextToken();
				pathAnc = pathTst;
				pathTst += "/" + tmp;
				if (CoreTask.debug > 3)
					Log.d(MSG_TAG, "pathTst:"+pathTst);
				// Walks the candidate list from the end so that Path.remove(i) does not shift the
				// indexes still to be visited.
				for (i = Path.size()-1; i != 0; i--)
				{
					if ( CoreTask.debug > 3 )
						Log.d(MSG_TAG, "Path.get(i):"+Path.get(i));
					if ( pathTst.startsWith(Path.get(i)) )
					{
						if ( CoreTask.debug > 3)
							Log.d(MSG_TAG, "Path.get("+i+") match !");
						tst++;	/* Tree match */
						index = i;
						if (!st.hasMoreTokens())
						{
							if (Path.get(i).equals(pathTst))
							{
								Log.d(MSG_TAG, "Path.get("+i+") match and has no next tokens, it's the FULL PATH !");
								return pathTst;
							}
						}
					}
					else
					{
						if ( CoreTask.debug > 3 )
							Log.d(MSG_TAG, "Path.get("+i+") NOT match, deleting:"+Path.get(i));
						Path.remove(i);
					}
				}
				if ( CoreTask.debug > 3 )
					Log.d(MSG_TAG, "TST = "+tst);
				// No candidate is a prefix of this component, so retry from the previous prefix.
				// On the first component pathAnc is empty, substring throws, and the retry uses an
				// empty string.
				if ( tst == 0 )
				{
					String str = "";
					try
					{
						str = pathAnc.substring(0, pathAnc.length() - 1);
					}
					catch(StringIndexOutOfBoundsException e)
					{
						Log.e(MSG_TAG, "ERROR into getPathMountPoint: "+e);
					}
					Log.d(MSG_TAG, "No path matching, Go to reccursive tests whit getPathMountPoint("+str+") !");
					pathTst = getPathMountPoint(str);
					return pathTst;
				}
			}
			if ( CoreTask.debug > 2 )
				Log.d(MSG_TAG, "FINAL TST = "+tst);
			// More than one prefix match means the path is not itself a mount point, so the last
			// component is dropped and the search repeats, e.g. "/sdcard/linux" becomes "/sdcard".
			if ( tst > 1 )
			{
				st=new StringTokenizer(path, "/");
				int nbTokens = st.countTokens();
				if ( CoreTask.debug > 3 )
					Log.d(MSG_TAG, "st.countTokens() = "+st.countTokens());
				pathTst = "/";
				for (i = 0; i != nbTokens-1; i++)
				{
					pathTst += st.nextToken() + "/";
				}
				// Strips the trailing slash left by the loop, e.g. "/sdcard/" becomes "/sdcard".
				pathTst = pathTst.substring(0, pathTst.length() - 1);
				if (CoreTask.debug > 2)
					Log.d(MSG_TAG, "FINAL TST > 1 - remove children / to path and go recursive whit "+pathTst+" !");
				pathTst = getPathMountPoint(pathTst);
			}
			else
				Log.d(MSG_TAG, "final pathTst:"+Path.get(index));
			return pathTst;
		}
		catch (Throwable thrown)
		{
			/* Pass anything thrown on unchanged */
			throw rethrow$(thrown);
		}
	}
	
	/**
	 * List the commands that testCmd reports as missing.
	 */
	public String testAllCMD()
	{
		String cmdHSs = "";
		if (testCmd(CoreTask.busybox+"[") != true)
			cmdHSs += "- [\n";
		
		if (testCmd(CoreTask.busybox+"cat") != true)
			cmdHSs += "- cat\n";
		if (testCmd(CoreTask.busybox+"chmod") != true)
			cmdHSs += "- chmod\n";
		if (testCmd(CoreTask.busybox+"chroot") != true)
			cmdHSs += "- chroot\n";
		if (testCmd(CoreTask.busybox+"cp") != true)
			cmdHSs += "- cp\n";
		if (testCmd(CoreTask.busybox+"dd") != true)
			cmdHSs += "- dd\n";
		if (testCmd(CoreTask.busybox+"echo") != true)
			cmdHSs += "- echo\n";
		if (testCmd(CoreTask.busybox+"grep") != true)
			cmdHSs += "- grep\n";
		if (testCmd(CoreTask.busybox+"gunzip") != true)
			cmdHSs += "- gunzip\n";
		if (testCmd(CoreTask.busybox+"head") != true)
			cmdHSs += "- head\n";
		if (testCmd("id") != true)
			cmdHSs += "- id\n";
		if (testCmd(CoreTask.busybox+"kill") != true)
			cmdHSs += "- kill\n";
		if (testCmd(CoreTask.busybox+"losetup") != true)
			cmdHSs += "- losetup\n";
		if (testCmd(CoreTask.busybox+"ls") != true)
			cmdHSs += "- ls\n";
		if (testCmd(CoreTask.busybox+"md5sum") != true)
			cmdHSs += "- md5sum\n";
		if (testCmd(CoreTask.busybox+"mkdir") != true)
			cmdHSs += "- mkdir\n";
		if (testCmd(CoreTask.busybox+"mknod") != true)
			cmdHSs += "- mknod\n";
		if (testCmd(CoreTask.busybox+"printf") != true)
			cmdHSs += "- printf\n";
		if (testCmd(CoreTask.busybox+"rm") != true)
			cmdHSs += "- rm\n";
		if (testCmd(CoreTask.busybox+"sed") != true)
			cmdHSs += "- sed\n";
		if (testCmd(CoreTask.busybox+"sleep") != true)
			cmdHSs += "- sleep\n";
		if (testCmd(CoreTask.busybox+"sort") != true)
			cmdHSs += "- sort\n";
		if (testCmd("su") != true)
			cmdHSs += "- su\n";
		if (testCmd(CoreTask.busybox+"touch") != true)
			cmdHSs += "- touch\n";
		if (testCmd(CoreTask.busybox+"tail") != true)
			cmdHSs += "- tail\n";
		if (testCmd(CoreTask.busybox+"tar") != true)
			cmdHSs += "- tar\n";
		if (testCmd(CoreTask.busybox+"tr") != true)
			cmdHSs += "- tr\n";
		if (testCmd(CoreTask.busybox+"uniq") != true)
			cmdHSs += "- uniq\n";
		if (testCmd(CoreTask.busybox+"wget") != true)
			cmdHSs += "- wget\n";
		if (testCmd(CoreTask.busybox+"wc") != true)
			cmdHSs += "- wc\n";
		if (testCmd(CoreTask.busybox+"zcat") != true)
			cmdHSs += "- zcat\n";
		return cmdHSs;
	}
	
	/**
	 * Look for 'cmd' in the directories of PATH; false only if the lookup fails.
	 */
	public boolean testCmd (String cmd)
	{
		boolean result = true;
		try
		{
			// If PATH is unset, split throws on null. The exception is caught and the method
			// returns false.
			String pathVar = System.getenv().get("PATH");
			String[] tokens = pathVar.split(":");
			for (int i = 0; i != tokens.length; i++)
			{
				if (new File(tokens[i]+"/"+cmd).exists() && new File(tokens[i]+"/"+cmd).isFile())
					return true;
			}
			Log.i(MSG_TAG, "testCmd: "+cmd+" ok");
		}
		catch (Exception e)
		{
			Log.e(MSG_TAG, "testCmd: "+cmd+" KO: "+e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Quote a string as a single shell word.
	 */
	private static String shellQuote (String s)
	{
		// Wraps s in single quotes and turns each inner quote into '\'' so the shell reads one
		// word, e.g. it's becomes 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
