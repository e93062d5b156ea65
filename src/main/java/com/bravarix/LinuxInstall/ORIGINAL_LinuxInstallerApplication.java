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
import android.annotation.SuppressLint;
import com.bravarix.LinuxInstall.sqllite.ServicesBDD;
import com.bravarix.LinuxInstall.sqllite.ServicesSQL;

/**
 * Static fields hold state the activities read directly, while instance fields hold helpers
 * created in onCreate. Most methods reach the UI through InstallerActivity.currentInstance and
 * similar statics without testing them for null, so they should run only while the matching
 * activity exists. Many of them block on shell commands, which would stall a caller on the UI
 * thread.
 */
public class ORIGINAL_LinuxInstallerApplication extends Application {

    /**
     * The string used for tagging log-messages.
     */
    public static final String MSG_TAG = "LinuxInstaller -> " + ORIGINAL_LinuxInstallerApplication.class.getSimpleName();
    /**
     * Activity selectors compared with == in displayToastMessage, which has branches for 1, 2, 3,
     * 4 and 6; a message sent with idStartStopBootLinux (5) matches no branch and is dropped.
     * installFiles and x11 pass these values through to choose where an error toast appears.
     */
    public static int idInstallerActivity = 1;
    public static int idServicesActivity = 2;
    public static int idstartx = 3;
    public static int idcmdActivity = 4;
    public static int idStartStopBootLinux = 5;
    public static int idCreateIconsActivity = 6;
    // Server host + port
    static final String SERVER = "linuxinstall.example:80";
    static final String URL_SERVER_PULL = "http://linuxinstall.example:80/Pull/";
    static final String URL_SERVER_PUSH = "http://linuxinstall.example:80/?app=LinuxInstall";
    public static boolean Registred = false;
    /**
     * Set only in InitializeAPP: false for the free package name, true for the PRO one.
     * installScript keeps the DISPLAY export line of the launcher only when it is true, and
     * StartLinux starts services after a fresh mount only when it is true.
     */
    public static boolean Paid = false;
    public static boolean LIPROinstalled = false;
    public static boolean LIinstalled = false;
    /**
     * CPU ABI name chosen by getArch, e.g. armeabi-v7a; installFiles uses it to pick the
     * pkgdetails resource and to build the busybox entry name inside the APK, so InitializeAPP
     * sets it before calling installFiles.
     */
    public static String ARCH = null;
    public static String deviceID = null;
    /**
     * Applet name appended after CoreTask.busybox, giving e.g. "<data>/bin/busybox losetup" with
     * the embedded busybox or plain "losetup" without it.
     */
    public static String losetup = "losetup";
    /**
     * Cache behind getDistroPath; null until the first call that finds or creates the mount point
     * directory.
     */
    private static String DistroPath = null;
    /**
     * Prefix for commands run inside the distro, filled in by InitializeAPP: it exports DISPLAY,
     * the app version, PATH, DEBIAN_FRONTEND, USER and HOME, changes to DATA_FILE_PATH/bin and
     * ends with the busybox chroot applet. Callers append the distro path and a command, e.g.
     * chroot + "/data/local/mnt/Linux" + " apt-get update". It stays empty until InitializeAPP has
     * run its probe block.
     */
    public static String chroot = "";
    /**
     * Start of every apt-get install run inside the chroot: LANG=C keeps messages untranslated,
     * noninteractive stops debconf prompts, --yes answers prompts, --fix-missing goes on past
     * missing packages and --reinstall installs packages again even when present. Callers append a
     * verb and package names, e.g. " install samba".
     */
    public static String aptgetinstallcmdcommon = "export LANG=C; export DEBIAN_FRONTEND=noninteractive; apt-get --yes --fix-missing --reinstall";
    /**
     * Single progress thread shared by the installer and services screens: each UpdateScreenEnable
     * method starts one only when no live thread is stored and interrupts the stored one on
     * disable. startCreatLoop and DebootStrapAndInstall refuse to run while it is alive.
     */
    private Thread updateScreenThread = null;
    public String DetailedError = "";
    /**
     * Default shared preferences, set in onCreate; every configuration read below goes through
     * this object, so the methods need onCreate to have run first.
     */
    public SharedPreferences settings = null;
    public SharedPreferences.Editor preferenceEditor = null;
    /**
     * Helpers created in onCreate and shared by all methods; InitializeAPP may replace coretask
     * with a fresh CoreTask.
     */
    public WebserviceTask webserviceTask = null;
    public CoreTask coretask = null;
    public InputDialog InputDialog = null;
    /**
     * Loop device chosen by SearchLoop, e.g. /dev/block/loop3. An empty string means none yet;
     * LooSetup and MountLoop search only in that case, so once set the same device is reused for
     * every later attach.
     */
    public String loopdev = "";


    @Override
    public void onCreate() {

        Log.d(MSG_TAG, "Calling onCreate()");

        // Helpers are created once per process here; InitializeAPP later rebuilds coretask only
        // when it or CoreTask.methoddtorun is null.
        coretask = new CoreTask();
        InputDialog = new InputDialog();
        // setPath gets the parent of getFilesDir(), e.g. /data/data/<package> when the files
        // directory is /data/data/<package>/files.
        this.coretask.setPath(this.getApplicationContext().getFilesDir().getParent());
        Log.d(MSG_TAG, "Current directory is " + this.getApplicationContext().getFilesDir().getParent());


        settings = PreferenceManager.getDefaultSharedPreferences(this);

        CoreTask.CleanProcess(this.getApplicationContext().getPackageName());

        webserviceTask = new WebserviceTask();

        Log.d(MSG_TAG, "End of onCreate()");
    }

    @Override
    public void onTerminate() {
    }

