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

/**
 * Holds the shared settings and coretask. Both start as null and must be assigned before any
 * method here runs, since every method dereferences one of them.
 */
public class ORIGINAL_LinuxInstallerApplication extends Application {

    public static final String MSG_TAG = "LinuxInstaller -> " + ORIGINAL_LinuxInstallerApplication.class.getSimpleName();

    public SharedPreferences settings = null;
    public CoreTask coretask = null;
    /**
     * Applet name appended to coretask.busybox for every loop command.
     */
    public static String losetup = "losetup";

    /**
     * Returns the first field (the device) of a mounts line whose fields include mnt exactly. The
     * contains() test only pre-filters lines; the exact field match keeps "/data" from matching
     * "/data/app". A later matching line overwrites an earlier one. The result is "" when nothing
     * matches or the file can't be read.
     */
    String findPathDevice(String mnt) {
        String systemDev = "";
        try {
            FileInputStream file = new FileInputStream(coretask.MountsFileList());
            BufferedReader in = new BufferedReader(new InputStreamReader(file));
            String line = null;
            while ((line = in.readLine()) != null) {
                if (line.contains(mnt)) {
                    // Fields are split on single spaces. For example, "/dev/block/loop0 /mnt/linux
                    // ext2 rw 0 0" with mnt "/mnt/linux" gives "/dev/block/loop0".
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
     * Returns false without writing anything when the filesystem holding wok reports zero
     * available blocks. Otherwise it sets mode 755 on the target, then overwrites it with the
     * staged tmp/linuxchroot file using a root "cat >".
     */
    private boolean Createlinuxchroot(String wok) {
        Log.d(MSG_TAG, "Enter Createlinuxchroot");

        File path = new File(wok);
        StatFs stat = new StatFs(path.getPath());
        long availableBlocks = stat.getAvailableBlocks();
        Log.d(MSG_TAG, "availableBlocks:" + availableBlocks);

        if (availableBlocks == 0) {
            Log.e(MSG_TAG, "No Free Blocks !");
            return false;
        }

        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "chmod 755 " + wok + "/'" + escapeSingleQuoted(settings.getString("linuxchroot", null)) + "'");
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file","cat " + coretask.DATA_FILE_PATH + "/tmp/linuxchroot > " + wok + "/'" + escapeSingleQuoted(settings.getString("linuxchroot", null)) + "'");

        return true;
    }

    /**
     * Makes a value safe to place inside a single-quoted shell word: each ' becomes '\'' (close
     * quote, escaped quote, reopen). For example it's becomes it'\''s. A null value is returned as
     * null.
     */
    private static String escapeSingleQuoted(String s) {
        return s == null ? null : s.replace("'", "'\\''");
    }

    public String getDirsToBind() {
        String dirlist = "";

        Log.d(MSG_TAG, "getDirsToBind()");
        try {
            FileInputStream file = new FileInputStream(coretask.MountsFileList());
            BufferedReader in = new BufferedReader(new InputStreamReader(file));
            String line = null;
            while ((line = in.readLine()) != null) {
                String[] items = line.split(" ");
                // The second field is the mount point. "/sys/" and "/sys" are tested separately so
                // that "/system" is still bound. The distro path itself is skipped so the chroot
                // is not bound into itself.
                if (items[1].equals("/")
                        || items[1].startsWith("/dev")
                        || items[1].startsWith("/sys/")
                        || items[1].equals("/sys")
                        || items[1].startsWith("/proc")
                        || items[1].startsWith(getDistroPath())) {
                    continue;
                } else {
                    // The result is space-separated with a leading space, for example " /sdcard
                    // /data".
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

    public boolean UpdateResolv() {
        Log.d(MSG_TAG, "Update resolv.conf");

        String[] dns = coretask.getCurrentDns();

        Log.d(MSG_TAG, "getCurrentDns: numbers of DNS:" + dns.length);

        // Truncates resolv.conf before appending one nameserver line per entry. With no DNS
        // entries the file is left empty, and true is still returned.
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo -n > " + getDistroPath() + "/etc/resolv.conf");

        for (int i = 0; i < dns.length; i++) {
            Log.d(MSG_TAG, "getCurrentDns: DNS:" + dns[i]);
            coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo nameserver " + dns[i] + " >> " + getDistroPath() + "/etc/resolv.conf");
        }
        return true;
    }

    private boolean OtherTasks(String mnt) throws IOException {
        String server = GetServer(false);

	// Update source.list
        Log.d(MSG_TAG, "Update source.list");

	// Only the first line for each distribution uses ">" and replaces sources.list; the later
	// lines append. Any other distribution value leaves sources.list untouched.
	if ( settings.getString("distribution", "").equals("debian")) {
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb "+escapeSingleQuoted(server)+" "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+" main non-free' > " + mnt + "/etc/apt/sources.list");
		coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", "echo 'deb-src "+escapeSingleQuoted(server)+" "+escapeSingleQuoted(settings.getString("distributionVersion",  null))+" main non-free' >> " + mnt + "/etc/apt/sources.list");
		// The security host name is built from the distribution setting, for example
		// security.debian.org.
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
       coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file", coretask.busybox + "mkdir " + mnt + "/etc/init.android/");
       // The default hostname is "Tuxbox-" plus the upper-cased CPU architecture, for example
       // "Tuxbox-ARMEL". Locale.US keeps the case mapping independent of the device locale.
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
                
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",
                "cat " + mnt + "/etc/hosts | " + coretask.busybox + "grep '" + escapeSingleQuoted(settings.getString("linuxHostname", "Tuxbox-" + 
                settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US)) + "." +  settings.getString("linuxDomainName", "localdomain")) + 
                "' || " + coretask.busybox + "sed 's/^::1\\(.*\\)$/::1\\t\\t" + escapeSingleQuoted(settings.getString("linuxHostname", "Tuxbox-"+ 
                settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US)) + "." + settings.getString("linuxDomainName", "localdomain") + 
                " " +settings.getString("linuxHostname", "Tuxbox-"+ settings.getString("architechtureOfCPU", "armel").toUpperCase(Locale.US))) + " \\1/g' " 
                + mnt + "/etc/hosts.tmp > " + mnt + "/etc/hosts" );

        // Create : rc_mount.sh
        Log.d(MSG_TAG, "Create rc_mount.sh");
        InputStream in_s = getResources().openRawResource(R.raw.rc_mount_sh);
        BufferedReader in_stream = new BufferedReader(new InputStreamReader(in_s, "UTF-8"));
        String line = "";
        // The script is first written by the app process into its own tmp directory, then copied
        // into the chroot through a root shell.
        PrintWriter rc_mount_sh_file = new PrintWriter (new FileWriter (coretask.DATA_FILE_PATH + "/tmp/rc_mount.sh"));
        while ((line = in_stream.readLine()) != null) {
            // Placeholders are replaced only on lines containing APKDATAFILEPATH, so an
            // APKFILENAME on any other line stays as it is. replaceAll matches the placeholder
            // names literally because they contain no regex metacharacters.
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
        // Flushes the closed file to storage before the root cat reads it.
        coretask.runCommand("sync");
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "cat " + coretask.DATA_FILE_PATH + "/tmp/rc_mount.sh > \"" + mnt + "/etc/init.android/rc_mount.sh\"");

        // Create : rc_unmount.sh
        Log.d(MSG_TAG, "Create rc_unmount.sh");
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

        // Both scripts must already be copied into the chroot before this chmod.
        coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "chmod 777 \"" + mnt + "/etc/init.android/rc_unmount.sh\" ; " + coretask.busybox +  "chmod 777 \"" + mnt + "/etc/init.android/rc_mount.sh\"");

        // The AID_NET_RAW group marks that these entries were added earlier. When it is found,
        // nothing is appended, so repeated runs do not create duplicates.
        if ( ! coretask.runRootCommand(coretask.DATA_FILE_PATH + "/tmp/file",coretask.busybox + "cat \"" + mnt + "/etc/group\" | grep \"AID_NET_RAW\"")) {
            // The numeric ids mirror Android's network group ids of the same names.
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
     * Returns loopDev+i when this loop slot can be used for filename, or "" so the caller can try
     * the next index. The /dev/loopN and /dev/block/loopN nodes are created first when missing.
     * Major 7 is the Linux loop block driver and the minor number is i.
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
                // The attach failed, but the losetup listing shows filename on this device. The
                // slot is force-detached and returned whether or not the detach succeeds.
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

}
