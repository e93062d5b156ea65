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

public class ORIGINAL_LinuxInstallerApplication extends Application {
	public static final String MSG_TAG = "LinuxInstaller -> " + ORIGINAL_LinuxInstallerApplication.class.getSimpleName();
	public SharedPreferences settings = null;
	public CoreTask coretask = null;
	
/********************************************************************************************************************/
	/** Run the MkFS on the Block **/
	public int startFormatBLOCK() {
		String filename;
		int resultcode = 0;
		Log.i(MSG_TAG, "startFormatBLOCK > Begin");
		try {
			boolean LoopMethod = (settings.getBoolean("installBlock", true) && settings.getBoolean("isLoopBlock", true));
			boolean BlockMethod = (settings.getBoolean("installBlock", true));
			Message msg;
			
			LineFeedInLogs();
			// LoopMethod also needs installBlock, so it implies BlockMethod; it has to be tested
			// first, or loop installs would take the block branch.
			if(LoopMethod) {
				Log.d(MSG_TAG, "startFormatBLOCK > Detect LOOP method");
				filename = settings.getString("destLOOP", "/dev/null");
				if(new File(filename).exists()) {
					// Refuses to format while the distro path is mounted, so a filesystem in use
					// is never rebuilt under it.
					if(isMounted(getDistroPath())) {
						Log.e(MSG_TAG, "startFormatSD > FATAL : Loop is mounted !");
						msg = Message.obtain();
						msg.what = 0; msg.obj = getString(R.string.EDistroIsMounted); msg.arg2 = InstallerActivity.red;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						SendStats("2H", "0");
						// Every failure path returns 2 and success returns 0; callers depend on
						// these two values.
						return 2;
					} else {
						Log.d(MSG_TAG, "Choose EXT" + settings.getString("extVersion", "2") + " version.");
						// mkfs.ext + '3' is joined by the shell into mkfs.ext3, so the quoted
						// version still names the bundled binary. A nonzero result falls through
						// to the system tools in AndroidMKFS.
						if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH +"/tmp/file", CoreTask.DATA_FILE_PATH + "/bin/mkfs.ext" + shellQuote(settings.getString("extVersion", "2")) + " -m 0 -j -L Bravarix_Linux -F " + shellQuote(filename) + " >> " +CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
							Log.d(MSG_TAG, "Internal mkfs.ext2 is ok");
							msg = Message.obtain();
							msg.what = 0;
							if(settings.getBoolean("isLoopBlock", true))
								msg.obj = getString(R.string.OKFormatLoop);
							else
								msg.obj = getString(R.string.OKFormatBLOCK);
							// arg1 = 1 marks success for the handler, and arg2 picks the colour.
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
					msg.what = 0; msg.obj = getString(R.string.KOFormatLoop) + " (No file)"; msg.arg2 = InstallerActivity.red;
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
					msg.what = 0; msg.obj = getString(R.string.EDistroIsMounted); msg.arg2 = InstallerActivity.red;
					InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
					SendStats("2O", "0");
					return 2;
				} else {
					// The block is formatted only when no mounts line names it.
					if(isBlockIsFree("/dev/block/" + settings.getString("BLOCK", "/dev/null"))) {
						if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH +"/tmp/file", CoreTask.DATA_FILE_PATH + "/bin/mkfs.ext" + shellQuote(settings.getString("extVersion", "2")) + " -m 0 -j -L Bravarix_Linux -F " + shellQuote("/dev/block/" + settings.getString("BLOCK", "/dev/null")) + " >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
							Log.d(MSG_TAG, "startFormatSD > Format SD Part succesfully !");
							msg = Message.obtain();
							msg.what = 0; msg.obj = getString(R.string.OKFormatBLOCK); msg.arg1 = 1; msg.arg2 = InstallerActivity.green;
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
						msg.what = 0; msg.obj = blockInUse; msg.arg2 = InstallerActivity.red;
						InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
						SendStats("2O", "0");
						return 2;
					}
				}
			} else {
				Log.e(MSG_TAG, "startFormatBLOCK, no Block, no Loop, WHY I'M HERE ??");
				return 2;
			}
		} catch (Exception e) {
			Message msg = Message.obtain();
			msg.what = 0; msg.obj = getString(R.string.KOFormatLoop) +" :" + e; msg.arg2 = InstallerActivity.red;
			Log.d(MSG_TAG, "startFormatBLOCK Crash:" + e);
			InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			SendStats("2U", "0");
			return 2;
		}
	}

	/** Is the block free (not listed in the mounts) **/
	private boolean isBlockIsFree(String block) {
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
				// The trailing space keeps mmcblk0p1 from matching a line for mmcblk0p10.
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
		int resultcode = 0;
		// Output of this first attempt is not appended to the console logs.
		String cmd = "mkfs.ext" + shellQuote(settings.getString("extVersion", "2")) + " -L Bravarix_Linux -F " + shellQuote(filename);
		if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH +"/tmp/file", cmd)) {
			if(CoreTask.debug > 1)
				Log.d(MSG_TAG, "OK with " + cmd);
			Message msg = Message.obtain();
			msg.what = 0;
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
			// mke2fs ignores extVersion and always builds with -j, whatever ext version was
			// chosen.
			cmd = "mke2fs -F -m 0 -j -L Bravarix_Linux " + shellQuote(filename);
			if(coretask.runRootCommand(CoreTask.DATA_FILE_PATH +"/tmp/file", cmd + " >> " + CoreTask.DATA_FILE_PATH + "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err")) {
				if(CoreTask.debug > 1)
					Log.d(MSG_TAG, "OK with " + cmd);
				Message msg = Message.obtain();
				msg.what = 0;
				if(settings.getBoolean("isLoopBlock", true))
					msg.obj = getString(R.string.OKFormatLoop);
				else
					msg.obj = getString(R.string.OKFormatBLOCK);
				msg.arg1 = 1;
				msg.arg2 = InstallerActivity.green;
				Log.d(MSG_TAG, "Format loop succesfully (mke2fs) !");
				// Success through mke2fs posts the message but sends no stats.
				InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			} else {
				if(CoreTask.debug > 1)
					Log.e(MSG_TAG, "KO with " + cmd);
				Message msg = Message.obtain();
				msg.what = 0;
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

	/** Quote a value as a single shell word **/
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads
		// one literal word; it's becomes 'it'\''s'. A null value throws before any command runs.
		return "'" + value.replace("'", "'\\''") + "'";
	}

}// End of file
