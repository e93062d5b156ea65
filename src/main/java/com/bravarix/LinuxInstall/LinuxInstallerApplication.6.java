package com.bravarix.LinuxInstall;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import com.bravarix.LinuxInstall.system.CoreTask;
import java.io.File;

/**
 * Application-wide state shared by the activities. settings and coretask start as null and must be
 * assigned before any mount or loop method runs. loopdev stays cached between calls.
 */
public class LinuxInstallerApplication extends Application {
    public static String losetup                 = "losetup";                            // to search on LOOP list
    public static final String MSG_TAG          = "LinuxInstaller -> " + LinuxInstallerApplication.class.getSimpleName();
    public static String chroot                  = "";
    public String loopdev                        = "";                                   // contain loop device to mount the distro
    private Thread trafficCounterThread          = null;
    public SharedPreferences settings            = null;                                 // Preferences datas
    public CoreTask coretask                     = null;

    String SearchLoop(String filename) {
        Log.d(MSG_TAG, "Enter in SearchLoop");
        // NumLoops must hold a decimal integer, or parseInt throws NumberFormatException before
        // any probing.
        int max                           = Integer.parseInt(settings.getString("NumLoops", "8"));
        int lm                            = LoopSizeZero();
        String LoopDevice = SearchLoopDev("/dev/block/loop", lm, filename);

        if (LoopDevice.equals("")) {
            // Empty loop body: each pass probes /dev/block/loop<i> and then increments i, so
            // indices 0 through max inclusive are tried, stopping at the first hit. With NumLoops
            // "8" that is up to nine probes.
            for (int i = 0; i <= max && LoopDevice.equals(""); LoopDevice = SearchLoopDev("/dev/block/loop", i, filename), i++);
        }
        if (LoopDevice.equals("")) {
            // Second fallback uses the /dev/loop naming but starts at lm rather than 0. If lm is
            // greater than max, nothing is probed here.
            for (int i = lm; i <= max && LoopDevice.equals(""); LoopDevice = SearchLoopDev("/dev/loop", i, filename), i++);
        }
        // Cached even when empty, so the next caller searches again.
        loopdev = LoopDevice;
        if (LoopDevice.equals("")) {
            Log.e(MSG_TAG, "No LOOP devices founds !! Max=" + settings.getString("NumLoops", "8") + " AutoLoop=" + lm + "");
            coretask.runCommand("echo No LOOP devices founds !! Max=" + settings.getString("NumLoops", "8") + " > " + CoreTask.DATA_FILE_PATH + "/log/Console.err");
            LoopDevice = "";
        }
        return LoopDevice;
    }

