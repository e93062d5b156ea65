package com.bravarix.LinuxInstall;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import com.bravarix.LinuxInstall.system.CoreTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class LinuxInstallerApplication extends Application {
    public final static String MSG_TAG = "LinuxInstaller -> " + LinuxInstallerApplication.class.getSimpleName();

    static final String SERVER = "android.example:80";

    /**
     * Cached mount point, shared by every instance because it is static.
     */
    private static String DistroPath = null;
    public static String chroot = "";

    public SharedPreferences settings = null;
    public CoreTask coretask = null;

    /**
     * Runs only while the "Stats" setting is on, which is its default. Settings and kernel
     * features are read on the caller's thread, and the POST runs on a separate thread that is
     * never joined. Any failure there is only logged.
     */
    public void SendStats(final String STEP, final String Result) {
        Log.d(MSG_TAG,"Enter SendStats.");
        Log.w(MSG_TAG,"SendStats send stats because     is good !");
        if (settings.getBoolean("Stats", true)) {
            String TYPE;
            // The same three-way split is used by Mount() and Umount(). installBlock with
            // isLoopBlock is LOOP, installBlock alone is BLOCK, and anything else is CHROOT.
            if (settings.getBoolean("installBlock", true)
                    && settings.getBoolean("isLoopBlock", true)) {
                TYPE = "LOOP";
            } else if (settings.getBoolean("installBlock", true)) {
                TYPE = "BLOCK";
            } else
                TYPE = "CHROOT";

            // The anonymous Runnable below can only capture final locals, hence these copies.
            final String MNTTYPE = TYPE;
            final String ExtVersion = settings.getString("extVersion", "0");
            // false keeps the host name, so no DNS lookup happens here.
            final String SERVER = GetServer(false);
            final String OSName = settings.getString("distribution", "");
            final String OSVersion = settings.getString("distributionVersion", "");
            final String LinuxInstallerVersion = getVersionName();
            final String EBB = isembeddedBusybox();
            final String CONFIG_BLK_DEV_LOOP = coretask.hasKernelFeature("CONFIG_BLK_DEV_LOOP=");
            final String CONFIG_EXT2_FS = coretask.hasKernelFeature("CONFIG_EXT2_FS=");
            final String CONFIG_EXT3_FS = coretask.hasKernelFeature("CONFIG_EXT3_FS=");
            final String CONFIG_EXT4_FS = coretask.hasKernelFeature("CONFIG_EXT4_FS=");

            // Android does not allow network access on the main thread, so the request runs on its
            // own thread.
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
                        params.add(new BasicNameValuePair("CPUInfo", getProcVersion()));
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

                        HttpResponse responsePOST = client.execute(post);
                        HttpEntity resEntity = responsePOST.getEntity();
                        // The response body is read only for debug logging.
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
     * Sent as a form field, so a string flag is returned; an unset setting gives "1".
     */
    String isembeddedBusybox() {
        if (settings.getBoolean("embeddedBusybox", true))
            return "1";
        else
            return "0";
    }

    /**
     * Only the first line of /proc/version is used; "Unavailable" is returned on read errors.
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

    String getProcVersion() {
        String s = "";
        String line = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"), 256);
            try {
                // Each line gets a leading newline, so a non-empty result starts with "\n" and an
                // empty file gives "".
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
            // && binds tighter than ||, so intrepid or jaunty alone select the old-releases host
            // whatever the distribution.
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

                    // The path is the distribution name itself, e.g. "/debian".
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
     * IPType "0" returns the resolver's default address, "1" the first IPv4 address and "2" the
     * first IPv6 address. Returns "" when the lookup fails, no address of the requested family
     * exists, or IPType is anything else.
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
     * In the chroot method the distro always counts as mounted. For block installs, once the mount
     * point is mounted, it and each parent are made chmod 775 in turn, walking upward until a
     * directory the app can already traverse is reached. If a chmod fails, the result is false
     * even though the filesystem is mounted.
     */
    public boolean Mounted() {
        boolean result = false;
        Log.d(MSG_TAG, "Mounted() ?");

        if (settings.getBoolean("installBlock", true)) {
            String DistroPath = getDistroPath();
            // getDistroPath() signals failure with an empty string.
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
     * Always unmounts first, so the mount starts from a clean state. /dev, /proc and /sys and the
     * Android binds are added only after the main mount succeeds. Returns false when no
     * distribution is set and in the chroot method.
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
     * Tokens from getDirsToBind are split on whitespace. /dev, /proc and /sys are skipped because
     * devOn() mounts them. A missing target directory is created before the bind, and stderr is
     * appended to Console.err.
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
     * Gathers every field of the mounts list that starts with the distro path. It unmounts them
     * from the end of the list backwards, so later, nested mounts go before their parents.
     * Whatever stays mounted is retried with a shell loop over /proc/mounts reversed by tac. The
     * result is whether Mounted() still reports true.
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
                        int i1 = 0;
                        while (i1 != tokens.length) {
                            if (tokens[i1].startsWith(mnt)) {
                                Path.add(tokens[i1]);
                            }
                            i1++;
                        }
                    }
                int i1 = Path.size() - 1;
                while (i1 > 0) {
                    if (Path.get(i1).equals(getDistroPath()) || Path.get(i1).startsWith(getDistroPath() + "/")) {
                        if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "umount " + Path.get(i1) + " 2>> "
                                + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
                            Log.d(MSG_TAG, "Umount:" + Path.get(i1) + "=ok");
                        } else {
                            Log.e(MSG_TAG, "Umount:" + Path.get(i1) + "=KO");
                        }
                    } else {
                        Log.i(MSG_TAG, "Umount:" + Path.get(i1) + " is not for me.");
                    }
                    i1--;
                }
                in.close();
            } catch (IOException e) {
                Log.e(MSG_TAG, "ERROR : findPathDevice - IOException:" + e);
            }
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
     * Order matters: processes using the filesystem are killed first, the bind mounts go next, and
     * the main mount goes last. A busy or nested mount cannot be unmounted before them. If no
     * distribution is set, nothing runs and the result is false.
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
                // The loop method also needs Mounted() to report false afterwards before it counts
                // as success.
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
     * Returns the mount point without its trailing slash, e.g. "/data/local/mnt/Linux/" becomes
     * "/data/local/mnt/Linux". Returns "" when no distribution is set or the directory cannot be
     * created.
     */
    public String getDistroPath() {
        String MountPoint = settings.getString("MountPOINT", "/data/local/mnt/Linux/");
        // Strip a trailing / from the mount point
        if (MountPoint.endsWith("/")) {
            MountPoint = MountPoint.substring(0, MountPoint.length() - 1);
        }

        // Once a path is cached, the directory check and mkdir are not repeated.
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
            // Cached only after the directory is known to exist.
            DistroPath = MountPoint;
            return DistroPath;
        } else {
            Log.e(MSG_TAG, "ERROR : getDistroPath() : return NULL ! because distribution is null");
            return "";
        }
    }

    /**
     * Ensures /dev, /dev/pts, /proc and /sys are mounted inside the distro. Each one counts once,
     * whether it was already mounted or was mounted now. The method returns true only when all
     * four count.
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

            String rootcmd = "/bin/sh -c \"" +
                             "mkdir /dev/pts || true; " +
                             "mount -t devpts devpts /dev/pts\"";

            // /dev/pts is mounted from inside the distro by running a shell through the chroot
            // prefix. "|| true" lets the mount go ahead when the directory already exists.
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

        // 4 means /dev, /dev/pts, /proc and /sys are all in place.
        if (count == 4) {
            Log.e(MSG_TAG, "Mount DEV ok.");
            return true;
        } else {
            Log.e(MSG_TAG, "Mount DEV KO (" + count + "/4).");
            return false;
        }
    }

}
