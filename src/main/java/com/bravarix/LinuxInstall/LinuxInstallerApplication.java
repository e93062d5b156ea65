/*
 * Installs and runs a Linux distribution in a chroot on Android by building shell command strings
 * and handing them to CoreTask's root runner, with the chosen settings read from the default
 * SharedPreferences. InitializeAPP prepares the private data directory, extracts debootstrap,
 * busybox and the suite scripts, and probes root, helper commands and kernel support. The public
 * steps startCreatLoop, startFormatBLOCK, DebootStrapAndInstall and installScript then create,
 * format, populate and wire up the target, each returning RESULT_OK or RESULT_ERROR. The
 * installBlock and isLoopBlock settings choose between a loop file, a block partition and a plain
 * directory throughout mounting, unmounting and statistics. Results reach the screens as Messages
 * posted to the current activity's viewUpdateHandler, and shared state (the chroot prefix, ARCH,
 * Paid, loopdev and the cached DistroPath) must be set by earlier calls before later ones rely on
 * it.
 */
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
import android.content.pm.PackageInfo;
import java.util.StringTokenizer;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import android.os.Environment;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import android.os.StatFs;
import java.io.FileNotFoundException;
import android.os.Build;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import android.content.Context;
import android.os.PowerManager;
import java.io.BufferedWriter;
import com.bravarix.LinuxInstall.sqllite.ServicesBDD;
import com.bravarix.LinuxInstall.sqllite.ServicesSQL;

/*
 * Provides access to several global methods as well as the application context.
 */
public class LinuxInstallerApplication extends Application {

	public static boolean LIPROinstalled = false;
	public static boolean LIinstalled = false;
	/**
	 * Set by InitializeAPP from the package name; installScript keeps the ExtraLinuxByVersion
	 * template line only when it is true, and StartLinux starts stored services after a fresh
	 * mount only when it is true.
	 */
	public static boolean Paid = false;
	public static boolean Registred=false;
	public static String deviceID;
	/**
	 * Command name placed after CoreTask.busybox in every loop-device command built here, so
	 * changing this one value changes each losetup call at once.
	 */
	public static String losetup = "losetup";
	static final String SERVER = "app-server.example:80";
	static final String URL_SERVER_PUSH = "http://app-server.example:80/?app=LinuxInstall";
	static final String URL_SERVER_PULL = "http://app-server.example:80/Pull/";

	/**
	 * Log tag shared by every Log call in this class; getSimpleName gives the bare class name
	 * without the package.
	 */
	public static final String MSG_TAG = "LinuxInstaller -> "  + LinuxInstallerApplication.class.getSimpleName();

	/**
	 * Cached mount point without a trailing slash, filled by getDistroPath; it stays null until a
	 * call finds a distribution setting and a directory that exists or can be created.
	 */
	private static String DistroPath = null;

	/**
	 * Shell prefix built in InitializeAPP: it exports a fixed environment, changes into the data
	 * bin directory and ends with the chroot command and a space, so callers append the distro
	 * path and then the command to run inside it. It is empty until InitializeAPP has run its
	 * set-up branch.
	 */
	public static String chroot = "";
	/**
	 * ABI name returned by getArch, such as armeabi, armeabi-v7a or x86; installFiles uses it to
	 * pick the pkgdetails binary and to build the busybox entry name inside the APK, so it must be
	 * set before installFiles runs.
	 */
	public static String ARCH = null;

	// Activities Id
	public static int idInstallerActivity = 1;
	/**
	 * Ids passed as the second argument of displayToastMessage to choose the activity whose
	 * handler receives the toast; idStartStopBootLinux has no branch there, so a toast sent with
	 * it reaches no screen.
	 */
	public static int idServicesActivity = 2;
	public static int idstartx = 3;
	public static int idcmdActivity = 4;
	public static int idStartStopBootLinux = 5;
	public static int idCreateIconsActivity = 6;

	/**
	 * Prefix for package installs inside the chroot: LANG=C and the noninteractive frontend keep
	 * apt from stopping at prompts, and --yes, --fix-missing and --reinstall let it run unattended
	 * and reinstall packages already present. Callers append install and the package names inside
	 * an sh -c string.
	 */
	public static String aptgetinstallcmdcommon = "export LANG=C; export DEBIAN_FRONTEND=noninteractive; apt-get --yes --fix-missing --reinstall";

	// variables
	private Thread updateScreenThread = null;
	public String DetailedError = "";
	/**
	 * Default SharedPreferences loaded in onCreate; nearly every method reads the install choices
	 * from it, so it must be set before any of them run.
	 */
	public SharedPreferences settings = null;
	public SharedPreferences.Editor preferenceEditor = null;
	/**
	 * Created in onCreate; downloadImage's worker thread calls it to fetch image files.
	 */
	public WebserviceTask webserviceTask = null;
	public CoreTask coretask = null;
	public InputDialog InputDialog=null;
	/**
	 * Loop device path chosen by SearchLoop and reused by LooSetup and MountLoop; an empty string
	 * means no device has been chosen yet, which makes those methods search again.
	 */
	public String loopdev = "";

	@Override
	public void onCreate() {

		Log.d(MSG_TAG, "Calling onCreate()");

		// The parent of getFilesDir is the app's private data directory; it is given to
		// CoreTask.setPath before any CoreTask path is used, and InitializeAPP repeats the same
		// call on the fresh CoreTask it may create.
		coretask = new CoreTask();
		InputDialog = new InputDialog();
		this.coretask.setPath(getApplicationContext().getFilesDir().getParent());
		Log.d(MSG_TAG , "Current directory is " + getApplicationContext().getFilesDir().getParent());

		this.settings = PreferenceManager.getDefaultSharedPreferences(this); // Load user preferences

		CoreTask.CleanProcess(this.getApplicationContext().getPackageName());

		this.webserviceTask = new WebserviceTask();

		Log.d(MSG_TAG, "End of onCreate()");
	} //END ON CREATE

	/**
	 * Left empty; the platform does not call onTerminate on production devices, so no clean-up is
	 * placed here.
	 */
	@Override
	public void onTerminate() {
	}


