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

/**
 * Application subclass holding process-wide static state. It checks the device environment and
 * installs the bundled scripts and binaries into the data directory.
 */
public class ORIGINAL_LinuxInstallerApplication extends Application {

    /**
     * The string used for tagging log-messages.
     */
    public static final String MSG_TAG = "LinuxInstaller -> " + ORIGINAL_LinuxInstallerApplication.class.getSimpleName();
    /**
     * These ids select the target activity in displayToastMessage.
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
    public static boolean Paid = false;
    public static boolean LIPROinstalled = false;
    public static boolean LIinstalled = false;
    public static String ARCH = null;
    public static String deviceID = null;
    public static String losetup = "losetup";
    private static String DistroPath = null;
    public static String chroot = "";
    public static String aptgetinstallcmdcommon = "export LANG=C; export DEBIAN_FRONTEND=noninteractive; apt-get --yes --force-yes --fix-missing --allow-unauthenticated --reinstall";
    private Thread trafficCounterThread = null;
    public String DetailedError = "";
    public SharedPreferences settings = null;
    public SharedPreferences.Editor preferenceEditor = null;
    public WebserviceTask webserviceTask = null;
    public CoreTask coretask = null;
    public InputDialog InputDialog = null;
    public String loopdev = "";


    @Override
    public void onCreate() {

        Log.d(MSG_TAG, "Calling onCreate()");

        coretask = new CoreTask();
        InputDialog = new InputDialog();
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

        Log.d(MSG_TAG, "Enter in InitializeAPP()");

        // Check app licence
        if (this.getApplicationContext().getPackageName().equals("com.bravarix.LinuxInstall"))
            Paid = false;
        else if (this.getApplicationContext().getPackageName().equals("com.bravarix.LinuxInstallPRO"))
            Paid = true;
        else {
            Log.e(MSG_TAG, "Fatal error !");
            System.exit(0);
        }

        // installFiles relies on ARCH to pick the busybox entry and pkgdetails, so it is set
        // before any install can run.
        ARCH = getArch();

        // Make sure CoreTask is available
        if (coretask == null || CoreTask.methoddtorun == null) {
            int nb = 0;
            coretask = new CoreTask();
            this.coretask.setPath(this.getApplicationContext().getFilesDir().getParent());

            if (CoreTask.methoddtorun == null) {
                Log.d(MSG_TAG, "filesetOutdated ?");
                if (coretask.filesetOutdated()) {
                    Log.d(MSG_TAG, "filesetOutdated: YES");
                    // Directories are created before the log files and installFiles, because
                    // FileWriter and FileOutputStream do not create missing parent directories.
                    checkDirs();
                    // Test if file Console.error exists
                    if (!new File(CoreTask.DATA_FILE_PATH + "/log/Console.err").canRead())
                        try {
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
            // busybox must be resolved before the chroot prefix is built, since its value is
            // placed directly before "chroot".
            CoreTask.busybox = embeddedBusybox();
            coretask.hasExecCheckOK();
            String notRooted = this.coretask.hasExecCheckOK();

            // BEG CHROOT Variable ($chroot)
            chroot = "export DISPLAY=\"127.0.0.1:0.0\" ; export BravarixLINUX=" + getVersionName() + " ; export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH ; export DEBIAN_FRONTEND=noninteractive ; export USER=root ; export HOME=/root ; "
                    + "cd " + CoreTask.DATA_FILE_PATH + "/bin ; "
                    + CoreTask.busybox + "chroot ";
            // END CHROOT Variable


            String notRooted2 = this.coretask.hasRootPermission();
            String cmdHSs = testAllCMD();
            // A non-empty result from the command test counts as one problem, however many
            // commands it lists.
            if (!cmdHSs.equals(""))
                nb++;
            String KernelReturn = "";
            // Check some kernl feature
            // BEG Loop

            String LoopFeature = coretask.hasKernelFeature("CONFIG_BLK_DEV_LOOP=");
            Log.d(MSG_TAG, "LoopFeature:" + LoopFeature);
            // Loop support counts as missing only when the kernel config gives "" or "N" and
            // neither sysfs loop0 path exists.
            if ((LoopFeature.equals("") || LoopFeature.equals("N")) && (!new File("/sys/devices/virtual/block/loop0").exists() && (!new File("/sys//block/loop0").exists()))) {
                KernelReturn += "- LOOP features\n";
                nb++;
            }
            // With the value "U", ext support is checked through checkFileSystem. Any other value
            // falls back to the ext2/ext3/ext4 kernel config entries.
            if (LoopFeature.equals("U")) {
                if (!checkLoopDevice())
                    KernelReturn += "- LOOP features\n";
                if (!checkFileSystem("ext2") && !checkFileSystem("ext3") && !checkFileSystem("ext4")) {
                    KernelReturn += "- EXT2 or EXT3 or EXT4 support\n";
                    nb++;
                }
            } else {
                String Ext2Feature = coretask.hasKernelFeature("CONFIG_EXT2_FS=");
                Log.d(MSG_TAG, "Ext2Feature:" + Ext2Feature);
                String Ext3Feature = coretask.hasKernelFeature("CONFIG_EXT3_FS=");
                Log.d(MSG_TAG, "Ext3Feature:" + Ext3Feature);
                String Ext4Feature = coretask.hasKernelFeature("CONFIG_EXT4_FS=");
                Log.d(MSG_TAG, "Ext4Feature:" + Ext4Feature);
                // One of the three entries with a value other than "" or "N" is enough to pass.
                if (!(Ext2Feature.equals("") || Ext2Feature.equals("N")) || !(Ext3Feature.equals("") || Ext3Feature.equals("N")) || !(Ext4Feature.equals("") || Ext4Feature.equals("N"))) {
                    // OK
                } else {
                    KernelReturn += "- EXT2 or EXT3 or EXT4 support\n";
                    nb++;
                }
            }
            boolean noexec = false;
            // Any root check result other than "notrooted" or "notrooted-1" takes the rooted path,
            // which reports through message 16.
            if (!notRooted2.equals("notrooted") && !notRooted2.equals("notrooted-1")) {

                // Check for noexec
                if (noexec(CoreTask.DATA_FILE_PATH)) {
                    Log.e(MSG_TAG, "Error: noexec is detected into Linux Installer !");
                    noexec = true;
                    nb++;
                }

                Message mess = Message.obtain();
                mess.what = 16;
                // The receiver reads this array by position: commands, exec check, kernel report,
                // root check, noexec flag, count. Keep the order. noexec and nb are boxed here.
                mess.obj = new Object[]{cmdHSs, notRooted, KernelReturn, notRooted2, noexec, nb};
                mess.arg1 = nb;
                // Results are dropped when no InstallerActivity instance exists.
                if (InstallerActivity.currentInstance != null)
                    InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);
            } else {
                // test if libNativeTask.so is installed !
                nb++;
                if (!nativeExists()) {
                    // L'appli est pas installée correctement | ou <libNativeTask.so>
                    Message mess = Message.obtain();
                    mess.what = 19;
                    mess.obj = getString(R.string.NotRootMSGNativeDL);
                    if (InstallerActivity.currentInstance != null)
                        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);
                } else {
                    Message mess = Message.obtain();
                    mess.what = 17;
                    mess.obj = getString(R.string.NotRootMSG);
                    if (InstallerActivity.currentInstance != null)
                        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);
                }
            }
        }
        // Message 18 is sent on every call, including when the check block was skipped.
        Message mess = Message.obtain();
        mess.what = 18;
        mess.obj = true;
        if (InstallerActivity.currentInstance != null)
            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(mess);

    }

    /**
     * Checks only that the file exists, not that it loads.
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
        // When the data directory is missing, no subdirectory is attempted.
        if (!dir.exists()) {
            displayToastMessage("Application data-dir does not exist!", 1);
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

            for (String dirName : dirNames) {
                dir = new File(CoreTask.DATA_FILE_PATH + dirName);
                if (!dir.exists()) {
                    if (!dir.mkdir()) {
                        displayToastMessage("Couldn't create " + dirName + " directory!", 1);
                    }
                } else {
                    Log.d(MSG_TAG, "Directory '" + dir.getAbsolutePath() + "' already exists!");
                }
            }
        }
    }

    /**
     * Overwrites binaryName with the raw resource id. Returns "" on success, or an error text if
     * an IOException occurs.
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
     * Rewrites the file in place through a ".tmp" sibling, replacing every "LinuxInstallDir" with
     * DATA_FILE_PATH. The file must already exist. Lines are written back with println, so line
     * endings come out as the platform separator.
     */
    private void replaceInFile(String fileT) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(fileT));    // open the file
        PrintWriter out = new PrintWriter(new FileWriter(fileT + ".tmp"));    // note the tmp file

        String str;
        while ((str = in.readLine()) != null) {    // read file line by line
            // replaceAll treats its second argument as a replacement pattern, so a '$' or '\' in
            // DATA_FILE_PATH would be interpreted rather than copied literally.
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


    public void installFiles(int id) {
        String installError = "";
        boolean installFilesOK = false;
        boolean RUCH = false;

        // debootstrap
        try {
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/debootstrap", R.raw.debootstrap);

            String FULL = CoreTask.DATA_FILE_PATH + "/bin/debootstrap";
            // The placeholder substitution reads the file just copied, so it has to run after
            // copyBinary for the same path.
            replaceInFile(FULL);

            // busybox: copy busybox file
            File busybox = new File(CoreTask.DATA_FILE_PATH + "/bin/busybox");
            // A non-empty busybox already in place is only made executable. It is never copied
            // from resources. When it is absent or empty, it is extracted from the APK.
            if (busybox.exists() && busybox.length() != 0) {

                Process chRoot = Runtime.getRuntime().exec("chmod 777 " + busybox.toString());
                chRoot.waitFor();
                if (chRoot.exitValue() == 0) RUCH = true;
                else Log.e(MSG_TAG, "Cannot set buseybox R+A !");

            } else {
                Log.w(MSG_TAG, "Couldn't install file - 'busybox' with normal method, try ZIP method !");
                String APK = "";
                String APK_PATH = "";

                // Get APK file
                String APKName = getPackageName();
                // Candidate APK locations are tried in this order, and the first existing one is
                // used.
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
                    ZipFile zip = new ZipFile(APK_PATH);
                    Enumeration<?> files = zip.entries();

                    while (files.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) files.nextElement();
                        // The entry name is built from ARCH with hyphens removed, so ARCH
                        // "armeabi-v7a" looks for "res/raw/armeabiv7a_busybox" inside the APK.
                        // ARCH must already be set by InitializeAPP, or this line throws.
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

                // The flag for a usable busybox is set only when chmod exits with 0, whichever way
                // the file got there.
                if (busybox.exists() && busybox.length() != 0) {

                    Process chRoot = Runtime.getRuntime().exec("chmod 777 " + busybox.toString());
                    chRoot.waitFor();
                    if (chRoot.exitValue() == 0) RUCH = true;
                    else Log.e(MSG_TAG, "Cannot set buseybox R+A !");
                }
            }

            // devices.tar.gz
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/devices.tar.gz", R.raw.devices_tar_gz);

            // functions
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/functions", R.raw.functions);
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
            // Every Debian suite name receives the same sid script.
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/etch", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/lenny", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/squeeze", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/stable", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/testing", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/unstable", R.raw.sid);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/wheezy", R.raw.sid);

            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/gutsy", R.raw.gutsy);
            // Every Ubuntu release name receives the same gutsy script.
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/hardy", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/intrepid", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/jaunty", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/karmic", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/lucid", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/maverick", R.raw.gutsy);
            installError = copyBinary(CoreTask.DATA_FILE_PATH + "/bin/scripts/natty", R.raw.gutsy);


            // Success requires a busybox that passed chmod, plus the natty script, which is the
            // last file copied. The version file is written only in that case.
            if (RUCH && new File(CoreTask.DATA_FILE_PATH + "/bin/scripts/natty").exists()) {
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
            // ZipException is a subclass of IOException, so this clause has to stay before the
            // IOException one.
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
        // A null currentInstance for the chosen activity raises NullPointerException, which the
        // catch below turns into a log entry.
        try {
            // id selects the activity whose handler receives message 15, using the id constants of
            // this class.
            if (id == idInstallerActivity) {
                Log.d(MSG_TAG, "Toast : " + message);
                final Message msg = Message.obtain();
                msg.what = 15;
                msg.obj = message;
                if (InstallerActivity.currentInstance.viewUpdateHandler != null)
                    InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                else Log.e(MSG_TAG, "GUIActivity.currentInstance.viewUpdateHandler is NULL");
            } else if (id == idServicesActivity) {
                Log.d(MSG_TAG, "Toast : " + message);
                final Message msg = Message.obtain();
                msg.what = 15;
                msg.obj = message;
                if (ServicesActivity.currentInstance.viewUpdateHandler != null)
                    ServicesActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                else Log.e(MSG_TAG, "ServicesActivity.currentInstance.viewUpdateHandler is NULL");
            } else if (id == idstartx) {
                Log.d(MSG_TAG, "Toast : " + message);
                final Message msg = Message.obtain();
                msg.what = 15;
                msg.obj = message;
                if (startx.currentInstance.viewUpdateHandler != null)
                    startx.currentInstance.viewUpdateHandler.sendMessage(msg);
                else Log.e(MSG_TAG, "startx.currentInstance.viewUpdateHandler is NULL");
            } else if (id == idcmdActivity) {
                Log.d(MSG_TAG, "Toast : " + message);
                final Message msg = Message.obtain();
                msg.what = 15;
                msg.obj = message;
            } else if (id == idCreateIconsActivity) {
                Log.d(MSG_TAG, "Toast : " + message);
                final Message msg = Message.obtain();
                msg.what = 15;
                msg.obj = message;
                if (CreateIconsActivity.currentInstance.viewUpdateHandler != null)
                    CreateIconsActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                else Log.e(MSG_TAG, "idCreateIconsActivity.currentInstance.viewUpdateHandler is NULL");
            }
        } catch (NullPointerException e) {
            Log.e(MSG_TAG, "displayToastMessage: ID Intent is null (" + id + "): " + e);
        }

    }


}