    private int LoopSizeZero() {
        String sysDir = "/sys/devices/virtual/block";
        File files = new File(sysDir);
        // Starts at 1 and adds one per "dm-" entry. For example, two entries dm-0 and dm-1 give 3,
        // so loop3 is probed first. A missing directory returns 0 instead.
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

    public boolean LooSetup() {
        Log.d(MSG_TAG, "Enter in LooSetup");
        boolean result = false;
        String filename = settings.getString("destLOOP", "");

        // The loop device is chosen before the filename is checked, so an empty destLOOP still
        // triggers a search and caches loopdev.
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
            // A true result is taken to mean the image is already attached, so no second
            // attachment is made. In that case loopdev is left as it was.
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

    public boolean MountLoop() {
        Log.d(MSG_TAG, "Enter in MountLoop()");
        boolean result = true;
        // Both flags default to true here. A missing preference therefore counts as loop mode,
        // while MountBLOCK reads installBlock with a default of false.
        if (settings.getBoolean("installBlock", true) && settings.getBoolean("isLoopBlock", true)) {
            if (isMounted(getDistroPath())) {
                Log.i(MSG_TAG, "MountLoop > loop is aleready mounted on " + getDistroPath() + " !");
            } else {
                String filename = settings.getString("destLOOP", "");
                if (loopdev.equals("")) {
                    loopdev = SearchLoop(filename);
                    if (loopdev.equals("")) {
                        // MountLoopError keeps a reason for the failure. commit writes it
                        // synchronously before returning.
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
                    // The filesystem type is built from extVersion, e.g. "4" gives "-t ext4", and
                    // the default gives "-t ext2".
                    String cmd = "mount -o exec,dev -t ext" + settings.getString("extVersion", "2") + " " + loopdev + " " + getDistroPath();
                    Log.d(MSG_TAG, "Mount cmd: " + cmd);

                    // stderr goes to Console.err so the failure branch can read its last line.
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

    public boolean UnmountLoop() {
        Log.i(MSG_TAG, "UnmountLoop > Begin");
        KillDist();
        String filename = settings.getString("destLOOP", "");
        boolean result = true;

        // Nothing to do only when the image shows on no loop device and the distro is not mounted.
        // Any other state goes through the unmount and detach steps.
        if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " | " + CoreTask.busybox + "grep \"" + filename + "\"") && !Mounted()) {
            Log.i(MSG_TAG, "UnmountLoop > None Loop device found with the file. Loop are free.");
        } else {
            String dev = "";
            Log.d(MSG_TAG, "UnmountLoop > losetup say loop not free");
            if (Mounted() == true) {
                // Read before UnmountDist runs, while the distro path is still mounted on its
                // device.
                dev = findPathDevice(getDistroPath());
                Log.d(MSG_TAG, "UnmountLoop > mount say is mounted");
                if (UnmountDist()) {
                    Log.d(MSG_TAG, "UnmountLoop > UnmountDist(): ok");
                    if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + LinuxInstallerApplication.losetup + " | " + CoreTask.busybox + "grep \"" + filename + "\"")) {
                        Log.d(MSG_TAG, "UnmountLoop > say loop is not free after umount");
                        // Detaches only the last listed device holding the image. The device name
                        // is whatever precedes the first colon of that losetup line, e.g.
                        // "/dev/block/loop3: 0 /sdcard/x.img" gives "/dev/block/loop3". If the
                        // image is attached twice, the recheck below stays true and the method
                        // falls through to failure.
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
            // Reached by every path that could not confirm the image was released. True is
            // returned only after a recheck finds no loop device holding the file.
            Log.e(MSG_TAG, "UnmountLoop > ERROR : Loop device or file are NOT FREE");
            result = false;
        }

        return result;
    }

    private boolean UnmountDist() {
        boolean result = true;
        LineFeedInLogs();
        if (isMounted(getDistroPath())) {
            // Bind mounts under the distro path are removed before the path itself is unmounted.
            UnmountBind();
            // On failure the umount falls back to a lazy unmount. "exit 1" makes a failed umount
            // report false. If the distro path is not mounted, true is returned without running
            // anything.
            if (!coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "umount " + getDistroPath() + " && sleep 1 || exit 1")) {
                result = coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "umount -l " + getDistroPath() + " && sleep 1 || exit 1");
            }
        }
        return result;
    }

    public boolean MountBLOCK() {
        Log.i(MSG_TAG, "mountBLOCK > Begin");
        boolean result = true;
        // With installBlock unset, no mount is attempted. The only requirement is that the
        // MountPOINT path exists.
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
            // BLOCK defaults to "null", giving "/dev/block/null".
            String BLOCK = "/dev/block/" + settings.getString("BLOCK", "null");
            if (isMounted(getDistroPath())) {
                Log.d(MSG_TAG, "SD Partition aleready mounted.");
            } else {
                // Output is appended to the Console logs rather than overwriting them.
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
        // Without installBlock there is nothing of ours to unmount, so this reports success.
        if (!settings.getBoolean("installBlock", false)) {
            Log.d(MSG_TAG, "Do nothing beacause installBlock is not set.");
            result = true;
        } else {
            Log.d(MSG_TAG, "installBlock is set, testing UnmountDev() ...");
            result = UnmountDev();
        }
        return result;
    }

    public boolean UnmountCHROOT() {
        Log.i(MSG_TAG, "UnmountCHROOT > Begin");
        KillDist();
        return UnMountBindAndroid();
    }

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

        // /dev is only unmounted after /dev/pts, which lives beneath it, has been handled.
        // Failures in this method are ignored, and the final umount reports the outcome.
        if (isMounted(getDistroPath() + "/dev")) {
            Log.d(MSG_TAG, "UnmountBind > dev is mounted");
            // sync runs first, and the umount runs only if sync succeeds.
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

    public void ServicesActivityUpdateScreenEnable(boolean enable) {
        Log.d(MSG_TAG, "Call updateScreenEnable !");
        if (enable) {
            // Both update methods share this one thread field. While either screen's thread is
            // alive, a start request from the other is ignored.
            if (trafficCounterThread == null || !trafficCounterThread.isAlive()) {
                Log.d(MSG_TAG, "updateScreenEnable: START");
                trafficCounterThread = new Thread(new ServicesActivityUpdateScreen());
                trafficCounterThread.start();
            }
        } else {
            // interrupt only asks the thread to stop. The field keeps its reference, so a later
            // start waits until isAlive turns false.
            if (trafficCounterThread != null) {
                Log.d(MSG_TAG, "updateScreenEnable: INTERRUPT");
                trafficCounterThread.interrupt();
            }
        }
    }

    public void InstallerActivityUpdateScreenEnable(boolean enable) {
        Log.d(MSG_TAG, "Call updateScreenEnable !");
        if (enable) {
            if (trafficCounterThread == null || !trafficCounterThread.isAlive()) {
                Log.d(MSG_TAG, "updateScreenEnable: START");
                Message msg = Message.obtain();
                msg.arg1 = 4;
                // InstallerActivity.currentInstance must be set. The message is posted before the
                // thread starts here and before the interrupt below.
                InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);

                trafficCounterThread = new Thread(new InstallerActivityUpdateScreen());
                trafficCounterThread.start();
            }
        } else {
            if (trafficCounterThread != null) {
                Log.d(MSG_TAG, "updateScreenEnable: INTERRUPT");
                Message msg = Message.obtain();
                msg.arg1 = 3;
                InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                trafficCounterThread.interrupt();
            }
        }
    }

}