	/**
	 * Runs the start-up checks and reports them to the installer screen. The package name fixes
	 * Paid, and any other name ends the process. The set-up branch runs when coretask or
	 * CoreTask.methoddtorun is null: it reinstalls data files when filesetOutdated says so, builds
	 * the chroot prefix, and checks root, helper commands, loop and ext support and noexec,
	 * counting popups for most failures. A BOOTED message with true is posted last in every case
	 * that gets that far.
	 */
	public void InitializeAPP(int idIntent)
	{
		Log.d(MSG_TAG, "Enter in InitializeAPP()");

		// Only the two known package names continue; any other name logs and exits the process
		// with status 0, so no BOOTED message is ever sent for it.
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

		// getArch sleeps one second before probing, so this call alone delays start-up by at least
		// that long.
		ARCH=getArch();

		// onCreate has already set coretask, so the branch is normally decided by
		// CoreTask.methoddtorun being null; it then replaces coretask with a fresh instance
		// pointed at the same data directory.
		if ((this.coretask==null)||(CoreTask.methoddtorun==null))
		{
			int nbpopups=0;
			this.coretask = new CoreTask();
			this.coretask.setPath(getApplicationContext().getFilesDir().getParent());
			if( CoreTask.methoddtorun==null )
			{
				// Check FileSet - install outdated files

				Log.d(MSG_TAG, "filesetOutdated ?" );
				// Only an outdated file set triggers directory creation, empty log files and
				// installFiles; otherwise the binaries already installed are kept unchanged.
				if (this.coretask.filesetOutdated()) {

					Log.d(MSG_TAG, "filesetOutdated: YES" );
					this.checkDirs();

					// Console.err and Console.log are created empty when they cannot be read, so
					// later appends and last-line reads find a file.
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
					// idIntent routes installFiles' error toast to the activity that started the
					// initialization.
					this.installFiles(idIntent);

				}
			}

			Log.i(MSG_TAG,"Shell is "+ CoreTask.shell);
			// CoreTask.busybox becomes the embedded busybox path with a trailing space, or an
			// empty string; most commands built afterwards start with it, so it must be set before
			// the chroot prefix below is built.
			CoreTask.busybox=this.embeddedBusybox();

			this.coretask.hasExecCheckOK();

			// LEnv holds the string from a second hasExecCheckOK call and is passed unchanged to
			// the POPUPGEN message; the result of the call just above is not kept.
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
			// testAllCMD returns one "- name" line per missing command, and any non-empty list
			// counts as one popup however many commands it names.
			if (!CMDmissings.equals("")) { nbpopups++; }


			// touch the logs
			this.touch(CoreTask.DATA_FILE_PATH + "/log/Console.err");
			// touch creates a log only when it is missing and never truncates it, so output from
			// earlier runs survives a restart.
			this.touch(CoreTask.DATA_FILE_PATH + "/log/Console.out");
			this.touch(CoreTask.DATA_FILE_PATH + "/log/Console.log");


			// Check Kernel requirement
			String requirementMiss="";

			// Loop feature
			String LoopFeature 	= this.coretask.hasKernelFeature("CONFIG_BLK_DEV_LOOP=");
			// The result is compared with "", "N" and "U": empty or N leads to a sysfs check for a
			// loop0 device, and loop support is reported missing only when both sysfs paths are
			// absent.
			Log.d(MSG_TAG ,"LoopFeature:" +LoopFeature );
			if( (LoopFeature.equals(""))|| (LoopFeature.equals("N")) )
			{
				if( (!(new File("/sys/devices/virtual/block/loop0").exists()))&&(!(new File("/sys//block/loop0").exists())) )
				{
					requirementMiss +="- LOOP features\n";
					nbpopups++;
				}
			}
			// The U case reads /proc/devices and /proc/filesystems instead of the kernel config;
			// here a missing loop driver is listed in the message but does not add a popup, while
			// missing ext support does.
			if( LoopFeature.equals("U") )
			{

				if (!this.checkLoopDevice()) {requirementMiss +="- LOOP features\n";};
				if ( (!this.checkFileSystem("ext2")) && (!this.checkFileSystem("ext3")) && (!this.checkFileSystem("ext4"))  ) {requirementMiss +="- EXT2 or EXT3 or EXT4 support\n";nbpopups++;}
			}
			else
			{

				// For every value other than U, ext support is judged from the kernel config
				// alone: it is missing only when the ext2, ext3 and ext4 lookups are each empty or
				// N.
				String Ext2Feature 	= this.coretask.hasKernelFeature("CONFIG_EXT2_FS=");
				Log.d(MSG_TAG ,"Ext2Feature:" +Ext2Feature );
				String Ext3Feature 	= this.coretask.hasKernelFeature("CONFIG_EXT3_FS=");
				Log.d(MSG_TAG ,"Ext3Feature:" +Ext3Feature );
				String Ext4Feature 	= this.coretask.hasKernelFeature("CONFIG_EXT4_FS=");
				Log.d(MSG_TAG ,"Ext4Feature:" +Ext4Feature );

				if( ((Ext2Feature.equals(""))||(Ext2Feature.equals("N"))) && ((Ext3Feature.equals(""))||(Ext3Feature.equals("N"))) && ((Ext4Feature.equals(""))||(Ext4Feature.equals("N"))) )
				{
					requirementMiss +="- EXT2 or EXT3 or EXT4 support\n";
					nbpopups++;
				}
			}



			// notrooted and notrooted-1 mean no usable root; the dialog differs by whether
			// libNativeTask.so is present, and the SELinux, noexec and POPUPGEN steps are skipped.
			if( (isRoot.equals("notrooted")) || (isRoot.equals("notrooted-1")) )
			{
				nbpopups++;
				// check if the native library exists
				if( !this.nativeExists() )
				{
					Message mess = Message.obtain();
					mess.what = InstallerActivity.NOTROOTDIALNATIVEDL;
					mess.obj = getString(R.string.NotRootMSGNativeDL);
					// currentInstance is null when no installer screen exists yet; the message is
					// then dropped rather than queued.
					if(InstallerActivity.currentInstance != null)
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);
				}
				else
				{
					Message mess = Message.obtain();
					mess.what = InstallerActivity.NOTROOTDIAL;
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
				// With tryExecDev set, noexec may remount the data partition with exec, so this
				// check can change mount state before the popup is shown.
				if( noexec(CoreTask.DATA_FILE_PATH) )
				{
					Log.e(MSG_TAG, "Error: noexec is detected into Linux Installer !");
					nose =true;
					nbpopups++;
				}

				// Report the check results to the installer screen
				Message mess = Message.obtain();
				mess.what = InstallerActivity.POPUPGEN;
				// The POPUPGEN payload is an Object array whose positions are fixed here: missing
				// commands, LEnv, kernel requirements, root state, the noexec flag and the popup
				// count, which is also copied into arg1.
				mess.obj  = new Object[] {CMDmissings,LEnv,requirementMiss,isRoot,nose,nbpopups};
				mess.arg1 = nbpopups;
				if(InstallerActivity.currentInstance != null) {
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);
				}
			}

		}
		// BOOTED is posted whether or not the set-up branch ran, so the installer screen learns
		// that start-up finished even on a second call.
		Message mess = Message.obtain();
		mess.what = InstallerActivity.BOOTED;
		mess.obj  = true;
		if(InstallerActivity.currentInstance != null)
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);

	}

	/**
	 * True when libNativeTask.so exists under the data library directory; only existence is
	 * checked, not whether the library loads.
	 */
	public boolean nativeExists()
	{
		File filee = new File(CoreTask.DATA_FILE_PATH + "/library/libNativeTask.so");
		if( !filee.exists() ) { return false; } else {return true;}
	}

	/**
	 * Creates the fixed set of subdirectories under the data path, one level at a time, with mode
	 * readable and executable by all and writable by the owner. The array order matters because
	 * mkdir does not create parents, so /bin must come before /bin/scripts.
	 */
	public void checkDirs() {
		File f = new File(CoreTask.DATA_FILE_PATH);
		String[] dirs = {"/bin", "/library", "/bin/scripts", "/tmp", "/mnt", "/log", "/bmp"};

		if (!f.exists()) {
			// Nothing is created when the data directory itself is missing; the toast always goes
			// to the installer screen, whatever activity called.
			this.displayToastMessage("Application data-dir does not exist!", idInstallerActivity);
		}
		else {
			// make the dirs readable and executable for everyone, writable for the owner only
			f.setExecutable(true, false);
			f.setReadable(true, false);
			f.setWritable(true, true);

			for(String dirname : dirs) {
				f = new File(CoreTask.DATA_FILE_PATH + dirname);
				if (!f.exists()) {
					// A failed mkdir toasts and moves on to the next name, so a failure on /bin
					// also makes /bin/scripts fail.
					if (!f.mkdir()) {
						this.displayToastMessage("Couldn't create " + dirname + " directory!", idInstallerActivity);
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
		// Copies in 1 KB chunks until read returns -1; the target is overwritten from the start
		// rather than appended. A failure returns the message string instead of throwing, and
		// installFiles ignores that string, so only the log shows it.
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

		// Rewrites the file through a .tmp sibling, then deletes the original and renames the copy
		// into place. Lines go out through println, so each ends with the platform line separator
		// and a last line without one gains it.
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

		// The original is removed first so the rename has a free target name.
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
		// busyboxOk turns true only when chmod 755 on bin/busybox exits with 0; installed records
		// the overall outcome for the log but is not returned.
		boolean busyboxOk = false, installed = false;

		try {
			// Install binary's and config
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/debootstrap", R.raw.debootstrap);
			// The debootstrap script carries the LinuxInstallDir placeholder; it is replaced right
			// after copying so every occurrence names the real data path.
			this.replaceInFile(CoreTask.DATA_FILE_PATH + "/bin/debootstrap");

			// Extract busybox from the APK if it is missing
			File f = new File(CoreTask.DATA_FILE_PATH + "/bin/busybox");
			// Busybox is not copied from a raw resource here: only when bin/busybox is absent or
			// empty is it pulled straight out of the installed APK.
			if( !f.exists() || (f.length() == 0) ){

				Log.w(MSG_TAG, "Couldn't install file - 'busybox' with normal method, try ZIP method !");

				String APK="",APK_PATH="";
				String APKName=getPackageName();
				// Candidate APK locations are tried in array order and the first existing path
				// wins; if none exists, APK stays empty and busybox stays absent.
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
						// The entry name is res/raw/ plus ARCH with hyphens removed plus _busybox,
						// so for ARCH armeabi-v7a the entry is res/raw/armeabiv7a_busybox; ARCH
						// must be set before this runs.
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

				// Checked again after extraction: only a present, non-empty file gets chmod, and
				// an exit code of 0 from chmod is what sets busyboxOk.
				if( f.exists() && (f.length()!=0) )
				{
					// chmod runs through Runtime.exec as the app user on a file the app itself
					// wrote; waitFor blocks until it exits so that exitValue is available.
					Process process = Runtime.getRuntime().exec("chmod 755 "+f.toString());
					process.waitFor();
					if(process.exitValue()==0) {
						busyboxOk=true;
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
					busyboxOk=true;
				}
				else
				{
					Log.e(MSG_TAG,"Cannot set buseybox R+A !");
				}
			}
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/devices.tar.gz", R.raw.devices_tar_gz);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/functions", R.raw.functions);
			this.replaceInFile(CoreTask.DATA_FILE_PATH + "/bin/functions");

			// Only these three ABIs get a pkgdetails binary; any other ARCH leaves it out without
			// an error or a log line.
			if(ARCH.equals("armeabi")) {
				this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/pkgdetails", R.raw.armeabi_pkgdetails);
			} else if(ARCH.equals("armeabi-v7a")) {
				this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/pkgdetails", R.raw.armeabiv7a_pkgdetails);
			} else if(ARCH.equals("x86")) {
				this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/pkgdetails", R.raw.x86_pkgdetails);
			}

			// Suite scripts come from just two resources: sid for etch through wheezy and for
			// stable, testing and unstable, gutsy for hardy through natty; debian-common has a
			// resource of its own.
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/sid", R.raw.sid);
			this.copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/debian-common", R.raw.debian_common);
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

			// natty is the last script copied, so its presence stands for the copy sequence having
			// run; together with busyboxOk it decides whether the version file is written, which
			// happens last so a failed run writes none.
			if (busyboxOk && new File(CoreTask.DATA_FILE_PATH + "/bin/scripts/natty").exists() ) {

				this.copyBinary(CoreTask.DATA_FILE_PATH + "/version", R.raw.version);

				installed =true;
				Log.i(MSG_TAG, "Binaries and config-files seems installed!");
			} else {
				Log.e(MSG_TAG, "Binaries and config-files are NOT installed!");
				this.displayToastMessage("ERROR: Binaries and config-files are NOT installed!", idIntent);
			}
			// chmodBin runs whatever the outcome above, also after an install reported as failed.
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

	/**
	 * Routes a toast text to one activity by posting a TOAST message to that activity's
	 * currentInstance handler. An id with no branch does nothing. A null currentInstance raises
	 * NullPointerException, which the catch below logs, so the toast is lost while the caller
	 * carries on.
	 */
	public void displayToastMessage(String Msg,int id)
	{
		try
		{
			if(id==idInstallerActivity)
			{
				Log.d(MSG_TAG , "Toast : " + Msg);

				Message msg = Message.obtain();
				msg.what = InstallerActivity.TOAST;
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
				msg.what = ServicesActivity.TOAST;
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
				msg.what = startx.TOAST;
				msg.obj = Msg;
				if(startx.currentInstance.viewUpdateHandler != null)
					startx.currentInstance.viewUpdateHandler.sendMessage(msg);
				else
					Log.e(MSG_TAG , "startx.currentInstance.viewUpdateHandler is NULL");			}
			else if(id==idcmdActivity)
			{
				Log.d(MSG_TAG , "Toast : " + Msg);

				Message msg = Message.obtain();
				msg.what = cmdActivity.TOAST;
				msg.obj = Msg;
				cmdActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			}
			else if(id==idCreateIconsActivity)
			{
				Log.d(MSG_TAG , "Toast : " + Msg);

				Message msg = Message.obtain();
				msg.what = CreateIconsActivity.TOAST;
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





	
	
	/**
	 * Download an image file in a background thread, then drop its ".tmp" suffix.
	 */
	public void downloadImage(final String downloadFileUrl,final String fileName)
	{
		
		// The download blocks, so it runs on its own thread. Results reach the screen only through
		// viewUpdateHandler: MESSAGE_DOWNLOAD_STARTING at the start, MESSAGE_DOWNLOAD_STATUS for the
		// outcome.
		final Thread t = new Thread(new Runnable() {
			    public void run() {
					Message msg = Message.obtain();
					msg.what = InstallerActivity.MESSAGE_DOWNLOAD_STARTING;
					msg.obj = "Downloading image...";
					Log.i(MSG_TAG, msg.obj.toString());
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					// downloadImageFile runs on this worker thread and blocks it until the
					// download ends; its boolean picks the success or failure status below.
					if (webserviceTask.downloadImageFile(downloadFileUrl,fileName) )
					{
						Log.i(MSG_TAG,"TRUE:"+fileName);
						File file = new File(fileName);
						// Splits on the literal .tmp: for /sdcard/img.tmp the new name is
						// /sdcard/img, and for a.tmp.b it is a; a name without .tmp splits to
						// itself, so renameTo targets the same path.
						String [] tmp = fileName.split("\\.tmp");
						Log.i(MSG_TAG,"File:"+tmp[0]);
		        		file.renameTo(new File(tmp[0]));
		        		msg = Message.obtain();
						msg.what = InstallerActivity.MESSAGE_DOWNLOAD_STATUS;
						// The status carries the original .tmp name even though the file has just
						// been renamed, while an empty string signals failure.
						msg.obj = fileName;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					}else{
						Log.i(MSG_TAG,"FALSE");
						msg = Message.obtain();
						msg.what = InstallerActivity.MESSAGE_DOWNLOAD_STATUS;
						msg.obj = "";
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					}	
			    }
			  });
			t.start();
		
	}
	/**
	 * Returns "?" when the package lookup throws; the chroot prefix and the linuxchroot script
	 * embed whatever string comes back.
	 */
	public String getVersionName()
	{
	    String version = "?";
	    try {
	        PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
	        version=pi.versionName;
	    } catch (Exception e) {
	       Log.e(MSG_TAG, "Package name not found", e);
	    }
	    return version;
	}
	/**
	 * The secret that the shortcuts made here carry as "key": cmdActivity and startx run a shortcut's
	 * command only with it, so another app cannot have them run its own commands as root.
	 */
	public String getShortcutKey()
	{
		// The key is generated once from a random UUID and written with commit, which stores it
		// synchronously, so every later call returns the same value.
		if (!settings.contains("shortcutKey"))
			settings.edit().putString("shortcutKey", java.util.UUID.randomUUID().toString()).commit();
		return settings.getString("shortcutKey", "");
	}
	/**
	 * Returns 0 when the package lookup throws.
	 */
	public int getVersionCode()
	{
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
		// Returns RESULT_OK or RESULT_ERROR and posts one ID_HEADERTXT message plus a SendStats
		// step on every path. dd runs only when no process matches the file name, no progress
		// thread is alive, and losetup output does not mention the file, so a file attached to a
		// loop device is never overwritten.
		int err = RESULT_OK;
		String filename = settings.getString("destLOOP", "/dev/null");
		int size;
		 Message msg;

        	String [] cmd = {filename};
       		try {
				if (! coretask.isProcessRunning(cmd) && ((updateScreenThread == null) || (!updateScreenThread.isAlive() ))
					&& !coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + losetup + " | " + CoreTask.busybox +  "grep \"" + filename + "\""))
				{
					// An existing file is only logged; dd then truncates and rewrites it from the
					// start.
					boolean exists = (new File(filename)).exists();
					if (exists)
						Log.w(MSG_TAG, "File : " + filename + " already exist !");
					// fileSize is multiplied by 1024 and used as the count of 1024-byte blocks, so
					// it acts as megabytes: 2048 gives 2097152 blocks, a 2 GiB file.
					// Integer.decode reads a leading 0x as hex and a leading 0 as octal, and a
					// missing fileSize throws, which ends in the catch below.
					size = Integer.decode(settings.getString("fileSize", null)).intValue() * 1024;
					// dd's stderr replaces Console.err, and on failure the last line of that file
					// is appended to the user message.
					if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "dd if=/dev/zero of=" + filename + " bs=1024 count=" + size + " 2> " + CoreTask.DATA_FILE_PATH +"/log/Console.err"))
					{
						msg = Message.obtain();
			            msg.what = InstallerActivity.ID_HEADERTXT;
			            msg.obj = getString(R.string.OKCreateLoop);
			            msg.arg1 = 1;
			            msg.arg2 = InstallerActivity.green;
			            Log.d(MSG_TAG, "Create loop succesfully !");
			            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			            SendStats("0", "1");
			            
						

					}else
					{
			            msg = Message.obtain();
			            msg.what = InstallerActivity.ID_HEADERTXT;
			            msg.obj = getString(R.string.KOCreateLoop) + "\n" + coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH +"/log/Console.err");
			            msg.arg2 = InstallerActivity.red;
			            Log.d(MSG_TAG, "ERROR when creating LOOP !");
			            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			            err = RESULT_ERROR;
			            SendStats("1", "0");
					}
				}else
				{
		            msg = Message.obtain();
		            msg.what = InstallerActivity.ID_HEADERTXT;
		            msg.obj = getString(R.string.ELOOPInUse);
		            msg.arg2 = InstallerActivity.red;
		            Log.d(MSG_TAG, "LOOP file is in use!");
		            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
		            err = RESULT_ERROR;
		            SendStats("2", "0");
				}
       		} catch (Exception e) {
                // Any exception, including an unreadable fileSize, is reported as a failed
                // creation with the exception text and stats step 3.
                msg = Message.obtain();
                msg.what = InstallerActivity.ID_HEADERTXT;
                msg.obj = getString(R.string.KOCreateLoop) + " : " + e;
                msg.arg2 = InstallerActivity.red;
                Log.d(MSG_TAG, "Error when creating LOOP : " + e);
                InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                err = RESULT_ERROR;
                SendStats("3", "0");
            }
		return err;
	}
	
	/**
	 * launch debootstrap and install Linux Distribution.
	 */
	public int DebootStrapAndInstall(){
		// One Message is shared by every branch and sent at most once per path. All messages built
		// here use ID_HEADERTXT (what=0), except the notifications.
		Message msg = Message.obtain();
		msg.what = InstallerActivity.ID_HEADERTXT;
		// err starts as RESULT_OK and becomes RESULT_ERROR on each reported failure; when Mounted
		// returns false the method returns 1 without posting any message.
		int err = RESULT_OK;
		try {
			String [] debproc = {"debootstrap"};
		// The install starts only when no debootstrap process runs and no progress thread is
		// alive; otherwise the final else branch reports ProcessExist.
		if (!coretask.isProcessRunning(debproc) && ((updateScreenThread == null) || (!updateScreenThread.isAlive() ))){
			if (Mounted())
			{
				Log.d(MSG_TAG, "Testing noexec and nodev on " + getDistroPath() + " for debootstrap.");
				if (! noexec(getDistroPath()) && ! nodev(getDistroPath())){
					Log.i(MSG_TAG, "Starting debootstrap tests");
					String cmdDeb;
					
					// Writes a marker line into Console.out; the stage 2 error handling compares
					// the last line with "Please wait ..." to tell that nothing was written after
					// it.
					cmdDeb = "echo Please wait ... >> "+ CoreTask.DATA_FILE_PATH +"/log/Console.out || exit 1";
					Log.d(MSG_TAG, cmdDeb);
					coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", cmdDeb);
					
					// Android resolution ?
					
					String server = GetServer(settings.getBoolean("AndroidResolv", false));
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
						err = RESULT_ERROR;
				    }else{
				    
				    	
					// Starts the thread that shows the last Console.out line every five seconds
					// while debootstrap runs; each exit path below turns it off again.
					InstallerActivityUpdateScreenEnable(true);
	
					Log.i(MSG_TAG, "Starting debootstrap stage 1");
					
					boolean debOk = false;
					 // (Stage 1)
					 
					 	cmdDeb = "export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH"
					 		+" && cd "+ CoreTask.DATA_FILE_PATH+"/bin/"
							+ " && export DEBOOTSTRAP_DIR=" + CoreTask.DATA_FILE_PATH + "/bin"
							+ " && export busybox=\"" + CoreTask.busybox + "\""
							+ " && export EXTRACTOR_OVERRIDE=\"$busybox ar\""
							+ " && $busybox sh debootstrap --verbose --extractor=ar --arch "
							+ settings.getString("architechtureOfCPU", "armel") + " --foreign " + settings.getString("distributionVersion", null) + " "
							+ getDistroPath()
							+ " "
							+ server
							+ " >> "+ CoreTask.DATA_FILE_PATH + "/log/Console.out 2> "+ CoreTask.DATA_FILE_PATH + "/log/Console.err && "
							+ CoreTask.busybox + "cp " + getDistroPath() + "/debootstrap/debootstrap.log "+ CoreTask.DATA_FILE_PATH + "/log/debootstrap.log" 
							;
					
					// The boolean covers the whole && chain, so a failing copy of the log also
					// sends the install to the fallback command.
					if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH+ "/tmp/file", cmdDeb))
					{
						debOk = true;
						Log.i(MSG_TAG,"Normal method for phase 1 is ok.");
					}
					else
					{
						Log.w(MSG_TAG,"Normal method for phase 1 is KO !");
						// The fallback differs only in running debootstrap with /system/bin/sh
						// instead of the busybox shell; the target, suite, architecture and mirror
						// stay the same.
						cmdDeb = "export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH"
							+" && cd "+ CoreTask.DATA_FILE_PATH+"/bin/"
							+ " && export DEBOOTSTRAP_DIR=" + CoreTask.DATA_FILE_PATH + "/bin"
							+ " && export busybox=\"" + CoreTask.busybox + "\""
							+ " && export EXTRACTOR_OVERRIDE=\"$busybox ar\""
							+ " && /system/bin/sh debootstrap --verbose --extractor=ar --arch "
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
						
						
						
						// Stage 2 runs /debootstrap/debootstrap --second-stage inside the target
						// through the chroot prefix, with busybox and DEBOOTSTRAP_DIR exported as
						// empty strings. Its output is appended with >> and 2>>, so the stage 1
						// lines stay in the logs.
						cmdDeb = "export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH"
							    + " && export busybox=\"\""
							    + " && export DEBOOTSTRAP_DIR=\"\""
							    + " &&" + chroot + getDistroPath() + " /debootstrap/debootstrap --second-stage >> "+ CoreTask.DATA_FILE_PATH +"/log/Console.out 2>> "+ CoreTask.DATA_FILE_PATH +"/log/Console.err";
						
						// (Stage 2)
						
						Log.d(MSG_TAG, cmdDeb);
						
						if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", cmdDeb))
						{
							// After stage 2 the log is copied again, OtherTasks writes the
							// distro's configuration and apt-get update runs inside it; the
							// results of all three are only logged, and the install still counts
							// as successful.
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
							// The OKISNT text contains the word linuxchroot, which is replaced by
							// the user's chosen script name, or by none when that setting is
							// missing.
							msg.obj = getString(R.string.OKISNT).replace("linuxchroot", settings.getString("linuxchroot", "none"));
							msg.arg1 = 1;
							msg.arg2 = InstallerActivity.green;

							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							
							Message msgNot = Message.obtain();
							msgNot.what = InstallerActivity.MESSAGE_NOTIFICATION;
							msgNot.obj = "Installation : ok";
							msgNot.arg1 = 1;
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msgNot);
							displayToastMessage(msg.obj.toString(), idInstallerActivity);
							// A marker file named installed is created under etc inside the
							// distro; the following Umount and Mount then remount it, so devOn and
							// the Android binds are set up by Mount.
							coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "mkdir -p \""+getDistroPath()+"/etc/Bravarix/\";"+CoreTask.busybox+"touch \""+getDistroPath()+"/etc/Bravarix/installed\"");
							Umount();
							Mount();
						}else{
							Log.e(MSG_TAG, "debootstrap stage 2 is KO");
							Log.i(MSG_TAG,cmdDeb);
							InstallerActivityUpdateScreenEnable(false);
							
						
							// The last Console.out line picks the message: empty, the "Please wait
							// ..." marker, or a success line that is still shown in green even
							// though the command failed; any other text is appended to KOISNT.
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
							// arg1 is set to 1 here for every branch, whatever the branches above
							// chose.
							msg.arg1 = 1;
							msg.obj = "" + errstr;
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							err = RESULT_ERROR;
							
								Log.d(MSG_TAG, "Error chroot installation : " + errstr);
							
							SendStats("2W", "0");
	
						}
					}else{
						Log.e(MSG_TAG, "debootstrap stage 1 is KO");
						Log.i(MSG_TAG,cmdDeb);
						InstallerActivityUpdateScreenEnable(false);
						
					
						// A null last line becomes the text "null", because concatenating null
						// with an empty string gives that word, so this comparison is the null
						// check.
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
							
							// After a success line in stage 1, the presence of /etc/passwd in the
							// target picks between two messages, both shown in green.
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
						// The "Extracting : KO" notification is sent for every stage 1 failure,
						// including the cases shown in green above.
						Message msgNot = Message.obtain();
						msgNot.what = InstallerActivity.MESSAGE_NOTIFICATION;
						msgNot.obj = "Extracting : KO";
						msgNot.arg1 = 1;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msgNot);
						Log.i(MSG_TAG, errstr);
						msg.obj = errstr;
						InstallerActivityUpdateScreenEnable(false);
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						err = RESULT_ERROR;
					}
				    }
				}else{
					// exec and dev are tested again here only to choose the message; with
					// tryExecDev set each call tries a remount once more.
					if (noexec(getDistroPath()))
					{
						String error = getString(R.string.EPartWithNoExec);
						// tryExecDev chooses between two hints: one for users who already enabled
						// the option, and one asking them to enable it.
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
						err = RESULT_ERROR;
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
						err = RESULT_ERROR;
					}else
					{
						String error = "Error : Partition as not detected, please send log throught console !";
						Log.e(MSG_TAG, error);
						msg.obj = error;
						msg.arg2 = InstallerActivity.red;
						SendStats("2V", "0");
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						err = RESULT_ERROR;
					}
				}
			}
			else
			{
				err = 1;
			}
		}else{
			InstallerActivityUpdateScreenEnable(false);
            Log.d(MSG_TAG, "Debootstrap detected !");
            msg.obj = getString(R.string.ProcessExist);
            msg.arg1 = InstallerActivity.red;
            msg.arg2 = InstallerActivity.red;
            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
            err = RESULT_ERROR;
            SendStats("2E", "0");
		}
		} catch (Exception e) {
			InstallerActivityUpdateScreenEnable(false);
            msg.obj = "Fatal : " + e;
            Log.d(MSG_TAG, "Error : " + e);
            // The exception text is split on colons, and each token that is not the
            // UnknownHostException class name sends a 2G stat. For "java.net.UnknownHostException:
            // host" the first token sends 2F and sets the network message, the second sends 2G.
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
            err = RESULT_ERROR;
		}
		return err;
	}

    /**
     * start a simple FORMAT on the block device
     *
     * @return 0=ok, 2=ERROR
     */
    public int startFormatBLOCK() {
    	Log.i(MSG_TAG,"startFormatBLOCK > Begin");
        Message msg;
        try {
            // LoopMethod needs both installBlock and isLoopBlock, while BlockMethod needs only
            // installBlock; with installBlock off neither applies and the method ends at the final
            // RESULT_ERROR.
            boolean LoopMethod = (settings.getBoolean("installBlock", true) && settings.getBoolean("isLoopBlock", true) ? true : false);
            boolean BlockMethod = settings.getBoolean("installBlock", true);
            // Appends an empty line to both console logs so this step's output starts on a fresh
            // line.
            LineFeedInLogs();
            if(LoopMethod) {
            	Log.d(MSG_TAG,"startFormatBLOCK > Detect LOOP method");

                // Format the loop
                String filename = settings.getString("destLOOP","/dev/null");

                // Check if EXISTS
                File f = new File(filename);
                // Without the loop file nothing is formatted, so startCreatLoop has to have run
                // first.
                if(f.exists()==true) {
                    // Refuse to format a distro that is still mounted
                    String check = getDistroPath();
                    // Check IF mounted
                    if(isMounted(check)) {
                    	Log.e(MSG_TAG,"startFormatSD > FATAL : Loop is mounted !");
                        msg = Message.obtain();
                        msg.what = InstallerActivity.ID_HEADERTXT;
                        msg.obj = this.getString(R.string.EDistroIsMounted);
                        msg.arg2 = InstallerActivity.red;
                        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
	                    SendStats("2H","0");
                        return RESULT_ERROR;
                    }
                    // extVersion picks the binary, so the default 2 runs bin/mkfs.ext2 from the
                    // data directory. -m 0 reserves no blocks for root, -j adds a journal and -F
                    // forces work on a regular file; both the binary path and the file name go
                    // through shellQuote.
                    Log.d(MSG_TAG,"Choose EXT" + settings.getString("extVersion","2") + " version.");

                    // Try the embedded mkfs first
                    if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file" ,
                                                   shellQuote(CoreTask.DATA_FILE_PATH + "/bin/mkfs.ext" + settings.getString("extVersion","2")) + " -m 0 -j -L Sample_Linux -F " + shellQuote(filename) + " >> "
                                                       + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err" )) {
                        Log.d(MSG_TAG,"Internal mkfs.ext2 is ok");
                        msg = Message.obtain();
                        msg.what = InstallerActivity.ID_HEADERTXT;
                        if(settings.getBoolean("isLoopBlock",true)) {
                            msg.obj = this.getString(R.string.OKFormatLoop);
                        } else {
                            msg.obj = this.getString(R.string.OKFormatBLOCK);
                        }
                        msg.arg1 = 1;
                        msg.arg2 = InstallerActivity.green;
                        Log.d(MSG_TAG,"Format loop succesfully !");
                        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
	                    SendStats("2I","1");
                        return RESULT_OK;
                    }
                    Log.w(MSG_TAG,"Internal mkfs.ext2 is KO, trying the Android one !" );
                    // Fall back to the system mkfs / mke2fs
                    return AndroidMKFS(filename);
                }
                msg = Message.obtain();
                msg.what = InstallerActivity.ID_HEADERTXT;
                msg.obj = this.getString(R.string.KOFormatLoop) + " (No file)";
                msg.arg2 = InstallerActivity.red;
                Log.d(MSG_TAG,"ERROR when formating LOOP ! (No file)");
                InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                SendStats("2N","0");
                return RESULT_ERROR;
            } else if(BlockMethod) {
            	Log.d(MSG_TAG,"startFormatBLOCK > Detect BLOCK method");
                String check = getDistroPath();
                if(isMounted(check)) {
                	Log.e(MSG_TAG,"startFormatSD > FATAL : SD is mounted !");
                    msg = Message.obtain();
                    msg.what = InstallerActivity.ID_HEADERTXT;
                    msg.obj = this.getString(R.string.EDistroIsMounted);
                    msg.arg2 = InstallerActivity.red;
                    InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
	                SendStats("2O","0");
                    return RESULT_ERROR;
                }
                // The partition is formatted only when no mounts line starts with its /dev/block
                // path followed by a space; a partition mounted anywhere is reported as in use.
                if(isBlockIsFree("/dev/block/" + settings.getString("BLOCK","/dev/null")))  {
                    if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file" , shellQuote(CoreTask.DATA_FILE_PATH + "/bin/mkfs.ext" + settings.getString("extVersion","2"))
                                                   + " -m 0 -j -L Sample_Linux -F " + shellQuote("/dev/block/" + settings.getString("BLOCK","/dev/null"))
                                                   + " >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err" )) {
                    	Log.d(MSG_TAG,"startFormatSD > Format SD Part succesfully !");
                        msg = Message.obtain();
                        msg.what = InstallerActivity.ID_HEADERTXT;
                        msg.obj = this.getString(R.string.OKFormatBLOCK);
                        msg.arg1 = 1;
                        msg.arg2 = InstallerActivity.green;
                        Log.d(MSG_TAG,"Format SD Part succesfully !");
                        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                        SendStats("2R","1");
                        return RESULT_OK;
                    }
                    Log.w(MSG_TAG ,"Error with mkfs.ex" + settings.getString("extVersion","2"));
                    // Fall back to the system mkfs / mke2fs
                    return AndroidMKFS("/dev/block/" + settings.getString("BLOCK","/dev/null"));
                }
                String error = "Error the /dev/block/" + settings.getString("BLOCK","/dev/null") + " is in use !";
                Log.w(MSG_TAG ,error);
                msg = Message.obtain();
                msg.what = InstallerActivity.ID_HEADERTXT;
                msg.obj = error;
                msg.arg2 = InstallerActivity.red;
                InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                SendStats("2O","0");
                return RESULT_ERROR;
            }
            Log.e(MSG_TAG ,"startFormatBLOCK, no Block, no Loop, WHY I'M HERE ??");
            return RESULT_ERROR;
        } catch (Exception e) {
            msg = Message.obtain();
            msg.what = InstallerActivity.ID_HEADERTXT;
            msg.obj = this.getString(R.string.KOFormatLoop) + " :" + e;
            msg.arg2 = InstallerActivity.red;
            Log.d(MSG_TAG ,"startFormatBLOCK Crash:" + e);
            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
            SendStats("2U","0");
            return RESULT_ERROR;
        }
    }

    /**
     * Check that the block device is not listed in the mounts file
     *
     * @param	BLOCK = /dev/block/mmcblkxpy OR loopy/loopx
     * @return	false if the block is mounted, true otherwise (or on read error)
     */
    private boolean isBlockIsFree(String BLOCK) {
        Log.d(MSG_TAG,"isBlockIsFree(" + BLOCK + ")");
        try {
            FileInputStream fis = new FileInputStream (coretask.MountsFileList());
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            while(true) {
                String line = in.readLine();
                if(line == null) {
                    break;
                }
                // The trailing space in the prefix keeps /dev/block/mmcblk0p1 from matching a line
                // for mmcblk0p10.
                if(line.startsWith(BLOCK + " ")) {
                    in.close();
                    return false;
                }
            }
            in.close();
        } catch(IOException e) {
            Log.e(MSG_TAG,"ERROR : findPathDevice - IOException:" + e);
        }
        return true;
    }

    /**
     * Fallback formatter used when the embedded mkfs fails: the system's mkfs.extN on PATH comes
     * first and mke2fs with a journal second. Each success posts a green header and returns
     * RESULT_OK; the mke2fs success sends no stats step, unlike the other outcomes.
     */
    private int AndroidMKFS(String filename) {
        // Try the system mkfs.extN first, then mke2fs
        Message msg;
        String cmd = "";
        // This first attempt redirects nothing, so its errors reach neither Console file.
        cmd = shellQuote("mkfs.ext" + settings.getString("extVersion","2")) + " -L Sample_Linux -F " + shellQuote(filename);
        if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file" , cmd)) {
            if(CoreTask.debug>1){Log.d(MSG_TAG,"OK with " + cmd);}
            msg = Message.obtain();
            msg.what = InstallerActivity.ID_HEADERTXT;
            if(settings.getBoolean("isLoopBlock",true)) {
                msg.obj = this.getString(R.string.OKFormatLoop);
            } else {
                msg.obj = this.getString(R.string.OKFormatBLOCK);
            }
            msg.arg1 = 1;
            msg.arg2 = InstallerActivity.green;
            Log.d(MSG_TAG,"Format loop succesfully !");
            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
            SendStats("2K","1");
            return RESULT_OK;
        }
        if(CoreTask.debug>1){Log.e(MSG_TAG,"KO with " + cmd);}
        // mke2fs gets the same label and options as the embedded mkfs, with -F first so it also
        // accepts a regular file.
        cmd = "mke2fs -F -m 0 -j -L Sample_Linux " + shellQuote(filename);
        if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file" , cmd + " >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err" )) {
            if(CoreTask.debug>1){Log.d(MSG_TAG,"OK with " + cmd);}
            msg = Message.obtain();
            msg.what = InstallerActivity.ID_HEADERTXT;
            if(settings.getBoolean("isLoopBlock",true)) {
                msg.obj = this.getString(R.string.OKFormatLoop);
            } else {
                msg.obj = this.getString(R.string.OKFormatBLOCK);
            }
            msg.arg1 = 1;
            msg.arg2 = InstallerActivity.green;
            Log.d(MSG_TAG,"Format loop succesfully (mke2fs) !");
            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
            return RESULT_OK;
        }
        if(CoreTask.debug>1){Log.e(MSG_TAG,"KO with " + cmd);}

        msg = Message.obtain();
        msg.what = InstallerActivity.ID_HEADERTXT;
        if(settings.getBoolean("isLoopBlock",true)) {
            msg.obj = this.getString(R.string.KOFormatLoop) + " : mkfs.ext" + settings.getString("extVersion","2") + " not found !\nOnly ext2 version is embedded !";
        } else {
            msg.obj = this.getString(R.string.KOFormatBLOCK) + " : mkfs.ext" + settings.getString("extVersion","2") + " not found !\nOnly ext2 version is embedded !";
        }
        msg.arg2 = InstallerActivity.red;
        Log.d(MSG_TAG ,"ERROR when formating LOOP (ext" + settings.getString("extVersion","2") + ") !");
        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
        SendStats("2L","0");
        return RESULT_ERROR;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell sees one literal word: it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

	/**
	 * Return codes of the step methods startCreatLoop, DebootStrapAndInstall, startFormatBLOCK,
	 * installScript and UninstallScript.
	 */
	public final static int RESULT_OK = 0;
	public final static int RESULT_ERROR = 2;

	/**
	 * Prepares the mount, fills the linuxchroot template with the current settings, and installs
	 * it as a command in the first usable PATH directory under /system or /data. If none works and
	 * tryRWSytem is set, /system is remounted read-write for a second attempt and read-only
	 * afterwards. One result message is posted at the end.
	 */
	public int installScript() {
		Log.d(MSG_TAG, "Enter in installIScript.");
		Message msg = Message.obtain();
		msg.what = InstallerActivity.ID_HEADERTXT;
  
		LineFeedInLogs();
		  
		try {
            String processToFind[] = { "debootstrap" };
            if (coretask.isProcessRunning(processToFind) == false ||
            		updateScreenThread.isAlive() == true) { // Debootstrap look's not running do the job or The traffic counter is run
            	// For a loop or block install the distro is mounted first and OtherTasks then
            	// rewrites its configuration files; a plain directory install runs OtherTasks
            	// only.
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
            
				// The template is read as UTF-8 and each line is tested against the placeholders
				// in the order below; only the first placeholder found on a line is replaced, so a
				// line naming two of them keeps the second unchanged.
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
						// The pattern passed to the constructor is replaced at once by
						// applyPattern, so the stamp has the form year/month/day
						// hours:minutes:seconds in the device's time zone, with Locale.US digits.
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
						// This branch reads installBlock and isLoopBlock with default false,
						// unlike the mount logic; with installBlock unset the device line receives
						// the distro path.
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
						// EXTVERSION becomes ext plus the number, ext2 by default, while a line
						// with extVersion receives the bare number.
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
						// Only the #SHEBANG marker is replaced, by the embedded busybox shell when
						// embeddedBusybox is set or by CoreTask.shell otherwise; a line containing
						// SHEBANG without the # is written unchanged.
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
						// ValueOfAskLeavingChroot becomes 1 only when AskForUnMount is on and the
						// distro lives on external storage: for a loop install a destLOOP under
						// the storage directory, otherwise a MountPOINT under it. Every other case
						// writes 0.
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
				// PATH is reversed, split on colons and each piece reversed back, so directories
				// are tried last to first: for /sbin:/system/bin:/system/xbin the order is
				// /system/xbin, /system/bin, then /sbin, which is skipped.
				StringTokenizer st = new StringTokenizer(new StringBuffer(System.getenv("PATH")).reverse().toString(), ":");
				String scriptDir = null;

				while (st.hasMoreTokens()) {
					String pathDir = new StringBuffer(st.nextToken()).reverse().toString();
					Path.add(pathDir);
					i++;

					// Only directories under /system or /data are candidates; the rest stay in
					// Path but are never written to.
					if ((pathDir.startsWith("/system") || pathDir.startsWith("/data")) == false)
					{
						Log.d(MSG_TAG,"I skip this path:"+pathDir);
						continue;
					}

					boolean notexists = false;
					if (!(new File(pathDir)).exists())
					{
						notexists = true;
					}
					// A missing candidate directory is created as root with mode 755 before the
					// write test.
					if ((notexists && 
							coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "mkdir "+pathDir+" && chmod 755 "+pathDir )))
					{ 
						Log.d(MSG_TAG,"Directory: "+pathDir+" created");
					}

					// Touching a file with the script name proves the directory is writable; a
					// noexec directory is then rejected and an empty test file removed.
					if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"touch "+pathDir+"/"+settings.getString("linuxchroot", null))) {

						if (noexec(pathDir)) {
							Log.w(MSG_TAG,"Directory: "+pathDir+" have noexec !");
							File f = new File(pathDir+"/"+settings.getString("linuxchroot", null));
							if (!f.exists() || f.length() == 0)
							{
								Log.d(MSG_TAG,"Deleting my test file...");
								f.delete();
							}
						}
						else {  
							scriptDir = pathDir;
							Log.d(MSG_TAG,"File "+settings.getString("linuxchroot", null)+".sh writed in : "+ scriptDir +".");
							// The filled template is copied with cat into the file touch created,
							// rewriting its contents in place rather than replacing the file.
							if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"cat "+CoreTask.DATA_FILE_PATH +"/tmp/linuxchroot > "+scriptDir+"/"+settings.getString("linuxchroot", null))) {
								Log.d(MSG_TAG,"File "+settings.getString("linuxchroot", null)+" writed in : "+ scriptDir +".");												 
								// The loop stops at the first directory where the copy worked,
								// even when Createlinuxchroot then fails; on success sqlite3 is
								// installed inside the distro and its result is only logged.
								if (Createlinuxchroot(scriptDir))
								{
									if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot +getDistroPath() + " /bin/sh -c \"" + aptgetinstallcmdcommon + " install sqlite3 -y\" >> "+ CoreTask.DATA_FILE_PATH +"/log/Console.out 2>> "+ CoreTask.DATA_FILE_PATH +"/log/Console.err"))
										Log.d(MSG_TAG,"Apt install sqlite3 ok.");
									else
										Log.d(MSG_TAG,"Apt install sqlite3e KO.");
									msg.obj = "To start the chroot environment type '"+settings.getString("linuxchroot", null)+"' in a console\nScripts are in "+scriptDir;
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

				// Logs the collected PATH entries from the end of the list down to index 1.
				for (i=Path.size()-1;i!=0;i--)
					Log.d(MSG_TAG,"PATH : "+Path.get(i));

				Log.e(MSG_TAG,"tryRWSytem="+settings.getBoolean("tryRWSytem", false));
				Log.e(MSG_TAG,"wok="+scriptDir);
				// The /system retry runs only when no directory worked and tryRWSytem is set; it
				// tries the /system entries in Path order and remounts /system read-only
				// afterwards whether or not a copy worked.
				if  (scriptDir == null && settings.getBoolean("tryRWSytem", false)) { 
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
										scriptDir = Path.get(i);
										Log.d(MSG_TAG,"File "+settings.getString("linuxchroot", null)+" writed in : "+ Path.get(i) +".");
										if (Createlinuxchroot(scriptDir))
										{
											msg.obj = "To start the chroot environment type '"+settings.getString("linuxchroot", null)+"' in a console\nScripts are in "+scriptDir;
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
									// Reaching this line means the directory was noexec or the cat
									// failed, so the message is preset to failure while the loop
									// goes on to the next entry.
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
				else if (scriptDir == null && settings.getBoolean("tryRWSytem", false) == false)
				{
					// Without tryRWSytem and without a usable directory, the user is told to
					// enable the option and the method returns at once.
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
	
	/**
	 * Returns the third field, the file system type, of the first mounts line with a field exactly
	 * equal to mnt; contains only preselects lines. For "/dev/block/x /system ext4 ro 0 0" and
	 * /system it returns ext4, and an empty string when nothing matches or reading fails.
	 */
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
	
	/**
	 * True when a mounts line contains mnt with a space on each side and one of its fields equals
	 * it exactly, so /data/local/mnt/Linux does not match a line for /data/local/mnt/Linux/dev.
	 */
	private boolean isMounted(String mnt) {
		Log.d(MSG_TAG, "isMounted("+mnt+")");
		try {
			FileInputStream fis = new FileInputStream(coretask.MountsFileList());
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));

			String str;
			while ((str = in.readLine()) != null) {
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

			FileInputStream fis = new FileInputStream(coretask.MountsFileList());

			BufferedReader in = new BufferedReader(new InputStreamReader(fis));

			while ((line = in.readLine()) != null) {
				// Each matching line overwrites sysDev, so when mnt is mounted several times the
				// last line listed wins; break leaves only the inner loop.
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
	
	
	
	
	/**
	 * Checks that the target file system has a free block, then sets mode 755 on the installed
	 * script and rewrites its contents from tmp/linuxchroot. Only a full file system makes it
	 * return false; the results of chmod and cat are not checked.
	 */
	private boolean Createlinuxchroot (String scriptDir) {
		Log.d(MSG_TAG, "Enter Createlinuxchroot");
		final File f = new File(scriptDir); 
		
			// StatFs throws IllegalArgumentException for a path it cannot examine, which
			// propagates to installScript's catch.
			final StatFs stat = new StatFs(f.getPath());
			final long availableBlocks = stat.getAvailableBlocks();     
		    
		    Log.d(MSG_TAG, "availableBlocks:"+availableBlocks);
		    if(availableBlocks == 0) {
		    	
		    	Log.e(MSG_TAG, "No Free Blocks !");

		    	return false;
		    	
		    }
		    
		    coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "chmod 755 "+shellQuote(scriptDir+"/"+settings.getString("linuxchroot", null)));
 		    coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "cat "+CoreTask.DATA_FILE_PATH+"/tmp/linuxchroot > "+shellQuote(scriptDir+"/"+settings.getString("linuxchroot", null)));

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

			// The second field of each mounts line is the mount point; root, /dev, /sys, /proc and
			// anything already under the distro are left out, and the rest are joined with a
			// leading space each, as in " /data /sdcard".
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
		// Empties the distro's etc/resolv.conf, then appends one nameserver line per address from
		// getCurrentDns, one root command each; with no DNS entries the file stays empty.
		Log.d(MSG_TAG, "Update resolv.conf");

		String[] DnsList = coretask.getCurrentDns(); 
		Log.d(MSG_TAG, "getCurrentDns: numbers of DNS:" + DnsList.length);		
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo -n > " + getDistroPath() + "/etc/resolv.conf");
		for (int i=0; i < DnsList.length; i++) {
			Log.d(MSG_TAG, "getCurrentDns: DNS:" + DnsList[i]);
			coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo nameserver " + DnsList[i] + " >> " + getDistroPath() + "/etc/resolv.conf");
			
		}		
		return true;
	}
	
	
	/**
	 * Writes the configuration of the distro mounted at mnt: apt sources by distribution,
	 * resolv.conf, hostname and hosts entries, the init.android enter, leave, mount and unmount
	 * scripts, and Android network ids in passwd and group. No command result is checked; the
	 * method returns true unless reading a raw resource or writing a tmp file throws.
	 */
	private boolean OtherTasks (String mnt) throws IOException {

		// GetServer(false) keeps the mirror's host name in sources.list rather than a resolved
		// address.
		String LinuxServer = GetServer (false);
		
		

		Log.d(MSG_TAG, "Update source.list");
		
		// Only debian, ubuntu and raspbian get a new sources.list; any other distribution keeps
		// whatever file is there.
		if (settings.getString("distribution", "").equals("debian")) {
		
		// The first echo truncates with >, the later ones append with >>; shellQuote keeps each
		// apt line, of the form "deb mirror suite main non-free", as one word for echo.
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb " + LinuxServer + " "+settings.getString("distributionVersion", null)+" main non-free") + " > " + mnt + "/etc/apt/sources.list");
		
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb-src " + LinuxServer + " "+settings.getString("distributionVersion", null)+" main non-free") + " >> " + mnt + "/etc/apt/sources.list");
		// The security lines build their host from the distribution name and use the suite name
		// with -security appended.
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb http://security."+settings.getString("distribution", null)+".org/debian-security "+settings.getString("distributionVersion", null)+"-security main non-free") + ">> " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo " + shellQuote("deb-src http://security."+settings.getString("distribution", null)+".org/debian-security "+settings.getString("distributionVersion", null)+"-security main non-free") + ">> " + mnt + "/etc/apt/sources.list");
	
		}
		else if (settings.getString("distribution", "").equals("ubuntu")) {
			
		// For ubuntu the security suite is taken from the same mirror as the main lines.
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
		// The hostname defaults to Linbox- plus the upper-cased CPU architecture, Linbox-ARMEL for
		// the default armel; Locale.US keeps that upper-casing independent of the device language.
		String hostname = settings.getString("linuxHostname", "Linbox-"+settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US));
		String domainName = settings.getString("linuxDomainName", "localdomain");
		//Create the init.android directory and the rc_enter.sh script, and write the hostname
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"mkdir "+mnt+"/etc/init.android/");
		// rc_enter.sh is written echo by echo: start the hostname init script, source
		// /etc/environment, cd to $HOME and source /etc/profile, and etc/hostname is written along
		// the way; the && chain stops at the first failing step.
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo '#!/bin/sh' > "+mnt+"/etc/init.android/rc_enter.sh && echo "+shellQuote(hostname)+" > "+mnt+"/etc/hostname && echo /etc/init.d/hostname.sh start >> "+mnt+"/etc/init.android/rc_enter.sh && echo '. /etc/environment' >> "+mnt+"/etc/init.android/rc_enter.sh && echo 'cd $HOME' >> "+mnt+"/etc/init.android/rc_enter.sh && echo source /etc/profile >> "+mnt+"/etc/init.android/rc_enter.sh && chmod 755 " + mnt + "/etc/init.android/rc_enter.sh");
	
		// chmod 775 then widens the 755 set at the end of the chain above.
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"chmod 775 \"" + mnt + "/etc/init.android/rc_enter.sh\"");
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", "echo '#!/bin/sh' > \"" + mnt + "/etc/init.android/rc_leave.sh\" && echo 'exit 0;' >> \"" + mnt + "/etc/init.android/rc_leave.sh\" && chmod 755 " + mnt + "/etc/init.android/rc_leave.sh");
		

		Log.d(MSG_TAG, "Update hostname and domain name");
		
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", new StringBuilder().append("cat ").append(mnt).append("/etc/hosts | ").append(CoreTask.busybox).append("grep -e ").append(shellQuote(hostname + "." + domainName)).append(" || ").append(CoreTask.busybox).append("sed ").append(shellQuote("s/^127.0.0.1\\(.*\\)$/127.0.0.1\\t" + sedEscape(hostname + "." + domainName) + " " + sedEscape(hostname) + " \\1/g")).append(" ").append(mnt).append("/etc/hosts > ").append(mnt).append("/etc/hosts.tmp").toString());
		
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", new StringBuilder().append("cat ").append(mnt).append("/etc/hosts | ").append(CoreTask.busybox).append("grep -e ").append(shellQuote(hostname + "." + domainName)).append(" || ").append(CoreTask.busybox).append("sed ").append(shellQuote("s/^::1\\(.*\\)$/::1\\t\\t" + sedEscape(hostname + "." + domainName) + " " + sedEscape(hostname) + " \\1/g")).append(" ").append(mnt).append("/etc/hosts.tmp > ").append(mnt).append("/etc/hosts").toString());
			
	
		//Create rc_mount.sh
		Log.d(MSG_TAG, "Create rc_mount.sh");
		// In the rc_mount template, APKDATAFILEPATH becomes the data path and, on those same lines
		// only, APKFILENAME becomes the package name; the result is staged in tmp and then copied
		// into the distro by root.
		InputStream mount  = getResources().openRawResource(R.raw.rc_mount_sh);
        BufferedReader in_mount =new BufferedReader(new InputStreamReader(mount, "UTF-8"));
        String str_mount;
        PrintWriter out_rc_mount = new PrintWriter (new FileWriter (CoreTask.DATA_FILE_PATH+"/tmp/rc_mount.sh"));
        while ((str_mount = in_mount.readLine()) != null) {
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
        // sync runs as the app user so the staged file is flushed before root copies it.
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
		// Both mount scripts get mode 775 after being written, since cat into a new file leaves
		// them without execute permission.
		coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"chmod 775 \""+mnt+"/etc/init.android/rc_unmount.sh\" ; "+CoreTask.busybox+"chmod 775 \""+mnt+"/etc/init.android/rc_mount.sh\"");
		
    	//If the Android network ids are not present in the '/etc/group' file, then they are added here.
        if(!coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"cat \""+mnt+"/etc/group\" | grep \"AID_NET_RAW\"")) {
                //Add the Android network ids to the '/etc/passwd' file.
                coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"echo \"AID_NET_BT:x:3002:Can_create_a_Bluetooth_socket\" >> \"" + mnt + "/etc/passwd\"");
                // The AID_NET_RAW line in group acts as the marker that this block has run, so
                // later OtherTasks runs append nothing; ids 3002 to 3005 match Android's
                // AID_NET_BT, AID_INET, AID_NET_RAW and AID_NET_ADMIN groups.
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

	/**
	 * Escapes backslash first and then /, & and newline, so the value is taken literally inside a
	 * sed replacement delimited by /; doing backslash first keeps the added backslashes from being
	 * doubled. For a/b&c the result is a\/b\&c.
	 */
	private static String sedEscape(String value) {
		return value.replace("\\", "\\\\").replace("/", "\\/").replace("&", "\\&").replace("\n", "\\\n");
	}

    /**
     * Probes loop number i under the loopdev prefix and returns loopdev plus i when that device
     * can serve filename, or "" so the caller tries the next number. It first creates missing
     * /dev/loopN and /dev/block/loopN nodes as block devices with major 7 and minor i, then checks
     * with losetup whether the device is attached.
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
            	
            	// An attached device is reused only when its losetup line names filename;
            	// otherwise the method falls through to "" and the caller tries the next number.
            	if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file",CoreTask.busybox + losetup+" "+loopdev+i +" | "+CoreTask.busybox+"grep \""+filename+"\""))
            		{
            		//its alleady mount
            		Log.d(MSG_TAG, "File is aleaready on loop "+i+", return "+loopdev+i);
            		return loopdev+i;
            		
            		} else Log.d(MSG_TAG, "Loop "+i+" is in use");
            	
            } else {
            	
            	// A free device is tested by attaching the file and detaching it again; the number
            	// is returned even when the detach fails, after a stats report.
            	if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file",CoreTask.busybox + losetup+" "+loopdev+i +" "+filename )) {
            		//mount return ok.
            		
            		Log.d(MSG_TAG, "mount on loop test Return ok.");
            		if (coretask.runRootCommand (CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox + losetup+" -d "+loopdev+i))
            		{
            			
            			Log.i(MSG_TAG, "Return : "+loopdev+i);
        				return loopdev+i;
        				
            		} else {
            			Log.e(MSG_TAG, "BUG : Final umount loop test Return KO.");
            			SendStats ("11", "0");
	            			
            			return loopdev+i;
            			
            			
            		}
            		
            	} else {

            		//just test if contain my filename
            		Log.d(MSG_TAG, "Test if contain my filename : "+filename);
            		// When the test attach fails but losetup already lists filename on this
            		// device, the device is detached and still returned.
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

    /**
     * Tries firstLoopNumber on /dev/block/loop, then 0 to NumLoops inclusive on the same prefix,
     * then firstLoop to NumLoops on /dev/loop; the first non-empty answer wins and is stored in
     * loopdev. With NumLoops 8 and two dm- entries: block loop 3, block loops 0 to 8, then
     * /dev/loop3 to /dev/loop8. A non-numeric NumLoops throws NumberFormatException.
     */
    String SearchLoop(String filename) {
        Log.d(MSG_TAG, "Enter in SearchLoop");
        int max                           = Integer.parseInt(settings.getString("NumLoops", "8"));
        int firstLoop                     = firstLoopNumber();
        String LoopDevice = SearchLoopDev("/dev/block/loop", firstLoop, filename);

        if (LoopDevice.equals("")) {
            // The empty for loop works in its update clause: probe i, then advance; the condition
            // stops it at the first non-empty device or once i passes max.
            for (int i = 0; i <= max && LoopDevice.equals(""); LoopDevice = SearchLoopDev("/dev/block/loop", i, filename), i++);
        }
        if (LoopDevice.equals("")) {
            // Second fallback uses the /dev/loop naming but starts at firstLoop rather than 0. If
            // firstLoop is greater than max, nothing is probed here.
            for (int i = firstLoop; i <= max && LoopDevice.equals(""); LoopDevice = SearchLoopDev("/dev/loop", i, filename), i++);
        }
        loopdev = LoopDevice;
        if (LoopDevice.equals("")) {
            Log.e(MSG_TAG, "No LOOP devices founds !! Max=" + settings.getString("NumLoops", "8") + " AutoLoop=" + firstLoop + "");
            // The error line overwrites Console.err through a non-root shell, so the console
            // screen shows why nothing was found.
            coretask.runCommand("echo No LOOP devices founds !! Max=" + settings.getString("NumLoops", "8") + " > " + CoreTask.DATA_FILE_PATH + "/log/Console.err");
            LoopDevice = "";
        }
        return LoopDevice;
    }

    /**
     * Returns one more than the number of dm- entries in the sysfs virtual block directory, or 0
     * when that directory is missing: with dm-0 and dm-1 present it returns 3.
     */
    private int firstLoopNumber() {
        String sysDir = "/sys/devices/virtual/block";
        File files = new File(sysDir);
        int loopCount = 1;
        if (files.exists()) {
            CharSequence[] filesRoot = files.list();
            // each device-mapper entry shifts the first loop number to try
            for (int i = 0; i < filesRoot.length; i++) {
                Log.d(MSG_TAG, "Test file for looping:" + filesRoot[i]);
                if (filesRoot[i].toString().startsWith("dm-")) {
                    loopCount++;
                }
            }
            Log.w(MSG_TAG, "AutoLoopMethod say trying the loop number: " + loopCount);
        } else {
            Log.w(MSG_TAG, "Can't find " + sysDir);
            return 0;
        }
        return loopCount;

    }

    /**
     * Attaches the destLOOP file to loopdev, searching for a device first when loopdev is empty.
     * True when losetup already lists the file on any device, or when the new attach succeeds; an
     * empty destLOOP logs and returns false.
     */
    public boolean LooSetup() {
        Log.d(MSG_TAG, "Enter in LooSetup");
        boolean result = false;
        String filename = settings.getString("destLOOP", "");

        if (loopdev.equals("")) {
            loopdev = SearchLoop(filename);
            if (loopdev.equals("")) {
                Log.e(MSG_TAG, "LooSetup - loopdev = null !");
                return result;
            }
        }
        if (filename.equals("")) {
            Log.e(MSG_TAG, "LooSetup - filename = null !");
        } else {
            if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " | " + CoreTask.busybox + "grep \"" + filename + "\"")) {
                Log.w(MSG_TAG, "LooSetup > File is aleaready on " + loopdev);
                result = true;
            } else {
                if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " " + loopdev + " " + filename)) {
                    Log.d(MSG_TAG, "LooSetup > loop " + filename + " succesfully mounted on " + loopdev);
                    result = true;
                } else {
                    Log.e(MSG_TAG, "LooSetup > ERROR mount on " + loopdev);
                }
            }
        }
        return result;
    }

    /**
     * Mounts the loop file at the distro path with exec and dev, the options the install checks
     * require; an already mounted distro counts as success. Each failure writes its reason into
     * the MountLoopError preference with commit and returns false.
     */
    public boolean MountLoop() {
        Log.d(MSG_TAG, "Enter in MountLoop()");
        boolean result = true;
        if (settings.getBoolean("installBlock", true) && settings.getBoolean("isLoopBlock", true)) {
            if (isMounted(getDistroPath())) {
                Log.i(MSG_TAG, "MountLoop > loop is aleready mounted on " + getDistroPath() + " !");
            } else {
                String filename = settings.getString("destLOOP", "");
                if (loopdev.equals("")) {
                    loopdev = SearchLoop(filename);
                    if (loopdev.equals("")) {
                        SharedPreferences.Editor prefEdit = settings.edit();
                        prefEdit.putString("MountLoopError", "Can't find loop device.");
                        prefEdit.commit();
                        return false;
                    }
                }
                if (!LooSetup()) {
                    SharedPreferences.Editor prefEdit = settings.edit();
                    prefEdit.putString("MountLoopError", "Can't attach file to loop device.");
                    prefEdit.commit();
                    result = false;
                } else {
                    // The type comes from extVersion, giving for example "mount -o exec,dev -t
                    // ext2 /dev/block/loop3 /data/local/mnt/Linux"; mount's stderr replaces
                    // Console.err.
                    String cmd = "mount -o exec,dev -t ext" + settings.getString("extVersion", "2") + " " + loopdev + " " + getDistroPath();
                    Log.d(MSG_TAG, "Mount cmd: " + cmd);

                    if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", cmd + " 2> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
                        Log.i(MSG_TAG, "MountLoop > loop succesfully mounted on " + settings.getString("MountPOINT", "/dev/null") + ".");
                        SendStats("N", "1");
                    } else {
                        String lastLine = "" + coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
                        Log.e(MSG_TAG, "MountLoop > Error:" + lastLine);
                        SharedPreferences.Editor prefEdit = settings.edit();
                        prefEdit.putString("MountLoopError", "Format not know.");
                        prefEdit.commit();
                        result = false;
                    }
                }
            }
        } else {
            Log.e(MSG_TAG, "MountLoop() called and no LOOP Method detected !");
            result = false;
        }
        return result;
    }

    /**
     * Kills processes using the distro, unmounts it when mounted, then detaches whichever loop
     * device still holds destLOOP, returning true only once losetup no longer lists the file.
     * Nothing attached and not mounted returns true at once; mounted goes through UnmountDist and
     * a detach; attached but not mounted only detaches.
     */
    public boolean UnmountLoop() {
        Log.i(MSG_TAG, "UnmountLoop > Begin");
        KillDist();
        String filename = settings.getString("destLOOP", "");
        boolean result = true;

        if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " | " + CoreTask.busybox + "grep \"" + filename + "\"") && !Mounted()) {
            Log.i(MSG_TAG, "UnmountLoop > None Loop device found with the file. Loop are free.");
        } else {
            String dev = "";
            Log.d(MSG_TAG, "UnmountLoop > losetup say loop not free");
            if (Mounted() == true) {
                // The device is read from the mounts file before unmounting, because afterwards
                // the distro path no longer appears there.
                dev = findPathDevice(getDistroPath());
                Log.d(MSG_TAG, "UnmountLoop > mount say is mounted");
                if (UnmountDist()) {
                    Log.d(MSG_TAG, "UnmountLoop > UnmountDist(): ok");
                    if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " | " + CoreTask.busybox + "grep \"" + filename + "\"")) {
                        Log.d(MSG_TAG, "UnmountLoop > say loop is not free after umount");
                        // The device to detach is the part before the first colon of the last
                        // losetup line naming the file, so a line beginning "/dev/block/loop3:"
                        // gives /dev/block/loop3.
                        if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " -d `" + CoreTask.busybox + LinuxInstallerApplication.losetup + " | " + CoreTask.busybox + "grep \"" + filename + "\" | " + CoreTask.busybox + "cut -d \":\" -f 1 | " + CoreTask.busybox + "tail -n1`")) {
                            Log.i(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and now free");
                            if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " | " + CoreTask.busybox + "grep \"" + filename + "\"")) {
                                Log.i(MSG_TAG, "UnmountLoop > return true");
                                return result;
                            } else {
                                Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
                            }
                        }
                    } else {
                        // Otherwise the device found before unmounting is asked directly whether
                        // it still holds the file.
                        if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " " + dev + " | " + CoreTask.busybox + "grep \"" + filename + "\"")) {
                            Log.d(MSG_TAG, "UnmountLoop > say loop is not free after umount");
                            if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " -d " + dev)) {
                                Log.i(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and now free");
                                if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " " + dev + " | " + CoreTask.busybox + "grep \"" + filename + "\"")) {
                                    Log.i(MSG_TAG, "UnmountLoop > return true");
                                    return result;
                                } else {
                                    Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
                                }
                            }
                        } else {
                            Log.w(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and can be UNmounted succesfully, BUT, loopdevice is vanished !");
                            if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " | " + CoreTask.busybox + "grep \"" + filename + "\"")) {
                                Log.i(MSG_TAG, "UnmountLoop > return true");
                                return result;
                            } else {
                                Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
                            }
                        }
                    }
                } else {
                    Log.e(MSG_TAG, "UnmountLoop > UnmountDist(): KO");
                }
            } else {
                Log.d(MSG_TAG, "UnmountLoop > mount say is NOT mounted");
                if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " | " + CoreTask.busybox + "grep \"" + filename + "\"")) {
                    Log.i(MSG_TAG, "UnmountLoop > None Loop device found with the file. Loop are free.");
                    return result;
                } else {
                    Log.d(MSG_TAG, "UnmountLoop > losetup say loop is mounted");
                    if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " -d `" + CoreTask.busybox + LinuxInstallerApplication.losetup + " | " + CoreTask.busybox + "grep \"" + filename + "\" | " + CoreTask.busybox + "cut -d \":\" -f 1 | " + CoreTask.busybox + "tail -n1` 2> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
                        Log.i(MSG_TAG, "UnmountLoop > A loop file had MOUNTED and now free");
                        if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", LinuxInstallerApplication.losetup + " | " + CoreTask.busybox + "grep \"" + filename + "\"")) {
                            Log.i(MSG_TAG, "UnmountLoop > return true");
                            return result;
                        } else {
                            Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
                        }
                    }
                }
            }
            Log.e(MSG_TAG, "UnmountLoop > ERROR : Loop device or file are NOT FREE");
            result = false;
        }

        return result;
    }

    /**
     * Unmounts the binds and then the distro with a plain umount, falling back to umount -l, which
     * detaches the mount even while files are open. A successful umount pauses one second; a
     * distro that is not mounted counts as success.
     */
    private boolean UnmountDist() {
        boolean result = true;
        LineFeedInLogs();
        if (isMounted(getDistroPath())) {
            UnmountBind();
            if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath() + " && sleep 1 || exit 1")) {
                result = coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "umount -l " + getDistroPath() + " && sleep 1 || exit 1");
            }
        }
        return result;
    }

    /**
     * With installBlock off there is nothing to mount, and success means only that the MountPOINT
     * directory exists. Otherwise the partition named by the BLOCK setting is mounted under
     * /dev/block with exec,dev and the chosen ext type, unless the distro path is already mounted.
     */
    public boolean MountBLOCK() {
        Log.i(MSG_TAG, "mountBLOCK > Begin");
        boolean result = true;
        if (!settings.getBoolean("installBlock", false)) {
            Log.d(MSG_TAG, "Do just test directory beacause TryMount SD Partitition is not set.");
            String filename = settings.getString("MountPOINT", "");
            boolean SDDirFileExists = new File(filename).exists();
            if (SDDirFileExists) {
                Log.d(MSG_TAG, "Directory " + settings.getString("MountPOINT", "") + " exist, I can continue.");
            } else {
                Log.e(MSG_TAG, "Directory " + settings.getString("MountPOINT", "") + " DOES NOT exist, I CANNOT continue !");
                result = false;
            }
        } else {
            String BLOCK = "/dev/block/" + settings.getString("BLOCK", "null");
            if (isMounted(getDistroPath())) {
                Log.d(MSG_TAG, "SD Partition aleready mounted.");
            } else {
                if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "mount -o exec,dev -t ext" + settings.getString("extVersion", "2") + " " + BLOCK + " " + getDistroPath() + " >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
                    Log.d(MSG_TAG, "SD Partition are now mounted.");
                } else {
                    Log.d(MSG_TAG, "Can't mount SD Partition !");
                    result = false;
                }
            }
        }
        return result;
    }

    public boolean UnmountBLOCK() {
        Log.i(MSG_TAG, "UnmountBLOCK > Begin");
        boolean result;
        if (!settings.getBoolean("installBlock", false)) {
            Log.d(MSG_TAG, "Do nothing beacause installBlock is not set.");
            result = true;
        } else {
            Log.d(MSG_TAG, "installBlock is set, testing UnmountDev() ...");
            result = UnmountDev();
        }
        return result;
    }

    /**
     * Kills processes using the distro, then removes the Android bind mounts through
     * UnMountBindAndroid and returns its result.
     */
    public boolean UnmountCHROOT() {
        Log.i(MSG_TAG, "UnmountCHROOT > Begin");
        KillDist();
        return UnMountBindAndroid();
    }

    /**
     * Removes what devOn mounted, in the order /dev/pts, /dev, /proc, /sys, so the nested pts
     * mount goes before its parent /dev. pts is unmounted from inside the chroot first and from
     * outside only when that fails; results are not checked.
     */
    private void UnmountBind() {
        Log.d(MSG_TAG, "UnmountBind > Begin");

        if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " mount | " + CoreTask.busybox + "grep /dev/pts")) {
            Log.d(MSG_TAG, "UnmountBind > pts is mounted");
            if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " umount /dev/pts")) {
                Log.d(MSG_TAG, "UnmountBind > chroot umount pts ok");
                if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath() + "/dev/pts")) {
                }
            }

        }

        if (isMounted(getDistroPath() + "/dev")) {
            Log.d(MSG_TAG, "UnmountBind > dev is mounted");
            if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "sync && umount " + getDistroPath() + "/dev")) {
            }
        }

        if (isMounted(getDistroPath() + "/proc")) {
            Log.d(MSG_TAG, "UnmountBind > proc is mounted");
            if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath() + "/proc")) {
            }
        }
        if (isMounted(getDistroPath() + "/sys")) {
            Log.d(MSG_TAG, "UnmountBind > sys is mounted");
            if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath() + "/sys")) {
            }
        }
    }

    /**
     * Block-partition counterpart of UnmountDist: kill, unbind, then a single umount with no lazy
     * fallback; not mounted counts as success.
     */
    private boolean UnmountDev() {
        boolean result = true;
        if (isMounted(getDistroPath())) {
            KillDist();
            UnmountBind();

            if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath())) {
                Log.d(MSG_TAG, "SD Partition are now unmounted.");
            } else {
                Log.d(MSG_TAG, "Can't unmount SD Partition !");
                result = false;
            }
        } else {
            Log.d(MSG_TAG, "SD Partition aleready unmounted.");
        }
        return result;
    }

    /**
     * updateScreenThread is one field for both screens, so enabling here while the installer's
     * thread is alive starts nothing, and disabling interrupts whichever thread the field holds.
     */
    public void ServicesActivityUpdateScreenEnable(boolean enable) {
        Log.d(MSG_TAG, "Call updateScreenEnable !");
        if (enable) {
            if (updateScreenThread == null || !updateScreenThread.isAlive()) {
                Log.d(MSG_TAG, "updateScreenEnable: START");
                updateScreenThread = new Thread(new ServicesActivityUpdateScreen());
                updateScreenThread.start();
            }
        } else {
            if (updateScreenThread != null) {
                Log.d(MSG_TAG, "updateScreenEnable: INTERRUPT");
                updateScreenThread.interrupt();
            }
        }
    }

    /**
     * Same thread control for the installer screen, plus a message with what 0, the ID_HEADERTXT
     * value, and arg1 4 before starting or 3 before interrupting.
     */
    public void InstallerActivityUpdateScreenEnable(boolean enable) {
        Log.d(MSG_TAG, "Call updateScreenEnable !");
        if (enable) {
            if (updateScreenThread == null || !updateScreenThread.isAlive()) {
                Log.d(MSG_TAG, "updateScreenEnable: START");
                Message msg = Message.obtain();
                msg.arg1 = 4;
                InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);

                updateScreenThread = new Thread(new InstallerActivityUpdateScreen());
                updateScreenThread.start();
            }
        } else {
            if (updateScreenThread != null) {
                Log.d(MSG_TAG, "updateScreenEnable: INTERRUPT");
                Message msg = Message.obtain();
                msg.arg1 = 3;
                InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                updateScreenThread.interrupt();
            }
        }
    }

    /**
     * When the Stats setting is on, posts a form with device, kernel, CPU, app version, kernel
     * config flags, install type, mirror and the STEP and Result codes from a new thread. Settings
     * and CoreTask values are read on the calling thread and captured as finals; any failure is
     * only logged, so the calling step is never affected.
     */
    public void SendStats(final String STEP, final String Result) {
        Log.d(MSG_TAG,"Enter SendStats.");
        Log.w(MSG_TAG,"SendStats send stats because     is good !");
        if (settings.getBoolean("Stats", true)) {
            String TYPE;
            if (settings.getBoolean("installBlock", true)
                    && settings.getBoolean("isLoopBlock", true)) {
                TYPE = "LOOP";
            } else if (settings.getBoolean("installBlock", true)) {
                TYPE = "BLOCK";
            } else
                TYPE = "CHROOT";

            final String MNTTYPE = TYPE;
            final String ExtVersion = settings.getString("extVersion", "0");
            // GetServer(false) sends the mirror's host name, never a resolved address.
            final String SERVER = GetServer(false);
            final String OSName = settings.getString("distribution", "");
            final String OSVersion = settings.getString("distributionVersion", "");
            final String LinuxInstallerVersion = getVersionName();
            final String EBB = isembeddedBusybox();
            final String CONFIG_BLK_DEV_LOOP = coretask.hasKernelFeature("CONFIG_BLK_DEV_LOOP=");
            final String CONFIG_EXT2_FS = coretask.hasKernelFeature("CONFIG_EXT2_FS=");
            final String CONFIG_EXT3_FS = coretask.hasKernelFeature("CONFIG_EXT3_FS=");
            final String CONFIG_EXT4_FS = coretask.hasKernelFeature("CONFIG_EXT4_FS=");

            Thread requestPOST = new Thread(new Runnable() {
                public void run() {
                    try {
                        HttpClient client = new DefaultHttpClient();
                        String postURL = "http://android.example/?app=LinuxInstall";
                        HttpPost post = new HttpPost(postURL);

                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("app", "LinuxInstall"));
                        params.add(new BasicNameValuePair("Model", Build.MODEL));
                        params.add(new BasicNameValuePair("AndroidVersion", Build.VERSION.RELEASE));
                        params.add(new BasicNameValuePair("Build", Build.DISPLAY));
                        params.add(new BasicNameValuePair("Kernel", getKernelVersion()));
                        params.add(new BasicNameValuePair("CPUInfo", getCpuInfo()));
                        params.add(new BasicNameValuePair("LinuxInstallerVersion", LinuxInstallerVersion));
                        params.add(new BasicNameValuePair("CONFIG_BLK_DEV_LOOP", CONFIG_BLK_DEV_LOOP));
                        params.add(new BasicNameValuePair("CONFIG_EXT2_FS", CONFIG_EXT2_FS));
                        params.add(new BasicNameValuePair("CONFIG_EXT3_FS", CONFIG_EXT3_FS));
                        params.add(new BasicNameValuePair("CONFIG_EXT4_FS", CONFIG_EXT4_FS));
                        params.add(new BasicNameValuePair("MNTTYPE", MNTTYPE));
                        params.add(new BasicNameValuePair("SERVER", SERVER));
                        params.add(new BasicNameValuePair("OSN", OSName));
                        params.add(new BasicNameValuePair("OSV", OSVersion));
                        params.add(new BasicNameValuePair("EXT", ExtVersion));
                        params.add(new BasicNameValuePair("EBB", EBB));
                        params.add(new BasicNameValuePair("RESULT", Result));
                        params.add(new BasicNameValuePair("STEP", STEP));

                        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");

                        post.getParams().setParameter("http.useragent", "Example LinuxInstaller");
                        post.setEntity(ent);

                        // A new DefaultHttpClient is used per call; the response body is read only
                        // when CoreTask.debug is above 1.
                        HttpResponse responsePOST = client.execute(post);
                        HttpEntity resEntity = responsePOST.getEntity();
                        if (resEntity != null && CoreTask.debug > 1) {
                            Log.d(MSG_TAG, "HTTP" + EntityUtils.toString(resEntity));
                        }
                    } catch (Exception e) {
                        Log.e(MSG_TAG, "Error in SendStats: " + e);
                    }
                }
            });
            requestPOST.start();
        }
    }

    /**
     * Returns "1" or "0" for the EBB field of the stats form.
     */
    String isembeddedBusybox() {
        if (settings.getBoolean("embeddedBusybox", true))
            return "1";
        else
            return "0";
    }

    /**
     * Returns the first line of /proc/version, or Unavailable when it cannot be read.
     */
    String getKernelVersion() {
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                return br.readLine();
            } finally {
                br.close();
            }
        } catch (IOException e) {
            Log.e(MSG_TAG, "IO Exception when getting kernel version for Device Info screen",
                    e);

            return "Unavailable";
        }
    }

    /**
     * Returns all of /proc/cpuinfo with a newline before each line, so the text starts with an
     * empty line.
     */
    String getCpuInfo() {
        String s = "";
        String line = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"), 256);
            try {
                while ((line = br.readLine()) != null)
                    s += "\n" + line;
            } finally {
                br.close();
            }
        } catch (IOException e) {
            Log.e(MSG_TAG, "IO Exception when getting kernel version for Device Info screen",
                    e);

            return "Unavailable";
        }
        return s;
    }

    String GetServer(boolean resolv) {
        String server = "http://";
        String IPType = settings.getString("IPType", "0");

        if (settings.getString("server", "").equals("")) {
            if (settings.getString("distribution", "").equals("ubuntu")
                    && settings.getString("distributionVersion", "").equals("gutsy")
                    || settings.getString("distributionVersion", "").equals("intrepid")
                    || settings.getString("distributionVersion", "").equals("jaunty")) {
                String ip;
                if (resolv) {
                    ip = GetIPAddress("old-releases.ubuntu.com", IPType);
                    if (ip.indexOf(":") != -1)
                        ip = "[" + ip + "]";

                    server += ip + "/ubuntu";
                } else
                    server += "old-releases.ubuntu.com/ubuntu";
            } else if (settings.getString("distribution", "").equals("ubuntu")) {
                String ip;
                if (resolv) {
                    ip = GetIPAddress("ports.ubuntu.com", IPType);
                    if (ip.indexOf(":") != -1)
                        ip = "[" + ip + "]";

                    server += ip + "/ubuntu-ports";
                } else
                    server += "ports.ubuntu.com/ubuntu-ports";
            } else if (settings.getString("distribution", "").equals("debian")) {
                String ip;
                if (resolv) {
                    ip = GetIPAddress("ftp.debian.org", IPType);
                    if (ip.indexOf(":") != -1)
                        ip = "[" + ip + "]";

                    server += ip + "/" + settings.getString("distribution", null);
                } else
                    server += "ftp.debian.org/" + settings.getString("distribution", null);
            } else if (settings.getString("distribution", "").equals("raspbian")) {
                String ip;
                if (resolv) {
                    ip = GetIPAddress("mirrordirector.raspbian.org", IPType);
                    if (ip.indexOf(":") != -1)
                        ip = "[" + ip + "]";

                    server += ip + "/" + settings.getString("distribution", null);
                } else
                    server += "mirrordirector.raspbian.org/" + settings.getString("distribution",
                            null);
            }
        } else {
            if (resolv)
                server += GetIPAddress(settings.getString("server", ""), IPType) + "/"
                        + settings.getString("distribution", null);
            else
                server += settings.getString("server", "") + "/"
                        + settings.getString("distribution", null);
        }
        return server;
    }

    /**
     * IPType 0 returns the host's default address, 1 the first IPv4 address and 2 the first IPv6
     * address in lookup order; any other IPType, no address of the wanted family, or an unknown
     * host gives an empty string.
     */
    private String GetIPAddress(String host, String IPType) {
        try {
            InetAddress[] iadr = InetAddress.getAllByName(host);
            for (int i = 0; i < iadr.length; i++) {
                Log.d(MSG_TAG, "iadr[" + i + "]:" + iadr[i].toString());
                // return the default address
                if (IPType.equals("0")) {
                    Log.d(MSG_TAG, "InetAddress.getByName(host).getHostAddress():"
                            + InetAddress.getByName(host).getHostAddress());
                    return InetAddress.getByName(host).getHostAddress();
                }
                // return ip V4
                else if (IPType.equals("1")) {
                    if (iadr[i] instanceof Inet4Address) {
                        Log.d(MSG_TAG, "Return iadr[" + i + "]:" + iadr[i].toString());
                        return iadr[i].getHostAddress();
                    }
                // return ip V6
                } else if (IPType.equals("2")) {
                    if (iadr[i] instanceof Inet6Address) {
                        Log.d(MSG_TAG, "Return iadr[" + i + "]:" + iadr[i].toString());
                        return iadr[i].getHostAddress();
                    }
                }
            }
        } catch (UnknownHostException e) {
            Log.e(MSG_TAG, "UnknownHostException:" + e);
        }
        return "";
    }

    /**
     * With installBlock on, true when the distro path is in the mounts file; it then walks up from
     * the distro path, chmodding 775 each directory the app cannot traverse, and stops at the
     * first one it can. A failed chmod makes the result false. A chroot install always counts as
     * mounted.
     */
    public boolean Mounted() {
        boolean result = false;
        Log.d(MSG_TAG, "Mounted() ?");

        if (settings.getBoolean("installBlock", true)) {
            String DistroPath = getDistroPath();
            if (DistroPath != "") {
                if (isMounted(DistroPath)) {
                    Log.d(MSG_TAG, "Mounted(): yes");
                    result = true;
                    File tmp = new File(DistroPath);
                    while (!tmp.canExecute()) {
                        Log.w(MSG_TAG, "Warning : " + tmp.toString() + " is not readable !");
                        if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox
                                        + "chmod 775 \"" + tmp.toString() + "\"")) {
                            Log.e(MSG_TAG, "ERROR : Can't chmod " + DistroPath);
                            result = false;
                            break;
                        }
                        tmp = tmp.getParentFile();
                    }
                } else {
                    Log.d(MSG_TAG, "Mounted(): no");
                    result = false;
                }
            } else {
                result = false;
                Log.w(MSG_TAG, "getDistroPath is empty !");
            }
        } else {
            Log.d(MSG_TAG, "Yes because CHROOT Method");
            // Chroot installation: always considered mounted.
            result = true;
        }
        return result;
    }

    /**
     * Remounts from scratch: Umount, then MountLoop or MountBLOCK by install type, then devOn and
     * the Android binds only when mounting worked. Returns false without changes when no
     * distribution is set, and also for a plain chroot install, which has nothing to mount.
     */
    public boolean Mount() {
        boolean result = false;
        boolean ret;

        LineFeedInLogs();

        ret = false;

        if (settings.getString("distribution", null) != null) {
            if (settings.getBoolean("installBlock", true)
                    && settings.getBoolean("isLoopBlock", true)) {
                Umount();
                ret = MountLoop();
            } else if (settings.getBoolean("installBlock", true))  {
                Umount();
                ret = MountBLOCK();
            } else {
                Log.e(MSG_TAG,"Mount() called and no block/Loop Method detected !");
                return result;
            }
            if (ret) {
                devOn();
                MountBindAndroid();
            }
        }
        return ret;
    }

    /**
     * Bind-mounts each directory from getDirsToBind at the same path inside the distro, creating
     * the target first; the first directory found already mounted inside the distro ends the whole
     * method, leaving later ones as they are.
     */
    private void MountBindAndroid() {
        if (settings.getBoolean("BindingAndroid", false)) {
            Log.i(MSG_TAG, "Android bind is active.");
            String Binds = getDirsToBind();
            Log.i(MSG_TAG, "getDirsToBind=" + Binds);
            String tmp;
            StringTokenizer st = new StringTokenizer(Binds);
            while (st.hasMoreTokens()) {
                tmp = st.nextToken();
                if (!tmp.startsWith("/dev") && !tmp.startsWith("/proc") && !tmp.equals("/sys") && !tmp.startsWith("/sys/")) {
                    if (isMounted(getDistroPath() + tmp)) {
                        return;
                    }
                    // IF the requested directory doesn't exist, then create it
                    File dir = new File(getDistroPath() + tmp);
                    Boolean Exist = dir.exists();
                    if (!Exist) {
                        coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox
                                + "mkdir -p " + getDistroPath() + tmp);
                    }
                    if (coretask
                            .runRootCommand(
                                    CoreTask.DATA_FILE_PATH + "/tmp/file",
                                    "mount -o bind " + tmp + " " + getDistroPath() + tmp
                                            + " 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
                        Log.d(MSG_TAG, "Mount:" + tmp + "=ok");
                    } else {
                        Log.e(MSG_TAG, "Mount:" + tmp + "=KO");
                    }
                }
            }
        } else {
            Log.i(MSG_TAG, "Android bind is inactive.");
        }
    }

    /**
     * Collects every mounts field that starts with the distro path, unmounts the matching entries
     * from the last collected down to index 1, and checks Mounted afterwards; the result is true
     * only when Mounted reports false at the end. With BindingAndroid off it returns true at once.
     */
    private boolean UnMountBindAndroid() {
        boolean result;
        if (settings.getBoolean("BindingAndroid", false)) {
            Log.i(MSG_TAG, "Android umount binds is active.");
            try {
                FileInputStream fis = new FileInputStream(coretask.MountsFileList());
                String mnt = getDistroPath();
                BufferedReader in = new BufferedReader(new InputStreamReader(fis));
                ArrayList<String> Path = new ArrayList<String>();
                String Line = null;
                while ((Line = in.readLine()) != null)
                    if (Line.contains(mnt)) {
                        String[] tokens = Line.split(" ");
                        int i = 0;
                        while (i != tokens.length) {
                            if (tokens[i].startsWith(mnt)) {
                                Path.add(tokens[i]);
                            }
                            i++;
                        }
                    }
                // Walking backwards unmounts the mounts listed later first, so nested binds go
                // before the mounts that contain them.
                int i = Path.size() - 1;
                while (i > 0) {
                    if (Path.get(i).equals(getDistroPath()) || Path.get(i).startsWith(getDistroPath() + "/")) {
                        if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "umount " + Path.get(i) + " 2>> "
                                + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
                            Log.d(MSG_TAG, "Umount:" + Path.get(i) + "=ok");
                        } else {
                            Log.e(MSG_TAG, "Umount:" + Path.get(i) + "=KO");
                        }
                    } else {
                        Log.i(MSG_TAG, "Umount:" + Path.get(i) + " is not for me.");
                    }
                    i--;
                }
                in.close();
            } catch (IOException e) {
                Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:" + e);
            }
            // The fallback takes mount points from /proc/mounts lines containing a space and the
            // distro path, reversed with tac, so deeper mounts listed later are unmounted first.
            if (Mounted()) {
                Log.w(MSG_TAG, "Android umount binds cannot be all unmounted, try other method");
                coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file",
                        "for i in `cat /proc/mounts | tac | grep \" " + getDistroPath() + "\" | cut -d \" \" -f 2`;"
                                + "do umount $i;done");
            }
            if (Mounted()) {
                Log.e(MSG_TAG, "Android umount binds is finish with false.");
                result = false;
            } else {
                Log.i(MSG_TAG, "Android umount binds is finish with true.");
                result = true;
            }
        } else {
            Log.i(MSG_TAG, "Android umount binds is inactive. IGNORING !");
            result = true;
        }
        return result;
    }

    /**
     * Full stop for the current install type: kill processes, drop Android binds, then detach the
     * loop or unmount the partition. For a loop install true also needs Mounted to report false
     * afterwards; a chroot install returns true without touching mounts, and a missing
     * distribution setting returns false.
     */
    public boolean Umount() {
        boolean result = false;
        Log.i(MSG_TAG, "Umount()");

        LineFeedInLogs();

        if (settings.getString("distribution", null) != null) {
            // Process who use the filesystems needs to be killed
            KillDist();
            UnMountBindAndroid();
            if (settings.getBoolean("installBlock", true)
                    && settings.getBoolean("isLoopBlock", true)) {
                Log.d(MSG_TAG, "Umount() - LOOP Method");
                if (UnmountLoop()) {
                    if (!Mounted())
                        result = true;
                }
            } else if (settings.getBoolean("installBlock", true)) {
                Log.d(MSG_TAG, "Umount() - SD Part Method");
                result = UnmountBLOCK();
            } else {
                Log.e(MSG_TAG, "Umount() - Chroot method");
                result = true;
            }
        }
        return result;
    }

    public void KillDist() {
        // Without a mount point every path would match: nothing is killed.
        if (getDistroPath().equals(""))
            return;
        // List pid who use the filessystem and kill it with signal
        // SIGQUIT(3)
        coretask.runRootCommand(
                CoreTask.DATA_FILE_PATH + "/tmp/file",
                "for i in `" + CoreTask.busybox + "grep \"" + getDistroPath()
                        + "/\" /proc/*/maps | " + CoreTask.busybox + "cut -d\":\" -f 1 | "
                        + CoreTask.busybox + "sort | " + CoreTask.busybox + "uniq | "
                        + CoreTask.busybox + "cut -d \"/\" -f 3`; do kill -3 $i; echo; done");
        // busybox fuser -k -3 on the FS
        coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "fuser -k -3 " + getDistroPath());
        // List pid who use the filessystems and kill it with signal 9
        coretask.runRootCommand(
                CoreTask.DATA_FILE_PATH + "/tmp/file",
                "for i in `" + CoreTask.busybox + "grep \"" + getDistroPath()
                        + "/\" /proc/*/maps | " + CoreTask.busybox + "cut -d\":\" -f 1 | "
                        + CoreTask.busybox + "sort | " + CoreTask.busybox + "uniq | "
                        + CoreTask.busybox + "cut -d \"/\" -f 3`; do kill -9 $i; echo; done");
        // busybox fuser -k -9 on the FS
        coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "fuser -k -9 " + getDistroPath());
    }

    /**
     * Returns MountPOINT without one trailing slash, /data/local/mnt/Linux by default; only one
     * slash is removed, so /mnt/Linux// becomes /mnt/Linux/. Before the cache is first filled, the
     * directory is checked and created as root with mkdir -p; later calls refresh the cache from
     * the setting without checking. Returns "" when no distribution is set or the directory cannot
     * be made.
     */
    public String getDistroPath() {
        String MountPoint = settings.getString("MountPOINT", "/data/local/mnt/Linux/");
        // Strip a trailing / from the mount point
        if (MountPoint.endsWith("/")) {
            MountPoint = MountPoint.substring(0, MountPoint.length() - 1);
        }

        if (DistroPath != null) {
            if (MountPoint == DistroPath)
                return DistroPath;
            else {
                DistroPath = MountPoint;
                return DistroPath;
            }
        } else if (settings.getString("distribution", null) != null) {
            if (CoreTask.debug > 3) {
                Log.d(MSG_TAG, "Test if the directory exist.");
            }
            // if mount point is not here yet, create it
            if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox
                    + " [ -d \"" + MountPoint + "\" ]")) {
                // create the folder you stubborn mountpt
                if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file",
                        CoreTask.busybox + "mkdir -p " + MountPoint)) {
                    Log.e(MSG_TAG, "ERROR : getDistroPath() : return NULL : Can't create dir");
                    return "";
                }
            }
            DistroPath = MountPoint;
            return DistroPath;
        } else {
            Log.e(MSG_TAG, "ERROR : getDistroPath() : return NULL ! because distribution is null");
            return "";
        }
    }

    /**
     * Puts /dev, /dev/pts, /proc and /sys into the distro, skipping each already mounted, and
     * returns true only when all four are there. /dev, /proc and /sys are bind mounts of
     * Android's; /dev/pts is a fresh devpts mounted from inside the chroot, on top of the bound
     * /dev, so /dev must be bound first.
     */
    public boolean devOn() {
        int count = 0;

        String Path = getDistroPath();
        // if MOUNT point not yet added to /proc/mounts handled by isMounted()
        if (isMounted((getDistroPath() + "/dev")))
            count++;
        else if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "mount -o bind /dev " + Path + "/dev"))
            count++;

        if (isMounted((getDistroPath() + "/dev/pts"))) {
            count++;
        } else {

            // mkdir ... || true lets the mount go ahead when /dev/pts already exists.
            String rootcmd = "/bin/sh -c \"" +
                             "mkdir /dev/pts || true; " +
                             "mount -t devpts devpts /dev/pts\"";

            if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + rootcmd))
                count++;
        }

        if (isMounted((getDistroPath() + "/proc")))
            count++;
        else if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "mount -o bind /proc "
                + Path + "/proc"))
            count++;

        if (isMounted((getDistroPath() + "/sys")))
            count++;
        else if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "mount -o bind /sys " + Path + "/sys"))
            count++;

        if (count == 4) {
            Log.e(MSG_TAG, "Mount DEV ok.");
            return true;
        } else {
            Log.e(MSG_TAG, "Mount DEV KO (" + count + "/4).");
            return false;
        }
    }

	/**
	 * True when a mounts line holding mountpoint as a whole field lists Option among the
	 * comma-separated options in its fourth field. For "/dev/block/x /data ext4 rw,nosuid,nodev 0
	 * 0", nodev on /data is true while dev is false, since contains only preselects and the token
	 * must match exactly.
	 */
	boolean checkOption(String Option, String mountpoint) {
		try {
	        FileInputStream fis = new FileInputStream(coretask.MountsFileList());
	        BufferedReader in = new BufferedReader(new InputStreamReader(fis));
	        String line = "";
	        while ((line = in.readLine()) != null) {
	            if (line.contains(" " + mountpoint + " ") && line.contains(Option)) {
	                Log.d(MSG_TAG, line);
	                StringTokenizer st = new StringTokenizer(line, " ");
	                st.nextToken();
	                st.nextToken();
	                st.nextToken();
	                String options = st.nextToken();
	                Log.d(MSG_TAG, options);
	                StringTokenizer st1 = new StringTokenizer(options, ",");
	                while(st1.hasMoreTokens()) {
	                	if(st1.nextToken().equals(Option)) {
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
     * True when any line of /proc/filesystems contains fs as text; the match is a substring, so
     * asking for ext4 also matches a line naming ext4dev.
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
     * True when any line of /proc/devices, the list of registered driver majors, contains the text
     * loop.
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
	 * True when Path cannot run programs. With tryExecDev set, a failing test leads to a remount
	 * of the containing mount point with exec and a second test; when the remount fails the answer
	 * stays true.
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
	
	/**
	 * noexec in the mount options answers true at once. Otherwise a script with a shebang for
	 * CoreTask.shell and the no-op : is written to Path/test-exec, made executable and run as
	 * root; only a successful run returns false, and every other outcome returns true.
	 */
	public boolean noexecTest(String Path) {
		String mountpoint = getPathMountPoint(Path);
		if (checkOption("noexec", mountpoint)) {
			Log.d(MSG_TAG, "noexec DETECTED in " + mountpoint);
			return true;
		}
		else
		{
			String testExec = shellQuote(Path + "/test-exec");
			Log.d(MSG_TAG, CoreTask.busybox + "ls " + testExec);
			if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "ls " + testExec)){
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm " + testExec);
			}
			// With an empty busybox prefix the shell's own printf writes the script, otherwise the
			// busybox applet does; the \n in the Java string puts real newlines inside the single
			// quotes.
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
		return true;
	}
	
	/**
	 * True when Path cannot hold working device nodes; with tryExecDev set, a failing test leads
	 * to a remount with dev and a second test, and a failed remount keeps the answer true.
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
	
	/**
	 * Creates Path/test-dev-null as a character device with major 1 and minor 3, the numbers of
	 * /dev/null, and writes to it; the write succeeds only where device nodes work, which returns
	 * false.
	 */
	public boolean nodevTest(String Path) {
		String mountpoint = getPathMountPoint(Path);
		if (checkOption("nodev", mountpoint)) {
			Log.d(MSG_TAG, "nodev DETECTED");
			return true;
		}
		else
		{
			String testDev = shellQuote(Path + "/test-dev-null");
			if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "ls " + testDev + " || return 1")){
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm " + testDev);
			}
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
		return true;
	}
	
	/**
	 * Looks up the mount point that holds Path, its device and its file system type, then remounts
	 * it in place with the extra option, for example "mount -o remount,exec -t ext4 /dev/block/x
	 * /data".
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
		    // The fallback pipes the same mount line to su through a second runRootCommand with
		    // /dev/tmpfile as its file argument; false only when both attempts fail.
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
	 * Finds the mount point containing path. The first pass collects the second field of each
	 * mounts line and returns path at once when it is itself a mount point. For
	 * /data/local/mnt/Linux/x with /data the only listed prefix, the match count passes one, so
	 * each recursion drops the last element until the call for /data returns it from the first
	 * pass.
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
				
				StringTokenizer st = new StringTokenizer(lineAct, " ");				
				int i = 2;
				while(st.hasMoreTokens() && i!=0) {
					tmp = st.nextToken();
					if (i==1) {
						if(tmp.equals(path))
							return tmp;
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
		
		// Second pass: the prefix grows one path element at a time, mount points it does not start
		// with are dropped from the list, and tst counts every match across all elements.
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
			// removed, and an empty list is not read at all.
			for(int i=Path.size()-1; i>0; --i) {	
				if (CoreTask.debug>3) Log.d(MSG_TAG, "Path.get(i):" + Path.get(i));
				if(pathTst.startsWith(Path.get(i))) {
					if (CoreTask.debug>3) Log.d(MSG_TAG, "Path.get(" + i + ") match !");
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
				try {	
		        	str = pathAnc.substring(0, pathAnc.length()-1);
				} catch (StringIndexOutOfBoundsException e) {
		     		Log.e(MSG_TAG, "ERROR into getPathMountPoint: " + e);
		        }	
				Log.d(MSG_TAG, "No path matching, Go to reccursive tests whit getPathMountPoint(" + str + ") !");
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
		Log.d(MSG_TAG, "final pathTst:" + pathTst);	
		return pathTst;
	}
	
	/**
	 * Builds the list of commands not found, one "- name" line each, through testCmd; an empty
	 * string means all are present. id and su are looked up on PATH without the busybox prefix.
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
	
	/**
	 * For an absolute command such as ".../bin/busybox cat" only the part before the first space
	 * is checked, so every applet counts as present when the busybox file exists. A bare name is
	 * searched as each PATH directory plus / plus name, and a missing PATH throws and yields
	 * false.
	 */
	public boolean testCmd(String cmd) {
		boolean result = true;
		File testC;
		try {
			String[] tokens = System.getenv().get("PATH").split(":");
			// An applet of the embedded busybox ("<path>/busybox cat") is there with the busybox file.
			if (cmd.startsWith("/"))
				return new File(cmd.split(" ")[0]).isFile();
			for(int i=0; i!=tokens.length; i++) {
				testC = new File(tokens[i] + "/" + cmd);
				if(testC.exists() && testC.isFile())
					return result;
			}
			result = false;
			Log.i(MSG_TAG, "testCmd: " + cmd + " KO");
		} catch (Exception ex) {
			result = false;
			Log.e(MSG_TAG, "testCmd: " + cmd + " KO: " + ex);
        }
        return result;
	}
	
	/**
	 * Mounted external storage is enough when write access is not required; with it a probe file
	 * must be creatable in DCIM. Read-only media count only when write access is not required, and
	 * every other state is false.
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
			// createNewFile returns false when the name already exists again, which makes the
			// storage count as not writable; the probe is removed right after.
			if (!f.createNewFile()) {
				return false;
			}
			f.delete();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Prefix for busybox applets: the embedded binary's path with a trailing space, so "cat"
	 * becomes ".../bin/busybox cat", or an empty string so the system's commands on PATH are used.
	 */
	String embeddedBusybox() {
		return ((settings.getBoolean("embeddedBusybox", true) ? CoreTask.DATA_FILE_PATH + "/bin/busybox " : ""));
	}

	/**
	 * Services that StartSelectedServices enables and starts the first time it sees them: rc.local
	 * and hostname.sh.
	 */
	public boolean DefaultServiceState(CharSequence services) {
		return (services.equals("rc.local") || services.equals("hostname.sh"));
	}

	/**
	 * Searches files in / whose names start with init. for service lines naming a .sh script that
	 * does not exist, and turns the first such path it can write into a boot hook that runs the
	 * linuxchroot command when StartOnBoot is true in the stored preferences. The method returns
	 * after the first file written.
	 */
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
					// grep keeps service lines mentioning .sh and awk prints their last field, so
					// "service foo /system/bin/foo.sh" yields /system/bin/foo.sh.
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
							// The exception text is split on colons, and one token must equal "
							// Read-only file system" exactly, leading space included, before a
							// /system remount is tried.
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

					// A root touch confirms that the file can be written before the hook is staged
					// in tmp/boot and copied over it.
					if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "touch "
							+ file)) {
						FileWriter fw = new FileWriter(CoreTask.DATA_FILE_PATH + "/tmp/boot");
						BufferedWriter output = new BufferedWriter(fw);

						// Make a boot script

						output.write("#!" + CoreTask.shell + "\n");
						// The hook greps the stored preferences file directly, so StartOnBoot
						// takes effect at boot without the app running.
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

	private PowerManager.WakeLock wl = null;

	/**
	 * Acquires or releases a screen-dim wake lock when the Lockable setting is on; wake locks are
	 * reference counted by default, so the isHeld checks make repeated calls with the same state
	 * do nothing.
	 */
	public void WakeLockBTN(boolean state) {
		if (settings.getBoolean("Lockable", true)) {
			Log.d(MSG_TAG, "WakeLock is enabled.");

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// one lock, so that a call with false releases the one that a call with true took
			if (wl == null)
				wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LinuxInstallerApplication");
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

	/**
	 * Mounts the distro when it is not mounted and then starts the stored services only in the
	 * paid build; when it is already mounted the services start in either build. Mount already
	 * runs devOn, so the call here finds everything mounted.
	 */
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

	/**
	 * Appends an empty line to Console.out and Console.err as root to separate each step's output;
	 * the progress thread shows the last line, so right after this it shows an empty one.
	 */
	public void LineFeedInLogs() {
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo >> " + CoreTask.DATA_FILE_PATH
				+ "/log/Console.out");
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo >> " + CoreTask.DATA_FILE_PATH
				+ "/log/Console.err");
	}

	/**
	 * Installs ssh inside the chroot and stops its service right after, so installing does not
	 * leave the server running; output is appended to the console logs.
	 */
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

	/**
	 * Two steps inside the chroot: apt build-dep for netatalk, then fetch its source into /tmp,
	 * build it with ssl, install the built packages and mark netatalk as held in dpkg so upgrades
	 * do not replace it.
	 */
	public boolean installafp() {
		LineFeedInLogs();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.e(MSG_TAG, "Cannot sleep !");
			e.printStackTrace();
		}
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /bin/sh -c \""
				+ aptgetinstallcmdcommon + " build-dep netatalk\" >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "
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
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /bin/sh -c \""
				+ aptgetinstallcmdcommon + " install samba\" >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "
				+ CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
			Log.d(MSG_TAG, "Install SMB ok.");
		} else {
			Log.d(MSG_TAG, "Install SMB KO.");
			return false;
		}
		return true;
	}

	/**
	 * dpkg --configure -a and apt-get -f install run first to finish interrupted installs and fix
	 * broken dependencies, and their results are ignored; only apt-get update decides the return
	 * value.
	 */
	public boolean aptupdate() {
		LineFeedInLogs();
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
				+ " dpkg --configure -a >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "
				+ CoreTask.DATA_FILE_PATH + "/log/Console.err");
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath()
				+ " apt-get -f install -y -q >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> "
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

	/**
	 * Runs apt-get dist-upgrade -y inside the chroot, appending to the console logs; its exit
	 * status is the result.
	 */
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

	/**
	 * Quotes for a command that passes through two shells: single quotes as in shellQuote for the
	 * inner sh -c, then backslash, double quote, $ and backtick are escaped for the outer double
	 * quotes. it's becomes 'it'\\''s', which the outer shell turns back into 'it'\''s'.
	 */
	private static String quoteForInnerShell(String value) {
		String quoted = "'" + value.replace("'", "'\\''") + "'";
		return quoted.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

	/**
	 * Pipes the password twice into passwd inside the chroot, once for the prompt and once for the
	 * confirmation; quoteForInnerShell keeps shell characters in it literal through both shells.
	 */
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

	/**
	 * Installs the VNC server, xterm, xutils and the window manager from the WindowManager
	 * setting, or DefaultWM; unlike most installs here, > truncates the console logs instead of
	 * appending.
	 */
	public boolean installvnc() {
		LineFeedInLogs();
		if (coretask
				.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file",
						chroot
								+ getDistroPath()
								+ " /bin/sh -c \""
								+ aptgetinstallcmdcommon
								+ " install tightvncserver xterm xutils "
								+ settings.getString("WindowManager", getString(R.string.DefaultWM))
								+ "\"> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2> " + CoreTask.DATA_FILE_PATH
								+ "/log/Console.err")) {
			Log.d(MSG_TAG, "Install VNC ok.");
		} else {
			Log.d(MSG_TAG, "Install VN KO.");
			return false;
		}
		return true;
	}

	/**
	 * Installs the package named by the WebServer setting; with the setting empty, apt-get install
	 * gets no package name.
	 */
	public boolean installWEB() {
		LineFeedInLogs();
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /bin/sh -c \""
				+ aptgetinstallcmdcommon + " install " + settings.getString("WebServer", "")
				+ "\"> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2> "
				+ CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
			Log.d(MSG_TAG, "Install WEB ok.");
		} else {
			Log.d(MSG_TAG, "Install WEB KO.");
			return false;
		}
		return true;
	}

	/**
	 * Installs mysql-server inside the chroot with output appended to the console logs.
	 */
	public boolean installSQL() {
		LineFeedInLogs();
		if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /bin/sh -c \""
				+ aptgetinstallcmdcommon + " install mysql-server\" >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out "
				+ "2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
			Log.d(MSG_TAG, "Install SQL ok.");
		} else {
			Log.d(MSG_TAG, "Install SQL KO.");
			return false;
		}
		return true;
	}

	/**
	 * vncpasswd -f reads the password on stdin and writes its stored form to stdout, which lands
	 * in /root/.vnc/passwd with mode 600; the redirect fails when /root/.vnc does not exist in the
	 * distro.
	 */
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
				// If port 5900 still listens after vncserver -kill, devOn runs first so /proc is
				// mounted inside the chroot for the netstat call below.
				devOn();
				{
					String cmd;

					// Kill whatever still listens on port 5900.

					cmd = "/bin/sh -c \"kill \\`netstat -apn | " + CoreTask.busybox + "grep 5900 | " + CoreTask.busybox
							+ "awk '{print \\$NF}' | " + CoreTask.busybox + "cut -d/ -f1\\`\"";
					// The backticks and $NF are escaped for the outer shell, so the substitution
					// runs in the inner sh inside the chroot and kills the pid taken from
					// netstat's pid/name column.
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

	/**
	 * Toggles the web server: a listener on port 80 means stop, otherwise devOn must succeed
	 * before start; the init script's exit status is returned.
	 */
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

	/**
	 * Same toggle for mysql on port 3306.
	 */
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

    /**
     * Same toggle for ssh on port 22, logging the full command before running it.
     */
    public boolean doSSH(){
    	String argument;
    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | "+CoreTask.busybox+"grep tcp | "+CoreTask.busybox+"grep LISTEN | "+CoreTask.busybox+"grep 0.0.0.0:22")) {
    		argument = "stop";
    	} else {
    		if(!devOn()) return false;
    		argument = "start";
    	}
  	 	Log.d(MSG_TAG, "Service: " + chroot + getDistroPath() + " /etc/init.d/ssh " + argument);
    	return coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /etc/init.d/ssh " + argument);
    }

	/**
	 * Stop: vncserver -kill :0 and stop dbus, and if the kill fails, kill whatever holds port
	 * 5900. Start: devOn, start dbus, remove stale X0 lock and socket, then vncserver on display
	 * :0 at VNCGeometryX by VNCGeometryY, 640x480 by default.
	 */
	public boolean doVNC() {
		Log.d(MSG_TAG, "doVNC() ...");
		boolean isStopVNC = coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | "+CoreTask.busybox+"grep tcp | "+CoreTask.busybox+"grep LISTEN | "+CoreTask.busybox+"grep 0.0.0.0:5900");
		if (isStopVNC) {
			boolean result = coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " vncserver -kill :0");
			// Stop DBus after stopping the VNC server
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /etc/init.d/dbus stop");
			if (result) return true;
			devOn();
			// Kill whatever process still holds port 5900
			String cmd = "/bin/sh -c \"kill \\`netstat -apn | "+CoreTask.busybox+"grep 5900 | "+CoreTask.busybox+"awk '{print \\$NF}' | "+CoreTask.busybox+"cut -d/ -f1\\`\"";
			return coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + cmd);
		} else {
			if(!devOn()) return false;
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /etc/init.d/dbus start");
			
			// The geometry settings are strings and are pasted into the command as they are.
			String geometryx = settings.getString("VNCGeometryX", "640");
			String geometryy = settings.getString("VNCGeometryY", "480");
			// Remove stale X lock files when nothing listens on port 5900
			if (! coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | grep tcp | grep LISTEN | grep 0.0.0.0:5900")) {
				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"rm \""+getDistroPath()+"/tmp/.X0-lock\" ; " + CoreTask.busybox+"rm \""+getDistroPath()+"/tmp/.X11-unix/X0\"");
			}
	    	return coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " vncserver -geometry " + geometryx + "x" + geometryy + " :0");
		}
	}

	/**
	 * Walks etc/init.d in the distro: a service seen for the first time is stored, and enabled and
	 * started only when DefaultServiceState says so; a stored service is started when enabled.
	 * When init.d is missing, list returns null and nothing starts.
	 */
	public void StartSelectedServices() {
		ServicesBDD servicesBdd = new ServicesBDD(this);
	    servicesBdd.open();

  		File initDir = new File(getDistroPath()+"/etc/init.d/");
  		CharSequence Services[] = initDir.list();

	    if(Services != null) {
  		    for(int i = 0 ; i != Services.length;i++) {
	  	    	ServicesSQL newService = new ServicesSQL(""+Services[i], "false");

	  	    	ServicesSQL storedService = servicesBdd.getServiceWithName(newService.getName());

    			if (storedService == null) {
  	      			if(DefaultServiceState(Services[i])) {
  	      				newService.setEnabled("true");
  	      				coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /etc/init.d/" + Services[i] + " start");
  	      			}

  	      			servicesBdd.insertService(newService);	      			
	      		} else {
	      			// Start the enabled services, except udev
	      			if (storedService.getEnabled().equals("true")) {
	      				if(Services[i].equals("udev")) continue;

	      				if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /etc/init.d/" + Services[i] + " start")) {
							Log.i(MSG_TAG, "AutoServices "+Services[i]+": started");
						} else {
							Log.e(MSG_TAG, "AutoServices "+Services[i]+": ERRO");
						}
					}
	      		}
	  	    }
  		}
  		servicesBdd.close();
	}

	public void onStop() {
	}

	/**
	 * Polls netstat once a second for a listener on :6000, the X display 0 port, up to eleven
	 * times, then waits one more second and runs cmd inside the chroot with
	 * runRootCommandWithGID0. No port, or a notrooted CoreTask.commandtoroot, toasts to message_id
	 * and returns false.
	 */
	public boolean x11(int message_id,String cmd) {
		int test = 0;
		int MAX = 10; // Maximum times of trying if the x11 port is available or not...

		boolean cannot_access_x11_port = true;
		while (cannot_access_x11_port && (test <= MAX)) {
			Log.d(MSG_TAG, "test=" + test);

			// Give a timeslice for starting our application
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(MSG_TAG, "Cannot sleep !");
				e.printStackTrace();
			}

			if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "netstat -apn | "+CoreTask.busybox+"grep tcp | "+CoreTask.busybox+"grep LISTEN | "+CoreTask.busybox+"grep :6000")) {
				cannot_access_x11_port = false;
			}
			test++;
		}

		if (cannot_access_x11_port) {
			String error = "Cannot view the x11 port !";
			Log.e(MSG_TAG, error);
			displayToastMessage("ERROR: " + error, message_id);
		} else {
			// Give a timeslice for starting our application
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(MSG_TAG, "Cannot sleep !");
				e.printStackTrace();
			}

			Log.d(MSG_TAG, "test=" + test + " MAX=" + MAX);
			if(!CoreTask.commandtoroot.equals("notrooted") && getDistroPath()!=null) {
				Log.d(MSG_TAG, "chroot=" + chroot);
				return coretask.runRootCommandWithGID0(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + cmd);
			} else {
				displayToastMessage("ERROR: LinuxInstaller doesn't work !", message_id);
			}
		}
		return false;
	}

	/**
	 * Installs a small X set without recommended packages, together with the chosen window
	 * manager, in one apt run inside the chroot.
	 */
	public boolean installX() {	
		String commandsToExecute = "/bin/sh -c \"";

		LineFeedInLogs();
		// Install the X packages and the chosen window manager
		commandsToExecute += aptgetinstallcmdcommon + " install --no-install-recommends " + "xterm imagemagick x11-common xdg-utils menu " + settings.getString("WindowManager", getString(R.string.DefaultWM)); 
		commandsToExecute += " \" >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err";
		
		if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " " + commandsToExecute)) {
			Log.d(MSG_TAG, "Install x11-common ok.");
			return true;
		} else {
			Log.d(MSG_TAG, "Install x11-common KO.");
			return false;
		}
	}

	/**
	 * Maps the device ABI to an entry of the Archs array, whose items have the form name:abi.
	 * getprop ro.product.cpu.abi must first equal an abi exactly; failing that, os.arch is
	 * compared with each abi while losing one character at a time down to three. An abi armv7
	 * matches os.arch armv7l after one drop; no match returns armeabi.
	 */
	String getArch(){
		Log.d(MSG_TAG, "Enter in getArch()");

		try {
		    Thread.sleep(1000);
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		}

		// The interrupt flag is restored above when the sleep is cut short, so callers can still
		// see it.
		String HostArch = coretask.runCommandAsString("getprop ro.product.cpu.abi").trim();

		Log.d(MSG_TAG, "AutoHostArch="+HostArch);

		String Archs[] = getResources().getStringArray(R.array.Archs);
		String tmp[];
		for(int i=0;i!=Archs.length;i++){
			tmp = Archs[i].split(":");
			if (! tmp[1].equals(HostArch)) { continue; }
			Log.i(MSG_TAG, "I have detected an "+tmp[0]+" CPU Arch");
			return tmp[0];
		}

		Log.i(MSG_TAG, "Trying other method for detecting arch="+HostArch);

		HostArch = System.getProperty("os.arch");
		Log.i(MSG_TAG, "HostArch="+HostArch);

		// Compare each known arch against ever shorter prefixes of os.arch
		for(int i=0;i!=Archs.length;i++){
			String test;
			tmp = Archs[i].split(":");
			test = tmp[1];

			Log.d(MSG_TAG, "test="+test);

			// The length check stops at three characters, so a two-character prefix is never
			// compared.
			while(HostArch.length()>2) {
				Log.d(MSG_TAG, "test="+test+" Arch="+HostArch);

				if (test.equals(HostArch)) {
					Log.i(MSG_TAG, "I have detected an "+tmp[0]+" CPU Arch");
					return tmp[0];
				}

				HostArch = HostArch.substring(0, HostArch.length()-1);
			}

			HostArch = System.getProperty("os.arch");
		}

		Log.e(MSG_TAG, "I have NOT detected an CPU Arch");
		Log.w(MSG_TAG, "I return a standard arch for Android: armeabi");
		return "armeabi";
	}

	/**
	 * False only when external storage is not mounted and the install lives on it: a loop file
	 * under /sdcard or the storage directory, or for a directory install a distro path there.
	 * Block partitions and mounted storage always count as available.
	 */
	boolean DistroDestinationIsAvailable() {
		if (settings.getBoolean("installBlock", true) && !settings.getBoolean("isLoopBlock", true)) {
			Log.d(MSG_TAG, "DistroDestinationIsAvailable: Yes because it's a Block Method");
			return true;
		}
		
		String root = Environment.getExternalStorageState();
		if(!root.equals(Environment.MEDIA_MOUNTED)) {
			Log.d(MSG_TAG, "DistroDestinationIsAvailable: SDCARD is NOT Available");
			
			if (settings.getBoolean("installBlock", true) && settings.getBoolean("isLoopBlock", true)) {
				Log.d(MSG_TAG, "DistroDestinationIsAvailable: SDCARD is NOT Available And it's a LOOP Method");
				if (settings.getString("destLOOP", "").startsWith("/sdcard") || settings.getString("destLOOP", "").startsWith(Environment.getExternalStorageDirectory().toString())) {
					Log.e(MSG_TAG, "DistroDestinationIsAvailable: No, SDCARD is NOT Available And the LOOP file is in SD.");
					return false;
				} else {
					Log.i(MSG_TAG, "DistroDestinationIsAvailable: Yes, SDCARD is NOT Available And the LOOP file is NOT in SD.");
					return true;
				}
			} else {
				if (!getDistroPath().startsWith("/sdcard") && !getDistroPath().startsWith(Environment.getExternalStorageDirectory().toString())) {
					Log.d(MSG_TAG, "DistroDestinationIsAvailable: Yes because the chroot method is NOT in SD !");
					return true;
				} else {
					Log.d(MSG_TAG, "DistroDestinationIsAvailable: No because the chroot method is in SD !");
					return false;
				}
			}
		} else {
			Log.w(MSG_TAG, "DistroDestinationIsAvailable: Yes because I don't know !");
			return true;
		}
	}

	/**
	 * Tests as root for etc/X11/Xsession inside the distro; the exit status of the test is the
	 * answer.
	 */
	public boolean XisInstalled() {
		return coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"[ -f  \"" + getDistroPath() + "/etc/X11/Xsession\" ]");
	}

	/**
	 * Progress loop run on updateScreenThread: every five seconds it posts the working text with a
	 * counter and the last Console.out line in yellow, until interrupted.
	 */
	public class InstallerActivityUpdateScreen implements Runnable {
		private static final int INTERVAL = 5;
		private CoreTask coretask = null;
		long lastTimeChecked;
		long previous;

		@Override
		public void run() {
			coretask = new CoreTask();
			previous = 0;
			lastTimeChecked = new Date().getTime();
			while (true) {
				// Stop the thread gracefully
				if (Thread.currentThread().isInterrupted()) { break; }

				long currentTime = new Date().getTime();
				lastTimeChecked = currentTime;
				Message msg = Message.obtain();
				msg.what = InstallerActivity.ID_HEADERTXT;
				// Concatenating with "" shows a null last line as the text "null".
				String currentline = "" + coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.out");
				msg.obj = getString(R.string.working) + " (" + previous + "):\n" + currentline;
				previous++;
				msg.arg1 = 0;
				msg.arg2 = InstallerActivity.yellow;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);

				try {
				    // An interrupt during sleep clears the flag; setting it again lets the check
				    // at the top end the loop on the next pass.
				    Thread.sleep(INTERVAL*1000);
				} catch (InterruptedException e) {
				    Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Same progress loop for the services screen, posting ServicesActivity's message codes to its
	 * handler.
	 */
	class ServicesActivityUpdateScreen implements Runnable {
		private static final int INTERVAL = 5;
		private CoreTask coretask = null;
		long lastTimeChecked;
		long previous;

		@Override
		public void run() {
			coretask = new CoreTask();
			previous = 0;
			lastTimeChecked = new Date().getTime();
			while (true) {
				// Stop the thread gracefully
				if (Thread.currentThread().isInterrupted()) { break; }

				long currentTime = new Date().getTime();
				lastTimeChecked = currentTime;
				Message msg = Message.obtain();
				msg.what = ServicesActivity.ID_HEADERTXT;
				String currentline = "" + coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.out");
				msg.obj = getString(R.string.working) + " (" + previous + "):\n" + currentline;
				previous++;
				msg.arg1 = 0;
				msg.arg2 = ServicesActivity.yellow;
				ServicesActivity.currentInstance.viewUpdateHandler.sendMessage(msg);

				try {
				    Thread.sleep(INTERVAL*1000);
				} catch (InterruptedException e) {
				    Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Removes the installed linuxchroot command and its .sh sibling, both found through which.
	 * Only removing the command itself decides success. When that fails and tryRWSytem is set,
	 * /system is remounted read-write and the removal retried, with a read-only remount only after
	 * success.
	 */
	public int UninstallScript() {
		Log.d(MSG_TAG, "Enter in UninstallScript()");
		Message msg = Message.obtain();
		msg.what = InstallerActivity.ID_HEADERTXT;

		if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "which " + settings.getString("linuxchroot", "none"))) {
			coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm `" + CoreTask.busybox + " which " + settings.getString("linuxchroot", "none") + "`.sh");
			if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm `" + CoreTask.busybox + " which " + settings.getString("linuxchroot", "none") + "`")) {
				msg.obj = getString(R.string.Ok);
				msg.arg2 = InstallerActivity.green;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				Log.d(MSG_TAG, "UninstallScript(): Ok");
				return RESULT_OK;
			} else {
				if(settings.getBoolean("tryRWSytem", false)) {
					if(remountPartWithOption("/system", "rw")) {
						coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm `" + CoreTask.busybox + " which " + settings.getString("linuxchroot", "none") + "`.sh");
						if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "rm `" + CoreTask.busybox + " which " + settings.getString("linuxchroot", "none") + "`")) {
							msg.obj = getString(R.string.Ok);
							msg.arg2 = InstallerActivity.green;
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							Log.d(MSG_TAG, "UninstallScript(): Ok");
							remountPartWithOption("/system", "ro");
							return RESULT_OK;
						}
					}
					msg.obj = getString(R.string.Error);
					msg.arg2 = InstallerActivity.red;
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					Log.e(MSG_TAG, "UninstallScript(): KO");
					return RESULT_ERROR;
				} else {
					String error = getString(R.string.CannotDeleteScripts);
					// The CannotDeleteScripts text holds two placeholders: CFGtryRWSytem becomes
					// that setting's label and linuxchroot the script name.
					error = error.replace("CFGtryRWSytem", getString(R.string.CFGtryRWSytem));
					error = error.replace("linuxchroot", settings.getString("linuxchroot", "none"));
					msg.obj = error;
					msg.arg2 = InstallerActivity.red;
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					Log.e(MSG_TAG, "UninstallScript(): KO");
					return RESULT_ERROR;
				}
			}
		} else {
			String error = getString(R.string.CannotFindScripts);
			error = error.replace("linuxchroot", settings.getString("linuxchroot", "none"));
			msg.obj = error;
			msg.arg2 = InstallerActivity.red;
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			Log.e(MSG_TAG, "UninstallScript(): KO");
			return RESULT_ERROR;
		}
	}

	/**
	 * Creates an empty file by opening and closing an output stream only when it is missing; an
	 * existing file is left as it is, and an IOException returns false.
	 */
	public boolean touch(String fileName){
		File file;
		try {
			file = new File(fileName);
			if(!file.exists()){
		        new FileOutputStream(file).close();		        
		    }
		} catch (IOException e) {
			return false;
		}
	    return true;
	}
}
