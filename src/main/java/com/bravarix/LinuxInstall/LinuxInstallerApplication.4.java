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

public class LinuxInstallerApplication extends Application {

	public final static int RESULT_OK = 0;
	public final static int RESULT_ERROR = 2;

	public static final String MSG_TAG = "LinuxInstaller -> "+LinuxInstallerApplication.class.getSimpleName();

	public static String chroot = "";

	public static String aptgetinstallcmdcommon = "export LANG=C; export DEBIAN_FRONTEND=noninteractive; apt-get --yes --force-yes --fix-missing --allow-unauthenticated --reinstall";

	private Thread trafficCounterThread = null;

	public SharedPreferences settings = null;

	public CoreTask coretask = null; 

	public static boolean Paid = false;

	public int installScript() {
		Log.d(MSG_TAG, "Enter in installIScript.");
		Message msg = Message.obtain();
		msg.what = RESULT_OK;
  
		LineFeedInLogs();
		  
		try {
            String processToFind[] = { "debootstrap" };
            if (coretask.isProcessRunning(processToFind) == false ||
            		trafficCounterThread.isAlive() == true) { // Debootstrap look's not running do the job or The traffic counter is run
            	if (settings.getBoolean("installBlock", true)) { // check and mount image
        			if (settings.getBoolean("isLoopBlock", true)) { 
        				if (!MountLoop()) { 
        					msg.obj = "Error : Unable to Check and Create LOOP DEVICE";
        					Log.e(MSG_TAG,""+msg.obj);
        					msg.arg2 = InstallerActivity.red;
        					SendStats("0S","0");                        
        					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
        					return RESULT_ERROR;
        				}
        				if (!OtherTasks(getDistroPath()))
        				{
        					msg.obj = "Error : Unable to create some files\nI think Linux isn't installed here.";
        					Log.e(MSG_TAG,""+msg.obj);
        					msg.arg2 = InstallerActivity.red;
        					SendStats("0R","0");                        
        					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
        					return RESULT_ERROR;
        				}
        			}
        			else { 
        				if (!MountBLOCK()) { 
        					msg.obj = "Error : Error : Unable to mount SD Partition !";
        					Log.e(MSG_TAG,""+msg.obj);
        					msg.arg2 = InstallerActivity.red;
        					SendStats("0U","0");                        
        					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
        					return RESULT_ERROR;
        				}
        				if (!OtherTasks(getDistroPath()))
        				{
        					msg.obj = "Error : Unable to create some files\nI think Linux isn't installed here.";
        					Log.e(MSG_TAG,""+msg.obj);
        					msg.arg2 = InstallerActivity.red;
        					SendStats("0T","0");                        
        					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
        					return RESULT_ERROR;
        				}
        			}
        		}
        		else {
        			if (!OtherTasks(getDistroPath()))
    				{
    					msg.obj = "Error : Unable to create some files\nI think Linux isn't installed here.";
    					Log.e(MSG_TAG,""+msg.obj);
    					msg.arg2 = InstallerActivity.red;
    					SendStats("0T","0");                        
    					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
    					return RESULT_ERROR;
    				}
        		}
            
				InputStream is = getResources().openRawResource(R.raw.linuxchroot_sh);
				BufferedReader in = new BufferedReader(new InputStreamReader(is,"UTF-8")); 
				PrintWriter out = new PrintWriter(new FileWriter(CoreTask.DATA_FILE_PATH+"/tmp/linuxchroot"));
				String str;
				while ((str = in.readLine()) != null) {
					if (str.contains("LinuxMNTDir")) {
						str = str.replaceAll("LinuxMNTDir",getDistroPath()); 
						out.println( str );
					}
					else if (str.contains("LinuxAPPVersion")) {
						str = str.replaceAll("LinuxAPPVersion",getVersionName());				
						out.println( str );
					}
					else if (str.contains("LinuxScriptName")) {
						str = str.replaceAll("LinuxScriptName", settings.getString("linuxchroot", "none")); 
						out.println( str );
					}
					else if (str.contains("LinuxAPPBuild")) { 
						str = str.replaceAll("LinuxAPPBuild", ""+getString(R.string.APKBuildDate) );
						out.println( str );
					}
					else if (str.contains("LinuxDateMAJ")) { 
						Date maDateAvecFormat;
						maDateAvecFormat = new Date();
						SimpleDateFormat DateDuJour = new SimpleDateFormat("dd/MM/yyyy", Locale.US); 
						DateDuJour.applyPattern("yyyy/MM/dd HH:mm:ss");
						str = str.replaceAll("LinuxDateMAJ", DateDuJour.format(maDateAvecFormat) );
						out.println( str );
					}
					else if (str.contains("AndroidMaxLoop")) { 
						str = str.replaceAll("AndroidMaxLoop", settings.getString("NumLoops", "8") );
						out.println( str );
					}
					else if (str.contains("LinuxLOOPFile")) {
						String MountDevice = "";
						if (settings.getBoolean("installBlock", false))
						{
							if (settings.getBoolean("isLoopBlock", false))
							{
								MountDevice = settings.getString("destLOOP", "/dev/null");
							}
							else
							{
								MountDevice = "/dev/block/" + settings.getString("BLOCK", "null");
							}
						}
						else
						{
							MountDevice = getDistroPath();
						}
						str = str.replaceAll("LinuxLOOPFile", MountDevice); 
						out.println( str );
					}
					else if (str.contains("EXTVERSION")) {
						String ext = "ext"+settings.getString("extVersion", "2");
						str = str.replaceAll("EXTVERSION", ext);
						out.println( str );
					}
					else if (str.contains("extVersion")) {
						str = str.replaceAll("extVersion", settings.getString("extVersion", "2")); 
						out.println( str );
					}
					else if (str.contains("LinuxAPPDir")) {
						str = str.replaceAll("LinuxAPPDir", CoreTask.DATA_FILE_PATH);
						out.println( str );
					}
					else if (str.contains("LinuxBINDAndroid")) {
						String BIND = "0";
						if (settings.getBoolean("BindingAndroid", false)) 
						{ 
							BIND = "1";
						}
						str = str.replaceAll("LinuxBINDAndroid", BIND); 
						out.println( str );
					}
					else if (str.contains("LinuxMountsBindDirs")) {
						String BIND = "" ;
						if (settings.getBoolean("BindingAndroid", false)) 
						{ 
							BIND = getDirsToBind() ; 
						}
						str = str.replaceAll("LinuxMountsBindDirs", BIND);
						out.println( str );
					}
					else if (str.contains("SHEBANG")) {
						if (settings.getBoolean("embeddedBusybox", true))
						{
							str = str.replaceAll("#SHEBANG", "#!"+ CoreTask.DATA_FILE_PATH +"/bin/busybox sh");
							out.println( str );
						}
						else
						{
							str = str.replaceAll("#SHEBANG", "#!"+ CoreTask.shell);
							out.println( str );
						}
					}
					else if (str.contains("LinuxBusyboxPath")) {
						str = str.replaceAll("LinuxBusyboxPath", CoreTask.busybox);
						out.println( str );
					}
					else if (str.contains("AndroidLoopType")) {
						str = str.replaceAll("AndroidLoopType","/dev/block/loop");
						out.println( str );
					}
					else if (str.contains("DistName DistVersion")) {
						str = str.replaceAll("DistName DistVersion",  settings.getString("distribution", "Distro:not detected") +" "+ settings.getString("distributionVersion", "Version:not detected"));
						out.println( str );
					}
					else if (str.contains("TermType")) {
						str = str.replaceAll("TermType",settings.getString("TermType", "xterm"));
						out.println( str );
					}
					else if (str.contains("ExtraLinuxByVersion")) {
						// The line is only kept in the paid version
						if (Paid) {
							str = str.replaceAll("ExtraLinuxByVersion", "export DISPLAY=\"127.0.0.1:0.0\"");
							out.println( str );
						}
					}
					else if (str.contains("ValueOfAskLeavingChroot")) {
						if (   (
								settings.getString("destLOOP", "/dev/null").startsWith(Environment.getExternalStorageDirectory().toString())
								||
								settings.getString("destLOOP", "/dev/null").startsWith(Environment.getExternalStorageDirectory().getPath())
								)
								&&
								settings.getBoolean("installBlock", true) &&
								settings.getBoolean("isLoopBlock", true)							) {
							if (settings.getBoolean("AskForUnMount", true))
							{
								str = str.replaceAll("ValueOfAskLeavingChroot", "1"); // Use external storage
							}
							else
							{
								str = str.replaceAll("ValueOfAskLeavingChroot", "0");							
								}
							out.println( str );
					}
					else if (
							settings.getString("MountPOINT", "/dev/null").startsWith(Environment.getExternalStorageDirectory().toString())
									||
							settings.getString("MountPOINT", "/dev/null").startsWith(Environment.getExternalStorageDirectory().getPath())
							) {
							if (settings.getBoolean("AskForUnMount", true))
							{
								str = str.replaceAll("ValueOfAskLeavingChroot", "1"); // Use external storage
							}
							else
							{
								str = str.replaceAll("ValueOfAskLeavingChroot", "0");							
								} 
							out.println( str );	
					} else
					{
							str = str.replaceAll("ValueOfAskLeavingChroot", "0");
							out.println( str );    
					}
				}
					else
						out.println( str );
				}

				in.close();
				out.close();
				int i=0;

				ArrayList<String> Path = new ArrayList<String>();
				StringTokenizer st = new StringTokenizer(new StringBuffer(System.getenv("PATH")).reverse().toString(), ":");
				String wok = null;

				while (st.hasMoreTokens()) {
					String tmp = new StringBuffer(st.nextToken()).reverse().toString();
					Path.add(tmp);
					i++;

					if ((tmp.startsWith("/system") || tmp.startsWith("/data")) == false)
					{
						Log.d(MSG_TAG,"I skip this path:"+tmp);
						continue;
					}

					boolean notexists = false;
					if (!(new File(tmp)).exists())
					{
						notexists = true;
					}
					if ((notexists && 
							coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "mkdir "+tmp+" && chmod 777 "+tmp )))
					{ 
						Log.d(MSG_TAG,"Directory: "+tmp+" created");
					}

					if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"touch "+tmp+"/"+settings.getString("linuxchroot", null))) {

						if (noexec(tmp)) {
							Log.w(MSG_TAG,"Directory: "+tmp+" have noexec !");
							File f = new File(tmp+"/"+settings.getString("linuxchroot", null));
							if (!f.exists() || f.length() == 0)
							{
								Log.d(MSG_TAG,"Deleting my test file...");
								f.delete();
							}
						}
						else {  
							wok = tmp;
							Log.d(MSG_TAG,"File "+settings.getString("linuxchroot", null)+".sh writed in : "+ wok +".");
							if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"cat "+CoreTask.DATA_FILE_PATH +"/tmp/linuxchroot > "+wok+"/"+settings.getString("linuxchroot", null))) {
								Log.d(MSG_TAG,"File "+settings.getString("linuxchroot", null)+" writed in : "+ wok +".");												 
								if (Createlinuxchroot(wok))
								{
									if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot +getDistroPath() + " " + aptgetinstallcmdcommon + " install sqlite3 -y --force-yes >> "+ CoreTask.DATA_FILE_PATH +"/log/Console.out 2>> "+ CoreTask.DATA_FILE_PATH +"/log/Console.err"))
										Log.d(MSG_TAG,"Apt install sqlite3 ok.");
									else
										Log.d(MSG_TAG,"Apt install sqlite3e KO.");
									msg.obj = "To start the chroot environment type '"+settings.getString("linuxchroot", null)+"' in a console\nScripts are in "+wok;
									msg.arg2 = InstallerActivity.green;
									SendStats("0V","1");
									Log.d(MSG_TAG,""+msg.obj);
								}
								else
								{
									msg.obj = ""+settings.getString("linuxchroot", null)+" script NOT installed";
									msg.arg2 = InstallerActivity.red;
									SendStats("0W","0");
									Log.e(MSG_TAG,""+msg.obj);
								}
								break;
							}
						}
					}
				}

				for (i=Path.size()-1;i!=0;i--)
					Log.d(MSG_TAG,"PATH : "+Path.get(i));

				Log.e(MSG_TAG,"tryRWSytem="+settings.getBoolean("tryRWSytem", false));
				Log.e(MSG_TAG,"wok="+wok);
				if  (wok == null && settings.getBoolean("tryRWSytem", false)) { 
					Log.w(MSG_TAG,"No R/W Path found ! Try to mount system as R/W !");
					if  (remountPartWithOption("/system","rw")) {
						coretask.runCommand("sync");
						for (i=0; i!=Path.size(); i++) {
							if (Path.get(i).startsWith("/system")) {
								if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH +"/tmp/file", CoreTask.busybox+"touch "+Path.get(i)+"/"+settings.getString("linuxchroot", null))) {

									Log.d(MSG_TAG,"File "+settings.getString("linuxchroot", null)+".sh writed in : "+ Path.get(i) +".");
									if (noexec(Path.get(i))) {
										Log.w(MSG_TAG,"Directory: "+Path.get(i)+" have noexec !");
										File f = new File(Path.get(i)+"/"+settings.getString("linuxchroot", null));
										if (!f.exists() || f.length() == 0)
										{
											Log.d(MSG_TAG,"Deleting my test file...");
											f.delete();
										}
									}
									else if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"cat "+ CoreTask.DATA_FILE_PATH +"/tmp/linuxchroot > "+Path.get(i)+"/"+settings.getString("linuxchroot", null))) {
										wok = Path.get(i);
										Log.d(MSG_TAG,"File "+settings.getString("linuxchroot", null)+" writed in : "+ Path.get(i) +".");
										if (Createlinuxchroot(wok))
										{
											msg.obj = "To start the chroot environment type '"+settings.getString("linuxchroot", null)+"' in a console\nScripts are in "+wok;
											Log.d(MSG_TAG,""+msg.obj);
											msg.arg2 = InstallerActivity.green;
											SendStats("0X","1");
										}
										else
										{
											msg.obj = ""+settings.getString("linuxchroot", null)+" script NOT installed";
											msg.arg2 = InstallerActivity.red;
											SendStats("0Y","0");
											Log.e(MSG_TAG,""+msg.obj);
										}
										break;
									}
									msg.obj = ""+settings.getString("linuxchroot", null)+" script NOT installed";
									msg.arg2 = InstallerActivity.red;
								}

								else
								{
									Log.e(MSG_TAG,"Cannot write the "+settings.getString("linuxchroot", null)+" file into "+Path.get(i)+".");
									Log.d(MSG_TAG,CoreTask.busybox+"touch "+Path.get(i)+"/"+settings.getString("linuxchroot", null));
								}
							}
							else {
								Log.d(MSG_TAG,"I skip this no starting with /system path:"+Path.get(i));
							}
						}

						coretask.runRootCommand(CoreTask.DATA_FILE_PATH +"/tmp/file", "sync");
						Log.d(MSG_TAG,"Remount system as ReadOnly");
						remountPartWithOption("/system","ro");
					}
					else {
						msg.obj = ""+settings.getString("linuxchroot", null)+" script NOT installed\nCan't remount /system filesystem as RW !";
						msg.arg2 = InstallerActivity.red;
						SendStats("19","0");
						Log.e(MSG_TAG,""+msg.obj);
					}
				}
				else if (wok == null && settings.getBoolean("tryRWSytem", false) == false)
				{
					msg.obj = "Error : Unable to create some files !\nTick \"Allow write\" in Setup and retry.";
					Log.e(MSG_TAG,""+msg.obj);
					msg.arg2 = InstallerActivity.red;
					SendStats("20","0");                        
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					return RESULT_ERROR;
				}
			
				Log.d(MSG_TAG, "Send result");
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				msg.arg1 = 1 ;
				return RESULT_OK;
			}
			else { 
				msg.obj = "Debootstrap detected !";
				Log.d(MSG_TAG, ""+msg.obj);
				msg.obj = getString(R.string.ProcessExist);
				msg.arg2 =  InstallerActivity.yellow;	
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				SendStats("0Z","0");
			}                                                                   
			return RESULT_ERROR;
		} catch (Exception e) {                                      
			msg.obj = "Error : " + e;
			msg.arg2 = InstallerActivity.red;
			Log.e(MSG_TAG, "Error : " + e);
			SendStats("10","0");
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
	    }                
	    return RESULT_ERROR;
	}
	
	String findSystemFilesystem(String mnt) {
		String FileSystem = "";
		try {
			FileInputStream fis = new FileInputStream(coretask.MountsFileList());
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));

			String str;
			while ((str = in.readLine()) != null) {
				if (str.contains(mnt)) 
				{
					String[] tokens = str.split(" ");
					for (int i=0; i != tokens.length; i++) 
					{
						if (tokens[i].equals(mnt)) 
						{
							if (tokens.length > 2)
							{
								FileSystem = tokens[2];
								in.close();
								return FileSystem;
							}
						}
					}
				}
			}
			in.close();
			return FileSystem;
		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : findSystemFilesystem - IOException:"+e);			
			return FileSystem;
		}
	}
	
	private boolean isMounted(String mnt) {
		Log.d(MSG_TAG, "isMounted("+mnt+")");
		try {
			FileInputStream fis = new FileInputStream(coretask.MountsFileList());
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));

			String str;
			while ((str = in.readLine()) != null) {
				if (CoreTask.debug > 2) {
				}
				if (str.contains(" "+mnt+" ")) 
				{
					String[] tokens = str.split(" ");
					for (int i=0; i != tokens.length; i++) 
					{
						if (CoreTask.debug > 2) 
							Log.d(MSG_TAG, "tokens[i].equals(mnt):"+tokens[i]+".equals("+mnt+")");
						if (tokens[i].equals(mnt)) 
						{
							try {
								in.close();
								fis.close();
								return true;
							} catch (Exception e) {
								Log.e(MSG_TAG, "readLastLineFromFile - ERROR : "+e);
								in.close();
								return false;
							}
						}
					}
				}
			}
			in.close();
			return false;
		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:"+e);			
			return false;
		}
	}

}