    // Task to be executed
    public void InitializeAPP(int id) {

        // Startup probe for a worker thread: it sleeps in getArch, may copy files and runs many
        // root commands. id goes to installFiles so that its failure toast reaches the activity
        // that started the probe. Results reach InstallerActivity as a POPUPGEN or no-root dialog
        // message, with BOOTED sent last.
        Log.d(MSG_TAG, "Enter in InitializeAPP()");

        // Check app licence
        if (this.getApplicationContext().getPackageName().equals("com.bravarix.LinuxInstall"))
            Paid = false;
        else if (this.getApplicationContext().getPackageName().equals("com.bravarix.LinuxInstallPRO"))
            Paid = true;
        else {
            // Any package name other than the two expected ones ends the whole process here, so
            // nothing after this point runs for it.
            Log.e(MSG_TAG, "Fatal error !");
            System.exit(0);
        }

        // getArch sleeps one second before probing, so this call alone blocks InitializeAPP for at
        // least that long; ARCH must be set before installFiles below, which reads it.
        ARCH = getArch();

        // Make sure CoreTask is available
        if (coretask == null || CoreTask.methoddtorun == null) {
            // Problem counter: each failed check group adds one, and the total goes to the popup
            // both as arg1 and as the last element of obj.
            int nb = 0;
            // A fresh CoreTask is built and pointed at the same base path as in onCreate, then the
            // rest of the block runs every probe again.
            coretask = new CoreTask();
            this.coretask.setPath(this.getApplicationContext().getFilesDir().getParent());

            // Files are copied again only when CoreTask.methoddtorun is null and filesetOutdated
            // returns true.
            if (CoreTask.methoddtorun == null) {
                Log.d(MSG_TAG, "filesetOutdated ?");
                if (coretask.filesetOutdated()) {
                    Log.d(MSG_TAG, "filesetOutdated: YES");
                    // Directories come first because the log files and every copy in installFiles
                    // write into them.
                    checkDirs();
                    // Test if file Console.error exists
                    if (!new File(CoreTask.DATA_FILE_PATH + "/log/Console.err").canRead())
                        try {
                            // Opening and closing a FileWriter creates an empty file; this runs
                            // only when the file cannot be read, so an existing log keeps its
                            // content.
                            new FileWriter(CoreTask.DATA_FILE_PATH + "/log/Console.err").close();
                        } catch (IOException e) {
                            Log.e(MSG_TAG, "filesetOutdated: " + e);
                        }
                    // Test if file Console.log exists
                    if (!new File(CoreTask.DATA_FILE_PATH + "/log/Console.log").canRead())
                        try {
                            new FileWriter(CoreTask.DATA_FILE_PATH + "/log/Console.log").close();
                        } catch (IOException e) {
                            Log.e(MSG_TAG, "filesetOutdated: " + e);
                        }
                    // install *all* programm files again
                    installFiles(id);
                }
            }

            // Locate the busybox binary
            Log.i(MSG_TAG, "Shell is " + CoreTask.shell);
            // embeddedBusybox returns DATA_FILE_PATH + "/bin/busybox " with a trailing space, or
            // "" when the setting is off, so every command written as CoreTask.busybox + "grep"
            // works either way: "<data>/bin/busybox grep" or plain "grep".
            CoreTask.busybox = embeddedBusybox();
            coretask.hasExecCheckOK();
            // The result travels to the popup as the second element of obj.
            String execCheck = this.coretask.hasExecCheckOK();

            // BEG CHROOT Variable ($chroot)
            chroot = "export DISPLAY=\"127.0.0.1:0.0\" ; export BravarixLINUX=" + getVersionName() + " ; export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH ; export DEBIAN_FRONTEND=noninteractive ; export USER=root ; export HOME=/root ; "
                    + "cd " + CoreTask.DATA_FILE_PATH + "/bin ; "
                    + CoreTask.busybox + "chroot ";
            // END CHROOT Variable


            String rootCheck = this.coretask.hasRootPermission();
            // testAllCMD returns one "- name\n" line per missing command, e.g. "- wget\n- zcat\n";
            // any non-empty list adds a single point to nb however many commands are missing.
            String cmdHSs = testAllCMD();
            if (!cmdHSs.equals(""))
                nb++;
            // Collects one "- feature\n" line per missing kernel feature for the popup; each line
            // is added at most once.
            String KernelReturn = "";
            // Check some kernl feature
            // BEG Loop

            String LoopFeature = coretask.hasKernelFeature("CONFIG_BLK_DEV_LOOP=");
            // Only "", "N" and "U" are tested: "" or "N" counts as absent, and "U" switches to
            // runtime probes of /proc/devices and /proc/filesystems instead of the config lookups.
            Log.d(MSG_TAG, "LoopFeature:" + LoopFeature);
            // Loop support counts as missing only when the config value is absent and neither
            // sysfs entry for loop0 exists, so a kernel that exposes loop0 passes even without the
            // config line.
            if ((LoopFeature.equals("") || LoopFeature.equals("N")) && (!new File("/sys/devices/virtual/block/loop0").exists() && (!new File("/sys//block/loop0").exists()))) {
                KernelReturn += "- LOOP features\n";
                nb++;
            }
            // With "U", loop support is judged by a "loop" entry in /proc/devices, and ext support
            // by ext2, ext3 or ext4 appearing in /proc/filesystems.
            if (LoopFeature.equals("U")) {
                if (!checkLoopDevice())
                    KernelReturn += "- LOOP features\n";
                if (!checkFileSystem("ext2") && !checkFileSystem("ext3") && !checkFileSystem("ext4")) {
                    KernelReturn += "- EXT2 or EXT3 or EXT4 support\n";
                    nb++;
                }
            } else {
                // Otherwise ext support is read from the kernel config; one of the three values
                // being neither empty nor "N" is enough, e.g. "N" for ext2 and "" for ext3 still
                // pass when ext4 has any other value.
                String Ext2Feature = coretask.hasKernelFeature("CONFIG_EXT2_FS=");
                Log.d(MSG_TAG, "Ext2Feature:" + Ext2Feature);
                String Ext3Feature = coretask.hasKernelFeature("CONFIG_EXT3_FS=");
                Log.d(MSG_TAG, "Ext3Feature:" + Ext3Feature);
                String Ext4Feature = coretask.hasKernelFeature("CONFIG_EXT4_FS=");
                Log.d(MSG_TAG, "Ext4Feature:" + Ext4Feature);
                if (!(Ext2Feature.equals("") || Ext2Feature.equals("N")) || !(Ext3Feature.equals("") || Ext3Feature.equals("N")) || !(Ext4Feature.equals("") || Ext4Feature.equals("N"))) {
                    // OK
                } else {
                    KernelReturn += "- EXT2 or EXT3 or EXT4 support\n";
                    nb++;
                }
            }
            // noexec is sent to the popup even when the check never runs, so it must start as
            // false.
            boolean noexec = false;
            // hasRootPermission results "notrooted" and "notrooted-1" both mean no root; any other
            // value is treated as rooted and leads to the popup path.
            if (!rootCheck.equals("notrooted") && !rootCheck.equals("notrooted-1")) {

                // Check for noexec
                if (noexec(CoreTask.DATA_FILE_PATH)) {
                    Log.e(MSG_TAG, "Error: noexec is detected into Linux Installer !");
                    noexec = true;
                    nb++;
                }

                // POPUPGEN obj layout is fixed: missing commands, exec check, kernel lines, root
                // check, Boolean noexec, Integer nb; the receiving handler must read it in this
                // order. Nothing is sent when the installer activity is gone.
                Message mess = Message.obtain();
                mess.what = InstallerActivity.POPUPGEN;
                mess.obj = new Object[]{cmdHSs, execCheck, KernelReturn, rootCheck, noexec, nb};
                mess.arg1 = nb;
                if (InstallerActivity.currentInstance != null)
                    InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);
            } else {
                // test if libNativeTask.so is installed !
                nb++;
                // Without root, the dialog differs by whether library/libNativeTask.so exists
                // under the data directory; nb is raised first in both cases.
                if (!nativeExists()) {
                    // L'appli est pas installée correctement | ou <libNativeTask.so>
                    Message mess = Message.obtain();
                    mess.what = InstallerActivity.NOTROOTDIALNATIVEDL;
                    mess.obj = getString(R.string.NotRootMSGNativeDL);
                    if (InstallerActivity.currentInstance != null)
                        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);
                } else {
                    Message mess = Message.obtain();
                    mess.what = InstallerActivity.NOTROOTDIAL;
                    mess.obj = getString(R.string.NotRootMSG);
                    if (InstallerActivity.currentInstance != null)
                        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);
                }
            }
        }
        // BOOTED is sent on every path that reaches here, after any popup or dialog message, so
        // the activity sees it last.
        Message mess = Message.obtain();
        mess.what = InstallerActivity.BOOTED;
        mess.obj = true;
        if (InstallerActivity.currentInstance != null)
            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);

    }

    /**
     * Checks only that the file exists, not that it can be loaded.
     */
    public boolean nativeExists() {
        File mFile = new File(CoreTask.DATA_FILE_PATH + "/library/libNativeTask.so");
        return mFile.exists();
    }

    /**
     * Checks if all needed directories are created.
     */
    public void checkDirs() {
        File dir = null;

        // Data file path should already exist!
        dir = new File(CoreTask.DATA_FILE_PATH);
        // Without the data directory nothing can be created, so the method only warns the
        // installer activity and returns.
        if (!dir.exists()) {
            displayToastMessage("Application data-dir does not exist!", idInstallerActivity);
        } else {
            // Create all needed directories, if they don't already exist.
            String[] dirNames = {
                    "/bin",
                    "/library",
                    "/bin/scripts",
                    "/tmp",
                    "/mnt",
                    "/log",
                    "/bmp",
            };

            // mkdir creates one level only, which works because /bin is listed before
            // /bin/scripts; a failure is shown as a toast and the loop goes on with the next name.
            for (String dirName : dirNames) {
                dir = new File(CoreTask.DATA_FILE_PATH + dirName);
                if (!dir.exists()) {
                    if (!dir.mkdir()) {
                        displayToastMessage("Couldn't create " + dirName + " directory!", idInstallerActivity);
                    }
                } else {
                    Log.d(MSG_TAG, "Directory '" + dir.getAbsolutePath() + "' already exists!");
                }
            }
        }
    }

    /**
     * Copies raw resource id to the path binaryName in 1 KiB chunks, e.g. R.raw.sid to
     * <data>/bin/scripts/sid, overwriting any existing file. It returns "" on success and an error
     * text on IOException; the resource is opened outside the try, so an unknown resource id
     * throws to the caller.
     */
    private String copyBinary(String binaryName, int id) {

        // Copy the required binaries from the raw-folder to the private
        // application folder.
        String installError = "";
        File outFile = new File(binaryName);

        Log.d(MSG_TAG, "Copying file '" + binaryName + "' ...");
        InputStream is = getResources().openRawResource(id);
        byte buf[] = new byte[1024];
        int len;

        try {
            OutputStream out = new FileOutputStream(outFile);

            // read returns -1 at end of stream; the loop stops on any count not above zero.
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            out.close();
            is.close();

        } catch (IOException e) {
            installError = "Couldn't install file - " + binaryName + "!";
            Log.e(MSG_TAG, "Couldn't install file - '" + binaryName + "' !");
        }

        return installError;

    }

    /**
     * Rewrites fileT in place, replacing each LinuxInstallDir with DATA_FILE_PATH, so a line such
     * as "DIR=LinuxInstallDir/bin" becomes "DIR=/data/data/<package>/bin". Lines go to fileT.tmp
     * first, then the original is deleted and the temp file renamed to its name; println ends
     * every line with a line terminator, the last one included.
     */
    private void replaceInFile(String fileT) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(fileT));    // open the file
        PrintWriter out = new PrintWriter(new FileWriter(fileT + ".tmp"));    // note the tmp file

        String str;
        while ((str = in.readLine()) != null) {    // read file line by line
            if (str.contains("LinuxInstallDir")) out.println(str.replaceAll("LinuxInstallDir", CoreTask.DATA_FILE_PATH));
            else out.println(str);         // write the line exactly as it was
        }

        in.close();
        out.close();

        new File(fileT).delete();        // delete the old file and copy tmp over as new one

        File oldf = new File(fileT + ".tmp");
        File newf = new File(fileT);
        oldf.renameTo(newf);
    }


    /**
     * Copies every helper file from raw resources into DATA_FILE_PATH: debootstrap and functions
     * with the LinuxInstallDir placeholder replaced, busybox, the device archive, pkgdetails for
     * ARCH and one script per distro release. Success needs a usable busybox and the last script
     * in place; only then is the version file written. ARCH must be set and checkDirs must have
     * run, as InitializeAPP does before calling it, and id picks the activity for the failure
     * toast.
     */
    public void installFiles(int id) {
        String installError = "";
        boolean installFilesOK = false;
        boolean busyboxReady = false;

        // debootstrap
        try {
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/debootstrap", R.raw.debootstrap);

            String FULL = CoreTask.DATA_FILE_PATH + "/bin/debootstrap";
            replaceInFile(FULL);

            // busybox: copy busybox file
            File busybox = new File(CoreTask.DATA_FILE_PATH + "/bin/busybox");
            // A busybox already present and non-empty only needs its mode set; chmod runs without
            // root through Runtime.exec on a file in the app's own directory, and an exit value of
            // 0 marks busybox ready.
            if (busybox.exists() && busybox.length() != 0) {

                Process chmod = Runtime.getRuntime().exec("chmod 755 " + busybox.toString());
                chmod.waitFor();
                if (chmod.exitValue() == 0) busyboxReady = true;
                else Log.e(MSG_TAG, "Cannot set buseybox R+A !");

            } else {
                // Otherwise busybox is pulled straight out of the installed APK, which holds it as
                // a raw resource entry.
                Log.w(MSG_TAG, "Couldn't install file - 'busybox' with normal method, try ZIP method !");
                String APK = "";
                String APK_PATH = "";

                // Get APK file
                String APKName = getPackageName();
                // Candidate APK locations tried in order: the normal app directory, system apps,
                // ASEC containers of apps moved to storage, then sd-ext; the first path that
                // exists is used.
                CharSequence[] APKs = new CharSequence[]{
                        "/data/app/" + APKName + ".apk",
                        "/data/app/" + APKName + "-1.apk",
                        "/data/app/" + APKName + "-2.apk",
                        "/system/app/" + APKName + ".apk",
                        "/system/app/" + APKName + "-1.apk",
                        "/system/app/" + APKName + "-2.apk",
                        "/mnt/asec/" + APKName + "/pkg.apk",
                        "/mnt/asec/" + APKName + "-1/pkg.apk",
                        "/mnt/asec/" + APKName + "-2/pkg.apk",
                        "/sd-ext/app/" + APKName + "-1.apk",
                        "/sd-ext/app/" + APKName + "-2.apk",
                };
                for (int j = 0; j != APKs.length; j++) {
                    Log.d(MSG_TAG, "Testing APK: " + APKs[j].toString());
                    if (new File(APKs[j].toString()).exists()) {
                        APK = APKs[j].toString();
                        APK_PATH = APK; // redondance
                        Log.i(MSG_TAG, "My APK is: " + APKs[j].toString());
                        break;
                    }
                }
                if (!APK.equals("")) {
                    Log.i(MSG_TAG, "MyAPK is : " + APK_PATH);
                    // Opening the APK as a zip may throw ZipException, which is caught at the end
                    // and skips all remaining copies.
                    ZipFile zip = new ZipFile(APK_PATH);
                    Enumeration<?> files = zip.entries();

                    while (files.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) files.nextElement();
                        // Every entry is scanned; the one named res/raw/ + ARCH without hyphens +
                        // _busybox is written to bin/busybox, e.g. ARCH "armeabi-v7a" selects
                        // res/raw/armeabiv7a_busybox.
                        String fileRes = "res/raw/" + ARCH.replace("-", "") + "_busybox";
                        if (entry.getName().equals(fileRes)) {

                            File outFile = new File(CoreTask.DATA_FILE_PATH + "/bin/busybox");
                            Log.d(MSG_TAG, "Copying file '" + CoreTask.DATA_FILE_PATH + "/bin/busybox" + "' ...");
                            InputStream is = zip.getInputStream(entry);
                            byte buf[] = new byte[1024];
                            int len;

                            OutputStream out = new FileOutputStream(outFile);

                            while ((len = is.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }

                            out.close();
                            is.close();
                        }
                    }
                } else Log.e(MSG_TAG, "Couldn't find APK file !");

                // The same size and chmod check decides readiness after extraction; without a
                // matching entry the file stays missing and busybox is not ready.
                if (busybox.exists() && busybox.length() != 0) {

                    Process chmod = Runtime.getRuntime().exec("chmod 755 " + busybox.toString());
                    chmod.waitFor();
                    if (chmod.exitValue() == 0) busyboxReady = true;
                    else Log.e(MSG_TAG, "Cannot set buseybox R+A !");
                }
            }

            // devices.tar.gz
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/devices.tar.gz", R.raw.devices_tar_gz);

            // functions
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/functions", R.raw.functions);
            // functions gets the same placeholder substitution as debootstrap; the pkgdetails copy
            // that follows exists only for armeabi, armeabi-v7a and x86, so any other ARCH leaves
            // it out.
            replaceInFile(CoreTask.DATA_FILE_PATH + "/bin/functions");
            // pkgdetails
            if (ARCH.equals("armeabi"))
                installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/pkgdetails", R.raw.armeabi_pkgdetails);
            else if (ARCH.equals("armeabi-v7a"))
                installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/pkgdetails", R.raw.armeabiv7a_pkgdetails);
            else if (ARCH.equals("x86"))
                installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/pkgdetails", R.raw.x86_pkgdetails);

            // BEG Scripts
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/sid", R.raw.sid);
            // Every Debian release name gets a copy of the sid script, so supporting one more
            // release name needs one more copy line here.
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/etch", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/lenny", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/squeeze", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/stable", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/testing", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/unstable", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/wheezy", R.raw.sid);

            // Ubuntu release names all get the gutsy script in the same way.
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/gutsy", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/hardy", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/intrepid", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/jaunty", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/karmic", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/lucid", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/maverick", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/natty", R.raw.gutsy);


            // The natty script is copied last, so its presence shows the copy sequence ran to its
            // end; together with a ready busybox that is the success test, and only then is the
            // version file written.
            if (busyboxReady && new File(CoreTask.DATA_FILE_PATH + "/bin/scripts/natty").exists()) {
                // VERSION
                installError = copyBinary(CoreTask.DATA_FILE_PATH + "/version", R.raw.version);
                Log.i(MSG_TAG, "Binaries and config-files seems installed!");
                installFilesOK = true;
            } else {
                Log.e(MSG_TAG, "Binaries and config-files are NOT installed!");
                displayToastMessage("ERROR: Binaries and config-files are NOT installed!", id);
            }

            // Reset the permission for several binaries, so they can be run
            // from applications
            this.coretask.chmodBin();
        } catch (ZipException e) {
            // ZipException is a subclass of IOException, so its catch has to come first; any of
            // these exceptions skips the remaining copies, the version file and chmodBin.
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

    /**********
     * METHOD - displayToastMessage
     *
     * Description
     * Sends the message (what-field 15) to the update handler of the
     * activity selected by id, which shows it as a toast.
     **********/
    public void displayToastMessage(final String message, int id) {
        // Each branch reads the activity's static currentInstance; when that is null the
        // NullPointerException is caught below and only logged, so a toast for a closed activity
        // is dropped.
        try {
            if (id == idInstallerActivity) {
                Log.d(MSG_TAG, "Toast : " + message);
                final Message msg = Message.obtain();
                msg.what = InstallerActivity.TOAST;
                msg.obj = message;
                // This test covers a missing handler only; a missing instance throws before it and
                // ends in the catch.
                if (InstallerActivity.currentInstance.viewUpdateHandler != null)
                    InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                else Log.e(MSG_TAG, "GUIActivity.currentInstance.viewUpdateHandler is NULL");
            } else if (id == idServicesActivity) {
                Log.d(MSG_TAG, "Toast : " + message);
                final Message msg = Message.obtain();
                msg.what = ServicesActivity.TOAST;
                msg.obj = message;
                if (ServicesActivity.currentInstance.viewUpdateHandler != null)
                    ServicesActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                else Log.e(MSG_TAG, "ServicesActivity.currentInstance.viewUpdateHandler is NULL");
            } else if (id == idstartx) {
                Log.d(MSG_TAG, "Toast : " + message);
                final Message msg = Message.obtain();
                msg.what = startx.TOAST;
                msg.obj = message;
                if (startx.currentInstance.viewUpdateHandler != null)
                    startx.currentInstance.viewUpdateHandler.sendMessage(msg);
                else Log.e(MSG_TAG, "startx.currentInstance.viewUpdateHandler is NULL");
            } else if (id == idcmdActivity) {
                Log.d(MSG_TAG, "Toast : " + message);
                final Message msg = Message.obtain();
                msg.what = cmdActivity.TOAST;
                msg.obj = message;
            } else if (id == idCreateIconsActivity) {
                Log.d(MSG_TAG, "Toast : " + message);
                final Message msg = Message.obtain();
                msg.what = CreateIconsActivity.TOAST;
                msg.obj = message;
                if (CreateIconsActivity.currentInstance.viewUpdateHandler != null)
                    CreateIconsActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                else Log.e(MSG_TAG, "idCreateIconsActivity.currentInstance.viewUpdateHandler is NULL");
            }
        } catch (NullPointerException e) {
            Log.e(MSG_TAG, "displayToastMessage: ID Intent is null (" + id + "): " + e);
        }

    }




	/**
	 * Runs the download on a new thread and reports through InstallerActivity:
	 * MESSAGE_DOWNLOAD_STARTING first, then MESSAGE_DOWNLOAD_STATUS with the file name on success
	 * or "" on failure, so the receiver tells the outcomes apart by emptiness. The status obj is
	 * the name passed in, still ending in .tmp, although the file itself has been renamed.
	 */
	public void downloadImage(final String downloadFileUrl,
			final String fileName) {
		new Thread(new Runnable() {
			public void run() {
				Message msg = Message.obtain();
				msg.what = InstallerActivity.MESSAGE_DOWNLOAD_STARTING;
				msg.obj = "Downloading image...";
				Log.i(MSG_TAG, "Downloading image...");
				InstallerActivity.currentInstance.viewUpdateHandler
						.sendMessage(msg);
				if (webserviceTask.downloadImageFile(downloadFileUrl, fileName)) {
					Log.i(MSG_TAG, "TRUE:" + fileName);
					File file = new File(fileName);
					// split takes ".tmp" as a regular expression; for "/sdcard/linux.img.tmp" the
					// first piece is "/sdcard/linux.img", the name the file gets.
					String[] tmp = fileName.split(".tmp");
					Log.i(MSG_TAG, "File:" + tmp[0]);
					file.renameTo(new File(tmp[0]));
					msg = Message.obtain();
					msg.what = InstallerActivity.MESSAGE_DOWNLOAD_STATUS;
					msg.obj = fileName;
					InstallerActivity.currentInstance.viewUpdateHandler
							.sendMessage(msg);
				} else {
					Log.i(MSG_TAG, "FALSE");
					msg = Message.obtain();
					msg.what = InstallerActivity.MESSAGE_DOWNLOAD_STATUS;
					msg.obj = "";
					InstallerActivity.currentInstance.viewUpdateHandler
							.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Falls back to "?" on any failure; the value ends up in the chroot prefix, the launcher
	 * script and the stats record.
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
	 * Falls back to 0 on any failure.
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

	/**
	 * Wraps value in single quotes for the shell and turns each ' into '\'' (close, escaped quote,
	 * reopen), e.g. it's becomes 'it'\''s'. A null value becomes the text 'null' through
	 * String.valueOf.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Creates the loop image at destLOOP with dd as root and reports the result in the installer
	 * header. Returns 0 on success and 2 on any failure; every outcome also posts one SendStats
	 * step code.
	 */
	public int startCreatLoop() {
		int res = 0;
		String filename = settings.getString("destLOOP", "/dev/null");
		String[] cmd = { filename };
		// A live progress thread also blocks creation; the losetup check greps for the quoted file
		// name, so a match anywhere in the listing counts as attached.
		try {
			// the LOOP file must not be in use nor already attached by losetup
			if (!coretask.isProcessRunning(cmd)
					&& (updateScreenThread == null || !updateScreenThread
							.isAlive())
					&& !(coretask.runRootCommand(CoreTask.DATA_FILE_PATH
						+ "/tmp/file", CoreTask.busybox + losetup + " | "
						+ CoreTask.busybox + "grep " + shellQuote(filename)))) {
				// An existing file is only warned about; dd below truncates and rewrites it.
				boolean exists = new java.io.File(filename).exists();
				if (exists)
					Log.w(MSG_TAG, "File : " + filename + " already exist !");

				// fileSize is in megabytes: Integer.decode accepts "2048" (and hex "0x800"), and
				// times 1024 gives 2097152 blocks of 1024 bytes, i.e. 2 GiB. A missing setting
				// makes decode throw, handled as failure step "3"; values of 2097152 or more
				// overflow the int product.
				int size = 1024 * Integer.decode(settings.getString(
						"fileSize", null));
				// stderr of dd replaces Console.err, whose last line is shown in the header on
				// failure.
				if (coretask
						.runRootCommand(CoreTask.DATA_FILE_PATH
								+ "/tmp/file", CoreTask.busybox + "dd if=/dev/zero of="
								+ shellQuote(filename) + " bs=1024 count=" + size
								+ " 2> " + CoreTask.DATA_FILE_PATH
								+ "/log/Console.err")) {
					Message msg = Message.obtain();
					msg.what = InstallerActivity.ID_HEADERTXT;
					msg.obj = getString(R.string.OKCreateLoop);
					// Success sets arg1 to 1 and arg2 to green; the failure branches leave arg1 at
					// 0 and use red.
					msg.arg1 = 1;
					msg.arg2 = InstallerActivity.green;
					Log.d(MSG_TAG, "Create loop succesfully !");
					InstallerActivity.currentInstance.viewUpdateHandler
							.sendMessage(msg);
					SendStats("0","1");
				} else {
					Message msg = Message.obtain();
					msg.what = InstallerActivity.ID_HEADERTXT;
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
				msg.what = InstallerActivity.ID_HEADERTXT;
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
			msg.what = InstallerActivity.ID_HEADERTXT;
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
	 * Runs both debootstrap stages into the mounted distro path, then writes sources and start
	 * scripts through OtherTasks, runs apt-get update and remounts. Returns 0 on success, 1 when
	 * the distro is not mounted (with no message sent), and 2 on any reported failure. One Message
	 * with what = ID_HEADERTXT is filled by whichever branch ends the run.
	 */
	public int DebootStrapAndInstall() {
		int res = 0;
		Message msg = Message.obtain();
		msg.what = InstallerActivity.ID_HEADERTXT;
		try {
			String[] cmd = { "debootstrap" };
			// Refuses while any debootstrap process exists or the progress thread is alive, so a
			// second run does not start over one in progress.
			if (!coretask.isProcessRunning(cmd)
					&& (updateScreenThread == null || !updateScreenThread
							.isAlive())) {
				// With the plain-directory method Mounted always returns true, so that method goes
				// straight to the checks.
				if (Mounted()) {
					Log.d(MSG_TAG, "Testing noexec and nodev on "
							+ getDistroPath() + " for debootstrap.");
					// debootstrap creates device nodes and runs binaries in the target, so the
					// tree must allow both; with tryExecDev set, noexec and nodev first try to
					// remount with exec or dev.
					if (!noexec(getDistroPath()) && !nodev(getDistroPath())) {
						Log.i(MSG_TAG, "Starting debootstrap tests");
						// This marker line is what the stage-2 error branch compares against: when
						// it is still the last line of Console.out nothing else was written, and
						// the error is reported as a network problem. "|| exit 1" makes the
						// command fail when the log cannot be written.
						String cmdDeb = "echo Please wait ... >> "
								+ CoreTask.DATA_FILE_PATH + "/log/Console.out"
								+ " || exit 1";
						Log.d(MSG_TAG, cmdDeb);
						coretask.runRootCommand(CoreTask.DATA_FILE_PATH
								+ "/tmp/file", cmdDeb);
						String server = GetServer(settings.getBoolean(
								"AndroidResolv", false));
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
							// The progress thread posts the last Console.out line every five
							// seconds until a success or failure branch interrupts it.
							InstallerActivityUpdateScreenEnable(true);
							Log.i(MSG_TAG, "Starting debootstrap stage 1");
							boolean debOk = false;
							// Stage 1: --foreign only downloads and unpacks packages into the
							// target. debootstrap runs from DATA_FILE_PATH/bin under busybox sh
							// with DEBOOTSTRAP_DIR pointing there and busybox ar as extractor;
							// arch defaults to armel. stdout appends to Console.out while stderr
							// replaces Console.err, and the debootstrap log is copied out only
							// after success because of the &&.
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
								// Second attempt with the identical command except that
								// /system/bin/sh runs the script instead of busybox sh.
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
								// Stage 2 runs the target's own /debootstrap/debootstrap
								// --second-stage inside the chroot to configure the unpacked
								// packages; busybox and DEBOOTSTRAP_DIR are cleared so the stage-1
								// values do not reach it, and both streams append to the logs.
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
									// The log is copied again so the app's copy includes the
									// stage-2 part.
									coretask.runRootCommand(
											CoreTask.DATA_FILE_PATH
													+ "/tmp/file",
											CoreTask.busybox
													+ "cp "
													+ getDistroPath()
													+ "/debootstrap/debootstrap.log "
													+ CoreTask.DATA_FILE_PATH
													+ "/log/debootstrap.log");
									// OtherTasks and the apt-get update below only log their
									// results; neither changes the return value.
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

									// The progress thread is stopped before the final header so it
									// cannot overwrite it.
									InstallerActivityUpdateScreenEnable(false);
									Log.d(MSG_TAG,"ALL Install OK Return 0");
									// The OKISNT text contains the word linuxchroot, replaced by
									// the configured launcher name.
									msg.obj = getString(R.string.OKISNT).replace(
											"linuxchroot",
											settings.getString("linuxchroot",
													"none"));
									msg.arg1 = 1;
									msg.arg2 = InstallerActivity.green;
									InstallerActivity.currentInstance.viewUpdateHandler
											.sendMessage(msg);

									Message msgNot = Message.obtain();
									msgNot.what = InstallerActivity.MESSAGE_NOTIFICATION;
									msgNot.obj = "Installation : ok";
									msgNot.arg1 = 1;
									InstallerActivity.currentInstance.viewUpdateHandler
											.sendMessage(msgNot);
									// Notify that the install is ok with a toast
									displayToastMessage(msg.obj.toString(), idInstallerActivity);
									// Umount then Mount attaches the fresh tree again, with /dev,
									// /dev/pts, /proc, /sys and the bind directories in place.
									Umount();
									Mount();
									res = 0;
								} else {
									// stage 2 KO
									Log.e(MSG_TAG,
											"debootstrap stage 2 is KO");
									Log.i(MSG_TAG, cmdDeb1);
									InstallerActivityUpdateScreenEnable(false);
									// The stage-2 error is classified by the last line of
									// Console.out: empty gives TryOtherCPU, the "Please wait ..."
									// marker alone means a network problem, the zlib1g extraction
									// line gives TryOtherCPU, "I: Base system installed
									// successfully." is reported green as success, and anything
									// else is shown after KOISNT. The "" prefix turns a null
									// result into the text "null".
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
									// arg1 is set to 1 for every branch before sending; the
									// generic step "2W" is posted after the specific code, so each
									// stage-2 failure sends two stats records.
									msg.arg1=1;
									msg.obj = "" + errstr;
									InstallerActivity.currentInstance.viewUpdateHandler
											.sendMessage(msg);
									Log.d(MSG_TAG,"Error chroot installation : " + errstr);
									SendStats("2W","0");
									res = 2;
								}
							} else {
								// stage 1 KO
								Log.e(MSG_TAG, "debootstrap stage 1 is KO");
								Log.i(MSG_TAG, cmdDeb1);
								InstallerActivityUpdateScreenEnable(false);
								// Stage-1 errors are classified the same way; here a null last
								// line shows up as the text "null" because of the "" prefix.
								String errstr = ""
										+ coretask
												.readLastLineFromFile(CoreTask.DATA_FILE_PATH
														+ "/log/Console.out");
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
									// A last line claiming success is trusted only if /etc/passwd
									// exists in the target.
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
								// Every stage-1 failure also raises the "Extracting : KO"
								// notification before the header is sent.
								Message msgNot = Message.obtain();
								msgNot.what = InstallerActivity.MESSAGE_NOTIFICATION;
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
						// noexec and nodev run again here, which repeats their write and execute
						// probes and any remount. The hint line depends on whether tryExecDev is
						// already set.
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
							// Reached when neither check reports the problem on this second call.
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
					// Not mounted: 1 is returned with no header message.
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
			// The exception text is split on ':'; for "java.net.UnknownHostException: host" the
			// first token matches and the header reads as a network error. Every other token posts
			// step "2G", so one exception may send several stats records.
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
	
/********************************************************************************************************************/
	/** Run the MkFS on the Block **/
	public int startFormatBLOCK() {
		// Formats the loop file or the block partition with the ext version set by extVersion.
		// Returns 0 when formatted, 2 on failure, or the AndroidMKFS result when the embedded mkfs
		// fails.
		String filename;
		int resultcode = 0;
		Log.i(MSG_TAG, "startFormatBLOCK > Begin");
		try {
			// Both settings default to true, so a device with neither stored uses the loop method;
			// installBlock alone selects the block partition.
			boolean LoopMethod = (settings.getBoolean("installBlock", true) && settings.getBoolean("isLoopBlock", true));
			boolean BlockMethod = (settings.getBoolean("installBlock", true));
			Message msg;
			
			LineFeedInLogs();
			if(LoopMethod) {
				Log.d(MSG_TAG, "startFormatBLOCK > Detect LOOP method");
				filename = settings.getString("destLOOP", "/dev/null");
				if(new File(filename).exists()) {
					// Formatting is refused while the distro path is mounted, since the file is
					// then in use.
					if(isMounted(getDistroPath())) {
						Log.e(MSG_TAG, "startFormatSD > FATAL : Loop is mounted !");
						msg = Message.obtain();
						msg.what = InstallerActivity.ID_HEADERTXT; msg.obj = getString(R.string.EDistroIsMounted); msg.arg2 = InstallerActivity.red;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						SendStats("2H", "0");
						return 2;
					} else {
						Log.d(MSG_TAG, "Choose EXT" + settings.getString("extVersion", "2") + " version.");
						// The embedded binary is named by quoting only the digit: extVersion "2"
						// gives <data>/bin/mkfs.ext'2', which the shell joins into mkfs.ext2. -m 0
						// reserves no blocks for root, -j adds a journal, -L sets the label and -F
						// forces formatting of a regular file or a device.
						if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH +"/tmp/file", CoreTask.DATA_FILE_PATH + "/bin/mkfs.ext" + shellQuote(settings.getString("extVersion", "2")) + " -m 0 -j -L Bravarix_Linux -F " + shellQuote(filename) + " >> " +CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
							Log.d(MSG_TAG, "Internal mkfs.ext2 is ok");
							msg = Message.obtain();
							msg.what = InstallerActivity.ID_HEADERTXT;
							if(settings.getBoolean("isLoopBlock", true))
								msg.obj = getString(R.string.OKFormatLoop);
							else
								msg.obj = getString(R.string.OKFormatBLOCK);
							msg.arg1 = 1;
							msg.arg2 = InstallerActivity.green;
							Log.d(MSG_TAG, "Format loop succesfully !");
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							SendStats("2I", "1");
							return resultcode;
						} else {
							Log.w(MSG_TAG, "Internal mkfs.ext2 is KO, trying the Android one !");
							return AndroidMKFS(filename);
						}
					}
				} else {
					msg = Message.obtain();
					msg.what = InstallerActivity.ID_HEADERTXT; msg.obj = getString(R.string.KOFormatLoop) + " (No file)"; msg.arg2 = InstallerActivity.red;
					Log.d(MSG_TAG, "ERROR when formating LOOP ! (No file)");
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					SendStats("2N", "0");
					return 2;
				}
			} else if(BlockMethod) {
				Log.d(MSG_TAG, "startFormatBLOCK > Detect BLOCK method");
				if(isMounted(getDistroPath())) {
					Log.e(MSG_TAG, "startFormatSD > FATAL : SD is mounted !");
					msg = Message.obtain();
					msg.what = InstallerActivity.ID_HEADERTXT; msg.obj = getString(R.string.EDistroIsMounted); msg.arg2 = InstallerActivity.red;
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					SendStats("2O", "0");
					return 2;
				} else {
					// The partition path is /dev/block/ + BLOCK, e.g. mmcblk0p2 gives
					// /dev/block/mmcblk0p2; isBlockIsFree refuses it when it is the device of any
					// mount.
					if(isBlockIsFree("/dev/block/" + settings.getString("BLOCK", "/dev/null"))) {
						if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH +"/tmp/file", CoreTask.DATA_FILE_PATH + "/bin/mkfs.ext" + shellQuote(settings.getString("extVersion", "2")) + " -m 0 -j -L Bravarix_Linux -F " + shellQuote("/dev/block/" + settings.getString("BLOCK", "/dev/null")) + " >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
							Log.d(MSG_TAG, "startFormatSD > Format SD Part succesfully !");
							msg = Message.obtain();
							msg.what = InstallerActivity.ID_HEADERTXT; msg.obj = getString(R.string.OKFormatBLOCK); msg.arg1 = 1; msg.arg2 = InstallerActivity.green;
							Log.d(MSG_TAG, "Format SD Part succesfully !");
							InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
							SendStats("2R", "1");
							return resultcode;
						} else {
							Log.w(MSG_TAG, "Error with mkfs.ex" + settings.getString("extVersion", "2") + "");
							return AndroidMKFS("/dev/block/" + settings.getString("BLOCK", "/dev/null"));
						}
					} else {
						String blockInUse = "Error the /dev/block/" + settings.getString("BLOCK", "/dev/null") +" is in use !";
						Log.w(MSG_TAG, blockInUse);
						msg = Message.obtain();
						msg.what = InstallerActivity.ID_HEADERTXT; msg.obj = blockInUse; msg.arg2 = InstallerActivity.red;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						SendStats("2O", "0");
						return 2;
					}
				}
			} else {
				// Reached when installBlock is false, the plain-directory method, which has
				// nothing to format.
				Log.e(MSG_TAG, "startFormatBLOCK, no Block, no Loop, WHY I'M HERE ??");
				return 2;
			}
		} catch (Exception e) {
			Message msg = Message.obtain();
			msg.what = InstallerActivity.ID_HEADERTXT; msg.obj = getString(R.string.KOFormatLoop) +" :" + e; msg.arg2 = InstallerActivity.red;
			Log.d(MSG_TAG, "startFormatBLOCK Crash:" + e);
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			SendStats("2U", "0");
			return 2;
		}
	}

	/** Is the block free (not listed in the mounts) **/
	private boolean isBlockIsFree(String block) {
		// A block counts as used when a mounts line starts with its path followed by a space, so
		// /dev/block/mmcblk0p2 does not match a line for mmcblk0p21. When the mounts file cannot
		// be read the block is reported free.
		Log.d(MSG_TAG, "isBlockIsFree(" + block + ")");
		try {
			FileInputStream fis = new FileInputStream(coretask.MountsFileList());
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));

			while(true) {
				String line = in.readLine();
				if(line == null)
					break;
				
				if(CoreTask.debug > 4)
					Log.d(MSG_TAG, "line:" + line);
				if(line.startsWith(block + " ")) {
					in.close();
					return false;
				}
			}
			in.close();
		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:" + e);
		}
		return true;
	}
	

	/** mkfs.ext* by Android binary, then mke2fs as a fallback **/
	private int AndroidMKFS(String filename) {
		// First tries a mkfs.extN found on the device PATH, then mke2fs; returns 0 when either
		// succeeds and 2 when both fail. Only the mke2fs attempt logs its output, and only a
		// success of the first attempt posts a stats step.
		int resultcode = 0;
		// Quoting the digit works as in startFormatBLOCK: mkfs.ext'3' becomes mkfs.ext3 in the
		// shell.
		String cmd = "mkfs.ext" + shellQuote(settings.getString("extVersion", "2")) + " -L Bravarix_Linux -F " + shellQuote(filename);
		if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH +"/tmp/file", cmd)) {
			if(CoreTask.debug > 1)
				Log.d(MSG_TAG, "OK with " + cmd);
			Message msg = Message.obtain();
			msg.what = InstallerActivity.ID_HEADERTXT;
			if(settings.getBoolean("isLoopBlock", true))
				msg.obj = getString(R.string.OKFormatLoop);
			else
				msg.obj = getString(R.string.OKFormatBLOCK);
			msg.arg1 = 1;
			msg.arg2 = InstallerActivity.green;
			Log.d(MSG_TAG, "Format loop succesfully !");
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			SendStats("2K", "1");
		} else {
			if(CoreTask.debug > 1)
				Log.e(MSG_TAG, "KO with " + cmd);
			// mke2fs -j creates a journaled filesystem whatever extVersion says; -m 0 and -F as
			// above.
			cmd = "mke2fs -F -m 0 -j -L Bravarix_Linux " + shellQuote(filename);
			if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH +"/tmp/file", cmd + " >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
				if(CoreTask.debug > 1)
					Log.d(MSG_TAG, "OK with " + cmd);
				Message msg = Message.obtain();
				msg.what = InstallerActivity.ID_HEADERTXT;
				if(settings.getBoolean("isLoopBlock", true))
					msg.obj = getString(R.string.OKFormatLoop);
				else
					msg.obj = getString(R.string.OKFormatBLOCK);
				msg.arg1 = 1;
				msg.arg2 = InstallerActivity.green;
				Log.d(MSG_TAG, "Format loop succesfully (mke2fs) !");
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			} else {
				if(CoreTask.debug > 1)
					Log.e(MSG_TAG, "KO with " + cmd);
				Message msg = Message.obtain();
				msg.what = InstallerActivity.ID_HEADERTXT;
				if(settings.getBoolean("isLoopBlock", true))
					msg.obj = getString(R.string.KOFormatLoop) + " : mkfs.ext" + settings.getString("extVersion", "2") + " not found !\nOnly ext2 version is embedded !";
				else
					msg.obj = getString(R.string.KOFormatBLOCK) + " : mkfs.ext" + settings.getString("extVersion", "2") + " not found !\nOnly ext2 version is embedded !";
				msg.arg2 = InstallerActivity.red;
				Log.d(MSG_TAG, "ERROR when formating LOOP (ext" + settings.getString("extVersion", "2") + ") !");
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				SendStats("2L", "0");
				resultcode = 2;
			}
		}
		return resultcode;
	}

	//----install script


	/**
	 * Builds the chroot launcher script from the raw resource and copies it
	 * into the first writable directory of PATH (or /system remounted as R/W).
	 * 
	 * @return 0 when the result was sent, 2 on error
	 */
	public int installScript()
	{Log.d(MSG_TAG,"Enter in installIScript.");
	// One header Message is shared by every branch below and sent at the first failure or once at
	// the end.
	Message msg = Message.obtain();
	msg.what = InstallerActivity.ID_HEADERTXT;
	LineFeedInLogs();
	try{
		String []cmd={"debootstrap"};
		// A running debootstrap process with no live progress thread blocks script installation
		// with a yellow warning and step "0Z".
		if (coretask.isProcessRunning(cmd) && !updateScreenThread.isAlive())
		{
			String txt="Debootstrap detected !";
			Log.d(MSG_TAG,txt);
			msg.obj = getString(R.string.ProcessExist);
			msg.arg2 = InstallerActivity.yellow;
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			SendStats("0Z","0");
			return 2;
		}
		// The tree is mounted and OtherTasks run before the script is built, because OtherTasks
		// writes into the mounted tree: the loop method goes through MountLoop, the block method
		// through MountBLOCK, and the plain-directory method works straight on the directory.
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
		// The launcher template is copied line by line into tmp/linuxchroot. Placeholders are
		// tested in this order and only the first one found on a line is replaced, so each
		// template line may carry only one kind of placeholder.
		InputStream is = this.getResources().openRawResource(R.raw.linuxchroot_sh);
		BufferedReader in = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		PrintWriter out = new PrintWriter(new FileWriter(CoreTask.DATA_FILE_PATH + "/tmp/linuxchroot"));
		String str;
		while ((str = in.readLine()) != null)
		{
			if (str.contains("LinuxMNTDir"))
			{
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
				// The first pattern is replaced at once, so the stamp follows yyyy/MM/dd HH:mm:ss
				// in the US locale.
				Date maDateAvecFormat = new Date();
				SimpleDateFormat dateStandard = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
				dateStandard.applyPattern("yyyy/MM/dd HH:mm:ss");
				str=str.replaceAll("LinuxDateMAJ", dateStandard.format(maDateAvecFormat));
			}
			else if (str.contains("AndroidMaxLoop"))
			{ 
				str=str.replaceAll("AndroidMaxLoop", settings.getString("NumLoops", "8"));
			}
			else if (str.contains("LinuxLOOPFile"))
			{
				// Device named in the script: destLOOP for a loop file, /dev/block/ + BLOCK for a
				// partition, the distro path otherwise. Here both settings default to false, so
				// with neither stored the distro path is used.
				String MountDevice="";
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
				// EXTVERSION becomes e.g. ext4 and extVersion only the digit, e.g. 4; the match is
				// case-sensitive, so neither test catches the other's placeholder.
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
				// The template gets "1" or "0" for the BindingAndroid setting.
				String BIND="0";
				if (settings.getBoolean("BindingAndroid",false)) BIND="1";
				str=str.replaceAll("LinuxBINDAndroid",BIND);
			}
			else if (str.contains("LinuxMountsBindDirs"))
			{
				// With binding on, the list from getDirsToBind, e.g. " /system /data /mnt/sdcard",
				// is pasted in; otherwise the placeholder is removed.
				String BIND="";
				if (settings.getBoolean("BindingAndroid",false)) BIND=getDirsToBind();
				str=str.replaceAll("LinuxMountsBindDirs",BIND);
			}
			else if (str.contains("SHEBANG"))
			{
				// The placeholder line becomes the interpreter line: the embedded busybox sh when
				// embeddedBusybox is set, otherwise CoreTask.shell.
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
				// Only paid builds keep this line, with a DISPLAY export; continue skips println,
				// so free builds drop the line entirely.
				if (Paid == true)
				{
					str=str.replaceAll("ExtraLinuxByVersion","export DISPLAY=\"127.0.0.1:0.0\"");
				}
				else {
					continue;
				}

			}else if (str.contains("ValueOfAskLeavingChroot"))
			{
				// Set to 1 when the loop file, under the loop method, or MountPOINT lies under
				// external storage, else 0; both string forms of the storage path are tried.
				if (((settings.getString("destLOOP","/dev/null").startsWith(Environment.getExternalStorageDirectory().toString())||
						settings.getString("destLOOP","/dev/null").startsWith(Environment.getExternalStorageDirectory().getPath()))
						&& settings.getBoolean("installBlock", true)
						&& settings.getBoolean("isLoopBlock", true))
						|| (settings.getString("MountPOINT","/dev/null").startsWith(Environment.getExternalStorageDirectory().toString())||
								settings.getString("MountPOINT","/dev/null").startsWith(Environment.getExternalStorageDirectory().getPath()))
								)
				{

					str=str.replaceAll("ValueOfAskLeavingChroot","1");
				}
				else str=str.replaceAll("ValueOfAskLeavingChroot","0");

			}
			out.println (str);
		}
		in.close();
		out.close();
		// Candidate directories, kept in the order they are tried, for the /system fallback below.
		ArrayList<String> Path = new ArrayList<String>();
		int i=0;
		// Reversing PATH, splitting on ':' and reversing each token yields the entries from last
		// to first: PATH "/sbin:/system/bin:/system/xbin" gives /system/xbin, /system/bin, then
		// /sbin. So the last PATH directories are tried first.
		StringTokenizer st = new StringTokenizer(new StringBuffer(System.getenv("PATH")).reverse().toString(),":");
		String scriptDir = null;
		while(st.hasMoreTokens()){
			String pathDir = new StringBuffer(st.nextToken()).reverse().toString();
			Path.add(pathDir);
			i++;
			// Only directories under /system or /data are candidates; others such as /sbin are
			// skipped.
			if ((!pathDir.startsWith("/system")) && (!pathDir.startsWith("/data")))
			{
				Log.d(MSG_TAG,"I skip this path:" + pathDir);
				continue;
			}
			boolean notexists=false;// create the directory
			if (!(new File(pathDir).exists())){ notexists=true;}
			// A missing candidate directory is created as root with mode 755 before the write
			// test.
			if (notexists && coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file","mkdir " + pathDir + " && chmod 755 " + pathDir))
			{Log.d(MSG_TAG,"Directory: "+ pathDir +" created");}
			// A root touch of the launcher name is the write test; if it fails the directory is
			// not writable and the next one is tried.
			if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "touch " + pathDir +"/"+ settings.getString("linuxchroot", null)))
			{
				// A writable directory that forbids execution cannot hold the launcher; the test
				// file is removed only when missing or empty, so an earlier real launcher there is
				// kept.
				if (noexec(pathDir))
				{
					Log.w(MSG_TAG,"Directory: "+ pathDir +" have noexec !");
					File f = new File(pathDir +"/"+ settings.getString("linuxchroot", null));
					if (!f.exists() || f.length() == 0L)
					{
						Log.d(MSG_TAG,"Deleting my test file...");
						f.delete();
					}
					continue;
				}else scriptDir=pathDir;
				Log.d(MSG_TAG,"File "+ settings.getString("linuxchroot", null) +".sh writed in : "+ scriptDir +".");
				// The staged script is copied in as root; Createlinuxchroot then repeats the copy
				// after chmod 755, and sqlite3 is installed in the chroot only on that path, its
				// result only logged.
				if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "cat "+ CoreTask.DATA_FILE_PATH + "/tmp/linuxchroot > "+ scriptDir +"/"+ settings.getString("linuxchroot", null)))
				{
					Log.d(MSG_TAG,"File "+ settings.getString("linuxchroot", null) +" writed in : "+ scriptDir +".");
					if (Createlinuxchroot(scriptDir))
					{
						if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+getDistroPath()+" /bin/sh -c \""+aptgetinstallcmdcommon +" install sqlite3 -y\" >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err" ))
							Log.d(MSG_TAG,"Apt install sqlite3 ok.");
						else
							Log.d(MSG_TAG,"Apt install sqlite3e KO.");	

						String txt = "To start the chroot environment type '" + settings.getString("linuxchroot", null) + "' in a console\nScripts are in "+ scriptDir;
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
					// The loop ends at the first directory where the copy succeeded, whether or
					// not Createlinuxchroot did.
					break;
				}
			}
		}
		for (i = Path.size()-1;i != 0;i--)
		{
			Log.d(MSG_TAG,"PATH : "+Path.get(i));
		}
		Log.e(MSG_TAG,"tryRWSytem="+settings.getBoolean("tryRWSytem", false));
		Log.e(MSG_TAG,"wok="+scriptDir);
		// No usable directory and tryRWSytem set: /system is remounted read-write, each /system
		// candidate is tried in the same order, and /system is remounted read-only afterwards
		// whether or not a copy worked.
		if (scriptDir == null && settings.getBoolean("tryRWSytem", false)){
			Log.w(MSG_TAG,"No R/W Path found ! Try to mount system as R/W !");
			
			if (remountPartWithOption("/system","rw"))
			{
			
				coretask.runCommand("sync");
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
								scriptDir=Path.get(i);
								Log.d(MSG_TAG,"File "+ settings.getString("linuxchroot", null) +" writed in : "+ Path.get(i) +".");
								if (Createlinuxchroot(scriptDir))
								{

									String txt = "To start the chroot environment type '" + settings.getString("linuxchroot", null) + "' in a console\nScripts are in "+ scriptDir;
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
							// Reached after a noexec directory or a failed copy: the header reads
							// NOT installed unless a later directory succeeds and overwrites it.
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
		}else if (scriptDir == null && !settings.getBoolean("tryRWSytem", false)){
			String txt = "Error : Unable to create some files !\nTick \"Allow write\" in Setup and retry.";
			Log.e(MSG_TAG, txt);
			msg.obj = txt;
			msg.arg2 = InstallerActivity.red;
			SendStats("20","0");
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			return 2;
		}
		// Every other path returns 0 after sending the header, also when its text says the script
		// was not installed, so the header colour carries that outcome.
		Log.d(MSG_TAG,"Send result");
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
	return 2;
	}


	/**
	 * Returns the third field, the filesystem type, of the mounts line that has mnt as a whole
	 * token, e.g. "/dev/block/mmcblk0p1 /system ext4 ro 0 0" with "/system" gives "ext4". It
	 * returns "" when no line matches or the mounts file cannot be read.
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
		// A line counts only when mnt appears with a space on each side and as a whole token, so
		// /data/local/mnt/Linux does not match a line for /data/local/mnt/Linux/dev. Any read
		// error reports not mounted.
		Log.d(MSG_TAG, "isMounted(" +mnt + ")");
		try {
			FileInputStream fis = new FileInputStream(coretask.MountsFileList());
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = in.readLine()) != null)
			{
				if (CoreTask.debug > 2) Log.d(MSG_TAG, "line:"+line);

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

    /**
     * Returns the first field, the device, of the last mounts line that has mnt as a whole token,
     * e.g. /dev/block/loop3 for /data/local/mnt/Linux, and "" when none matches. UnmountLoop calls
     * it before unmounting, while the line still exists.
     */
    String findPathDevice(String mnt) {
        String systemDev = "";
        try {
            FileInputStream file = new FileInputStream(coretask.MountsFileList());
            BufferedReader in = new BufferedReader(new InputStreamReader(file));
            String line = null;
            while ((line = in.readLine()) != null) {
                if (line.contains(mnt)) {
                    String[] s = line.split(" ");
                    Log.i(MSG_TAG, "findPathDevice: " + s[0]);
                    for (int i = 0; (i != s.length); i++) {
                        if (s[i].equals(mnt)) {
                            systemDev = s[0];
                            break;
                        }
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:" + e);
        }
        return systemDev;
    }

    /**
     * Returns false without writing anything when the filesystem holding scriptDir reports zero
     * available blocks. Otherwise it sets mode 755 on the target, then overwrites it with the
     * staged tmp/linuxchroot file using a root "cat >".
     */
    private boolean Createlinuxchroot(String scriptDir) {
        Log.d(MSG_TAG, "Enter Createlinuxchroot");

        File path = new File(scriptDir);
        StatFs stat = new StatFs(path.getPath());
        long availableBlocks = stat.getAvailableBlocks();
        Log.d(MSG_TAG, "availableBlocks:" + availableBlocks);

        if (availableBlocks == 0) {
            Log.e(MSG_TAG, "No Free Blocks !");
            return false;
        }

        // The name goes inside single quotes through escapeSingleQuoted, e.g. "linux" gives
        // scriptDir/'linux'; scriptDir itself is not quoted. Both command results are ignored, so
        // true only means space was available.
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "chmod 755 " + scriptDir + "/'" + escapeSingleQuoted(settings.getString("linuxchroot", null)) + "'");
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file","cat " + coretask.DATA_FILE_PATH + "/tmp/linuxchroot > " + scriptDir + "/'" + escapeSingleQuoted(settings.getString("linuxchroot", null)) + "'");

        return true;
    }

    /**
     * For text placed inside an existing pair of single quotes: each ' becomes '\'' so a'b gives
     * a'\''b, which the shell reads back as a'b. null passes through, and string concatenation
     * then writes the text null.
     */
    private static String escapeSingleQuoted(String s) {
        return s == null ? null : s.replace("'", "'\\''");
    }

    /**
     * Builds a space-separated list of mount points to bind into the chroot from the second field
     * of each mounts line, skipping /, anything under /dev or /proc, /sys and its children, and
     * the distro path and its children. The result starts with a space, e.g. " /system /data
     * /mnt/sdcard", and is "" when the mounts file cannot be opened or read.
     */
    public String getDirsToBind() {
        String dirlist = "";

        Log.d(MSG_TAG, "getDirsToBind()");
        try {
            FileInputStream file = new FileInputStream(coretask.MountsFileList());
            BufferedReader in = new BufferedReader(new InputStreamReader(file));
            String line = null;
            while ((line = in.readLine()) != null) {
                String[] items = line.split(" ");
                if (items[1].equals("/")
                        || items[1].startsWith("/dev")
                        || items[1].startsWith("/sys/")
                        || items[1].equals("/sys")
                        || items[1].startsWith("/proc")
                        || items[1].startsWith(getDistroPath())) {
                    continue;
                } else {
                    dirlist = dirlist + " " + items[1].trim();
                    Log.i(MSG_TAG, "Adding bind dir : " + items[1].trim());
                }
            }
            in.close();
        } catch (FileNotFoundException e) {
            Log.e(MSG_TAG, "getDirsToBind():" + e);
            return "";
        } catch (IOException e) {
            Log.e(MSG_TAG, "getDirsToBind():" + e);
            return "";
        }
        Log.d(MSG_TAG, "getDirsToBind(): Normal return");
        return dirlist;
    }

    /**
     * Rebuilds the distro's /etc/resolv.conf from the device's current DNS servers: the file is
     * truncated first, then one nameserver line is appended per server, so an empty list leaves it
     * empty. Always returns true; command results are not checked.
     */
    public boolean UpdateResolv() {
        Log.d(MSG_TAG, "Update resolv.conf");

        String[] dns = coretask.getCurrentDns();

        Log.d(MSG_TAG, "getCurrentDns: numbers of DNS:" + dns.length);

        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo -n > " + getDistroPath() + "/etc/resolv.conf");

        for (int i = 0; i < dns.length; i++) {
            Log.d(MSG_TAG, "getCurrentDns: DNS:" + dns[i]);
            coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo nameserver " + dns[i] + " >> " + getDistroPath() + "/etc/resolv.conf");
        }
        return true;
    }

    /**
     * Prepares an unpacked or mounted tree: apt sources, DNS, init.android start and stop scripts,
     * hostname and hosts entries, the rc_mount and rc_unmount scripts and the Android network
     * groups. Returns true whenever no IOException escapes; shell results are not checked. The
     * mirror comes from GetServer(false), so sources.list holds the host name, not a resolved
     * address.
     */
    private boolean OtherTasks(String mnt) throws IOException {
        String server = GetServer(false);

	// Update source.list
        Log.d(MSG_TAG, "Update source.list");

	// sources.list is replaced by the first line (>) and extended by the rest (>>); a distribution
	// other than debian, ubuntu or raspbian leaves it untouched. For debian the first line reads
	// "deb <mirror>/debian <version> main non-free".
	if ( settings.getString("distribution", "").equals("debian")) {
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb "+escapeSingleQuoted(server)+" "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+" main non-free' > " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb-src "+escapeSingleQuoted(server)+" "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+" main non-free' >> " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb http://security."+escapeSingleQuoted(settings.getString("distribution", null))+".org/ "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+"/updates main non-free'>> " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb-src http://security."+escapeSingleQuoted(settings.getString("distribution", null))+".org/ "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+"/updates main non-free'>> " + mnt + "/etc/apt/sources.list");
	} else if ( settings.getString("distribution", "").equals("ubuntu")) {
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb "+escapeSingleQuoted(server)+" "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+" main multiverse restricted universe' > " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb-src "+escapeSingleQuoted(server)+" "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+" main multiverse restricted universe' >> " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb "+escapeSingleQuoted(server)+" "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+"-security main multiverse restricted universe' >> " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb-src "+escapeSingleQuoted(server)+" "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+"-security main multiverse restricted universe' >> " + mnt + "/etc/apt/sources.list");
	} else if ( settings.getString("distribution", "").equals("raspbian")) {
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb "+escapeSingleQuoted(server)+" "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+" main non-free rpi' > " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb-src "+escapeSingleQuoted(server)+" "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+" main non-free rpi' >> " + mnt + "/etc/apt/sources.list");
	}

	UpdateResolv();

        Log.d(MSG_TAG, "Create mounts points");

       // Create start and stop scripts
        Log.d(MSG_TAG, "Create start and stop scripts");
       // rc_enter.sh gets a shebang and lines that run hostname.sh, source /etc/environment and cd
       // to $HOME, and /etc/hostname gets linuxHostname, whose default is a fixed prefix plus the
       // upper-case arch, e.g. ending in ARMEL. rc_leave.sh only exits 0.
       coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + "mkdir " + mnt + "/etc/init.android/");
       coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo '#!/bin/sh' > " + mnt + "/etc/init.android/rc_enter.sh && echo '" + escapeSingleQuoted(settings.getString("linuxHostname", "Tuxbox-" + settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US))) + "' > " + mnt + "/etc/hostname && echo /etc/init.d/hostname.sh start >> " + mnt + "/etc/init.android/rc_enter.sh && echo 'source /etc/environment' >> " + mnt + "/etc/init.android/rc_enter.sh && echo 'cd $HOME' >> " + mnt + "/etc/init.android/rc_enter.sh && chmod 755 " + mnt + "/etc/init.android/rc_enter.sh");
       coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo '#!/bin/sh' > \"" + mnt + "/etc/init.android/rc_leave.sh\" && echo 'exit 0;' >> \"" + mnt +  "/etc/init.android/rc_leave.sh\" && chmod 755 " + mnt + "/etc/init.android/rc_leave.sh");

        Log.d(MSG_TAG, "Update hostname and domain name");

        // Update hostname and domain name
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",
                "cat " + mnt + "/etc/hosts | " + coretask.busybox + "grep '" + escapeSingleQuoted(settings.getString("linuxHostname", "Tuxbox-" + 
                settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US)) + "." +  settings.getString("linuxDomainName", "localdomain")) + 
                "' || " + coretask.busybox + "sed 's/^127.0.0.1\\(.*\\)$/127.0.0.1\\t" + escapeSingleQuoted(settings.getString("linuxHostname", "Tuxbox-"+ 
                settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US)) + "." + settings.getString("linuxDomainName", "localdomain") + 
                " " +settings.getString("linuxHostname", "Tuxbox-"+ settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US))) + " \\1/g' " 
                + mnt + "/etc/hosts > " + mnt + "/etc/hosts.tmp");
                
        // The second pass does the same for the ::1 line, reading hosts.tmp and writing the result
        // back to hosts, so the two commands must run in this order.
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",
                "cat " + mnt + "/etc/hosts | " + coretask.busybox + "grep '" + escapeSingleQuoted(settings.getString("linuxHostname", "Tuxbox-" + 
                settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US)) + "." +  settings.getString("linuxDomainName", "localdomain")) + 
                "' || " + coretask.busybox + "sed 's/^::1\\(.*\\)$/::1\\t\\t" + escapeSingleQuoted(settings.getString("linuxHostname", "Tuxbox-"+ 
                settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US)) + "." + settings.getString("linuxDomainName", "localdomain") + 
                " " +settings.getString("linuxHostname", "Tuxbox-"+ settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US))) + " \\1/g' " 
                + mnt + "/etc/hosts.tmp > " + mnt + "/etc/hosts" );

        // Create : rc_mount.sh
        Log.d(MSG_TAG, "Create rc_mount.sh");
        // APKDATAFILEPATH is replaced by DATA_FILE_PATH and, on the same line, APKFILENAME by the
        // package name; APKFILENAME on a line without APKDATAFILEPATH is left as is. The script is
        // staged in tmp and copied in with a root cat, because the tree belongs to root.
        InputStream in_s = getResources().openRawResource(R.raw.rc_mount_sh);
        BufferedReader in_stream = new BufferedReader(new InputStreamReader(in_s, "UTF-8"));
        String line = "";
        PrintWriter rc_mount_sh_file = new PrintWriter (new FileWriter (coretask.DATA_FILE_PATH + "/tmp/rc_mount.sh"));
        while ((line = in_stream.readLine()) != null) {
            if ( line.contains("APKDATAFILEPATH")) {
                line = line.replaceAll("APKDATAFILEPATH", coretask.DATA_FILE_PATH).replaceAll("APKFILENAME", getPackageName());
                rc_mount_sh_file.println(line);
            } else {
                rc_mount_sh_file.println(line);
            }
        }
        in_stream.close();
        rc_mount_sh_file.flush();
        rc_mount_sh_file.close();
        coretask.runCommand("sync");
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "cat " + coretask.DATA_FILE_PATH + "/tmp/rc_mount.sh > \"" + mnt + "/etc/init.android/rc_mount.sh\"");

        // Create : rc_unmount.sh
        Log.d(MSG_TAG, "Create rc_unmount.sh");
        // rc_unmount.sh is produced the same way.
        in_s = getResources().openRawResource(R.raw.rc_unmount_sh);
        in_stream = new BufferedReader(new InputStreamReader(in_s, "UTF-8"));
        line = "";
        PrintWriter rc_umount_sh_file = new PrintWriter(new FileWriter(coretask.DATA_FILE_PATH + "/tmp/rc_unmount.sh"));
        while ((line = in_stream.readLine()) != null) {
            if ( line.contains("APKDATAFILEPATH")) {
                line = line.replaceAll("APKDATAFILEPATH", coretask.DATA_FILE_PATH).replaceAll("APKFILENAME", getPackageName());
                rc_umount_sh_file.println(line);
            } else {
                rc_umount_sh_file.println(line);
            }
        }
        in_stream.close();
        rc_umount_sh_file.flush();
        rc_umount_sh_file.close();
        coretask.runCommand("sync");
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "cat " + coretask.DATA_FILE_PATH + "/tmp/rc_unmount.sh > \"" +mnt + "/etc/init.android/rc_unmount.sh\"");
        coretask.runCommand("sync");

        // Both scripts are made executable for everyone.
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "chmod 777 \"" + mnt + "/etc/init.android/rc_unmount.sh\" ; " + coretask.busybox +  "chmod 777 \"" + mnt + "/etc/init.android/rc_mount.sh\"");

        // The Android network groups are added once only: if /etc/group already mentions
        // AID_NET_RAW nothing is appended. IDs 3002 to 3005 are the Android ids for Bluetooth,
        // inet, raw and net-admin sockets, so the same numeric groups have names inside the
        // chroot.
        if ( ! coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "cat \"" + mnt + "/etc/group\" | grep \"AID_NET_RAW\"")) {
            coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "echo \"AID_NET_BT:x:3002:Can_create_a_Bluetooth_socket\" >> \"" + mnt + "/etc/passwd\"");
            coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "echo \"AID_INET:x:3003:Can_create_IPv4_or_IPv6_socket\" >> \"" + mnt + "/etc/passwd\"");
            coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "echo \"AID_NET_RAW:x:3004:Can_create_certain_kinds_of_IPv4_sockets\" >> \"" + mnt + "/etc/passwd\"");
            coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "echo \"AID_NET_ADMIN:x:3005:Allow_CAP_NET_ADMIN_permissions_for_process\" >> \"" + mnt + "/etc/passwd\"");
            coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "echo \"AID_NET_BT:x:3002:\" >> \"" + mnt + "/etc/group\"");
            coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "echo \"AID_INET:x:3003:\" >> \"" + mnt + "/etc/group\"");            
            coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "echo \"AID_NET_RAW:x:3004:\" >> \"" + mnt + "/etc/group\"");
            coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "echo \"AID_NET_ADMIN:x:3005:\" >> \"" + mnt + "/etc/group\"");
        }
        Log.d(MSG_TAG, "Install OK");
        return true;
    }

    /**
     * Tries loop index i under the prefix loopDev and returns loopDev + i when it can be used for
     * filename, or "" to move on. It first makes sure /dev/loopN and /dev/block/loopN exist as
     * block nodes with major 7, the loop driver, and minor N, e.g. mknod /dev/block/loop3 b 7 3,
     * then does the same for loopDev + i.
     */
    private String SearchLoopDev(String loopDev, int i, String filename) {
        // Test if Linux use loop devices on /dev/loop
        // If not, create it

        boolean LinuxLoop = new File("/dev/loop" + i).exists();
        if (!LinuxLoop)
        {
            if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "if " + coretask.busybox +"[ ! -e /dev/loop" + i + " ]; then " + coretask.busybox + "mknod /dev/loop" + i + " b 7 " + i + "; fi")) {
                Log.i(MSG_TAG, "The /dev/loop" + i + " loop device is created.");
            } else {
                Log.e(MSG_TAG, "ERROR when creating the /dev/loop" + i + " loop device is NOT created.");
            }
        }

        // Test if Android use loop devices on /dev/block
        // If not, create it
        boolean AndroidLoop = new File("/dev/block/loop" + i).exists();
        if (!AndroidLoop)
        {
            if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "if " + coretask.busybox +"[ ! -e /dev/block/loop" + i + " ]; then " + coretask.busybox + "mknod /dev/block/loop" + i + " b 7 " + i + "; fi")) {
                Log.i(MSG_TAG, "The /dev/block/loop" + i + " loop device is created.");
            } else {
                Log.e(MSG_TAG, "ERROR when creating the /dev/block/loop" + i + " loop device is NOT created.");
            }
        }

        boolean LoopDevExists = new File(loopDev + i).exists();
        if (!LoopDevExists)
        {
            if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "if " + coretask.busybox +"[ ! -b " + loopDev + i + " ]; then  mknod " + loopDev + i + " b 7 " + i + "; fi")) {
                Log.i(MSG_TAG, "The " + i + " loop device is created.");
            } else {
                Log.e(MSG_TAG, "The " + i + " loop device can't be create !");
            }

            if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "if " + coretask.busybox +"[ ! -b " + loopDev + i + " ]; then  mknod " + loopDev + i + " b 7 " + i + "; fi")) {
                Log.i(MSG_TAG, "The " + i + " loop device is created.");
            } else {
                Log.e(MSG_TAG, "The " + i + " loop device can't be create !");
            }

        }

        // First test if a file is aleady on the good device
        if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " " + loopDev + i)) {
            if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + losetup + " " + loopDev + i + " | " + coretask.busybox + "grep \"" + filename + "\"")) {
                Log.d(MSG_TAG, "File is aleaready on loop " + i + ", return " + loopDev + i);
                return loopDev + i;
            } else {
                Log.d(MSG_TAG, "Loop " + i + " is in use");
            }
        } else {

            // Test to attach filename on the loop as a "test", then detach it
            if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " " + loopDev + i + " "  + filename)) {
                Log.d(MSG_TAG, "mount on loop test Return ok.");
                if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " -d " + loopDev + i)) {
                    Log.i(MSG_TAG, "Return : " + loopDev + i);
                    return loopDev + i;
                } else {
                    Log.e(MSG_TAG, "BUG : Final umount loop test Return KO.");
                    SendStats("11", "0");
                    return loopDev + i;
                }
            } else {
                Log.d(MSG_TAG, "Test if contain my filename : " + filename);
                // When attaching failed but losetup lists filename on this device, it is detached
                // by force and returned whatever the detach result.
                if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " | " + coretask.busybox + "grep \"" + filename + "\" | " + coretask.busybox + "grep " + loopDev + i)) {
                    Log.d(MSG_TAG, "FORCING UMOUNT loop test BECAUSE IT CONTAIN my filename : " + filename);
                    if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " -d " + loopDev + i)) {
                        Log.d(MSG_TAG, "FORCING UMOUNT : ok");
                        return loopDev + i;
                    } else {
                        Log.d(MSG_TAG, "FORCING UMOUNT : KO");
                        return loopDev + i;
                    }
                } else {
                    Log.w(MSG_TAG, "KO from test " + loopDev + i + " , try next loop.");
                }
            }

        }
        return "";
    }

	/**
	 * Search a loopdevice Automatically
	 * 
	 * @returns the loopdevice found, or an empty string if none was found
	 * 
	 */
	String SearchLoop(String filename) {
		// Search order: firstLoopNumber under /dev/block/loop, then 0 to NumLoops inclusive there,
		// then firstLoopNumber to NumLoops under /dev/loop; with the default NumLoops "8" that is
		// up to 9 indexes per prefix. The result is stored in loopdev, and an empty result also
		// overwrites Console.err with a message.
		Log.d(MSG_TAG, "Enter in SearchLoop");
		String LoopDevice = "";
		// A non-numeric NumLoops throws NumberFormatException to the caller.
		int max = Integer.parseInt(settings.getString("NumLoops", "8"));
		
		// Detec figure for autoloop
		int firstLoop = firstLoopNumber();

		// Try to search a loop device
		LoopDevice = SearchLoopDev("/dev/block/loop", firstLoop, filename);
		if (LoopDevice.equals("")) {
			for (int i = 0; i <= max && LoopDevice.equals(""); i++) {
				LoopDevice = SearchLoopDev("/dev/block/loop", i, filename);
			}
		}
		if (LoopDevice.equals("")) {
			for (int i = firstLoop; i <= max && LoopDevice.equals(""); i++) {
				LoopDevice = SearchLoopDev("/dev/loop", i, filename);
			}
		}

		loopdev = LoopDevice;
		if (LoopDevice.equals("")) {
			// Hum, no loopdevice found.
			Log.e(MSG_TAG, "No LOOP devices founds !! Max=" + settings.getString("NumLoops", "8") + " AutoLoop=" + firstLoop);
			coretask.runCommand("echo No LOOP devices founds !! Max=" + settings.getString("NumLoops", "8") + " > "
					+ coretask.DATA_FILE_PATH + "/log/Console.err");
			LoopDevice = "";
		}
		return LoopDevice;
	}

	/**
	 * Search loop figures for autoloop
	 * 
	 * @returns loop figrue
	 * 
	 */
	 private int firstLoopNumber() {
		 // Starts at 1 and adds one per dm-* entry in /sys/devices/virtual/block, e.g. dm-0 and
		 // dm-1 give 3; without that directory the search starts at 0.
		 int l = 1;
		 String sysDir = "/sys/devices/virtual/block";
		 File files = new File(sysDir);
		 if (files.exists()) {
			 // good method for know the loop number to start.
			 String[] filesRoot = files.list();
			 for (int i = 0; i < filesRoot.length; i++) {
				 Log.d(MSG_TAG, "Test file for looping:" + filesRoot[i]);
				 if (filesRoot[i].startsWith("dm-"))
					 l++;
			 }
			 Log.w(MSG_TAG, "AutoLoopMethod say trying the loop number: " + l);
		 } else {
			 Log.w(MSG_TAG, "Can't find " + sysDir);
			 l = 0;
		 }
		 return l;
	 }

	/**
	 * Mount the file to a loopdevice Automagically
	 * 
	 * @returns true
	 * @returns false
	 * 
	 */
	public boolean LooSetup() {
		// Attaches destLOOP to loopdev, searching for a device first when none is cached. A
		// losetup listing that already names the file counts as success, even on another device.
		// An empty destLOOP returns false after the search.
		Log.d(MSG_TAG, "Enter in LooSetup");
		boolean retval = false;
		String filename = settings.getString("destLOOP", "");
		if (loopdev.equals("")) {
			loopdev = SearchLoop(filename);
			if (loopdev.equals("")) {
				Log.e(MSG_TAG, "LooSetup - loopdev = null !");
				return false;
			}
		}
		if (filename.equals("")) {
			Log.e(MSG_TAG, "LooSetup - filename = null !");
		} else {
			// Checks if file is already mounted on the loopdev
			if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " | "
					+ coretask.busybox + "grep \"" + filename + "\"")) {
				Log.w(MSG_TAG, "LooSetup > File is aleready on " + loopdev);
				retval = true;
			} else {
				// Mount $loopdev $filename
				if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " "
						+ loopdev + " " + filename)) {
					Log.e(MSG_TAG, "LooSetup > ERROR mount on " + loopdev);
				} else {
					Log.d(MSG_TAG, "LooSetup > loop " + filename + " succesfully mounted on " + loopdev);
					retval = true;
				}
			}
		}
		return retval;
	}

	/**
	 * Check the loopdevice is already mounted or not and mount the file to an available loopdevice
	 * and finally mount the file on MountPOINT.
	 * 
	 * @returns true
	 * @returns false
	 * 
	 */
	public boolean MountLoop() {
		// Works only with the loop method. An already mounted distro path is success; otherwise
		// loopdev is found if needed, the file attached, and the device mounted with exec and dev
		// on the distro path as ext + extVersion. Each failure stores a short reason in
		// MountLoopError with commit, so it is saved before false returns.
		Log.d(MSG_TAG, "Enter in MountLoop()");
		boolean retval = true;
		if (!settings.getBoolean("installBlock", true) || !settings.getBoolean("isLoopBlock", true)) {
			Log.e(MSG_TAG, "MountLoop() called and no LOOP Method detected !");
			return false;
		}
		
		if (isMounted(getDistroPath())) {
			Log.i(MSG_TAG, "MountLoop > loop is aleready mounted on " + getDistroPath() + " !");
			retval = true;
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
				retval = false;
			} else {
				// Preparing mounting cmd .
				String cmd = "mount -o exec,dev -t ext"+settings.getString("extVersion", "2")+" " + loopdev + " " + getDistroPath();
				Log.d(MSG_TAG, "Mount cmd: " + cmd);
				// mount stderr replaces Console.err, so its last line is the mount error logged
				// below.
				if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", cmd + " 2> "
						+ coretask.DATA_FILE_PATH + "/log/Console.err")) {

					String str = "" + coretask.readLastLineFromFile(coretask.DATA_FILE_PATH + "/log/Console.err");
					Log.e(MSG_TAG, "MountLoop > Error:" + str);
					SharedPreferences.Editor prefEdit = settings.edit();
					prefEdit.putString("MountLoopError", "Format not know.");
					prefEdit.commit();

					retval = false;
				} else {
					Log.i(MSG_TAG, "MountLoop > loop succesfully mounted on " + settings.getString("MountPOINT", "/dev/null")
							+ ".");
					SendStats("N", "1");
				}
			}
		}
		return retval;
	}

	/**
	 * 
	 * Umount loop with several method or return false if the loop still busy.
	 * 
	 * @return true
	 * @return false
	 */
	public boolean UnmountLoop() {
		// Kills processes in the tree, unmounts it and detaches the loop device holding destLOOP;
		// true only when losetup no longer lists the file. A file not listed and a tree not
		// mounted count as free at once.
		Log.i(MSG_TAG, "UnmountLoop > Begin");
		KillDist();
		boolean retval = true;
		String filename = settings.getString("destLOOP", "");
		// checks if the loopdevice is free or not
		if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " | "
				+ coretask.busybox + "grep \"" + filename + "\"")
				|| Mounted()) {

			Log.d(MSG_TAG, "UnmountLoop > losetup say loop not free");
			// Umount Block or chroot
			if (Mounted()) {
				// The device is read from the mounts before unmounting, because the line
				// disappears afterwards.
				String dev = findPathDevice(getDistroPath());
				Log.d(MSG_TAG, "UnmountLoop > mount say is mounted");
				if (UnmountDist()) {
					Log.d(MSG_TAG, "UnmountLoop > UnmountDist(): ok");
					// Checks if the file is still attached to a loopdevice
					if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup
							+ " | " + coretask.busybox + "grep \"" + filename + "\"")) {
						// The backtick pipeline picks the device of the last listing line for the
						// file, e.g. "/dev/block/loop3: 0 /sdcard/linux.img" gives
						// /dev/block/loop3, and detaches it.
						Log.d(MSG_TAG, "UnmountLoop > say loop is not free after umount");
						// frees the loopdevice using the file
						if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
								+ losetup + " -d `" + coretask.busybox + losetup + " | " + coretask.busybox
								+ "grep \"" + filename + "\" | " + coretask.busybox + "cut -d \":\" -f 1 | "
								+ coretask.busybox + "tail -n1`")) {
							Log.i(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and now free");
							if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
									+ losetup + " | " + coretask.busybox + "grep \"" + filename + "\"")) {
								Log.i(MSG_TAG, "UnmountLoop > return true");
								return true;
							}
							Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
						}
					} else if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
							+ losetup + " " + dev + " | " + coretask.busybox + "grep \"" + filename + "\"")) {
						// Otherwise the device recorded before the unmount is asked directly and
						// detached if it still holds the file.
						Log.d(MSG_TAG, "UnmountLoop > say loop is not free after umount");
						// frees the loopdevice the distro was mounted from
						if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
								+ losetup + " -d " + dev)) {
							Log.i(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and now free");
							if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
									+ losetup + " " + dev + " | " + coretask.busybox + "grep \"" + filename + "\"")) {
								Log.i(MSG_TAG, "UnmountLoop > return true");
								return true;
							}
							Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
						}
					} else {
						// Neither check finds the file attached, so only the final listing check
						// decides the result.
						Log.w(MSG_TAG,
								"UnmountLoop > A loop DEVICE had MOUNTED and can be UNmounted succesfully, BUT, loopdevice is vanished !");
						if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox
								+ losetup + " | " + coretask.busybox + "grep \"" + filename + "\"")) {
							Log.i(MSG_TAG, "UnmountLoop > return true");
							return true;
						}
						Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
					}
				} else {
					Log.e(MSG_TAG, "UnmountLoop > UnmountDist(): KO");
				}
			} else {
				Log.d(MSG_TAG, "UnmountLoop > mount say is NOT mounted");
				if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup + " | "
						+ coretask.busybox + "grep \"" + filename + "\"")) {
					Log.i(MSG_TAG, "UnmountLoop > None Loop device found with the file. Loop are free.");
					return true;
				}
				Log.d(MSG_TAG, "UnmountLoop > losetup say loop is mounted");
				// frees the loopdevice using the file
				if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + losetup
						+ " -d `" + coretask.busybox + losetup + " | " + coretask.busybox + "grep \"" + filename
						+ "\" | " + coretask.busybox + "cut -d \":\" -f 1 | " + coretask.busybox + "tail -n1`"
						+ " 2> " + coretask.DATA_FILE_PATH + "/log/Console.err")) {
					Log.i(MSG_TAG, "UnmountLoop > A loop file had MOUNTED and now free");
					if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", losetup + " | "
							+ coretask.busybox + "grep \"" + filename + "\"")) {
						Log.i(MSG_TAG, "UnmountLoop > return true");
						return true;
					}
					Log.e(MSG_TAG, "UnmountLoop > A loop DEVICE had MOUNTED and NOT free. Please restart !");
				}
			}
			// Loop is not free. return false
			Log.e(MSG_TAG, "UnmountLoop > ERROR : Loop device or file are NOT FREE");
			retval = false;
		} else {
			Log.i(MSG_TAG, "UnmountLoop > None Loop device found with the file. Loop are free.");
		}
		return retval;
	}

	/**
	 * 
	 * Universal Umount for all type of File or Partition
	 * 
	 */
	private boolean UnmountDist() {
		// Unmounts the bind mounts first, since mounts under the distro path keep it busy, then
		// tries a plain umount and, if that fails, a lazy umount -l. "&& sleep 1 || exit 1" turns
		// the umount result into the command's exit status. An unmounted path is success.
		boolean retval = true;

		LineFeedInLogs();
		if (isMounted(getDistroPath())) {
			UnmountBind();
			if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath()
					+ " && sleep 1 || exit 1")) {
				retval = coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount -l " + getDistroPath()
						+ " && sleep 1 || exit 1");
			}
		}
		return retval;
	}

	/**
	 * Mount the block partition on the distro path, or only check that MountPOINT
	 * exists when installBlock is not set.
	 * 
	 * @returns true
	 * @returns false
	 * 
	 */
	public boolean MountBLOCK() {
		Log.i(MSG_TAG, "mountBLOCK > Begin");
		boolean retval = true;

		// Here installBlock defaults to false, so without a stored value only the MountPOINT
		// directory is checked.
		if (!settings.getBoolean("installBlock", false)) {
			Log.d(MSG_TAG, "Do just test directory beacause TryMount SD Partitition is not set.");
			String filename = settings.getString("MountPOINT", "");
			boolean SDDirFileExists = new File(filename).exists();
			if (SDDirFileExists) {
				Log.d(MSG_TAG, "Directory " + settings.getString("MountPOINT", "") + " exist, I can continue.");
				retval = true;
			} else {
				Log.e(MSG_TAG, "Directory " + settings.getString("MountPOINT", "") + " DOES NOT exist, I CANNOT continue !");
				retval = false;
			}
		} else {
			// The partition is mounted with exec and dev as ext + extVersion, e.g. mount -o
			// exec,dev -t ext2 /dev/block/mmcblk0p2 <distro path>; an already mounted path is
			// success.
			String BLOCK = "/dev/block/" + settings.getString("BLOCK", "null");
			if (isMounted(getDistroPath())) {
				Log.d(MSG_TAG, "SD Partition aleready mounted.");
				retval = true;
			} else if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "mount -o exec,dev -t ext"+settings.getString("extVersion", "2")+" " + BLOCK + " " + getDistroPath()
					+ " >> " + coretask.DATA_FILE_PATH + "/log/Console.out 2>> " + coretask.DATA_FILE_PATH + "/log/Console.err")) {
				Log.d(MSG_TAG, "SD Partition are now mounted.");
				retval = true;
			} else {
				Log.d(MSG_TAG, "Can't mount SD Partition !");
				retval = false;
			}
		}

		return retval;
	}

	/**
	 * Umount Block Device
	 * 
	 */
	public boolean UnmountBLOCK() {
		Log.i(MSG_TAG, "UnmountBLOCK > Begin");
		boolean retval = true;
		// Without installBlock there is no partition to release, so true is returned; otherwise
		// UnmountDev does the work.
		if (!settings.getBoolean("installBlock", false)) {
			Log.d(MSG_TAG, "Do nothing beacause installBlock is not set.");
			retval = true;
		} else {
			Log.d(MSG_TAG, "installBlock is set, testing UnmountDev() ...");
			retval = UnmountDev();
		}

		return retval;
	}

	/**
	 * Umount cHROOT device
	 * 
	 * @returns true
	 * @returns false
	 * 
	 */
	public boolean UnmountCHROOT() {
		Log.i(MSG_TAG, "UnmountCHROOT > Begin");
		// Only kills processes and releases the bind directories; the tree itself stays mounted.
		KillDist();
		return UnMountBindAndroid();
	}

	/**
	 * Umount Bind Directory
	 * 
	 */
	private void UnmountBind() {
		// Releases the mounts devOn creates, /dev/pts first because it sits on /dev: the chroot's
		// own umount is tried, then the host path. /dev, /proc and /sys are each unmounted only
		// when listed in the mounts.
		Log.d(MSG_TAG, "UnmountBind > Begin");
		if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " mount | "
				+ coretask.busybox + "grep /dev/pts")) {

			Log.d(MSG_TAG, "UnmountBind > pts is mounted");
			if (!coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " umount /dev/pts")) {
				Log.d(MSG_TAG, "UnmountBind > chroot umount pts ok");
				coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath() + "/dev/pts");
			}
		}
		if (isMounted(getDistroPath() + "/dev")) {
			Log.d(MSG_TAG, "UnmountBind > dev is mounted");
			coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "sync && umount " + getDistroPath()
					+ "/dev");
		}
		if (isMounted(getDistroPath() + "/proc")) {
			Log.d(MSG_TAG, "UnmountBind > proc is mounted");
			coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath() + "/proc");
		}
		if (isMounted(getDistroPath() + "/sys")) {
			Log.d(MSG_TAG, "UnmountBind > sys is mounted");
			coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath() + "/sys");
		}
	}

	/**
	 * Umount block device
	 * 
	 */
	private boolean UnmountDev() {
		// Kills processes, releases the binds and unmounts the partition; an already unmounted
		// path is success.
		boolean retval = true;
		if (isMounted(getDistroPath())) {
			KillDist();
			UnmountBind();
			if (coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath())) {
				Log.d(MSG_TAG, "SD Partition are now unmounted.");
				retval = true;
			} else {
				Log.d(MSG_TAG, "Can't unmount SD Partition !");
				retval = false;
			}
		} else {
			Log.d(MSG_TAG, "SD Partition aleready unmounted.");
			retval = true;
		}

		return retval;
	}



	/**
	 * Starts a ServicesActivityUpdateScreen thread when no live one is stored, and interrupts the
	 * stored thread on disable. The field is shared with the installer variant, so while either
	 * thread lives the other cannot start.
	 */
	public void ServicesActivityUpdateScreenEnable(boolean enable) {
		Log.d(MSG_TAG,"Call updateScreenEnable !");
		if(enable){
			if (updateScreenThread == null || !updateScreenThread.isAlive()) {
			Log.d(MSG_TAG,"updateScreenEnable: START");
				updateScreenThread = new Thread(new ServicesActivityUpdateScreen());
				updateScreenThread.start();
			}
		} else {
			if(updateScreenThread!=null){
				Log.d(MSG_TAG,"updateScreenEnable: INTERRUPT");
				updateScreenThread.interrupt();
			}				
		}
	}

	/**
	 * Same as the services variant, and also tells InstallerActivity through arg1, 4 on start and
	 * 3 on stop, with what left at 0.
	 */
	public void InstallerActivityUpdateScreenEnable(boolean enable) {
		Log.d(MSG_TAG,"Call updateScreenEnable !");
		if(enable){
			if (updateScreenThread == null || !updateScreenThread.isAlive()) {
			Log.d(MSG_TAG,"updateScreenEnable: START");
			Message msg=Message.obtain();
			msg.arg1=4;
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				updateScreenThread = new Thread(new InstallerActivityUpdateScreen());
				updateScreenThread.start();
			}
		} else {
			if(updateScreenThread!=null){
				Log.d(MSG_TAG,"updateScreenEnable: INTERRUPT");
				Message msg=Message.obtain();
				msg.arg1=3;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				updateScreenThread.interrupt();
			}				
		}
	}
    /**
     * Posts one usage record per call when the Stats setting is on, which it is by default. STEP
     * names the step, e.g. "2I" for a formatted loop, and Result is "1" or "0". Setting and kernel
     * values are gathered on the calling thread, so hasKernelFeature runs there; the HTTP POST
     * runs on a new thread and its failures are only logged.
     */
    public void SendStats(final String STEP, final String Result) {
        final String  ExtVersion;
        final String LinuxInstallerVersion;
        final String MNTTYPE;
        // This local SERVER shadows the class constant of the same name; it holds the mirror URL
        // from GetServer(false).
        final String SERVER;
        final String CONFIG_EXT2_FS;
        final String CONFIG_EXT3_FS;
        final String CONFIG_EXT4_FS;
        final String CONFIG_BLK_DEV_LOOP;
        final String EBB;
        final String OSName,OSVersion;
        Log.d(MSG_TAG, "Enter SendStats.");

        Log.w(MSG_TAG, "SendStats send stats because     is good !");

            if ( settings.getBoolean("Stats", true) == true) {
                // Install method: loop file, block device or plain chroot
                // installBlock and isLoopBlock both default to true, so a device with neither
                // setting stored reports LOOP. Mount and Umount choose the method by the same
                // rule, so keep all three in step.
                if (settings.getBoolean("installBlock", true) == true && settings.getBoolean("isLoopBlock", true) == true)
                    MNTTYPE = "LOOP";
                else if (settings.getBoolean("installBlock", true) == true) MNTTYPE = "BLOCK";
                else MNTTYPE = "CHROOT";
                // extVersion falls back to "0" here, so an unset value shows as 0 in the record.
                ExtVersion = settings.getString("extVersion", "0");
                SERVER = GetServer(false);
                OSName = settings.getString("distribution", "");
                OSVersion = settings.getString("distributionVersion", "");
                LinuxInstallerVersion = getVersionName();
                EBB = isembeddedBusybox();
                CONFIG_BLK_DEV_LOOP = coretask.hasKernelFeature("CONFIG_BLK_DEV_LOOP=");
                CONFIG_EXT2_FS = coretask.hasKernelFeature("CONFIG_EXT2_FS=");
                CONFIG_EXT3_FS = coretask.hasKernelFeature("CONFIG_EXT3_FS=");
                CONFIG_EXT4_FS = coretask.hasKernelFeature("CONFIG_EXT4_FS=");

                // Just send datas

                Thread sendThread = new Thread(new Runnable() {
                    public void run() {

                        try {
                            // Create a new HttpClient and Post Header
                            HttpClient httpclient = new DefaultHttpClient();
                            String postURL = "http://stats.example/?app=LinuxInstall";
                            HttpPost httppost = new HttpPost(postURL);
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
                            // Fields are sent form-encoded in UTF-8; the response body is read
                            // only when debug is above 1.
                            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
                            httppost.getParams().setParameter("http.useragent", "Acme LinuxInstaller");
                            httppost.setEntity(ent);
                            HttpResponse responsePOST = httpclient.execute(httppost);
                            HttpEntity resEntity = responsePOST.getEntity();
                            if (resEntity != null) if (CoreTask.debug > 1)
                                Log.d(MSG_TAG, "HTTP" + EntityUtils.toString(resEntity));
                        } catch (Exception e) {
                            Log.e(MSG_TAG, "Error in SendStats: " + e);
                        }
                    }
                });
                sendThread.start();
            }
    }
    /*
    *   Function who return the status of the embeddedBusybox setting
    *
    *   return String 1 or 0 Flag of the embeddedBusybox setting
    */
    String isembeddedBusybox() {
        // Flag for the stats record: "1" when embeddedBusybox is on, which is the default.
        if(settings.getBoolean("embeddedBusybox", true))
            return "1";
        else
            return "0";
    }
    String getKernelVersion(){
        // First line of /proc/version, or "Unavailable" when it cannot be read.
        String procVersionStr="";
        try {
            BufferedReader procVersionFileReader = new BufferedReader(new FileReader("/proc/version"),256);
            try {
                procVersionStr = procVersionFileReader.readLine();
            } finally {
                procVersionFileReader.close();
            }
        } catch (IOException e) {
            // The kernel version file could not be read
            Log.e(MSG_TAG, "IO Exception when getting kernel version for Device Info screen", e);
            procVersionStr = "Unavailable";
        }
        return procVersionStr;
    }
    String getCpuInfo(){
        // Whole /proc/cpuinfo with "\n" before each line, so the text starts with a newline;
        // "Unavailable" on a read error.
        String cpuInfo="";
        try {
            BufferedReader cpuInfoFileReader = new BufferedReader(new FileReader("/proc/cpuinfo"),256);
            try {
                String line;
                line = cpuInfoFileReader.readLine();
                while (line != null) {
                    cpuInfo += "\n" + line;
                    line = cpuInfoFileReader.readLine();
                }
            } finally {
                cpuInfoFileReader.close();
            }
        } catch (IOException e) {
            // The cpuinfo file could not be read
            Log.e(MSG_TAG, "IO Exception when getting kernel version for Device Info screen", e);
            cpuInfo = "Unavailable";
        }
        return cpuInfo;
    }


    /**
     * Function who return the mirror URL, http://host/xxxxx with xxxxx is the distro path on the mirror
     * <p>
     * When resolv is true, the host is replaced by its IP address.
     *
     * @return                String
     */
    String GetServer(boolean resolv) {
        String server = "http://";
        String IPType = settings.getString("IPType", "0");
        if (settings.getString("server", "").equals("")) { // if not present user server, load automatic server.
            if (settings.getString("distribution","").equals("ubuntu") && settings.getString("distributionVersion", "").equals("gutsy") || settings.getString("distributionVersion", "").equals("intrepid") || settings.getString("distributionVersion", "").equals("jaunty")) {
                if (resolv) {
                    String ip = GetIPAddress("old-releases.ubuntu.com", IPType);
                    if (ip.indexOf(":") != -1) ip = "[" + ip + "]";
                    server += ip + "/ubuntu";
                } else
                    server += "old-releases.ubuntu.com/ubuntu";
            }
            else if ( settings.getString("distribution","").equals("ubuntu") ) {
                if (resolv) {
                    String ip = GetIPAddress("ports.ubuntu.com", IPType);
                    if (ip.indexOf(":") != -1) ip = "[" + ip + "]";
                    server += ip + "/ubuntu-ports";
                } else
                    server += "ports.ubuntu.com/ubuntu-ports";
            }
            else if ( settings.getString("distribution","").equals("debian") )
                if (resolv) {
                    String ip = GetIPAddress("ftp.debian.org", IPType);
                    if (ip.indexOf(":") != -1) ip = "[" + ip + "]";
                    // Debian and Raspbian paths end with the distribution name, e.g.
                    // <mirror>/debian.
                    server += ip + "/" + settings.getString("distribution", null);
                } else
                    server += "ftp.debian.org/" + settings.getString("distribution", null);
            else if ( settings.getString("distribution","").equals("raspbian") )
                if (resolv) {
                    String ip = GetIPAddress("mirrordirector.raspbian.org", IPType);
                    if (ip.indexOf(":") != -1) ip = "[" + ip + "]";
                    server += ip + "/" + settings.getString("distribution", null);
                } else
                    server += "mirrordirector.raspbian.org/" + settings.getString("distribution", null);
        } else { // if present user server, load user server.
            if (resolv)
                server += GetIPAddress(settings.getString("server", ""), IPType) + "/" + settings.getString("distribution", null);
            else
                server += settings.getString("server", "") + "/" + settings.getString("distribution", null);
        }
        return server;
    }

    /**
     * IPType "0" returns getByName's address for host; "1" the first IPv4 and "2" the first IPv6
     * of getAllByName; any other value, no match or an unknown host gives "". The "0" case returns
     * on the first pass of the loop.
     */
    private String GetIPAddress(String host, String IPType) {
        int i;
        try {
            InetAddress[] iadr = InetAddress.getAllByName(host);
            for(i = 0; i < (iadr.length); i++) {
                Log.d(MSG_TAG,"iadr["+i+"]:"+iadr[i].toString());
                if (IPType.equals("0")) {
                    Log.d(MSG_TAG,"InetAddress.getByName(host).getHostAddress():"+InetAddress.getByName(host).getHostAddress());
                    return InetAddress.getByName(host).getHostAddress();
                } else if (IPType.equals("1")) {
                    if (iadr[i] instanceof Inet4Address) {
                        Log.d(MSG_TAG, "Return iadr[" + i + "]:" + iadr[i].toString());
                        return iadr[i].getHostAddress();
                    }
                } else if (IPType.equals("2")) {
                    if (iadr[i] instanceof Inet6Address) {
                        Log.d(MSG_TAG, "Return iadr[" + i + "]:" + iadr[i].toString());
                        return iadr[i].getHostAddress();
                    }
                }
            }
        } catch (UnknownHostException e) {
            Log.e(MSG_TAG,"UnknownHostException:"+e);
            return "";
        }
        return "";
    }

    /**
     * Function who return if the Linux distro are mounted or not
     * <p>
     * Steps:
     *  - For the block and loop methods, check if the distro path is mounted
     *  - For the chroot method, always return true
     *
     * @return                true or false
     */
    public boolean Mounted() {
        Log.d(MSG_TAG,"Mounted() ?");

        // installBlock defaults to true here, so with no stored value the mounts are checked.
        if (settings.getBoolean("installBlock", true)) {
            if (getDistroPath() != "") {
                if (isMounted(getDistroPath())) {
                    Log.d(MSG_TAG,"Mounted(): yes");
                    return true;

                } else {
                    Log.d(MSG_TAG,"Mounted(): no");
                    return false;
                }
            } else {
                Log.w(MSG_TAG, "getDistroPath is empty !");
                return false;
            }
        } else {// CHROOT !
            Log.d(MSG_TAG,"Yes because CHROOT Method");
            return true;
        }
    }

    /**
     * Function who Mount Linux distro in the memory and mount dynamics directories
     * <p>
     * Steps:
     *  - Read settings for know witch method are you use
     *  - Mount Loop or Part
     *  - Mount /proc /dev /sys
     *
     * @return                true or false
     */
    public boolean Mount() {
        Boolean ret = false;
        LineFeedInLogs();
        // A distribution setting is required, since without it getDistroPath has no directory.
        // Everything is unmounted first so the method starts from a clean state; devOn and the
        // Android binds run only after the main mount succeeded.
        if (settings.getString("distribution", null) != null) {
            if (settings.getBoolean("installBlock", true) == true && settings.getBoolean("isLoopBlock", true)) {
                Umount();
                ret = MountLoop();
            } else if (settings.getBoolean("installBlock", true) == true) {
                Umount();
                ret = MountBLOCK();
            } else {
                Log.e(MSG_TAG, "Mount() called and no block/Loop Method detected !");
                return false;
            }
            if (ret == true) {
                devOn();
                MountBindAndroid();
            }
            return ret;
        } else {
            return false;
        }
    }
    /**
     * Function who mount SDCard folders in the Linux distro.
     * <p>
     *  getDirsToBind return the value of the dirsToBind setting.
     */
    private void MountBindAndroid() {
        // Each directory is bound onto the same path under the tree after mkdir -p, e.g. /sdcard
        // onto <distro>/sdcard. The first target already listed in the mounts ends the whole
        // method, so directories after it are not bound in that call.
        Boolean Exist;
        if (settings.getBoolean("BindingAndroid", false)) {
            Log.i(MSG_TAG, "Android bind is active.");
            String Binds = getDirsToBind();
            Log.i(MSG_TAG, "getDirsToBind=" + Binds);
            StringTokenizer st = new StringTokenizer(Binds);
            while (st.hasMoreTokens()) {
                String tmp = st.nextToken(); // tmp="/sdcard" | tmp="/data"
                if (tmp.startsWith("/dev")) {
                    continue; // Not binding /dev
                }
                if (tmp.startsWith("/proc")) {
                    continue; // Not binding /proc in any case. We have already mount this...
                }
                if (tmp.equals("/sys") || tmp.startsWith("/sys/")) {
                    continue; // Not binding /sys in any case. We have already mount this.
                }
                if (isMounted(getDistroPath() + tmp))// Test if already mount
                    return;
                File dir = new File(getDistroPath() + tmp); // Test if dest ditectory exist
                Exist = dir.exists();
                if (!Exist)
                    coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "mkdir -p " + getDistroPath() + tmp); // mkdir if not exist
                if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "mount -o bind " + tmp + " " + getDistroPath() + tmp + " 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err"))
                    Log.d(MSG_TAG, "Mount:" + tmp + "=ok");
                else
                    Log.e(MSG_TAG, "Mount:" + tmp + "=KO");
            }
        } else {
            Log.i(MSG_TAG, "Android bind is inactive.");
        }
    }
    /**
     * Function who UNMOUNT SDCard folders in the Linux distro.
     * <p>
     *  Every mount point found under the distro path is unmounted.
     *
     * @return                true if umounted, false if not
     */
    private boolean UnMountBindAndroid() {
        boolean ok = false;
        if (settings.getBoolean("BindingAndroid", false)) {
                Log.i(MSG_TAG, "Android umount binds is active."); // Get all mount points
                try {
                    FileInputStream fis = new FileInputStream(coretask.MountsFileList());
                    String mnt = getDistroPath();
                    String[] tokens;
                    BufferedReader in = new BufferedReader(new InputStreamReader(fis));
                    String line;
                    // Mount points under the distro path are collected in mounts-file order, where
                    // a nested mount follows its parent, and unmounted from the end back, so
                    // children go before parents.
                    ArrayList<String> Path = new ArrayList<String>();
                    while ((line = in.readLine()) != null) {
                        if (line.contains(mnt)) {
                            tokens = line.split(" ");
                            for (int i = 0; i != tokens.length; i++) {
                                if (tokens[i].startsWith(mnt)) {
                                    Path.add(tokens[i]);
                                }
                            }
                        }
                    }
                    // INVERT ! That's important !
                    for (int i = Path.size() - 1; i > 0; i--) {
                        if (Path.get(i).equals(getDistroPath()) || Path.get(i).startsWith(getDistroPath() + "/")) {
                                if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "umount " + Path.get(i) + " 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err"))
                                    Log.d(MSG_TAG, "Umount:" + Path.get(i) + "=ok");
                                else
                                    Log.e(MSG_TAG, "Umount:" + Path.get(i) + "=KO");
                        } else {
                            Log.i(MSG_TAG, "Umount:" + Path.get(i) + " is not for me.");
                        }
                    }
                    in.close();
                } catch (IOException e) {
                    Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:" + e);
                }
                // If the tree still counts as mounted, a shell loop over /proc/mounts reversed
                // with tac unmounts every line naming the distro path; the result is true only
                // when Mounted then returns false.
                if (Mounted()) {
                    Log.w(MSG_TAG, "Android umount binds cannot be all unmounted, try other method");
                    coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "for i in `cat /proc/mounts | tac | grep \" " + getDistroPath() + "\" | cut -d \" \" -f 2`;do umount $i;done");
                }
                if (Mounted()) {
                    Log.e(MSG_TAG, "Android umount binds is finish with false.");
                    ok = false;
                } else {
                    Log.i(MSG_TAG, "Android umount binds is finish with true.");
                    ok = true;
                }
        } else {
            Log.i(MSG_TAG, "Android umount binds is inactive. IGNORING !");
            ok = true;
        }
        return ok;
    }

    /**
     * Function who UNmount the Linux distro
     * <p>
     * Steps:
     *  - Kill the processes using the distro
     *  - Unmount the Android binds
     *  - Read settings for know witch method are you use
     *  - Unmount Loop or Part
     *
     * @return                true or false
     */
    public boolean Umount() {
        // Needs the distribution setting and returns false without it. Processes are killed and
        // binds released before the method-specific unmount; the loop method also requires that
        // the tree no longer counts as mounted, and the plain-directory method reports true.
        boolean ok = false;
        Log.i(MSG_TAG,"Umount()");

        LineFeedInLogs();
        if (settings.getString("distribution", null) != null) {
            KillDist();
            UnMountBindAndroid();
            if (settings.getBoolean("installBlock", true) == true && settings.getBoolean("isLoopBlock", true)) {
                Log.d(MSG_TAG,"Umount() - LOOP Method");

                if (UnmountLoop() && !Mounted()) {
                    ok = true;
                }else{
                    ok = false;
                }
            } else if (settings.getBoolean("installBlock", true)) {
                Log.d(MSG_TAG,"Umount() - SD Part Method");

                ok = UnmountBLOCK();
            } else { // CHROOT method
                Log.e(MSG_TAG,"Umount() - Chroot method");
                ok = true;
            }
        }
        return ok;
    }
    public void KillDist() {
        // Without a mount point every path would match: nothing is killed.
        if (getDistroPath().equals(""))
            return;
        // Sends SIGQUIT (3) and then SIGKILL (9) to every process whose /proc/<pid>/maps names a
        // file under the distro path, with fuser -k on the path after each. The pipeline turns
        // "/proc/1234/maps:..." into "/proc/1234/maps", removes duplicates, and cut -d/ -f3 keeps
        // 1234.
        coretask.runRootCommand(CoreTask.DATA_FILE_PATH+ "/tmp/file", "for i in `"+CoreTask.busybox+"grep \""+ getDistroPath() + "/\" /proc/*/maps | "+CoreTask.busybox+"cut -d\":\" -f 1 | "+CoreTask.busybox+"sort | "+CoreTask.busybox+"uniq | "+CoreTask.busybox+"cut -d \"/\" -f 3`; do kill -3 $i; echo; done");
        coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"fuser -k -3 "+ getDistroPath());
        coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", "for i in `"+CoreTask.busybox+"grep \""+ getDistroPath() + "/\" /proc/*/maps | "+CoreTask.busybox+"cut -d\":\" -f 1 | "+CoreTask.busybox+"sort | "+CoreTask.busybox+"uniq | "+CoreTask.busybox+"cut -d \"/\" -f 3`; do kill -9 $i; echo; done");
        coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", CoreTask.busybox+"fuser -k -9 "+ getDistroPath());
    }

    /**
     * Function who calcul and return the path where the Linux distribution are mounted
     * <p>
     * Steps:
     *  - Get DistroPath from memory, if not null, return the current mount point
     *  - Create Linux dir if not exist
     *
     * @return                The path to the distro dir : "" when error
     */
    public String getDistroPath() {
        // MountPOINT loses one trailing slash, e.g. /data/local/mnt/Linux/ becomes
        // /data/local/mnt/Linux. With a cached value the current setting is returned and cached,
        // so a changed MountPOINT takes effect at once. The first call needs the distribution
        // setting and creates the directory as root when ls fails; "" is returned if either step
        // fails.
        String MountPoint = settings.getString("MountPOINT", "/data/local/mnt/Linux/");
        if (MountPoint.endsWith("/"))
            MountPoint = MountPoint.substring(0, MountPoint.length()-1);
        if (DistroPath != null) {
            if (MountPoint == DistroPath) {
                return DistroPath;
            } else {
                DistroPath = MountPoint;
                return DistroPath;
            }
        } else {
            if (settings.getString("distribution", null) != null) {
                // test if the directory exist
                if (CoreTask.debug > 3) Log.d(MSG_TAG,"Test if the directory exist.");

                if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file",CoreTask.busybox + "ls " + MountPoint)) {
                    if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + "mkdir -p " + MountPoint)) {
                        Log.e(MSG_TAG, "ERROR : getDistroPath() : return NULL : Can't create dir");
                        return "";
                    }else{
                        DistroPath = MountPoint;
                        return DistroPath;
                    }
                } else {
                    DistroPath = MountPoint;
                    return DistroPath;
                }
            } else {
                Log.e(MSG_TAG, "ERROR : getDistroPath() : return NULL ! because distribution is null");
                return "";
            }
        }
    }

    /**
     * Function who mount dev, dev/pts, proc and sys inside the distribution if not already mounted
     * Steps:
     *  - Check if present
     *  - Mount
     *
     * @return                TRUE or FALSE
     */
    public boolean devOn() {
        // Counts four mounts, each either already present or mounted now: /dev, /proc and /sys
        // bound from the host, and devpts mounted from inside the chroot. True only when all four
        // count; 3 of 4 returns false and logs "(3/4)".
        String rootcmd;
        String Path = getDistroPath();
        int count=0;
        if (isMounted(getDistroPath() + "/dev")) {
            count++;
        } else {
            if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "mount -o bind /dev " + Path + "/dev")) count++;
        }
        // devpts comes after the /dev bind because /dev/pts is created inside the bound /dev.
        if (isMounted(getDistroPath() + "/dev/pts")) {
            count++;
        } else {
            rootcmd = "/bin/sh -c \"mkdir /dev/pts || true; mount -t devpts devpts /dev/pts\"";
            if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " " + rootcmd)) count++;
        }
        if (isMounted(getDistroPath()+"/proc")){
            count++;
        }else{
            if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", "mount -o bind /proc "+ Path + "/proc")) count++;
        }
        if (isMounted(getDistroPath()+"/sys")){
            count++;
        }else{
            if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH+"/tmp/file", "mount -o bind /sys "+ Path + "/sys")) count++;
        }
        if (count==4) {
            Log.e(MSG_TAG, "Mount DEV ok.");
            return true;
        } else {
            Log.e(MSG_TAG, "Mount DEV KO (" + count + "/4).");
            return false;
        }
    }
	
	/**
	 * Test option [on] on device.
	 */
	boolean checkOption (String Option, String mountpoint)
	{
		// Reads the fourth field, the options, of the line for mountpoint and compares each
		// comma-separated option exactly: "rw,nosuid,nodev" matches "nodev" but not "dev".
		// contains(Option) only filters lines. Any read error gives false.
		try
		{
			FileInputStream fis2 = new FileInputStream(coretask.MountsFileList());
   			BufferedReader in = new BufferedReader(new InputStreamReader(fis2));
   			String line;
   			while ((line = in.readLine()) != null)
   			{
   				if ( line.contains(" " + mountpoint + " ") && line.contains(Option) )
				{
					Log.d(MSG_TAG, line);
   					StringTokenizer st=new StringTokenizer(line, " ");
   					st.nextToken();//skip block device
   					st.nextToken();//skip mount point
   					st.nextToken();//skip filesystem
   					String options = st.nextToken();
					Log.d(MSG_TAG, options);
					st=new StringTokenizer(options, ",");
					while (st.hasMoreTokens())
					{
						String argu = st.nextToken();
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
		// True when any /proc/filesystems line contains fs as a substring, so "ext4" also matches
		// a line naming ext4dev; false when none does or the file cannot be read.
		try
		{
			FileInputStream fis2 = new FileInputStream("/proc/filesystems");
   			BufferedReader in = new BufferedReader(new InputStreamReader(fis2));
   			String line;
   			while ((line = in.readLine()) != null)
   			{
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
		// True when a /proc/devices line contains "loop", the entry the loop block driver
		// registers.
		try
		{
			FileInputStream fis2 = new FileInputStream("/proc/devices");
   			BufferedReader in = new BufferedReader(new InputStreamReader(fis2));
   			String line;
   			while ((line = in.readLine()) != null)
   			{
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
		// True when Path cannot run programs. With tryExecDev set, a positive test leads to a
		// remount with exec and a second test; a failed remount keeps the answer true.
		boolean result = false;
		Log.i(MSG_TAG, "Entering into noexec");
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
		// The mount options are checked first; if noexec is not listed, a tiny script (shebang for
		// CoreTask.shell, then the no-op ':') is written to Path/test-exec, made executable and
		// run as root, and a failed run means noexec. A leftover test-exec is removed before and
		// the new one after; a failed write also shows a toast in the installer.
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
			
			String printfCmd = "";
			// With no busybox prefix the shell's own printf is used; the \n in the Java string
			// puts real line breaks into the format.
			if (CoreTask.busybox.equals("") == true)
				printfCmd = "printf '#!"+CoreTask.shell+"\n:\n' > "+shellQuote(Path+"/test-exec");
			else
				printfCmd = CoreTask.busybox+"printf '#!"+CoreTask.shell+"\n:\n' > "+shellQuote(Path+"/test-exec");
			if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", printfCmd) == true)
			{
				if ( coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"chmod 777 "+shellQuote(Path+"/test-exec")) )
				{
					/* Works even with path with space like: ->  shellQuote(Path+"/test-exec") */
					Log.d(MSG_TAG, shellQuote(Path+"/test-exec"));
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
		// Same shape as noexec, remounting with dev when tryExecDev is set.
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
		// After the option check, a character node with major 1 and minor 3, the null device, is
		// made at Path/test-dev-null and written to; a failed mknod or write means device nodes do
		// not work there. The node is removed before and after the test.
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
			if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox+"mknod "+shellQuote(Path+"/test-dev-null")+" c 1 3 || return 1"))
			{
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
		// Remounts the filesystem holding Path with Option, e.g. "exec" gives mount -o
		// remount,exec -t <fs> <device> <mount point>, using getPathMountPoint, findPathDevice and
		// findSystemFilesystem. If that fails the same command is piped to su with another temp
		// file path; false only when both fail.
		boolean success = true;
		Log.d(MSG_TAG, "remountPartWithOption Option: "+Option);
		String mountpoint = getPathMountPoint(Path);
		Log.d(MSG_TAG, "remountPartWithOption mountpoint: "+mountpoint);
		String Block = findPathDevice(mountpoint);
		Log.d(MSG_TAG, "remountPartWithOption blockdevice: "+Block);
		String FS = findSystemFilesystem(mountpoint);
		Log.d(MSG_TAG, "remountPartWithOption Filesystem: "+FS);
		Log.i(MSG_TAG, "remountPartWithOption: Remounting "+Block+" with "+Option+" option into "+mountpoint);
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
			// Finds the mount point that holds path. The first pass reads the second field of each
			// mounts line and returns at once when it equals path. Otherwise the later part walks
			// the path's prefixes, keeping candidate mount points that are prefixes of them, and
			// recurses on a shorter path.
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
				// indexes still to be visited. Index 0 is not compared, and an empty list is not read.
				for (i = Path.size()-1; i > 0; i--)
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
			// When more than one candidate matched, the last component is dropped and the method
			// recurses, e.g. /data/local/mnt/Linux becomes /data/local/mnt; recursion stops as
			// soon as the first pass finds the shorter path among the mount points.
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
				pathTst = pathTst.substring(0, pathTst.length() - 1);
				if (CoreTask.debug > 2)
					Log.d(MSG_TAG, "FINAL TST > 1 - remove children / to path and go recursive whit "+pathTst+" !");
				pathTst = getPathMountPoint(pathTst);
			}
			else
				Log.d(MSG_TAG, "final pathTst:"+Path.get(index));
			return pathTst;
	}
	
	/**
	 * List the commands that testCmd reports as missing.
	 */
	public String testAllCMD()
	{
		// Each command testCmd cannot find adds a "- name\n" line; id and su are looked up bare in
		// PATH and the rest with the busybox prefix, so with the embedded busybox those applets
		// pass once its file exists. Without the embedded busybox and with no wget in PATH, the
		// result contains "- wget\n".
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
		// A name starting with '/' is checked by its first word as a file, e.g.
		// "<data>/bin/busybox grep" checks the busybox file. Otherwise each PATH directory is
		// tried with the name appended; an unset PATH throws inside the try and gives false.
		boolean result = true;
		try
		{
			String pathVar = System.getenv().get("PATH");
			String[] tokens = pathVar.split(":");
			// An applet of the embedded busybox ("<path>/busybox cat") is there with the busybox file.
			if (cmd.startsWith("/"))
				return new File(cmd.split(" ")[0]).isFile();
			for (int i = 0; i != tokens.length; i++)
			{
				if (new File(tokens[i]+"/"+cmd).exists() && new File(tokens[i]+"/"+cmd).isFile())
					return true;
			}
			result = false;
			Log.i(MSG_TAG, "testCmd: "+cmd+" KO");
		}
		catch (Exception e)
		{
			Log.e(MSG_TAG, "testCmd: "+cmd+" KO: "+e);
			result = false;
		}
		return result;
	}

	public static boolean hasStorage(boolean requireWriteAccess) {
        // Mounted storage passes, unless write access is required and the DCIM probe fails;
        // read-only storage passes only when write access is not required; every other state
        // fails.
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
	
	/**
	 * Creates DCIM if needed, then creates and deletes a .probe file there; any failure means not
	 * writable. A stale probe is deleted first so that createNewFile can succeed.
	 */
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
		// The trailing space lets callers append an applet name directly.
		return settings.getBoolean("embeddedBusybox", true) ? CoreTask.DATA_FILE_PATH + "/bin/busybox " : "";
	}
	
	public boolean DefaultServiceState(CharSequence s) { 
		// Services started and stored as enabled the first time StartSelectedServices sees them:
		// only rc.local and hostname.sh.
		return (s.equals("rc.local") || s.equals("hostname.sh"));
	}
	
	/**
	 * Hooks the launcher into Android boot: it scans the init.* files in the root directory for
	 * service lines naming a .sh script, and the first such script that does not exist yet and can
	 * be created as root gets a small script that checks StartOnBoot in the app's preference file
	 * and, when true, runs the launcher. It returns after the first script written.
	 */
	void installBootLinuxScript() {
		// Find files in "/" starting with "init.", then cat them, find all files named *.sh and check their access
	    ArrayList<String> NotInitFiles = new ArrayList<String>();

	    File root = new File("/");
	    CharSequence rootlist[] = root.list();
		
	    for (int i = (rootlist.length-1); i !=0; --i) { 
	    	if(rootlist[i].toString().startsWith("init.")) {
		    	Log.d(MSG_TAG, "File init:" + rootlist[i].toString());
		    	try { 
		    		// The last field of each line containing service and .sh is taken as the
		    		// script path.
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
			    	Log.d(MSG_TAG, "Testing " + file); 

					try {
						new File(file).createNewFile();
			    	} catch (IOException e) { 
				    	Log.i(MSG_TAG, "Catching: " + e);
				    	
				    	// The exception text is split on ':' and a token equal to " Read-only file
				    	// system", leading space included, triggers a read-write remount of the
				    	// file's mount point when tryRWSytem is set.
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
			    	
			    	// The root touch decides whether this file can take the boot script; the
			    	// content is written to tmp/boot first and copied in as root.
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
	
	/**
	 * Lazily created dim-screen wake lock, kept so that a release call acts on the lock an earlier
	 * acquire took.
	 */
	private PowerManager.WakeLock wl = null;

	public void WakeLockBTN(boolean action) { // Keep Android awake
		// true acquires and false releases, only while the Lockable setting is on (default true);
		// acquire is skipped when already held and release when not held.
		if (settings.getBoolean("Lockable", true)) {
	    	Log.d(MSG_TAG, "WakeLock is enabled.");
	    	PowerManager mgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
	    	// one lock, so that a call with false releases the one that a call with true took
	    	if (wl == null)
	    		wl = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"LinuxInstallerApplication");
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
    	// Mounts when needed and starts the enabled services. After a fresh mount services start
    	// only for paid builds, while an already mounted tree starts them in any build. Only a
    	// failed Mount returns false.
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
    	// Same as Umount.
    	Log.d(MSG_TAG, "Enter stopLinux.");
		return Umount();
    }

	public void LineFeedInLogs() {
		// Appends an empty line to both console logs, separating the output of one operation from
		// the next.
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out");
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo >> " + CoreTask.DATA_FILE_PATH + "/log/Console.err");
	}

    public boolean installssh() {
		// Waits one second, installs ssh inside the chroot and stops the server right away, so it
		// runs only when started through doSSH or the services list.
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
		// Installs the build dependencies of netatalk, then builds it from source in /tmp with SSL
		// enabled, installs the package and puts it on hold so later upgrades keep this build.
		// True only when both steps succeed.
		LineFeedInLogs();
    	boolean result = false;
		
    	try { Thread.sleep(1000); }
	    catch (InterruptedException e) {
	    	Log.e(MSG_TAG, "Cannot sleep !");
	    	e.printStackTrace();
	    }
    	
    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /bin/sh -c \"" + aptgetinstallcmdcommon + " build-dep netatalk\" >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err")) {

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
    	
        if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /bin/sh -c \"" + aptgetinstallcmdcommon + " install samba\" >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err")) {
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

		// dpkg --configure -a finishes any package setup left pending; its result is ignored.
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
        // dist-upgrade -y runs without prompts and may add or remove packages to satisfy
        // dependencies.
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
    	// Wraps s in single quotes for the inner sh -c, then escapes \, ", $ and ` for the outer
    	// double-quoted string. For a"b the form 'a"b' becomes 'a\"b'; the outer shell turns \"
    	// back into ", and the inner shell gets 'a"b' as one literal word. Backslashes are escaped
    	// first so the ones added later are not doubled.
    	String single = "'" + s.replace("'", "'\\''") + "'";
    	return single.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    public boolean changeRootPassword(String pwd) {
		LineFeedInLogs();
    	boolean result;
    	String quotedPwd = quoteForInnerShell(pwd);
    	// passwd reads the new password twice, entry and confirmation, so it is echoed twice.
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

    	// The window manager package comes from WindowManager, with DefaultWM as fallback; here
    	// output replaces Console.out and Console.err instead of appending.
    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " /bin/sh -c \"" + rootcmd + "\"> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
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
    	// WebServer names the package; with no setting the command is just "install " with no
    	// package.
    	String rootcmd = aptgetinstallcmdcommon + " install " + settings.getString("WebServer", "");

    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " /bin/sh -c \"" + rootcmd + "\"> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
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

    	if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot+ getDistroPath() + " /bin/sh -c \"" + rootcmd + "\" >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err")) {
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

    	// vncpasswd -f reads the password on stdin and writes its stored form to stdout, which
    	// becomes /root/.vnc/passwd with mode 600.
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
				// Fallback for a VNC server still listening after devOn: the last netstat column,
				// e.g. "1234/Xtightvnc", is cut at "/" to the pid 1234 and killed. The backticks
				// and $NF are escaped so the inner sh runs the pipeline, not the outer shell.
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
			// An unset WebServer yields a fixed placeholder script name.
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
		// Toggles the web server: nothing listening on port 80 means start, after devOn succeeds;
		// otherwise stop. Returns the init script's result, or false when devOn fails.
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
		// Same toggle for mysql on port 3306.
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
	
	public boolean doSSH() {
		// Same toggle for ssh on port 22.
		int toggle;
		boolean isSSHRunning=false;
		boolean result;

		// if ssh is running
		if (
				// test if ssh server is running
				coretask.runRootCommand(
						CoreTask.DATA_FILE_PATH + "/tmp/file",
						"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:22")
		) {
			isSSHRunning=true;
		// if ssh is not running
		} else {
			// test execution of commands as root
			if (devOn()==false) {
				return false;
			}
		}
		if (isSSHRunning == true) {
			// stop ssh server
			toggle = 0;
} else {
			// start ssh server
			toggle = 1;
		}
		
		if (toggle == 0) {
			Log.d(MSG_TAG, "Service: "+chroot+getDistroPath()+" /etc/init.d/ssh stop");
			result = coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " /etc/init.d/ssh stop"
							);
} else {
			Log.d(MSG_TAG, "Service: "+chroot+getDistroPath()+" /etc/init.d/ssh start");
			result = coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " /etc/init.d/ssh start");
		}
		
		return result;
	}
	
	public boolean doVNC() {
		// Stop: kills display :0 and stops dbus; if the kill failed, the process on port 5900 is
		// killed by pid. Start: starts dbus, removes a stale X lock and socket for display 0 when
		// 5900 is free, and starts vncserver on :0 with VNCGeometryX by VNCGeometryY, 640x480 by
		// default.
		Log.d(MSG_TAG, "doVNC() ...");

		int toggle;
		boolean result=false;

		// if X11 is running
		if (
				// test if X11 is running
				coretask.runRootCommand(
						CoreTask.DATA_FILE_PATH + "/tmp/file",
						"netstat -apn | " + CoreTask.busybox + "grep tcp | " + CoreTask.busybox + "grep LISTEN | " + CoreTask.busybox + "grep 0.0.0.0:5900")
		) {
			// stop X11
			toggle = 0;
		// is X11 not running
		} else {
			// test execution of commands as root
			if (devOn() == false) {
				return false;
			}
			// start X11
			toggle = 1;
		}
		
		if (toggle == 0) {
			// Kill the VNC server on display :0
			result = coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " " + "vncserver -kill :0");
			// Stop the D-Bus daemon service
			coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " " + "/etc/init.d/dbus stop");
			if ( result != true ) {
				devOn();
				// kill the process listening on port 5900
				String myCmd="/bin/sh -c \"kill \\`netstat -apn | "+CoreTask.busybox+"grep 5900 | "+CoreTask.busybox+"awk '{print \\$NF}' | "+CoreTask.busybox+"cut -d/ -f1\\`\"";
				result = coretask.runRootCommand(
						CoreTask.DATA_FILE_PATH + "/tmp/file",
						chroot+getDistroPath() + " " + myCmd
						);
			} else {
				result = true;
			}
		} else {
			// Start the D-Bus daemon service
			coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " " + "/etc/init.d/dbus start");
			String geometryX = settings.getString("VNCGeometryX", "640");
			String geometryY = settings.getString("VNCGeometryY", "480");
			if (
					// test if X11 if running
					!coretask.runRootCommand(
							CoreTask.DATA_FILE_PATH + "/tmp/file",
									"netstat -apn | grep tcp | grep LISTEN | grep 0.0.0.0:5900")
							) {
				// delete the X lock file and socket
				coretask.runRootCommand(
						CoreTask.DATA_FILE_PATH + "/tmp/file",
						CoreTask.busybox+"rm \""+getDistroPath()+"/tmp/.X0-lock\" ; "+CoreTask.busybox+"rm \""+getDistroPath()+"/tmp/.X11-unix/X0\"");
			}
			// Start the VNC Server with the configured geometry
			result = coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					chroot+getDistroPath() + " " + "vncserver -geometry "
					+geometryX
					+"x"
					+geometryY
					+" :0");
		}

		return result;
	}

	/* -----------------------------------------------------------
	 * startSelectedServices
	 * -----------------------------------------------------------
	 * Start the programs of the etc/init.d folder.
	 * New services are stored, and started when they are enabled
	 * by default. Stored services marked as enabled are started,
	 * except udev.
	 * -----------------------------------------------------------
	 */
	public void StartSelectedServices() {
		// Each name in <distro>/etc/init.d is looked up in the services database; unknown names
		// are stored, and started at once only if DefaultServiceState says so. Known names marked
		// enabled are started, except udev. A missing init.d directory makes list() return null,
		// and nothing runs.
		ServicesBDD servicesBdd = new ServicesBDD(this);
        servicesBdd.open();
        File myDir = new File (getDistroPath()+"/etc/init.d/");
        CharSequence[] Services=myDir.list();
        ServicesSQL service;
        if (Services != null) {
			int i=0;
//			Loop over the services of init.d
			while (i!=Services.length)
			{
				service=new ServicesSQL(""+Services[i],"false");
				ServicesSQL storedService=servicesBdd.getServiceWithName(service.getName());
				if (storedService == null) {
					//new service
					if (DefaultServiceState(Services[i])) {
						service.setEnabled("true");
						coretask.runRootCommand(
								CoreTask.DATA_FILE_PATH + "/tmp/file",
								chroot+getDistroPath()+" /etc/init.d/"+Services[i]+" start");
					}
					servicesBdd.insertService(service);
				} else {
					// old service
					if (storedService.getEnabled().equals("true")) {
						if (!Services[i].equals("udev")) {
							boolean result=coretask.runRootCommand(
									CoreTask.DATA_FILE_PATH + "/tmp/file",
									chroot+getDistroPath()+" /etc/init.d/"+Services[i]+" start");
							if (result ==true) {
								Log.i(MSG_TAG, "AutoServices " + Services[i] + ": started");
							} else {
								Log.e(MSG_TAG, "AutoServices " + Services[i] + ": ERRO");
							}
						}
					}
				}
				i=i+1;
			}
		}
		servicesBdd.close();

	}


	public void onStop() {
	}
	
	/*
	 * Waits for the X11 port, then runs the given command in the chroot
	 */

	public boolean x11(int id,String x11cmd){
		// Polls once a second, up to eleven times (test 0 to 10), for a listener on TCP :6000, the
		// port of X display 0. Once found it waits one more second and runs x11cmd in the chroot
		// with group id 0; true only when that command succeeds. A timeout or a notrooted state
		// shows an error toast in the activity given by id.
		boolean isRunning=true;
		int test=0;
		int maxtest=10;
		while ((isRunning) && (test<=maxtest)) {
			Log.d(MSG_TAG, "test="+test);
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				Log.e(MSG_TAG, "Cannot sleep !");
				e.printStackTrace();
			}
			
			// test if the X11 port is listening
			if ( coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					"netstat -apn | "+CoreTask.busybox+"grep tcp | "+CoreTask.busybox+"grep LISTEN | "+CoreTask.busybox+"grep :6000")
					) {
				isRunning=false;
			}
			test++;
		}
		if (isRunning) {
			String myError="Cannot view the x11 port !";
			Log.e(MSG_TAG, myError);
			displayToastMessage("ERROR: "+myError,id);
		} else {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				Log.e(MSG_TAG, "Cannot sleep !");
				e.printStackTrace();
			}
			Log.d(MSG_TAG, "test="+test+" MAX="+maxtest);
			if ( ( CoreTask.commandtoroot.equals("notrooted") )  || ( getDistroPath()==null ) ) {
				String myError="LinuxInstaller doesn't work !";
				displayToastMessage("ERROR: "+myError,id);
			} else {
				Log.d(MSG_TAG, "chroot="+chroot);
				if (coretask.runRootCommandWithGID0(CoreTask.DATA_FILE_PATH
						+ "/tmp/file",chroot+getDistroPath()+" "+x11cmd)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean installX() {
		// Installs the X basics without recommended packages, plus the configured window manager.
		boolean result=false;
		LineFeedInLogs();

		if (
				coretask.runRootCommand(
						CoreTask.DATA_FILE_PATH + "/tmp/file",
						chroot+getDistroPath()+" /bin/sh -c \""+aptgetinstallcmdcommon+" install --no-install-recommends imagemagick x11-common xdg-utils menu "+settings.getString("WindowManager", getString(R.string.DefaultWM))+" \" >> "+CoreTask.DATA_FILE_PATH+"/log/Console.out 2>> "+CoreTask.DATA_FILE_PATH+"/log/Console.err")
			) {
			Log.d(MSG_TAG, "Install x11-common ok.");
			result=true;
		} else {
			Log.d(MSG_TAG, "Install x11-common KO.");
			result=false;
		}
		
		return result;
	}
	
	String getArch() {
		// Each R.array.Archs entry has the form name:abi. The ro.product.cpu.abi property is
		// compared with the abi parts first; without a match, os.arch is compared with shorter and
		// shorter prefixes down to three characters, e.g. "armv7l", "armv7", "armv", "arm". With
		// no match at all, armeabi is returned.
		Log.d(MSG_TAG,"Enter in getArch()");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so a caller that interrupted the thread can still see
			// it.
			Thread.currentThread().interrupt();
		}
		String TestArch = coretask.runCommandAsString("getprop ro.product.cpu.abi").trim();
		Log.d(MSG_TAG,"AutoHostArch="+TestArch);
		String[] Archs = getResources().getStringArray(R.array.Archs);
		for (int i=0 ; i != Archs.length ; i++) {
			String[] tmp = Archs[i].split(":");
			if (tmp[1].equals(TestArch)) {
				 Log.i(MSG_TAG,"I have detected an "+tmp[0]+" CPU Arch");
				 return tmp[0];
			}
		}
		Log.i(MSG_TAG,"Trying other method for detecting arch="+TestArch);
		TestArch=System.getProperty("os.arch");
		Log.i(MSG_TAG,"HostArch="+TestArch);
		for (int i=0 ; i != Archs.length ; i++) {
			String[] tmp = Archs[i].split(":");
			String TestConfArch= tmp[1];
			Log.d(MSG_TAG,"test="+TestConfArch);
			// compare with shorter and shorter prefixes of the host arch
			while (TestArch.length()>2) {
				Log.d(MSG_TAG,"test="+TestConfArch+" Arch="+TestArch);
				if (TestConfArch.equals(TestArch)) {
					 Log.i(MSG_TAG,"I have detected an "+tmp[0]+" CPU Arch");
					 return tmp[0];
				}
				TestArch=TestArch.substring(0,TestArch.length() - 1);  
			}
			TestArch=System.getProperty("os.arch");
		}
		Log.e(MSG_TAG,"I have NOT detected an CPU Arch");
		Log.w(MSG_TAG,"I return a standard arch for Android: armeabi");
		return "armeabi";
	}
	
	/**
	 * Class for updating the installerActivity screen.
	 */
	public class InstallerActivityUpdateScreen implements Runnable {
		// check every 5 secondes
		private static final int INTERVAL = 5;
		/**
		 * Own CoreTask per thread, created in run, so reading the log does not go through the
		 * application's instance.
		 */
		private CoreTask coretask = null;

		long lastTimeChecked;
		
		long previous;

		/**
		 * Every five seconds until interrupted, posts the last Console.out line to the installer
		 * header with a counter, the working text plus "(3):" and the line, in yellow with arg1 0.
		 * An interrupt during sleep sets the flag again, so the loop ends on the next check.
		 */
		public void run() {
			coretask = new CoreTask();
			previous = 0;
			lastTimeChecked = new Date().getTime();

			while (!Thread.currentThread().isInterrupted()) {
				// current time
				long currentTime = new Date().getTime();
				// new previous time
				lastTimeChecked = currentTime;

			    Message msg = Message.obtain();
			    msg.what = InstallerActivity.ID_HEADERTXT;
			    String LOGstdout=""+coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH +"/log/Console.out");
			    String obj= getString(R.string.working)+" ("+previous+"):\n"+LOGstdout;
			    msg.obj= obj;
			    previous++;
			    msg.arg1 = 0;
			    msg.arg2 = InstallerActivity.yellow;
			    InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);

				if (LOGstdout.equals("I: Base system installed successfully.")){};

				try {
					Thread.sleep(INTERVAL * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	class ServicesActivityUpdateScreen implements Runnable {
		// check every 5 secondes
		private static final int INTERVAL = 5;
		private CoreTask coretask = null;

		long lastTimeChecked;
		
		long previous;

		/**
		 * Same loop for the services screen header.
		 */
		public void run() {
			coretask = new CoreTask();
			previous = 0;
			lastTimeChecked = new Date().getTime();

			while (!Thread.currentThread().isInterrupted()) {
				// current time
				long currentTime = new Date().getTime();
				// new previous time
				lastTimeChecked = currentTime;

				// show the last line of the console output
			    Message msg = Message.obtain();
			    msg.what = ServicesActivity.ID_HEADERTXT;
			    String LOGstdout=""+coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH +"/log/Console.out");
			    String obj= getString(R.string.working)+" ("+previous+"):\n"+LOGstdout;
			    msg.obj= obj;
			    previous++;
			    msg.arg1 = 0;
			    msg.arg2 = ServicesActivity.yellow;
			    ServicesActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				// unless the thread was interrupted wait before the next update
				try {
					Thread.sleep(INTERVAL * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}

			}
		}
	}
	
	/**
	 * Says whether the install target can be reached now: the block method always passes and so
	 * does any method while external storage is mounted; otherwise a loop file, or for the other
	 * methods a distro path, under /sdcard or the storage directory fails.
	 */
	@SuppressLint("SdCardPath")
	boolean DistroDestinationIsAvailable() {
		boolean OK=true;
		// if we install on partition
		if (settings.getBoolean("installBlock",true)
				&& ( ! settings.getBoolean("isLoopBlock",true ) ) ) {
			Log.d(MSG_TAG,"DistroDestinationIsAvailable: Yes because it's a Block Method");
		} else if (!android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			Log.d(MSG_TAG,"DistroDestinationIsAvailable: SDCARD is NOT Available");
			if (settings.getBoolean("installBlock",true) && settings.getBoolean("isLoopBlock",true ) ) {
				Log.d(MSG_TAG,"DistroDestinationIsAvailable: SDCARD is NOT Available And it's a LOOP Method");
				// test if we try to install on the SDCARD
				if (settings.getString("destLOOP","").startsWith("/sdcard") || settings.getString("destLOOP","").startsWith(Environment.getExternalStorageDirectory().toString()) ) {
					OK=false;
					Log.e(MSG_TAG,"DistroDestinationIsAvailable: No, SDCARD is NOT Available And the LOOP file is in SD.");
				} else {
					Log.i(MSG_TAG,"DistroDestinationIsAvailable: Yes, SDCARD is NOT Available And the LOOP file is NOT in SD.");
				}
			} else {
				// test if we try to install on the SDCARD
				if (getDistroPath().startsWith("/sdcard") || getDistroPath().startsWith(Environment.getExternalStorageDirectory().toString()) ) {
					OK=false;
					Log.d(MSG_TAG,"DistroDestinationIsAvailable: No because the chroot method is in SD !");
				} else {
					Log.d(MSG_TAG,"DistroDestinationIsAvailable: Yes because the chroot method is NOT in SD !");
				}
			}
		} else {
			Log.w(MSG_TAG,"DistroDestinationIsAvailable: Yes because I don't know !");
		}

		return OK;
	}
	
	public boolean XisInstalled() {
		// Uses the presence of /etc/X11/Xsession in the tree as the test for an installed X.
		if (coretask.runRootCommand(
				CoreTask.DATA_FILE_PATH + "/tmp/file",
				CoreTask.busybox+"ls "+getDistroPath() + "/etc/X11/Xsession")) {
			return true;
		}
		return false;
	}
	
	public int UninstallScript() {
		// Removes the launcher and its .sh twin from wherever which finds the launcher on PATH. If
		// deletion fails and tryRWSytem is set, /system is remounted read-write for a second try
		// and read-only after success. Returns 0 on success and 2 otherwise, always with a header
		// message.
		int status=0;
		Log.d(MSG_TAG,"Enter in UninstallScript()");

		Message msg = Message.obtain();
		msg.what = InstallerActivity.ID_HEADERTXT;
		
	    if (coretask.runRootCommand(
				CoreTask.DATA_FILE_PATH + "/tmp/file",
				CoreTask.busybox+"which "+settings.getString("linuxchroot", "none")
	      	) ) {
			// The .sh copy is removed first and its result ignored; removing the launcher itself
			// decides success.
			coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					CoreTask.busybox+"rm `"+CoreTask.busybox+" which "+settings.getString("linuxchroot", "none")+"`.sh");
			if (coretask.runRootCommand(
					CoreTask.DATA_FILE_PATH + "/tmp/file",
					CoreTask.busybox+"rm `"+CoreTask.busybox+" which "+settings.getString("linuxchroot", "none")+"`")) {
				msg.obj= getString(R.string.Ok);
				msg.arg2 = InstallerActivity.green;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				Log.d(MSG_TAG,"UninstallScript(): Ok");
			} else if (settings.getBoolean("tryRWSytem",false)) {
				if ( remountPartWithOption("/system","rw") ) {
					coretask.runRootCommand(
							CoreTask.DATA_FILE_PATH + "/tmp/file",
							CoreTask.busybox+"rm `"+CoreTask.busybox+" which "+settings.getString("linuxchroot", "none")+"`.sh");
					if (coretask.runRootCommand(
							CoreTask.DATA_FILE_PATH + "/tmp/file",
							CoreTask.busybox+"rm `"+CoreTask.busybox+" which "+settings.getString("linuxchroot", "none")+"`")) {
						msg.obj= getString(R.string.Ok);
						msg.arg2 = InstallerActivity.green;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						Log.d(MSG_TAG,"UninstallScript(): Ok");
						// remount read-only /system partition
						remountPartWithOption("/system","ro");
						return status;
					}
				}
				msg.obj= getString(R.string.Error);
				msg.arg2 = InstallerActivity.red;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				Log.e(MSG_TAG,"UninstallScript(): KO");
				status=2;
			} else {
				msg.obj= getString(R.string.CannotDeleteScripts).replace("CFGtryRWSytem",getString(R.string.CFGtryRWSytem)).replace("linuxchroot",settings.getString("linuxchroot", "none"));
				msg.arg2 = InstallerActivity.red;
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
				Log.e(MSG_TAG,"UninstallScript(): KO");
				status=2;
			}
		} else {
			msg.obj= getString(R.string.CannotFindScripts).replace("linuxchroot",settings.getString("linuxchroot", "none"));
			msg.arg2 = InstallerActivity.red;
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			Log.e(MSG_TAG,"UninstallScript(): KO");
			status=2;
		}
		
		return status;
	}
}
