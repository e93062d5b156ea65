package com.bravarix.LinuxInstall;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import com.bravarix.LinuxInstall.system.CoreTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LinuxInstallerApplication extends Application {
    public static final String MSG_TAG = "LinuxInstaller -> "
                                           + LinuxInstallerApplication.class.getSimpleName();

    /** Keep the settings of the application */
    public SharedPreferences settings = null;

    /** Classes for 'heavy lifting' */
    public CoreTask coretask = null;

    /**
     * start a simple FORMAT on the block device
     *
     * @return 0=ok, 2=ERROR
     */
    public int startFormatBLOCK() {
    	Log.i(MSG_TAG,"startFormatBLOCK > Begin");
        Message msg;
        try {
            boolean LoopMethod = (settings.getBoolean("installBlock", true) && settings.getBoolean("isLoopBlock", true) ? true : false);
            boolean BlockMethod = settings.getBoolean("installBlock", true);
            LineFeedInLogs();
            if(LoopMethod) {
            	Log.d(MSG_TAG,"startFormatBLOCK > Detect LOOP method");

                // Format the loop
                String filename = settings.getString("destLOOP","/dev/null");

                // Check if EXISTS
                File f = new File(filename);
                if(f.exists()==true) {
                    // Refuse to format a distro that is still mounted
                    String check = getDistroPath();
                    // Check IF mounted
                    if(isMounted(check)) {
                    	Log.e(MSG_TAG,"startFormatSD > FATAL : Loop is mounted !");
                        msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = this.getString(R.string.EDistroIsMounted);
                        msg.arg2 = InstallerActivity.red;
                        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
	                    SendStats("2H","0");
                        return 2;
                    }
                    Log.d(MSG_TAG,"Choose EXT" + settings.getString("extVersion","2") + " version.");

                    // Try the embedded mkfs first
                    if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file" ,
                                                   shellQuote(CoreTask.DATA_FILE_PATH + "/bin/mkfs.ext" + settings.getString("extVersion","2")) + " -m 0 -j -L Sample_Linux -F " + shellQuote(filename) + " >> "
                                                       + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err" )) {
                        Log.d(MSG_TAG,"Internal mkfs.ext2 is ok");
                        msg = Message.obtain();
                        msg.what = 0;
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
                        return 0;
                    }
                    Log.w(MSG_TAG,"Internal mkfs.ext2 is KO, trying the Android one !" );
                    // Fall back to the system mkfs / mke2fs
                    return AndroidMKFS(filename);
                }
                msg = Message.obtain();
                msg.what = 0;
                msg.obj = this.getString(R.string.KOFormatLoop) + " (No file)";
                msg.arg2 = InstallerActivity.red;
                Log.d(MSG_TAG,"ERROR when formating LOOP ! (No file)");
                InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                SendStats("2N","0");
                return 2;
            } else if(BlockMethod) {
            	Log.d(MSG_TAG,"startFormatBLOCK > Detect BLOCK method");
                String check = getDistroPath();
                if(isMounted(check)) {
                	Log.e(MSG_TAG,"startFormatSD > FATAL : SD is mounted !");
                    msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = this.getString(R.string.EDistroIsMounted);
                    msg.arg2 = InstallerActivity.red;
                    InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
	                SendStats("2O","0");
                    return 2;
                }
                if(isBlockIsFree("/dev/block/" + settings.getString("BLOCK","/dev/null")))  {
                    if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file" , shellQuote(CoreTask.DATA_FILE_PATH + "/bin/mkfs.ext" + settings.getString("extVersion","2"))
                                                   + " -m 0 -j -L Sample_Linux -F " + shellQuote("/dev/block/" + settings.getString("BLOCK","/dev/null"))
                                                   + " >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err" )) {
                    	Log.d(MSG_TAG,"startFormatSD > Format SD Part succesfully !");
                        msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = this.getString(R.string.OKFormatBLOCK);
                        msg.arg1 = 1;
                        msg.arg2 = InstallerActivity.green;
                        Log.d(MSG_TAG,"Format SD Part succesfully !");
                        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                        SendStats("2R","1");
                        return 0;
                    }
                    Log.w(MSG_TAG ,"Error with mkfs.ex" + settings.getString("extVersion","2"));
                    // Fall back to the system mkfs / mke2fs
                    return AndroidMKFS("/dev/block/" + settings.getString("BLOCK","/dev/null"));
                }
                String error = "Error the /dev/block/" + settings.getString("BLOCK","/dev/null") + " is in use !";
                Log.w(MSG_TAG ,error);
                msg = Message.obtain();
                msg.what = 0;
                msg.obj = error;
                msg.arg2 = InstallerActivity.red;
                InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
                SendStats("2O","0");
                return 2;
            }
            Log.e(MSG_TAG ,"startFormatBLOCK, no Block, no Loop, WHY I'M HERE ??");
            return 2;
        } catch (Exception e) {
            msg = Message.obtain();
            msg.what = 0;
            msg.obj = this.getString(R.string.KOFormatLoop) + " :" + e;
            msg.arg2 = InstallerActivity.red;
            Log.d(MSG_TAG ,"startFormatBLOCK Crash:" + e);
            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
            SendStats("2U","0");
            return 2;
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
                if(CoreTask.debug>4){}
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

    private int AndroidMKFS(String filename) {
        // Try the system mkfs.extN first, then mke2fs
        Message msg;
        String cmd = "";
        cmd = shellQuote("mkfs.ext" + settings.getString("extVersion","2")) + " -L Sample_Linux -F " + shellQuote(filename);
        if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file" , cmd)) {
            if(CoreTask.debug>1){Log.d(MSG_TAG,"OK with " + cmd);}
            msg = Message.obtain();
            msg.what = 0;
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
            return 0;
        }
        if(CoreTask.debug>1){Log.e(MSG_TAG,"KO with " + cmd);}
        cmd = "mke2fs -F -m 0 -j -L Sample_Linux " + shellQuote(filename);
        if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file" , cmd + " >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err" )) {
            if(CoreTask.debug>1){Log.d(MSG_TAG,"OK with " + cmd);}
            msg = Message.obtain();
            msg.what = 0;
            if(settings.getBoolean("isLoopBlock",true)) {
                msg.obj = this.getString(R.string.OKFormatLoop);
            } else {
                msg.obj = this.getString(R.string.OKFormatBLOCK);
            }
            msg.arg1 = 1;
            msg.arg2 = InstallerActivity.green;
            Log.d(MSG_TAG,"Format loop succesfully (mke2fs) !");
            InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
            return 0;
        }
        if(CoreTask.debug>1){Log.e(MSG_TAG,"KO with " + cmd);}

        msg = Message.obtain();
        msg.what = 0;
        if(settings.getBoolean("isLoopBlock",true)) {
            msg.obj = this.getString(R.string.KOFormatLoop) + " : mkfs.ext" + settings.getString("extVersion","2") + " not found !\nOnly ext2 version is embedded !";
        } else {
            msg.obj = this.getString(R.string.KOFormatBLOCK) + " : mkfs.ext" + settings.getString("extVersion","2") + " not found !\nOnly ext2 version is embedded !";
        }
        msg.arg2 = InstallerActivity.red;
        Log.d(MSG_TAG ,"ERROR when formating LOOP (ext" + settings.getString("extVersion","2") + ") !");
        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
        SendStats("2L","0");
        return 2;
    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

}
