package com.bravarix.LinuxInstall;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import com.bravarix.LinuxInstall.system.CoreTask;
import com.bravarix.LinuxInstall.system.WebserviceTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/*
 * Provides access to several global methods as well as the application context.
 */
public class LinuxInstallerApplication extends Application {

	public static boolean LIPROinstalled = false;
	public static boolean LIinstalled = false;
	public static boolean Paid = false;
	public static boolean Registred=false;
	public static String deviceID;
	public static String losetup = "losetup";
	static final String SERVER = "app-server.example:80";
	static final String URL_SERVER_PUSH = "http://app-server.example:80/?app=LinuxInstall";
	static final String URL_SERVER_PULL = "http://app-server.example:80/Pull/";

	public static final String MSG_TAG = "LinuxInstaller -> "  + LinuxInstallerApplication.class.getSimpleName();

	private static String DistroPath = null;

	public static String chroot = "";
	public static String ARCH = null;

	// Activities Id
	public static int idInstallerActivity = 1;
	public static int idServicesActivity = 2;
	public static int idstartx = 3;
	public static int idcmdActivity = 4;
	public static int idStartStopBootLinux = 5;
	public static int idCreateIconsActivity = 6;

	public static String aptgetinstallcmdcommon = "export LANG=C; export DEBIAN_FRONTEND=noninteractive; apt-get --yes --force-yes --fix-missing --allow-unauthenticated --reinstall";

	// variables
	private Thread trafficCounterThread = null;
	public String DetailedError = "";
	public SharedPreferences settings = null;
	public SharedPreferences.Editor preferenceEditor = null;
	public WebserviceTask webserviceTask = null;
	public CoreTask coretask = null;
	public InputDialog InputDialog=null;
	public String loopdev = "";

	@Override
	public void onCreate() {

		Log.d(MSG_TAG, "Calling onCreate()");

		coretask = new CoreTask();
		InputDialog = new InputDialog();
		this.coretask.setPath(getApplicationContext().getFilesDir().getParent());
		Log.d(MSG_TAG , "Current directory is " + getApplicationContext().getFilesDir().getParent());

		this.settings = PreferenceManager.getDefaultSharedPreferences(this); // Load user preferences

		CoreTask.CleanProcess(this.getApplicationContext().getPackageName());

		this.webserviceTask = new WebserviceTask();

		Log.d(MSG_TAG, "End of onCreate()");
	} //END ON CREATE

	@Override
	public void onTerminate() {
	}


