package com.bravarix.LinuxInstall;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import com.bravarix.LinuxInstall.system.CoreTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Application object that builds and installs the chroot launcher script, and reads the mount
 * table to inspect mount points.
 */
public class ORIGINAL_LinuxInstallerApplication extends Application {

	/**
	 * When true, the ExtraLinuxByVersion line of the script is written with a DISPLAY export; when
	 * false, that line is left out of the script.
	 */
	public  static boolean Paid = false;
	/** Tag used for messages in logcat. */
	public static final String MSG_TAG = "LinuxInstaller -> " + ORIGINAL_LinuxInstallerApplication.class.getSimpleName();
	/**
	 * Command prefix placed directly before the distro path, so it must end where the path can
	 * follow.
	 */
	public static String chroot="";
	/**
	 * Shared apt-get options for unattended runs; callers append "install <packages>".
	 */
	public static String aptgetinstallcmdcommon="export LANG=C; export DEBIAN_FRONTEND=noninteractive; apt-get --yes --force-yes --fix-missing --allow-unauthenticated --reinstall";
	private Thread trafficCounterThread=null;
	public SharedPreferences settings=null;
	public CoreTask coretask=null;

	//----install script


	/**
	 * Builds the chroot launcher script from the raw resource and copies it
	 * into the first writable directory of PATH (or /system remounted as R/W).
	 * 
	 * @return 0 when the result was sent, 2 on error
	 */
	public int installScript()
	{Log.d(MSG_TAG,"Enter in installIScript.");
	// One message is reused for the whole run; later steps overwrite its text and colour, and only
	// the last values are sent.
	Message msg = Message.obtain();
	msg.what = 0;
	LineFeedInLogs();
	try{
		String []cmd={"debootstrap"};
		// Refuses to go on while a debootstrap process exists, unless the traffic counter thread
		// is still alive.
		if (coretask.isProcessRunning(cmd) && !trafficCounterThread.isAlive())
		{
			String txt="Debootstrap detected !";
			Log.d(MSG_TAG,txt);
			msg.obj = getString(R.string.ProcessExist);
			msg.arg2 = InstallerActivity.yellow;
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			SendStats("0Z","0");
			return 2;
		}
		// The mount and file checks here default to block install and loop block when the keys are
		// unset.
		if (settings.getBoolean("installBlock", true)) 
		{
			if (settings.getBoolean("isLoopBlock", true))
			{
				if (MountLoop())
				{
					if (!OtherTasks(getDistroPath()))
					{
						String txt = "Error : Unable to create some files\nI think Linux isn't installed here.";
						Log.e(MSG_TAG, txt);
						msg.obj = txt;
						msg.arg2 = InstallerActivity.red;
						SendStats("0R","0");
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						return 2;
					}
				}
				else
				{
					String txt = "Error : Unable to Check and Create LOOP DEVICE";
					Log.e(MSG_TAG, txt);
					msg.obj = txt;
					msg.arg2 = InstallerActivity.red;
					SendStats("0S","0");
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					return 2;
				}

			}
			else            if (MountBLOCK())
            {
				if (!OtherTasks(getDistroPath()))
				{
					String txt = "Error : Unable to create some files\nI think Linux isn't installed here.";
					Log.e(MSG_TAG, txt);
					msg.obj = txt;
					msg.arg2 = InstallerActivity.red;
					SendStats("0T","0");
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					return 2;
				}
            }
			else
			{
				String txt = "Error : Error : Unable to mount SD Partition !";
				Log.e(MSG_TAG, txt);
				msg.obj = txt;
				msg.arg2 = InstallerActivity.red;
				SendStats("0U","0");
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				return 2;
			}

		}else{
			if (!OtherTasks(getDistroPath()))
			{
				String txt = "Error : Unable to create some files\nI think Linux isn't installed here.";
				Log.e(MSG_TAG, txt);
				msg.obj = txt;
				msg.arg2 = InstallerActivity.red;
				SendStats("0T","0");
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				return 2;
			}
		}
		InputStream is = this.getResources().openRawResource(R.raw.linuxchroot_sh);
		BufferedReader in = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		PrintWriter out = new PrintWriter(new FileWriter(CoreTask.DATA_FILE_PATH + "/tmp/linuxchroot"));
		String str;
		// Each line gets at most one kind of placeholder replaced, the first that matches in this
		// else-if order. A line holding two placeholders keeps the later one as plain text.
		while ((str = in.readLine()) != null)
		{
			if (str.contains("LinuxMNTDir"))
			{
				// replaceAll treats the replacement as a regex replacement, so a value containing
				// '$' or '\' is read as a group reference or escape.
				str=str.replaceAll("LinuxMNTDir", getDistroPath());
			}
			else if (str.contains("LinuxAPPVersion"))
			{
				str=str.replaceAll("LinuxAPPVersion", getVersionName());
			}
			else if (str.contains("LinuxScriptName"))
			{
				str=str.replaceAll("LinuxScriptName", settings.getString("linuxchroot", "none"));
			}

			else if (str.contains("LinuxAPPBuild"))
			{
				str=str.replaceAll("LinuxAPPBuild", (getString(R.string.APKBuildDate)));
			}
			else if (str.contains("LinuxDateMAJ"))
			{
				Date maDateAvecFormat = new Date();
				SimpleDateFormat dateStandard = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
				// The pattern set here replaces the one given to the constructor, so the stamp is
				// written as yyyy/MM/dd HH:mm:ss.
				dateStandard.applyPattern("yyyy/MM/dd HH:mm:ss");
				str=str.replaceAll("LinuxDateMAJ", dateStandard.format(maDateAvecFormat));
			}
			else if (str.contains("AndroidMaxLoop"))
			{ 
				str=str.replaceAll("AndroidMaxLoop", settings.getString("NumLoops", "8"));
			}
			else if (str.contains("LinuxLOOPFile"))
			{
				String MountDevice="";
				// Unlike the checks above, these keys default to false here. With both unset, the
				// distro path is used as the device.
				if (settings.getBoolean("installBlock", false)) 
				{
					if (settings.getBoolean("isLoopBlock", false))
					{
						MountDevice=settings.getString("destLOOP", "/dev/null");

					}
					else MountDevice="/dev/block/"+settings.getString("BLOCK", "null");
				}else{
					MountDevice=getDistroPath();
				}
				str=str.replaceAll("LinuxLOOPFile", MountDevice);
			}
			else if (str.contains("EXTVERSION"))
			{
				str=str.replaceAll("EXTVERSION", "ext"+settings.getString("extVersion", "2"));
			}
			else if (str.contains("extVersion"))
			{
				str=str.replaceAll("extVersion", settings.getString("extVersion", "2"));
			}
			else if (str.contains("LinuxAPPDir"))
			{
				str=str.replaceAll("LinuxAPPDir", CoreTask.DATA_FILE_PATH);
			}
			else if (str.contains("LinuxBINDAndroid"))
			{
				String BIND="0";
				if (settings.getBoolean("BindingAndroid",false)) BIND="1";
				str=str.replaceAll("LinuxBINDAndroid",BIND);
			}
			else if (str.contains("LinuxMountsBindDirs"))
			{
				String BIND="";
				if (settings.getBoolean("BindingAndroid",false)) BIND=getDirsToBind();
				str=str.replaceAll("LinuxMountsBindDirs",BIND);
			}
			else if (str.contains("SHEBANG"))
			{
				if (settings.getBoolean("embeddedBusybox", true))
					str=str.replaceAll("#SHEBANG","#!"+CoreTask.DATA_FILE_PATH+"/bin/busybox sh");
				else str=str.replaceAll("#SHEBANG","#!"+CoreTask.shell);
			}
			else if (str.contains("LinuxBusyboxPath")){
				str=str.replaceAll("LinuxBusyboxPath",CoreTask.busybox);
			}

			else if (str.contains("AndroidLoopType"))
			{
				str=str.replaceAll("AndroidLoopType","/dev/block/loop");
			}
			else if (str.contains("DistName DistVersion"))
			{
				str=str.replaceAll("DistName DistVersion",settings.getString("distribution", "Distro:"+"not detected")+" "+settings.getString("distributionVersion", "Version:"+"not detected"));
			}
			else if (str.contains("TermType"))
			{
				str=str.replaceAll("TermType",settings.getString("TermType", "xterm"));
			}else if (str.contains("ExtraLinuxByVersion"))
			{
				if (Paid == true)
				{
					str=str.replaceAll("ExtraLinuxByVersion","export DISPLAY=\"127.0.0.1:0.0\"");
				}
				else {
					// Skips println, so the placeholder line is left out of the script entirely.
					continue;
				}

			}else if (str.contains("ValueOfAskLeavingChroot"))
			{
				// Writes 1 when the loop image is on external storage during a loop block install,
				// or when the mount point is on external storage; otherwise 0.
				if (((settings.getString("destLOOP","/dev/null").startsWith(Environment.getExternalStorageDirectory().toString())||
						settings.getString("destLOOP","/dev/null").startsWith(Environment.getExternalStorageDirectory().getPath()))
						&& settings.getBoolean("installBlock", true)
						&& settings.getBoolean("isLoopBlock", true))
						|| (settings.getString("MountPOINT","/dev/null").startsWith(Environment.getExternalStorageDirectory().toString())||
								settings.getString("MountPOINT","/dev/null").startsWith(Environment.getExternalStorageDirectory().getPath()))
								)
				{

					str=str.replaceAll("ValueOfAskLeavingChroot",String.valueOf("1"));
				}
				else str=str.replaceAll("ValueOfAskLeavingChroot",String.valueOf("0"));

			}
			out.println (str);
		}
		in.close();
		out.close();
		ArrayList<String> Path = new ArrayList<String>();
		int i=0;
		// Reversing the string, splitting, then reversing each token makes PATH entries come out
		// last first. For example, "/sbin:/system/bin:/system/xbin" gives /system/xbin,
		// /system/bin, /sbin.
		StringTokenizer st = new StringTokenizer(new StringBuffer(System.getenv("PATH")).reverse().toString(),":");
		String wok = null;
		while(st.hasMoreTokens()){
			String tmp = new StringBuffer(st.nextToken()).reverse().toString();
			Path.add(tmp);
			i++;
			// Only directories under /system or /data are candidates.
			if ((!tmp.startsWith("/system")) && (!tmp.startsWith("/data")))
			{
				Log.d(MSG_TAG,"I skip this path:" + tmp);
				continue;
			}
			boolean notexists=false;// create the directory
			if (!(new File(tmp).exists())){ notexists=true;}
			// A missing candidate directory is created as root with mode 777 before the write
			// test.
			if (notexists && coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file","mkdir " + tmp + " && chmod 777 " + tmp))
			{Log.d(MSG_TAG,"Directory: "+ tmp +" created");}
			// The touch is a write test. A directory that accepts it but is mounted noexec is
			// left, and the test file is deleted if it is missing or empty.
			if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "touch " + tmp +"/"+ settings.getString("linuxchroot", null)))
			{
				if (noexec(tmp))
				{
					Log.w(MSG_TAG,"Directory: "+ tmp +" have noexec !");
					File f = new File(tmp +"/"+ settings.getString("linuxchroot", null));
					if (!f.exists() || f.length() == 0L)
					{
						Log.d(MSG_TAG,"Deleting my test file...");
						f.delete();
					}
					continue;
				}else wok=tmp;
				Log.d(MSG_TAG,"File "+ settings.getString("linuxchroot", null) +".sh writed in : "+ wok +".");
				// The temporary script is copied over the test file. The loop stops after the
				// first successful copy, whether or not Createlinuxchroot succeeds.
				if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "cat "+ CoreTask.DATA_FILE_PATH + "/tmp/linuxchroot > "+ wok +"/"+ settings.getString("linuxchroot", null)))
				{
					Log.d(MSG_TAG,"File "+ settings.getString("linuxchroot", null) +" writed in : "+ wok +".");
					if (Createlinuxchroot(wok))
					{
						// The sqlite3 install result is only logged and does not change the
						// message sent.
						if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", ORIGINAL_LinuxInstallerApplication.chroot+getDistroPath()+" "+ORIGINAL_LinuxInstallerApplication.aptgetinstallcmdcommon +" install sqlite3 -y --force-yes >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err" ))
							Log.d(MSG_TAG,"Apt install sqlite3 ok.");
						else
							Log.d(MSG_TAG,"Apt install sqlite3e KO.");	

						String txt = "To start the chroot environment type '" + settings.getString("linuxchroot", null) + "' in a console\nScripts are in "+ wok;
						msg.obj = txt;
						msg.arg2 = InstallerActivity.green;
						SendStats("0V","1");
						Log.d(MSG_TAG, txt);
					}
					else
					{
						String txt = settings.getString("linuxchroot", null) + " script NOT installed";
						msg.obj = txt;
						msg.arg2 = InstallerActivity.red;
						SendStats("0W","0");
						Log.e(MSG_TAG, txt);
					}
					break;
				}
			}
		}
		for (i = Path.size()-1;i != 0;i--)
		{
			Log.d(MSG_TAG,"PATH : "+Path.get(i));
		}
		Log.e(MSG_TAG,"tryRWSytem="+settings.getBoolean("tryRWSytem", false));
		Log.e(MSG_TAG,"wok="+wok);
		// The /system fallback runs only when no directory took the script and the tryRWSytem
		// setting allows it.
		if (wok == null && settings.getBoolean("tryRWSytem", false)){
			Log.w(MSG_TAG,"No R/W Path found ! Try to mount system as R/W !");
			
			if (remountPartWithOption("/system","rw"))
			{
			
				coretask.runCommand("sync");
				// Same touch, noexec and copy sequence as above, restricted to /system entries.
				// The first full copy ends the loop.
				for(i = 0;i != Path.size();i++)
				{
					if (Path.get(i).startsWith("/system")) 			//  Only copy if the path is into /system FS
					{
						if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "touch " + Path.get(i) +"/"+ settings.getString("linuxchroot", null)))
						{
							Log.d(MSG_TAG,"File "+ settings.getString("linuxchroot", null) +".sh writed in : "+ Path.get(i) +".");
							if (noexec(Path.get(i)))
							{
								Log.w(MSG_TAG,"Directory: "+ Path.get(i) +" have noexec !");
								File f = new File(Path.get(i) +"/"+ settings.getString("linuxchroot", null));
								if (!f.exists() || f.length() == 0L)
								{
									Log.d(MSG_TAG,"Deleting my test file...");
									f.delete();
								}
							}else if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "cat "+ CoreTask.DATA_FILE_PATH + "/tmp/linuxchroot > "+ Path.get(i) +"/"+ settings.getString("linuxchroot", null)))
							{
								wok=Path.get(i);
								Log.d(MSG_TAG,"File "+ settings.getString("linuxchroot", null) +" writed in : "+ Path.get(i) +".");
								if (Createlinuxchroot(wok))
								{

									String txt = "To start the chroot environment type '" + settings.getString("linuxchroot", null) + "' in a console\nScripts are in "+ wok;
									msg.obj = txt;
									Log.d(MSG_TAG, txt);
									msg.arg2 = InstallerActivity.green;
									SendStats("0X","1");
								}
								else
								{
									String txt = settings.getString("linuxchroot", null) + " script NOT installed";
									msg.obj = txt;
									msg.arg2 = InstallerActivity.red;
									SendStats("0Y","0");
									Log.e(MSG_TAG, txt);
								}
								break;
							}
							// Reached when the directory is noexec or the copy failed. The red
							// text stands unless a later entry succeeds.
							String txt = settings.getString("linuxchroot", null) + " script NOT installed";
							msg.obj = txt;
							msg.arg2 = InstallerActivity.red;

						}
						else
						{
							Log.e(MSG_TAG,"Cannot write the "+ settings.getString("linuxchroot", null) +" file into "+ Path.get(i) +".");
							Log.d(MSG_TAG,CoreTask.busybox + "touch " + Path.get(i) +"/"+ settings.getString("linuxchroot", null));
						}
					}else Log.d(MSG_TAG,"I skip this no starting with /system path:"+ Path.get(i));
				}
				// /system is synced and remounted read-only after the scan, whether or not a copy
				// succeeded.
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "sync");
				Log.d(MSG_TAG,"Remount system as ReadOnly");
				remountPartWithOption("/system","ro");
			}
			else
			{
				String txt = settings.getString("linuxchroot", null) + " script NOT installed\nCan't remount /system filesystem as RW !";
				msg.obj = txt;
				msg.arg2 = InstallerActivity.red;
				SendStats("19","0");
				Log.e(MSG_TAG, txt);
			}
		}else if (wok == null && !settings.getBoolean("tryRWSytem", false)){
			String txt = "Error : Unable to create some files !\nTick \"Allow write\" in Setup and retry.";
			Log.e(MSG_TAG, txt);
			msg.obj = txt;
			msg.arg2 = InstallerActivity.red;
			SendStats("20","0");
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			return 2;
		}
		Log.d(MSG_TAG,"Send result");
		// Also reached after the /system fallback, whatever colour that left in the message.
		InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
		msg.arg1 = 1;
		return 0;

	} catch (Exception e) {
		msg.obj = "Error : "+e;
		msg.arg2 = InstallerActivity.red;
		Log.e(MSG_TAG,"Error : "+e);
		SendStats("10","0");
		InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);

	}
	// Every path that reaches here reports failure.
	try{return 2;}catch(Exception e){return 2;}
	}


	/**
	 * Returns the filesystem type of the mount-table line whose field equals mnt exactly, or ""
	 * when none matches or reading fails. For "/dev/block/mmcblk0p1 /system ext4 ro 0 0" and mnt
	 * "/system" it returns "ext4", the third field.
	 */
	String findSystemFilesystem (String mnt)
	{
		String FileSystem="";
		try {
			FileInputStream fis = new FileInputStream(coretask.MountsFileList());
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = in.readLine()) != null)
			{
				// This is only a substring pre-filter; the exact match is checked per field below.
				if (line.contains(mnt))
				{
					String[] tokens=line.split(" ");
					for(int i=0;i!=tokens.length;i++)
					{
						if (tokens[i].equals(mnt) && tokens.length > 2)
						{
							FileSystem=tokens[2];
							in.close();
							break;
						}
					}

				}

			}
			in.close();

		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : findSystemFilesystem - IOException:" + e);
		}
		return FileSystem;
	}

	/**
	 * Find Path into /proc/mounts
	 * 
	 */
	private boolean isMounted (String mnt)
	{
		Log.d(MSG_TAG, "isMounted(" +mnt + ")");
		try {
			FileInputStream fis = new FileInputStream(coretask.MountsFileList());
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = in.readLine()) != null)
			{
				if (CoreTask.debug > 2) Log.d(MSG_TAG, "line:"+line);

				// Requiring spaces around mnt stops "/sdcard" from matching "/sdcard/ext". The
				// equality check below then accepts a match in any field, device included.
				if (line.contains(" "+mnt+" "))
				{
					String[] tokens=line.split(" ");
					for(int i=0;i!=tokens.length;i++)
					{
						if (CoreTask.debug > 2) Log.d(MSG_TAG, "tokens[i].equals(mnt):"+tokens[i]+".equals("+mnt+")");
						if (tokens[i].equals(mnt))
						{
							try {
								in.close();
								fis.close();

								return true;


							} catch (Exception e) {
								Log.e(MSG_TAG, "readLastLineFromFile - ERROR : " + e);
								in.close();
								return false;

							}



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

}
