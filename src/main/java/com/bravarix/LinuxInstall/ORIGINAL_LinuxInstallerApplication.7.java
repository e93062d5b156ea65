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

/**
 * Application object holding the install settings and the root shell helper. Both settings and
 * coretask start null, and every method except getKernelVersion and getProcVersion reads them, so
 * they must be assigned before any other call.
 */
public class ORIGINAL_LinuxInstallerApplication extends Application
{
    static final String SERVER = "stats.example:80";
    public static final String MSG_TAG = "LinuxInstaller -> " + ORIGINAL_LinuxInstallerApplication.class.getSimpleName();
    private static String DistroPath = null;
    public static String chroot ="";
    public SharedPreferences settings = null;
    public CoreTask coretask = null;
    /**
     * Posts one stats record for an install step. It does nothing when the "Stats" setting is
     * false, which defaults to true. All settings and kernel checks are read on the calling thread
     * into final locals; only the HTTP post runs on the new thread.
     */
    public void SendStats(final String STEP, final String Result) {
        final String  ExtVersion;
        final String LinuxInstallerVersion;
        final String MNTTYPE;
        // This local shadows the class constant, so the SERVER field posted is the mirror URL from
        // GetServer, not the stats host.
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
                String TYPE;
                // installBlock and isLoopBlock both default to true, so a device with neither
                // setting stored reports LOOP. Mount and Umount choose the method by the same
                // rule, so keep all three in step.
                if (settings.getBoolean("installBlock", true) == true && settings.getBoolean("isLoopBlock", true) == true)
                    TYPE = "LOOP";
                else if (settings.getBoolean("installBlock", true) == true) TYPE = "BLOCK";
                else TYPE = "CHROOT";
                MNTTYPE = TYPE;
                ExtVersion = settings.getString("extVersion", "0");
                // Passing false keeps the host name and skips any DNS lookup on the calling
                // thread.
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
                            httppost.getParams().setParameter("http.useragent", "Acme LinuxInstaller");
                            httppost.setEntity(ent);
                            // execute blocks until the server answers, which is why the post runs
                            // on its own thread. The response body is read only when debug is
                            // above 1.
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
        // The setting defaults to true, so an unset value is reported as "1".
        if(settings.getBoolean("embeddedBusybox", true))
            return "1";
        else
            return "0";
    }
    String getKernelVersion(){
        String procVersionStr="";
        try {
            // Only the first line of /proc/version is kept. A read error gives "Unavailable", and
            // an empty file gives null.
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
    /**
     * Returns all of /proc/cpuinfo with a newline before each line, so the result starts with
     * "\n". For lines "a" and "b" it returns "\na\nb".
     */
    String getProcVersion(){
        String procVersionStr="";
        try {
            BufferedReader procVersionFileReader = new BufferedReader(new FileReader("/proc/cpuinfo"),256);
            try {
                String line;
                line = procVersionFileReader.readLine();
                while (line != null) {
                    procVersionStr += "\n" + line;
                    line = procVersionFileReader.readLine();
                }
            } finally {
                procVersionFileReader.close();
            }
        } catch (IOException e) {
            // The cpuinfo file could not be read
            Log.e(MSG_TAG, "IO Exception when getting kernel version for Device Info screen", e);
            procVersionStr = "Unavailable";
        }
        String Cc = procVersionStr;
        return Cc;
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
            // A user-set server replaces the automatic choice, and the distribution name is always
            // appended as the path.
            if (resolv)
                server += GetIPAddress(settings.getString("server", ""), IPType) + "/" + settings.getString("distribution", null);
            else
                server += settings.getString("server", "") + "/" + settings.getString("distribution", null);
        }
        return server;
    }

    /**
     * IPType "0" takes the first address from getByName, "1" the first IPv4 and "2" the first IPv6
     * address of the host. No match, an unknown IPType or an unknown host all return "".
     */
    private String GetIPAddress(String host, String IPType) {
        int i;
        try {
            InetAddress[] iadr = InetAddress.getAllByName(host);
            for(i = 0; i < (iadr.length); i++) {
                Log.d(MSG_TAG,"iadr["+i+"]:"+iadr[i].toString());
                if (IPType.equals("0")) {
                    // For IPType "0" the loop always ends on its first pass.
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
                // Matching "/sys" exactly or as "/sys/" still binds "/system".
                if (tmp.equals("/sys") || tmp.startsWith("/sys/")) {
                    continue; // Not binding /sys in any case. We have already mount this.
                }
                // Returning here also skips every later entry in the list.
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
                        // Excludes siblings such as "/data/local/mnt/Linux2", which start with the
                        // distro path but are not inside it.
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
                // The fallback reverses /proc/mounts with tac for the same child-before-parent
                // order. With installBlock false, Mounted() is always true, so this branch runs
                // and the method returns false.
                if (Mounted()) {
                    Log.w(MSG_TAG, "Android umount binds cannot be all unmounted, try other method");
                    coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "for i in `cat /proc/mounts | tac | grep \" " + getDistroPath() + "\" | cut -d \" \" -f 2`;do umount $i;done");
                }
                // Success means nothing under the distro path is still mounted, including the
                // distro root.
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
        // Mounts /dev, /dev/pts, /proc and /sys, skipping any that are already mounted. Returns
        // true only when all four are in place.
        String rootcmd;
        String Path = getDistroPath();
        int count=0;
        if (isMounted(getDistroPath() + "/dev")) {
            count++;
        } else {
            // /dev must be bound before /dev/pts, because pts is mounted inside that tree.
            if (coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "mount -o bind /dev " + Path + "/dev")) count++;
        }
        if (isMounted(getDistroPath() + "/dev/pts")) {
            count++;
        } else {
            // "|| true" lets an existing /dev/pts directory pass on to the mount. The command runs
            // under the chroot string plus the distro path, so these paths refer to the distro
            // tree.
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
}