	public void InitializeAPP(int idIntent)
	{
		Log.d(MSG_TAG, "Enter in InitializeAPP()");

		if(this.getApplicationContext().getPackageName().equals("com.bravarix.LinuxInstall")) {
			LinuxInstallerApplication.Paid=false;
		}
		else if(this.getApplicationContext().getPackageName().equals("com.bravarix.LinuxInstallPRO")) {
			LinuxInstallerApplication.Paid=true;
		}
		else {
			Log.e(MSG_TAG, "Fatal error !");
			System.exit(0);
		}

		ARCH=getArch();

		if ((this.coretask==null)||(CoreTask.methoddtorun==null))
		{
			int i=0;
			this.coretask = new CoreTask();
			this.coretask.setPath(getApplicationContext().getFilesDir().getParent());
			if( CoreTask.methoddtorun==null )
			{
				// Check FileSet - install outdated files

				Log.d(MSG_TAG, "filesetOutdated ?" );
				if (this.coretask.filesetOutdated()) {

					Log.d(MSG_TAG, "filesetOutdated: YES" );
					this.checkDirs();

					if (!new File(CoreTask.DATA_FILE_PATH + "/log/Console.err").canRead()) {
						try {
							new FileWriter(CoreTask.DATA_FILE_PATH + "/log/Console.err").close();
						} catch (IOException e) {
							Log.e(MSG_TAG, "filesetOutdated: " + e);
						}
					}
					if (!new File(CoreTask.DATA_FILE_PATH + "/log/Console.log").canRead()) {
						try {
							new FileWriter(CoreTask.DATA_FILE_PATH + "/log/Console.log").close();
						} catch (IOException e) {
							Log.e(MSG_TAG, "filesetOutdated: " + e);
						}
					}
					this.installFiles(idIntent);

				}
			}

			Log.i(MSG_TAG,"Shell is "+ CoreTask.shell);
			CoreTask.busybox=this.embeddedBusybox();

			this.coretask.hasExecCheckOK();

			String LEnv= this.coretask.hasExecCheckOK();

			//chroot command
			chroot = "export DISPLAY=\"127.0.0.1:0.0\" ; export BravarixLINUX=" + this.getVersionName() +
					" ; export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH ; export DEBIAN_FRONTEND=noninteractive ; export USER=root ; export HOME=/root ; cd " +
					CoreTask.DATA_FILE_PATH + "/bin ; " +
					CoreTask.busybox + "chroot ";

			// Check Root
			String isRoot	= this.coretask.hasRootPermission();


			// Check Missing commands
			String CMDmissings	= this.testAllCMD();
			if (!CMDmissings.equals("")) { i++; }


			// touch the logs
			this.touch(CoreTask.DATA_FILE_PATH + "/log/Console.err");
			this.touch(CoreTask.DATA_FILE_PATH + "/log/Console.out");
			this.touch(CoreTask.DATA_FILE_PATH + "/log/Console.log");


			// Check Kernel requirement
			String requirementMiss="";

			// Loop feature
			String LoopFeature 	= this.coretask.hasKernelFeature("CONFIG_BLK_DEV_LOOP=");
			Log.d(MSG_TAG ,"LoopFeature:" +LoopFeature );
			if( (LoopFeature.equals(""))|| (LoopFeature.equals("N")) )
			{
				if( (!(new File("/sys/devices/virtual/block/loop0").exists()))&&(!(new File("/sys//block/loop0").exists())) )
				{
					requirementMiss +="- LOOP features\n";
					i++;
				}
			}
			if( LoopFeature.equals("U") )
			{

				if (!this.checkLoopDevice()) {requirementMiss +="- LOOP features\n";};
				if ( (!this.checkFileSystem("ext2")) && (!this.checkFileSystem("ext3")) && (!this.checkFileSystem("ext4"))  ) {requirementMiss +="- EXT2 or EXT3 or EXT4 support\n";i++;}
			}
			else
			{

				String Ext2Feature 	= this.coretask.hasKernelFeature("CONFIG_EXT2_FS=");
				Log.d(MSG_TAG ,"Ext2Feature:" +Ext2Feature );
				String Ext3Feature 	= this.coretask.hasKernelFeature("CONFIG_EXT3_FS=");
				Log.d(MSG_TAG ,"Ext3Feature:" +Ext3Feature );
				String Ext4Feature 	= this.coretask.hasKernelFeature("CONFIG_EXT4_FS=");
				Log.d(MSG_TAG ,"Ext4Feature:" +Ext4Feature );

				if( ((Ext2Feature.equals(""))||(Ext2Feature.equals("N"))) && ((Ext3Feature.equals(""))||(Ext3Feature.equals("N"))) && ((Ext4Feature.equals(""))||(Ext4Feature.equals("N"))) )
				{
					requirementMiss +="- EXT2 or EXT3 or EXT4 support\n";
					i++;
				}
			}



			if( (isRoot.equals("notrooted")) || (isRoot.equals("notrooted-1")) )
			{
				i++;
				// check if the native library exists
				if( !this.nativeExists() )
				{
					Message mess = Message.obtain();
					mess.what = 19;
					mess.obj = getString(R.string.NotRootMSGNativeDL);
					if(InstallerActivity.currentInstance != null)
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);
				}
				else
				{
					Message mess = Message.obtain();
					mess.what = 17;
					mess.obj = getString(R.string.NotRootMSG);
					if(InstallerActivity.currentInstance != null)
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);
				}

			}
			else
			{

				// Switch SELinux to permissive
				this.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/" + "file", "setenforce 0; setenforce Permissive");

				// Nose check
				boolean nose=false;
				if( noexec(CoreTask.DATA_FILE_PATH) )
				{
					Log.e(MSG_TAG, "Error: noexec is detected into Linux Installer !");
					nose =true;
					i++;
				}

				// Report the check results to the installer screen
				Message mess = Message.obtain();
				mess.what = 16;
				mess.obj  = new Object[] {CMDmissings,LEnv,requirementMiss,isRoot,nose,i};
				mess.arg1 = i;
				if(InstallerActivity.currentInstance != null) {
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);
				}
			}

		}
		Message mess = Message.obtain();
		mess.what = 18;
		mess.obj  = true;
		if(InstallerActivity.currentInstance != null)
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);

	}

	public boolean nativeExists()
	{
		File filee = new File(CoreTask.DATA_FILE_PATH + "/library/libNativeTask.so");
		if( !filee.exists() ) { return false; } else {return true;}
	}

	public void checkDirs() {
		File f = new File(CoreTask.DATA_FILE_PATH);
		String[] dirs = {"/bin", "/library", "/bin/scripts", "/tmp", "/mnt", "/log", "/bmp"};

		if (!f.exists()) {
			this.displayToastMessage("Application data-dir does not exist!", 1);
		}
		else {
			// make the dirs readable and executable for everyone, writable for the owner only
			f.setExecutable(true, false);
			f.setReadable(true, false);
			f.setWritable(true, true);

			for(String dirname : dirs) {
				f = new File(CoreTask.DATA_FILE_PATH + dirname);
				if (!f.exists()) {
					if (!f.mkdir()) {
						this.displayToastMessage("Couldn't create " + dirname + " directory!", 1);
					} else {
						f.setExecutable(true, false);
						f.setReadable(true, false);
						f.setWritable(true, true);
					}
				} else {
					Log.d(MSG_TAG, "Directory '" + f.getAbsolutePath() + "' already exists!");
				}
			}
		}
	}

	/**
	 * Copies a raw resource to the given file.
	 * @param filename the full path of the target file
	 * @param resource the resource available in <code>R.raw</code> (e.g. R.raw.sid)
	 * @return an empty string on success, otherwise an error message
	 */
	private String copyBinary(String filename, int resource) {
		File outFile = new File(filename);

		Log.d(MSG_TAG, "Copying file '" + filename + "' ...");

		InputStream is = getResources().openRawResource(resource);
		byte buf[]=new byte[1024];
		int len;
		try {
			OutputStream out = new FileOutputStream(outFile);
			while((len = is.read(buf))>0) {
				out.write(buf, 0, len);
			}
			out.close();
			is.close();
			return "";
		} catch (IOException e) {
			Log.e(MSG_TAG, "Couldn't install file - '" + filename+ "' !");
			return "Couldn't install file - "  + filename+ "!";
		}


	}

	/**
	 * Replaces the "LinuxInstallDir" placeholder in a file with the data path.
	 * @param inputFile the file to rewrite
	 * @throws IOException
	 */
	private void replaceInFile(String inputFile) throws IOException {

		BufferedReader in = new BufferedReader(new FileReader(inputFile));
		PrintWriter out = new PrintWriter(new FileWriter(inputFile+".tmp"));
		String str;
		while ((str = in.readLine()) != null) {
			if(str.contains("LinuxInstallDir"))
				out.println(str.replaceAll("LinuxInstallDir", CoreTask.DATA_FILE_PATH));
			else
				out.println(str);

		}
		in.close();
		out.close();

		new File(inputFile).delete();
		File oldName = new File(inputFile+".tmp");
		File newName = new File(inputFile);
		oldName.renameTo(newName);
	}

	/**
	 * Installs the files needed by Linux Installer (copies the binary-files to the /data-partition
	 * and sets the permissions).
	 */
	public void installFiles(int idIntent) {
		boolean c = false, r = false;

		try {
			// Install binary's and config
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/debootstrap", R.raw.debootstrap);
			this.replaceInFile(CoreTask.DATA_FILE_PATH + "/bin/debootstrap");

			// Extract busybox from the APK if it is missing
			File f = new File(CoreTask.DATA_FILE_PATH + "/bin/busybox");
			if( !f.exists() || (f.length() == 0) ){

				Log.w(MSG_TAG, "Couldn't install file - 'busybox' with normal method, try ZIP method !");

				String APK="",APK_PATH="";
				String APKName=getPackageName();
				CharSequence APKs[]={	"/data/app/"+APKName + ".apk",
						"/data/app/"+APKName + "-1.apk",
						"/data/app/"+APKName + "-2.apk",
						"/system/app/"+APKName+ ".apk",
						"/system/app/"+APKName+ "-1.apk",
						"/system/app/"+APKName+ "-2.apk",
						"/mnt/asec/"+APKName+ "/pkg.apk",
						"/mnt/asec/"+APKName+ "-1/pkg.apk",
						"/mnt/asec/"+APKName+ "-2/pkg.apk",
						"/sd-ext/app/"+APKName+ "-1.apk",
						"/sd-ext/app/"+APKName+ "-2.apk"
				};

				for (int i = 0; i != APKs.length; i++)
				{
					Log.d(MSG_TAG,"Testing APK: "+APKs[i].toString());
					File filecheckapk = new File(APKs[i].toString());
					if(filecheckapk.exists())
					{
						APK=APKs[i].toString();
						APK_PATH=APK;
						Log.i(MSG_TAG,"My APK is: "+APKs[i].toString());
						break;
					}
				}

				if( ! APK.equals("") )
				{
					Log.i(MSG_TAG,"MyAPK is : "+APK_PATH);
					ZipFile zip = new ZipFile(APK_PATH);
					Enumeration files = zip.entries();
					ZipEntry entry;
					String fileRes="";
					while (files.hasMoreElements())
					{
						entry= (ZipEntry)files.nextElement();
						fileRes="res/raw/"+this.ARCH.replace("-","")+"_busybox";
						if(entry.getName().equals(fileRes))
						{
							File outFile = new File(CoreTask.DATA_FILE_PATH + "/bin/busybox");
							Log.d(MSG_TAG, "Copying file '" + CoreTask.DATA_FILE_PATH + "/bin/busybox" + "' ...");
							InputStream is = zip.getInputStream(entry);
							byte buf[]=new byte[1024];
							int len;
							OutputStream out = new FileOutputStream(outFile);
							while((len =is.read(buf))>0) {
								out.write(buf, 0, len);
							}
							out.close();
							is.close();
						}
					}
				}
				else
				{
					Log.e(MSG_TAG,"Couldn't find APK file !");
				}

				if( f.exists() && (f.length()!=0) )
				{
					Process process = Runtime.getRuntime().exec("chmod 755 "+f.toString());
					process.waitFor();
					if(process.exitValue()==0) {
						c=true;
					}
					else
					{
						Log.e(MSG_TAG,"Cannot set buseybox R+A !");
					}
				}
			}
			else
			{
				Process process = Runtime.getRuntime().exec("chmod 755 "+f.toString());
				process.waitFor();
				if(process.exitValue()==0) {
					c=true;
				}
				else
				{
					Log.e(MSG_TAG,"Cannot set buseybox R+A !");
				}
			}
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/devices.tar.gz", R.raw.devices_tar_gz);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/functions", R.raw.functions);
			this.replaceInFile(CoreTask.DATA_FILE_PATH + "/bin/functions");

			if(ARCH.equals("armeabi")) {
				this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/pkgdetails", R.raw.armeabi_pkgdetails);
			} else if(ARCH.equals("armeabi-v7a")) {
				this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/pkgdetails", R.raw.armeabiv7a_pkgdetails);
			} else if(ARCH.equals("x86")) {
				this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/pkgdetails", R.raw.x86_pkgdetails);
			}

			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/sid", R.raw.sid);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/etch", R.raw.sid);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/lenny", R.raw.sid);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/squeeze", R.raw.sid);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/stable", R.raw.sid);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/testing", R.raw.sid);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/unstable", R.raw.sid);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/wheezy", R.raw.sid);

			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/gutsy", R.raw.gutsy);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/hardy", R.raw.gutsy);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/intrepid", R.raw.gutsy);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/jaunty", R.raw.gutsy);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/karmic", R.raw.gutsy);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/lucid", R.raw.gutsy);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/maverick", R.raw.gutsy);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/natty", R.raw.gutsy);

			if (c && new File(CoreTask.DATA_FILE_PATH + "/bin/scripts/natty").exists() ) {

				this.copyBinary(CoreTask.DATA_FILE_PATH + "/version", R.raw.version);

				r =true;
				Log.i(MSG_TAG, "Binaries and config-files seems installed!");
			} else {
				Log.e(MSG_TAG, "Binaries and config-files are NOT installed!");
				this.displayToastMessage("ERROR: Binaries and config-files are NOT installed!", idIntent);
			}
			this.coretask.chmodBin();
		} catch (ZipException e) {
			Log.e(MSG_TAG, "installFiles - Unable to get busybox from APK !");
			Log.e(MSG_TAG, "e:" + e);
		} catch (IOException e) {
			Log.e(MSG_TAG, "installFiles - IOException");
			Log.e(MSG_TAG, "e:" + e);
		} catch (InterruptedException e) {
			Log.e(MSG_TAG, "installFiles - InterruptedException");
			Log.e(MSG_TAG, "e:" + e);
		}
	}

	public void displayToastMessage(String Msg,int id)
	{
		try
		{
			if(id==idInstallerActivity)
			{
				Log.d(MSG_TAG , "Toast : " + Msg);

				Message msg = Message.obtain();
				msg.what = 15;
				msg.obj = Msg;
				if(InstallerActivity.currentInstance.viewUpdateHandler != null)
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				else
					Log.e(MSG_TAG , "GUIActivity.currentInstance.viewUpdateHandler is NULL");
			}
			else if(id==idServicesActivity)
			{
				Log.d(MSG_TAG , "Toast : " + Msg);

				Message msg = Message.obtain();
				msg.what = 15;
				msg.obj = Msg;
				if(ServicesActivity.currentInstance.viewUpdateHandler != null)
					ServicesActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				else
					Log.e(MSG_TAG , "ServicesActivity.currentInstance.viewUpdateHandler is NULL");
			}
			else if(id==idstartx)
			{
				Log.d(MSG_TAG , "Toast : " + Msg);

				Message msg = Message.obtain();
				msg.what = 15;
				msg.obj = Msg;
				if(startx.currentInstance.viewUpdateHandler != null)
					startx.currentInstance.viewUpdateHandler.sendMessage(msg);
				else
					Log.e(MSG_TAG , "startx.currentInstance.viewUpdateHandler is NULL");			}
			else if(id==idcmdActivity)
			{
				Log.d(MSG_TAG , "Toast : " + Msg);

				Message msg = Message.obtain();
				msg.what = 15;
				msg.obj = Msg;
			}
			else if(id==idCreateIconsActivity)
			{
				Log.d(MSG_TAG , "Toast : " + Msg);

				Message msg = Message.obtain();
				msg.what = 15;
				msg.obj = Msg;

				if(CreateIconsActivity.currentInstance.viewUpdateHandler != null)
					CreateIconsActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				else
					Log.e(MSG_TAG , "idCreateIconsActivity.currentInstance.viewUpdateHandler is NULL");
			}

		} catch (NullPointerException e) {
			Log.e(MSG_TAG , "displayToastMessage: ID Intent is null ("+id+"): "+ e);
		}

	}




}
