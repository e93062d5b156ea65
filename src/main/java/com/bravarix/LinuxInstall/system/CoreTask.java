/*
 * Collects the root-detection and command-running helpers of an Android app that installs a Linux
 * environment under DATA_FILE_PATH, plus small readers for /proc, system properties and a version
 * file. Root detection tries each entry of testRootcmd, either through a Shell process or through
 * NativeTask. The first entry whose output begins with uid=0 (and, for the GID0 variants, also has
 * a gid=0 token) is stored with "id" turned into "command" in the static commandtoroot or
 * commandtorootWithGID0, and methoddtorun records "process" or "file". The run methods then write
 * the wanted command into a script headed by the detected shell, chmod it, and run the stored
 * template with "command" swapped for the script path. All this state is static and shared by
 * every instance, and setPath must run before any method that builds a path from DATA_FILE_PATH.
 */
package com.bravarix.LinuxInstall.system;

import android.util.Log;

import com.bravarix.LinuxInstall.system.shell.Shell;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

/**
 * Nearly all state lives in static fields, so each instance sees the same detection results; only
 * librarieRootKO and StatsOfProcess are per instance.
 */
public class CoreTask {

	/**
	 * Base directory for bin, tmp, conf and version; it stays null until setPath runs, and each
	 * path built before then begins with the text "null".
	 */
	public static String DATA_FILE_PATH;
	private static final String FILESET_VERSION = "46";
	static final String MSG_TAG = "LinuxInstaller -> " + CoreTask.class.getSimpleName();
	/**
	 * Runs at class load and tries sh in each PATH entry in turn. MSG_TAG must stay declared above
	 * this line, because getShell logs with it and a later field would still be null here.
	 */
	public static final String shell = getShell();
	/**
	 * Put before cat and grep in the double-shell check; while it stays empty, the commands found
	 * on PATH are used instead.
	 */
	public static String busybox = "";
	public static int GID=0;
	public static boolean TrySu255 = true;

	/**
	 * Compared as debug>1, >3, >5 and >6 to gate the extra Log.d and Log.e lines; errors that are
	 * not gated are logged at any level.
	 */
	public static int debug = 0;//0 silent, 1 normal, 2 noisy, 3 very noisy...

	/**
	 * Tried in this order, each one nesting id one su -c deeper with its inner quotes escaped.
	 * After replace("id","command"), su -c "su -c \"id\"" becomes su -c "su -c \"command\"", which
	 * the run methods fill with a script path.
	 */
	public static final String[] testRootcmd = { "id", "su -c \"id\"", "su -c \"su -c \\\"id\\\"\"" };
	/**
	 * Either null before detection, "process" or "file"; runCommand and the root run methods
	 * choose their path by this value, and runCommand fills it lazily when it is still null.
	 */
	public static String methoddtorun;
	/**
	 * Set to true when NativeTask returns -1 during a library probe; the hasRootPermission*ByLib
	 * methods read it after their probe loop, and it is never set back to false here.
	 */
	public boolean librarieRootKO = false; // librarie root KO flag
	/**
	 * Written by hasRootPermission and both of its probe methods; it holds either a template that
	 * still contains the word command or a string starting with notrooted.
	 */
	public static String commandtoroot = null; // root command template, "command" is replaced by the script file
	public static String commandtorootWithGID0 = null; // root command template with gid=0
	/**
	 * Keyed by pid text, the first field of /proc/<pid>/stat; each value holds the fields kept
	 * from the previous scan by AutoKillCrashedProcess, whose thread alone reads and writes it.
	 */
	Map<String, HashMap<String, String>> StatsOfProcess = new HashMap<String, HashMap<String, String>>();
	
	/**
	 * Static field behind an instance setter, so calling it on any instance changes the base path
	 * for all of them.
	 */
	public void setPath(String path){
		DATA_FILE_PATH = path;
	}

	/**
	 * Run chmod on binary needed
	 * 
	 */
	public boolean chmodBin() throws InterruptedException, IOException {
		Shell sh = new Shell();
		if (sh.command("chmod 0755 " + DATA_FILE_PATH + "/bin/*").consume() == 0) {
			Log.e(MSG_TAG, "Cannot chmodBin with Runtime !");
		} else {
			// runCommand dispatches on methoddtorun, so this attempt may go through NativeTask or
			// through a new Shell process.
			if (runCommand("chmod 0755 " + DATA_FILE_PATH + "/bin/*")) {
				Log.d(MSG_TAG, "chmodBin: chmod ok for bin.");
			} else {
				Log.e(MSG_TAG, "chmodBin: chmod fail for bin !");
				return false;
			}
		}
		return true;
	}

	/**
	 * Read the last line of a file
	 * 
	 * @param String
	 *            filename : the full path.
	 * @return String : return the last line or an empty string
	 */
	public String readLastLineFromFile(String filename) {
		BufferedReader input = null;
		InputStream in = null;
		// Each loop pass moves the line just read into linePrec, so when readLine returns null it
		// holds the final line.
		String linePrec = null;
		String lineAct = null;

		try {
			in = new FileInputStream(new File(filename));
			input = new BufferedReader(new InputStreamReader(in), 8192);
			while ((lineAct = input.readLine()) != null) {
				linePrec = lineAct;
			}
		} catch (Exception e) {
			Log.e(MSG_TAG, "Unexpected error - Here is what I know: " + e.getMessage());
		} finally {
			// When opening the file fails, in and input are still null, and the
			// NullPointerException from close is caught and logged here.
			try {
				in.close();
				input.close();
			} catch (Exception e) {
				Log.e(MSG_TAG, "readLastLineFromFile - ERROR : " + e);
			}
		}
		String retour = "";
		// An empty last line and an unreadable file both give "". For "a\nb\n" the result is "b",
		// while for "a\n\n" the final line read is "" and the result is "".
		if (linePrec != null && !linePrec.equals("")) {
			retour += linePrec;
		}
		return retour;
	}

	/**
	 * Read the line of a file
	 * 
	 * @param String
	 *            filename : the full path.
	 * @return ArrayList<String> : the trimmed lines, empty on error
	 */
	public ArrayList<String> readLinesFromFile(String filename) {
		// The list is always returned, never null; on a read error it holds the lines read before
		// the failure.
		ArrayList<String> text = new ArrayList<String>();
		InputStream in = null;
		BufferedReader file = null;
		String line = null;

		try {
			in = new FileInputStream(new File(filename));
			file = new BufferedReader(new InputStreamReader(in), 8192);
			while ((line = file.readLine()) != null) {
				// Each line is trimmed, so leading and trailing whitespace, and any control
				// characters such as NUL at the ends, are dropped.
				text.add(line.trim());
			}
		} catch (Exception e) {
			Log.e(MSG_TAG, "Unexpected error - Here is what I know: " + e.getMessage());
		} finally {
			try {
				in.close();
				file.close();
			} catch (Exception e) {
				Log.w(MSG_TAG, "ArrayList(finally) - Error : " + e.getMessage());
			}
		}
		return text;
	}

	public boolean writeLinesToFile(String filename, String lines) {
		OutputStream out = null;
		// lines.length() counts chars, which equals the bytes written only when the default
		// charset encodes each char in one byte.
		Log.d(MSG_TAG, "Writing " + lines.length() + " bytes to file: " + filename);

		try {
			// FileOutputStream truncates an existing file, so the file ends up holding exactly the
			// given text.
			out = new FileOutputStream(filename);
			out.write(lines.getBytes());
		} catch (Exception e) {
			Log.e(MSG_TAG, "Unexpected error - Here is what I know: " + e.getMessage());
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e(MSG_TAG, "Error : " + e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Get Kernel Version
	 * 
	 * @return String Kernel Version
	 */
	public String getKernelVersion() {
		// Takes the third space-separated token of the first line, so "Linux version 3.4.0-x
		// (...)" yields "3.4.0-x"; an empty file makes get(0) throw.
		String version = readLinesFromFile("/proc/version").get(0).split(" ")[2];
		Log.d(MSG_TAG, "Kernel version: " + version);
		return version;
	}

	/**
	 * 
	 * Unzip the config file
	 */
	public synchronized String hasKernelFeature(String featurename) {
		// Result is "" when no line matches, "U" when /proc/config.gz cannot be read, or else the
		// last character of the matching line.
		String retour = "";
		try {
			FileInputStream fstream = new FileInputStream("/proc/config.gz");
			GZIPInputStream zstream = new GZIPInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(zstream));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				// This is a prefix match, so the first line that starts with the name wins.
				// "CONFIG_X=y" yields "y" and "=m" yields "m", while a line "# CONFIG_X is not
				// set" starts with # and is not matched.
				if (strLine.startsWith(featurename)) {
					zstream.close();
					return strLine.substring(strLine.length() - 1, strLine.length());
				}
			}
			zstream.close();
		} catch (IOException e) {
			Log.e(MSG_TAG, "Unexpected error - Here is what I know: " + e.getMessage());
			retour = "U";
		}
		return retour;
	}

	/**
	 * Look if a process is running
	 * 
	 * @param processName
	 *            The process sample name
	 * @return the process running status (true/false)
	 */
	public boolean isProcessRunning(String[] processName) throws Exception {
		// Filled with each pid path and cmdline during the scan; the result depends only on the
		// matching count below.
		Hashtable<String, String> tmpRunningProcesses = new Hashtable<String, String>();

		File procDir = new File("/proc");
		// Keeps only the entries of /proc whose names parse as integers, that is the per-process
		// directories.
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File currentDir, String name) {
				boolean retour = false;
				try {
					Integer.parseInt(name);
					retour = true;
				} catch (NumberFormatException e) {
				}
				return retour;
			}
		};

		File[] processes = procDir.listFiles(filter);
		for (File process : processes) {
			String cmdline = "";
			// /proc/<pid>/cmdline separates arguments with NUL and has no newline, so the first
			// line read holds the whole command line and contains works across the arguments.
			ArrayList<String> cmdlineContent = readLinesFromFile(process.getAbsoluteFile() + "/cmdline");
			if (cmdlineContent != null && cmdlineContent.size() > 0) {
				cmdline = cmdlineContent.get(0);
			}
			tmpRunningProcesses.put(process.getAbsoluteFile().toString(), cmdline);
			// Found the string ?
			int nb = processName.length;
			for (int i = 0; i < processName.length; i++) {
				if (cmdline.contains(processName[i])) {
					nb--;
					Log.d(MSG_TAG, cmdline + " Match avec " + processName[i] + " NB EST A " + nb);
				}
			}
			if (nb == 0) {
				Log.d(MSG_TAG, "Process " + cmdline + " detected !");
				return true;
			}

		}
		Log.d(MSG_TAG, "No process" + processName);
		return false;
	}

	public boolean testRootPermissionByLib(String rootcmd) {
		FileInputStream fis;
		BufferedInputStream bis;
		DataInputStream dis;
		// -256 marks a native link failure, kept apart from -1, which the else branch treats as
		// the library itself failing.
		int exitCode = -256;
		String idact;
		String uidok = "uid=0";
		File file;
		String tokens[] = null;

		try {
			// The output of id is redirected into DATA_FILE_PATH/tmp/id.out so it can be parsed
			// below; that tmp directory has to exist for the redirect to work.
			exitCode = NativeTask.runCommand(rootcmd + " > " + DATA_FILE_PATH + "/tmp/id.out");
		}
		catch (UnsatisfiedLinkError e) {
			Log.e(MSG_TAG, "Crash");
			exitCode = -256;
		}

		if (exitCode == 0) {
			file = new File(DATA_FILE_PATH + "/tmp/id.out");// create file object.
			try {
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis); // Create buffer.
				dis = new DataInputStream(bis); // Get data that is in file.
				// Reads until no bytes remain, and tokens keeps the split of the last line read.
				while (dis.available() != 0) // loop a 1 line of file as long as their is a line to read.
				{
					idact = dis.readLine();
					Log.d(MSG_TAG, "LibMyID is " + idact);
					tokens = idact.split(" ");
				}
				fis.close(); // close file
				bis.close(); // close the buffer
				dis.close(); // close data in file
				// For "uid=0(root) gid=0(root) ...", tokens[0] is "uid=0(root)" and the result is
				// true; any other uid gives false.
				return (tokens[0].startsWith(uidok));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			// An exit code of -1 sets librarieRootKO, which lets hasRootPermissionByLib report
			// notrooted-1 when no probe succeeded.
			if (exitCode == -1) {
				Log.e(MSG_TAG, "testRootPermissionByLib ROOT librarie KO !! exitCode=" + exitCode);
				librarieRootKO = true;
			} else {
				Log.d(MSG_TAG, "testRootPermissionByLib ROOT HS " + rootcmd + " exitCode=" + exitCode);
			}

		}
		return false;
	}

	/**
	 * Same probe as testRootPermissionByLib, but it also needs a token starting with gid=0.
	 * "uid=0(root) gid=0(root)" passes, while "uid=0(root) gid=2000(shell)" fails.
	 */
	public boolean testRootPermissionWhithGID0ByLib(String rootcmd) {
		FileInputStream fis;
		BufferedInputStream bis;
		DataInputStream dis;
		int exitCode = -256;
		String idact;
		String uidok = "uid=0";
		String gidok = "gid=0";
		File file;
		String tokens[] = null;

		try {
			exitCode = NativeTask.runCommand(rootcmd + " > " + DATA_FILE_PATH + "/tmp/id.out");
		}
		catch (UnsatisfiedLinkError e) {
			Log.e(MSG_TAG, "Crash");
			exitCode = -256;
		}

		if (exitCode == 0) {
			file = new File(DATA_FILE_PATH + "/tmp/id.out");// create file object.
			try {
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis); // Create buffer.
				dis = new DataInputStream(bis); // Get data that is in file.
				while (dis.available() != 0) // loop a 1 line of file as long as their is a line to read.
				{
					idact = dis.readLine();
					Log.d(MSG_TAG, "LibMyID is " + idact);
					tokens = idact.split(" ");
				}
				fis.close(); // close file
				bis.close(); // close the buffer
				dis.close(); // close data in file
				Log.d(MSG_TAG,"tokens[0]="+tokens[0]);
				if (tokens[0].startsWith(uidok)) {
					if (debug > 1)
						Log.d(MSG_TAG, "LibMyID is " + tokens[0]);

					// Scans every token, including tokens[0], and returns at the first gid=0
					// found.
					for (int i = 0; i != tokens.length; i++) {
						if (debug > 1)
							Log.d(MSG_TAG, "tokens[" + i + "]=" + tokens[i]);
						if (tokens[i].startsWith(gidok)) {
							return true;
						}
					}

				}
				return false;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			// Sets the same librarieRootKO flag as the uid-only probe, so results from both probe
			// kinds share that flag on this instance.
			if (exitCode == -1) {
				Log.e(MSG_TAG, "testRootPermissionByLib ROOT librarie KO !! exitCode=" + exitCode);
				librarieRootKO = true;
			} else {
				Log.d(MSG_TAG, "testRootPermissionByLib ROOT HS " + rootcmd + " exitCode=" + exitCode);
			}

		}
		return false;
	}

	/**
	 * Test root permission by running a command in a process
	 * 
	 * @param rootcmd
	 *            The command printing the user id
	 * @return true if the command runs as uid 0
	 */
	public boolean testRootPermissionByProcess(String rootcmd) {
		final String uidok = "uid=0";

		String tokens[];
		Shell sh;
		String OutPut;
		try {
			Log.d(MSG_TAG, "Testing " + rootcmd + "...");
			sh = new Shell();
			// The command's whole output is captured as text, and only its first space-separated
			// token is inspected.
			OutPut = sh.command(rootcmd).consumeAsString();
			Log.d(MSG_TAG, "OutPut for " + rootcmd + ":" + OutPut);
			tokens = OutPut.split(" ");
			if (tokens[0].startsWith(uidok)) {
				if (debug > 1)
					Log.d(MSG_TAG, "tokens[0].startsWith(uidok)" + tokens[0]);
				return true;
			}
		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : runRootCommandWithGID0ByProcess - IOException:" + e);
		}
		return false;
	}
	/**
	 * Process form of the GID0 check: uid=0 must lead the output, and any later token starting
	 * with gid=0 sets isGID0.
	 */
	public boolean testRootPermissionWithGID0ByProcess(String rootcmd) {
		final String uidok = "uid=0";
		String gidok = "gid=0";
		String tokens[];
		Shell sh;
		String OutPut;
		boolean isGID0;
		try {
			Log.d(MSG_TAG, "Testing " + rootcmd + "...");
			sh = new Shell();
			OutPut = sh.command(rootcmd).consumeAsString();
			isGID0 = false;
			Log.d(MSG_TAG, "OutPut for " + rootcmd + ":" + OutPut);
			tokens = OutPut.split(" ");
			if (tokens[0].startsWith(uidok)) {
				if (debug > 1)
					Log.d(MSG_TAG, "tokens[0].startsWith(uidok)" + tokens[0]);
				// The loop does not stop at a match; isGID0 just stays true once it is set, and it
				// is returned after all tokens are scanned.
				for (int i = 0; i != tokens.length; i++) {
					if (debug > 1)
						Log.d(MSG_TAG, "tokens[" + i + "]=" + tokens[i]);
					if (tokens[i].startsWith(gidok)) {
						isGID0 = true;
					}
				}
				return isGID0;
			}
		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : runRootCommandWithGID0ByProcess - IOException:" + e);
		}
		return false;
	}
	/**
	 * Check if user grant the requested permission
	 * 
	 * @return the root command template or the error code
	 */
	public String hasRootPermissionWithGID0() {
		// The process probes run first; the library probes run only when the result starts with
		// notrooted, and the second result replaces the first.
		commandtorootWithGID0 = hasRootPermissionWithGID0ByProcess();
		if (commandtorootWithGID0.startsWith("notrooted")) {
			Log.d(MSG_TAG, "hasRootPermissionWithGID0ByLib return \"" + commandtorootWithGID0 + "\", trying the process method !");
			commandtorootWithGID0 = hasRootPermissionWithGID0ByLib();
			Log.d(MSG_TAG, "ruturn methoddtorun=" + methoddtorun + " and commandtorootWithGID0=" + commandtorootWithGID0);
			return commandtorootWithGID0;
		} else {
			Log.d(MSG_TAG, "ruturn methoddtorun=" + methoddtorun + " and commandtorootWithGID0=" + commandtorootWithGID0);
			return commandtorootWithGID0;
		}
	}

	/**
	 * Check if user grant the requested permission
	 * 
	 * @return the root command template or the error code
	 */
	public String hasRootPermission() {
		// Every failure string from both probe methods starts with notrooted, so this single
		// startsWith test decides whether the library probes run.
		commandtoroot = hasRootPermissionByProcess();
		if (commandtoroot.startsWith("notrooted")) {
			Log.d(MSG_TAG, "hasRootPermissionByLib return \"" + commandtoroot + "\", trying the process method !");
			commandtoroot = hasRootPermissionByLib();
			Log.d(MSG_TAG, "return methoddtorun=process and commandtoroot=" + commandtoroot);
			return commandtoroot;
		} else {
			Log.d(MSG_TAG, "return methoddtorun=file and commandtoroot=" + commandtoroot);
			return commandtoroot;
		}
	}

	public String hasRootPermissionByLib() {
		try {
			// A first native id call checks that the library works at all. On -1 it runs once
			// more, only to log whether the second call succeeds, and returns notrooted-1 either
			// way.
			if ((NativeTask.runCommand("id")) == -1) {
				Log.e(MSG_TAG, "1hasRootPermission: NativeTask.runCommand return -1, I DONT UNDERSTAND IT !");
				if ((NativeTask.runCommand("id")) == -1) {
					Log.w(MSG_TAG, "2hasRootPermission: NativeTask.runCommand return -1, I DONT UNDERSTAND IT !");
				} else {
					Log.d(MSG_TAG, "3hasRootPermission: NativeTask.runCommand return OK");
				}
				return "notrooted-1";
			} else {
				// Try with main command
				commandtoroot = "notrooted";

				// look if using the librarie for executing command is OK or KO
				for (int i = 0; i < testRootcmd.length; i++) {
					Log.d(MSG_TAG, "Testing root acces with " + testRootcmd[i]);
					if (testRootPermissionByLib(testRootcmd[i])) {
						commandtoroot = testRootcmd[i].replace("id", "command");
						Log.d(MSG_TAG, "Lib ROOT OK with " + commandtoroot);
						break;
					}
				}
				// When the library failed with -1 during probing and no probe succeeded, the
				// failure is reported as notrooted-1 rather than plain notrooted.
				if (librarieRootKO && commandtoroot.equals("notrooted")) {
					Log.e(MSG_TAG, "NativeTask.runCommand return -1 at OTHER MOMENT, I DONT UNDERSTAND IT !");
					return "notrooted-1";
				}
				if (librarieRootKO) {
					Log.e(MSG_TAG, "NativeTask.runCommand return -1 at OTHER MOMENT, but ROOT is OK, TODO fix it !");
				}
				if (commandtoroot.equals("notrooted")) {
					return "notrooted";
				}

				// Chosen before the double-shell test, so runCommand uses NativeTask for the chmod
				// and sync calls that follow.
				methoddtorun = "file";
				// Test chain shell script

				FileWriter fw = new FileWriter(DATA_FILE_PATH + "/tmp/test");
				BufferedWriter output = new BufferedWriter(fw);
				// The test script writes ok into testdoubleshell, deletes itself and syncs, so a
				// later cat of that file shows whether a script started under su ran.
				output.write("#!" + shell + "\n" +
						"echo ok > " + DATA_FILE_PATH + "/tmp/testdoubleshell\n" +
						"rm " + DATA_FILE_PATH + "/tmp/test\n" +
						"sync\n");
				output.flush();
				output.close();
				fw.close();
				runCommand("chmod 777 " + DATA_FILE_PATH + "/tmp/test");
				runCommand("sync");
				// runRootCommand pipes this script path into sh -e under su, so the script runs as
				// root.
				runRootCommand(DATA_FILE_PATH + "/tmp/file", DATA_FILE_PATH + "/tmp/test");

			}

		} catch (IOException e) {
			Log.e(MSG_TAG, "hasRootPermissionByLib Catch IOException:" + e);
			return "notrooted";
		} catch (UnsatisfiedLinkError e) {
			Log.e(MSG_TAG, "hasRootPermissionByLib Catch UnsatisfiedLinkError:" + e);
			Log.e(MSG_TAG, "Error: UnsatisfiedLinkError=" + e);
			return "notrooted-1";
		}

		// cat piped into grep ok exits 0 only when testdoubleshell holds ok. Success returns the
		// template; otherwise the result is notrootedDoubleShell.
		if (runRootCommand(DATA_FILE_PATH + "/tmp/file", busybox + " cat " + DATA_FILE_PATH + "/tmp/testdoubleshell | " + busybox + " grep ok")) {
			Log.d(MSG_TAG, "testdoubleshell: ok");
			return commandtoroot;
		} else {
			Log.e(MSG_TAG, "ERROR: Chain SHELL Scripts imposible.");
			Log.d(MSG_TAG, busybox + " cat " + DATA_FILE_PATH + "/tmp/testdoubleshell | " + busybox + " grep ok");
			return "notrootedDoubleShell";
		}
	}
	/**
	 * Follows the same flow as hasRootPermissionByLib using the GID0 probe; an initial -1 from
	 * NativeTask returns notrooted-1 at once, without the second logged call.
	 */
	public String hasRootPermissionWithGID0ByLib() {
		try {
			if ((NativeTask.runCommand("id")) == -1) {
				Log.d(MSG_TAG, "hasRootPermissionWithGID0ByLib: NativeTask.runCommand return -1, I DONT UNDERSTAND IT !");

				return "notrooted-1";
			} else {
				// Try with main command
				commandtorootWithGID0 = "notrooted";

				// look if using the librarie for executing command is OK or KO
				for (int i = 0; i < testRootcmd.length; i++) {
					Log.d(MSG_TAG, "Testing root acces with " + testRootcmd[i]);
					if (testRootPermissionWhithGID0ByLib(testRootcmd[i])) {
						commandtorootWithGID0 = testRootcmd[i].replace("id", "command");
						Log.d(MSG_TAG, "Lib ROOT OK with " + commandtorootWithGID0);
						break;
					}
				}
				if (librarieRootKO && commandtorootWithGID0.equals("notrooted")) {
					Log.e(MSG_TAG, "NativeTask.runCommand return -1 at OTHER MOMENT, I DONT UNDERSTAND IT !");
					return "notrooted-1";
				}
				if (librarieRootKO) {
					Log.e(MSG_TAG, "NativeTask.runCommand return -1 at OTHER MOMENT, but ROOT is OK, TODO fix it !");
				}
				if (commandtorootWithGID0.equals("notrooted")) {
					return "notrooted";
				}

				methoddtorun = "file";
				// Test chain shell script
				FileWriter fw = new FileWriter(DATA_FILE_PATH + "/tmp/test");
				BufferedWriter output = new BufferedWriter(fw);
				output.write("#!" + shell + "\n" +
						"echo ok > " + DATA_FILE_PATH + "/tmp/testdoubleshell\n" +
						"rm " + DATA_FILE_PATH + "/tmp/test\n" +
						"sync\n");
				output.flush();
				output.close();
				fw.close();
				runCommand("chmod 777 " + DATA_FILE_PATH + "/tmp/test");
				runCommand("sync");
				runRootCommand(DATA_FILE_PATH + "/tmp/file", DATA_FILE_PATH + "/tmp/test");

			}

		} catch (IOException e) {
			Log.e(MSG_TAG, "hasRootPermissionByLib Catch IOException:" + e);
			return "notrooted";
		} catch (UnsatisfiedLinkError e) {
			Log.e(MSG_TAG, "hasRootPermissionByLib Catch UnsatisfiedLinkError:" + e);
			Log.e(MSG_TAG, "Error: UnsatisfiedLinkError=" + e);
			return "notrooted-1";
		}

		// Runs the same double-shell check as hasRootPermissionByLib and returns
		// commandtorootWithGID0 only when it passes.
		if (runRootCommand(DATA_FILE_PATH + "/tmp/file", busybox + " cat " + DATA_FILE_PATH + "/tmp/testdoubleshell | " + busybox + " grep ok")) {
			Log.d(MSG_TAG, "testdoubleshell: ok");
			return commandtorootWithGID0;
		} else {
			Log.e(MSG_TAG, "ERROR: Chain SHELL Scripts imposible.");
			Log.d(MSG_TAG, busybox + " cat " + DATA_FILE_PATH + "/tmp/testdoubleshell | " + busybox + " grep ok");
			return "notrootedDoubleShell";
		}
	}

	public String hasRootPermissionByProcess() {
		// Resets the shared template to notrooted so a value from an earlier detection cannot
		// remain when no probe succeeds.
		commandtoroot = "notrooted";

		// look if using the process for executing command is OK or KO
		for (int i = 0; i < testRootcmd.length; i++) {
			Log.d(MSG_TAG, "Testing root acces with " + testRootcmd[i]);
			if (testRootPermissionByProcess(testRootcmd[i])) {
				commandtoroot = testRootcmd[i].replace("id", "command");
				Log.d(MSG_TAG, "Process ROOT OK with " + commandtoroot);
				break;
			}
		}

		Log.d(MSG_TAG, "Return " + commandtoroot + " by process method");
		// commandtoroot here is either notrooted or a template, so the else branch runs, and
		// methoddtorun becomes process even when no probe succeeded.
		if (commandtoroot.equals("notrooted-1")) {
			return "notrooted-1";
		} else {
			methoddtorun = "process";

			return commandtoroot;
		}
	}
	
	/**
	 * Process form for the GID0 template; it leaves methoddtorun as process in the same way as
	 * hasRootPermissionByProcess.
	 */
	private String hasRootPermissionWithGID0ByProcess() {
		commandtorootWithGID0 = "notrooted";

		// look if using the process for executing command is OK or KO
		for (int i = 0; i < testRootcmd.length; i++) {
			Log.d(MSG_TAG, "Testing root acces with " + testRootcmd[i]);
			if (testRootPermissionWithGID0ByProcess(testRootcmd[i])) {
				commandtorootWithGID0 = testRootcmd[i].replace("id", "command");
				Log.d(MSG_TAG, "Process ROOT OK with " + commandtorootWithGID0);
				break;
			}
		}

		Log.d(MSG_TAG, "Return " + commandtorootWithGID0 + " by process method");
		if (commandtorootWithGID0.equals("notrooted-1")) {
			return "notrooted-1";
		} else {
			methoddtorun = "process";

			return commandtorootWithGID0;
		}
	}

	/**
	 * @category Command execution with root check
	 **/
	public boolean runRootCommand(String file, String command) {
		if (debug > 1)
			Log.d(MSG_TAG, "runRootCommand: " + command);
		try {
			// su is started with no arguments, and its shell reads the lines written to its stdin
			// below.
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());

			// sh -e makes the inner shell stop at the first failing command, so that failure
			// becomes the exit status.
			os.writeBytes("sh -e\n");
			os.flush();
			os.writeBytes(command);
			os.flush();

			// The newline ends the command line; the first exit leaves sh -e and the second leaves
			// the shell su started.
			os.writeBytes("\nexit\nexit\n");
			os.close();

			// waitFor blocks until su ends, and the result is true only for an exit status of 0.
			process.waitFor();
			int exitValue = process.exitValue();
			Log.d(MSG_TAG, "ExitValue: " + exitValue);
			return exitValue == 0;
		} catch (IOException e) {
			try {
				throw new Exception(e);
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
		} catch (InterruptedException e) {
			try {
				throw new Exception(e);
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
		}
	}

	public boolean runRootBackGroundCommand(String file, String command) {
		boolean shst = false;
		// When detection has not run, it runs once, and the call then repeats with the fresh
		// state. hasRootPermissionByProcess always sets methoddtorun and each path returns a
		// non-null string, so the repeat does not loop.
		if (methoddtorun == null || commandtoroot == null) {
			Log.w(MSG_TAG, "WARNING : methoddtorun is NULL !!");
			commandtoroot = hasRootPermission();
			Log.w(MSG_TAG, "methoddtorun NOW : " + methoddtorun);

			if (methoddtorun != null && commandtoroot != null) {
				return runRootBackGroundCommand(file, command);
			} else {
				Log.e(MSG_TAG, "FATAL: hasRootPermission return null !");
				return false;
			}

		}
		// Under the file method nothing is started and false is returned; only the process method
		// launches the script in the background.
		if (methoddtorun != null && methoddtorun.equals("file")) {
			// no background execution through the library
		} else {
			if (methoddtorun != null && methoddtorun.equals("process")) {

				shst = runRootBackGroundCommandByProcess(file, command);
			}
		}

		return shst;
	}

	public boolean runRootCommandWithGID0(String file, String command) {
		boolean shst = false;
		// Same lazy detection as runRootBackGroundCommand, but through hasRootPermissionWithGID0
		// and its template.
		if (methoddtorun == null || commandtorootWithGID0 == null) {
			Log.w(MSG_TAG, "WARNING : commandtorootWithGID0 is NULL !!");
			commandtorootWithGID0 = hasRootPermissionWithGID0();
			Log.w(MSG_TAG, "methoddtorun NOW : " + methoddtorun);

			if (methoddtorun != null && commandtorootWithGID0 != null) {
				return runRootCommandWithGID0(file, command);
			} else {
				Log.e(MSG_TAG, "FATAL: hasRootPermission return null !");
				return false;
			}

		}
		if (methoddtorun != null && methoddtorun.equals("file")) {

			 shst = runRootCommandByLibWithGID0(file, command);
		} else {
			if (methoddtorun != null && methoddtorun.equals("process")) {

				shst = runRootCommandByProcessWithGID0(file, command);
			}
		}
		return shst;
	}

	public boolean runRootCommandByLib(String file, String command) {
		// commandtoroot must already be set, because this replace runs before the try. With the
		// template su -c "command" and a file path p, it yields su -c "p".
		String commandtorun = commandtoroot.replace("command", file);

		try {
			FileWriter fw = new FileWriter(file);
			BufferedWriter output = new BufferedWriter(fw);
			// The script starts with a shebang for the shell found by getShell, followed by the
			// command on its own line.
			output.write("#!" + shell + "\n" + command + "\n");
			output.flush();
			output.close();
			fw.close();
			// chmod and sync run before the template, so the script is executable and written out
			// when the root shell starts it.
			runCommand("chmod 777 " + file);
			runCommand("sync");

			if (debug>1)Log.d(MSG_TAG, "runRootCommandByLib:" + command);
			// runCommand returns true only for exit code 0, through NativeTask or a Shell process
			// depending on methoddtorun.
			if (runCommand(commandtorun)) {
				if (debug>1)Log.d(MSG_TAG, "runRootCommandByLib: ok (" + command + ")");
				return true;
			} else {
				if (debug>1)Log.d(MSG_TAG, "runRootCommandByLib: KO (" + command + ")");
				return false;
			}
		} catch (Exception e) {
			Log.e(MSG_TAG, "runRootCommandByLib - FATAL:" + e);
			return false;
		} catch (UnsatisfiedLinkError e) {
			Log.e(MSG_TAG, "runRootCommandByLib: CoreTask => CRASH runRootCommand.");
			Log.e(MSG_TAG, "runRootCommandByLib: Error: UnsatisfiedLinkError=" + e);
			return false;
		}
	}

	public boolean runRootCommandByLibWithGID0(String file, String command) {
		// commandtorootWithGID0 must be set before this call, because the replace runs outside the
		// try.
		String commandtorun = commandtorootWithGID0.replace("command", file);

		try {
			FileWriter fw = new FileWriter(file);
			BufferedWriter output = new BufferedWriter(fw);
			output.write("#!" + shell + "\n" + command + "\n");
			output.flush();
			output.close();
			fw.close();
			runCommand("chmod 777 " + file);
			runCommand("sync");

			if (debug>1)Log.d(MSG_TAG, "runRootCommandByLibWithGID0:" + command);
			if (runCommand(commandtorun)) {
				if (debug>1)Log.d(MSG_TAG, "runRootCommandByLibWithGID0: ok (" + command + ")");
				return true;
			} else {
				if (debug>1)Log.d(MSG_TAG, "runRootCommandByLibWithGID0: KO (" + command + ")");
				return false;
			}
		} catch (Exception e) {
			Log.e(MSG_TAG, "runRootCommandByLibWithGID0 - FATAL:" + e);
			return false;
		} catch (UnsatisfiedLinkError e) {
			Log.e(MSG_TAG, "runRootCommandByLibWithGID0: CoreTask => CRASH runRootCommand.");
			Log.e(MSG_TAG, "runRootCommandByLibWithGID0: Error: UnsatisfiedLinkError=" + e);
			return false;
		}

	}

	/**
	 * Execute a command with root permission by process
	 * 
	 * @param file
	 *            The file containing the command
	 * @param commandLine
	 *            The command
	 * @return true if the command succeeded
	 */
	private boolean runRootCommandByProcess(String file, String commandLine) {
		String commandtorun;
		try {
			// With no template set, the method writes no script and returns false.
			if (commandtoroot != null) {
				commandtorun = commandtoroot.replace("command", file);
				if (debug>5)Log.d(MSG_TAG, "commandtorun:" + commandtorun);

				FileWriter fw = new FileWriter(file);
				BufferedWriter output = new BufferedWriter(fw);
				output.write("#!" + shell + "\n" + commandLine + "\n");
				output.flush();
				output.close();
				fw.close();
				if (debug>5)Log.d(MSG_TAG, "chmod 777 " + file);
				Shell sh = new Shell();
				// chmod and sync go through the same Shell instance before the template runs, so
				// the script is executable first.
				sh.command("chmod 777 " + file).consume();
				if (debug>5)Log.d(MSG_TAG, "sync");
				sh.command( "sync" ).consume();

				if (debug>1)Log.d(MSG_TAG, "runRootCommandByProcess:" + file);
				if (debug>1)Log.d(MSG_TAG, file + " content:" + commandLine);
				if (debug>5)Log.d(MSG_TAG, "go to runCommandByProcess("+commandtorun+")");
				// The result is the template's exit status: true only for 0.
				return runCommandByProcess(commandtorun);
			}

		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : runRootCommandByProcess - IOException:" + e);
		} catch (IllegalMonitorStateException e) {
			Log.e(MSG_TAG, "ERROR : runRootCommandByProcess - IllegalMonitorStateException:" + e);
		}
		return false;
	}

	private boolean runRootBackGroundCommandByProcess(String file, String commandLine) {
		String commandtorun;
		try {
			if (commandtoroot != null) {
				commandtorun = commandtoroot.replace("command", file);

				FileWriter fw = new FileWriter(file);
				BufferedWriter output = new BufferedWriter(fw);
				output.write("#!" + shell + "\n" + commandLine + "\n");
				output.flush();
				output.close();
				fw.close();
				Shell sh = new Shell();
				sh.command("chmod 777 " + file).consume();
				sh.command( "sync" ).consume();

				if (debug>1)Log.d(MSG_TAG, "runRootCommandByProcess:" + file);
				if (debug>1)Log.d(MSG_TAG, file + " content:" + commandLine);
				// Returns as soon as the background launch starts, so true reports the launch and
				// not the script's exit status.
				return runBackGroundCommandByProcess(commandtorun);
			}

		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : runRootCommandByProcess - IOException:" + e);
		} catch (IllegalMonitorStateException e) {
			Log.e(MSG_TAG, "ERROR : runRootCommandByProcess - IllegalMonitorStateException:" + e);
		}
		return false;
	}

	private boolean runRootCommandByProcessWithGID0(String file, String commandLine) {
		String commandtorun;
		// Returns false before writing any script when no GID0 template has been detected.
		if (commandtorootWithGID0 == null) {
			Log.e(MSG_TAG, "runRootCommandWithGID0ByProcess: commandtorootWithGID0==NULL");
			return false;
		}
		commandtorun = commandtorootWithGID0.replace("command", file);

		try {

			FileWriter fw = new FileWriter(file);
			BufferedWriter output = new BufferedWriter(fw);
			output.write("#!" + shell + "\n" + commandLine + "\n");
			output.flush();
			output.close();
			fw.close();
			Shell sh = new Shell();
			sh.command("chmod 777 " + file).consume();
			sh.command( "sync" ).consume();

			if (debug>1)Log.d(MSG_TAG, "runRootCommandWithGID0ByProcess:" + file);
			if (debug>1)Log.d(MSG_TAG, file + " content:" + commandLine);
			if (debug>1)Log.d(MSG_TAG, file + " commandtorun:" + commandtorun);
			Log.d(MSG_TAG,"indexOf:"+commandtorootWithGID0.indexOf("su ")+" last:"+commandtorootWithGID0.lastIndexOf("su "));
			// The command is started in the background and true is returned at once, so the result
			// covers only the script write and the launch.
			sh.command(commandtorun).consumeAsStringInBackground();
			return true;
		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : runRootCommandByProcessWithGID0 - IOException:" + e);
			if (debug>1)Log.d(MSG_TAG, "KO (" + commandtorun + ")");
			return false;
		}
	}

	private boolean runCommandByProcess(String commandLine) {
		try {
			if (debug>6)Log.d(MSG_TAG, "new Shell()");
			Shell sh = new Shell();
			if (debug>5)Log.d(MSG_TAG, "sh.command(commandLine).consume();");
			// consume is treated as the process exit status, and only 0 counts as success.
			int exitValue = sh.command( commandLine ).consume();
			if (exitValue == 0) {
				if (debug>1)Log.d(MSG_TAG, "runCommandByProcess: ok (" + commandLine + ")");
				if (debug>1)Log.d(MSG_TAG, "Real exit value=" + exitValue);
				return true;
			} else {
				if (debug>1)Log.d(MSG_TAG, "runCommandByProcess: KO (" + commandLine + ")");
				if (debug>1)Log.d(MSG_TAG, "Real exit value=" + exitValue);
				return false;
			}
		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : runCommandByProcess - IOException:" + e);
			return false;
		}
	}

	private boolean runBackGroundCommandByProcess(String commandLine) {
		Shell sh = new Shell();
		// Always returns true once the command is handed to the background consumer.
		sh.command( commandLine ).consumeInBackground();
		return true;
	}

	/**
	 * Execute a command in the classical shell with root permission by process
	 * 
	 * @param commandLine
	 *            The command
	 * @return The command output
	 */
	public String runCommandByShell(String commandLine) {
		String commandtorun;
		String commandOutPut="";
		try {
			// Each call overwrites the same DATA_FILE_PATH/tmp/shell script, so calls that run at
			// the same time share that one file.
			FileWriter fw = new FileWriter(DATA_FILE_PATH + "/tmp/shell");
			BufferedWriter output = new BufferedWriter(fw);
			output.write("#!" + shell + "\n" + commandLine + "\n");
			output.flush();
			output.close();
			fw.close();
			Log.e(MSG_TAG, "TODO REMOVE before chmod");
			runCommand("chmod 777 " + DATA_FILE_PATH + "/tmp/shell");
			Log.e(MSG_TAG, "TODO REMOVE before sync");
			runCommand("sync");
			// commandtoroot must be set; a null template throws NullPointerException, which the
			// IOException catch does not handle.
			commandtorun = commandtoroot.replace("command", DATA_FILE_PATH + "/tmp/shell");

			Shell sh = new Shell();
			Log.e(MSG_TAG, "TODO REMOVE before consumeAsString");
			// Returns the captured output, or "" when writing or running the script throws
			// IOException.
			commandOutPut = sh.command(commandtorun).consumeAsString();
		} catch (IOException e) {
			Log.e(MSG_TAG, "ERROR : runCommandByProcess - IOException:" + e);

		}
		return commandOutPut;
	}

	public boolean runCommand(String command) {
		boolean rerturn = false;
		try {
			// When no method has been chosen yet, a native id call decides it: -1 or a link error
			// picks process, and any other result picks file.
			if (methoddtorun == null) {
				Log.w(MSG_TAG, "methoddtorun is NULL !");
				try {
					if ((NativeTask.runCommand("id")) == -1) {
						Log.d(MSG_TAG, "runCommand: NativeTask.runCommand return -1, I DONT UNDERSTAND IT !");
						methoddtorun = "process";
					} else {
						methoddtorun = "file";
					}
				} catch (UnsatisfiedLinkError e) {
					Log.e(MSG_TAG, "CoreTask => CRASH TOTAL runCommand.");
					methoddtorun = "process";
				}

			}
			Log.d(MSG_TAG, "methoddtorun=" + methoddtorun);
			if (methoddtorun.equals("process")) {
				// Returns the Shell result directly, so the rerturn flag below is used only on the
				// NativeTask path.
				return runCommandByProcess(command);
			} else {
				int exitCode;
				// On the file path, only an exit code of 0 counts as success.
				exitCode = NativeTask.runCommand(command);
				if (exitCode == 0) {
					if (debug>1)Log.d(MSG_TAG, "runCommand=0, retrun true.");
					rerturn = true;
				} else {
					if (debug>1)Log.d(MSG_TAG, "runCommand exitCode= " + exitCode + ", retrun FALSE.");
					rerturn = false;
				}
			}

		} catch (UnsatisfiedLinkError e) {
			Log.e(MSG_TAG, "CoreTask => CRASH TOTAL runCommand.");
			rerturn = false;
		}

		return rerturn;
	}

	/**
	 * Returns the command output, or null when Shell throws, so callers can tell a failure apart
	 * from empty output.
	 */
	public String runCommandAsString(String command) {

		Shell sh = new Shell();
		try {
			return sh.command(command).consumeAsString();

		} catch (IllegalStateException e) {

			Log.e(MSG_TAG, "Error: IllegalStateException=" + e);
		} catch (IOException e) {
			Log.e(MSG_TAG, "Error: IllegalStateException=" + e);
		}
		return null;

	}

	public String getProp(String prop) {
		String retour = "0.0.0.0";
		try {
			retour = NativeTask.getProp(prop);

		} catch (UnsatisfiedLinkError e) {
			Log.e(MSG_TAG, "getProp Catch UnsatisfiedLinkError:" + e);
			Log.e(MSG_TAG, "Error: UnsatisfiedLinkError=" + e);
		}
		return retour;
	}

	public boolean filesetOutdated() {
		// Starts as outdated, so a missing version file, an empty file or no @Version line all
		// return true.
		boolean returnValue = true;
		ArrayList<String> lines = null;
		File inFile = new File(DATA_FILE_PATH + "/version");
		if (inFile.exists()) {
			lines = readLinesFromFile(DATA_FILE_PATH + "/version");
			int linecount = 0;
			for (String line : lines) {
				if (line.contains("@Version")) {
					// Takes the text after the first =, so "@Version = 46 " trims to "46" and
					// matches, while "@Version=45" is outdated.
					String instVersion = line.split("=")[1];
					if (instVersion == null || !FILESET_VERSION.equals(instVersion.trim())) {
						returnValue = true;
					} else {
						if (debug>1)Log.d(MSG_TAG, "filesetOutdated: " + FILESET_VERSION +" versionFile: " + instVersion.trim());
						returnValue = false;

					}
					break;
				}
				if (linecount++ > 2) {
					returnValue = true;
					break; // give up the lazy search after the first lines
				}
			}
		} else {
			Log.d(MSG_TAG, "filesetOutdated:" + DATA_FILE_PATH + "/version not exist.");
		}
		return returnValue;
	}

	public String hasExecCheckOK() {
		// This local shadows the static busybox field inside the method.
		File busybox = new File(DATA_FILE_PATH + "/bin/busybox");
		Log.d(MSG_TAG, "hasExecCheckOK test :" + DATA_FILE_PATH + "/bin/busybox");
		String test = "";
		// Returns "" on success, or a message saying either that the binary is missing or that it
		// could not be run.
		if (!busybox.exists()) {
			Log.e(MSG_TAG, "hasExecCheckOK test : " + DATA_FILE_PATH + "/bin/busybox not found !");
			test = "File(s) not copied !";
		} else {
			try {
				Shell sh = new Shell();
				// Only an exception from command counts as failure here; consume is not called, so
				// no exit code is checked.
				sh.command(DATA_FILE_PATH + "/bin/busybox");
				Log.d(MSG_TAG, "hasExecCheckOK test : ok");
			} catch (Exception e) {
				Log.d(MSG_TAG, "hasExecCheckOK test : KO");
				test = "Can't execute internal binaries.\nPlease check your CPU Architechture.";
			}
		}
		return test;
	}

	/**
	 * Get internal name of shell
	 * 
	 * @return the name of shell
	 */
	public static String getShell() {
		// Stays as the text "null" when no PATH entry yields a working sh, and that text would
		// then appear in every script's #! line.
		String shell = "null";
		StringTokenizer st = new StringTokenizer(System.getenv("PATH"), ":");
		Shell sh = new Shell();
		while (st.hasMoreTokens()) {
			String dir = st.nextToken();
			try {
				// Entries are tried in PATH order and the first sh whose consume returns 0 wins;
				// for PATH "/sbin:/system/bin" that is /sbin/sh before /system/bin/sh.
				if (sh.command(dir + "/sh").consume() == 0) {
					Log.d(MSG_TAG, "sh ok in "+dir);
					shell = dir + "/sh";
					break;
				} else {
					if (debug>3)Log.e(MSG_TAG, "SHELL is not " + dir);
				}
			} catch (Exception e) {
				if (debug>1)Log.e(MSG_TAG, "SHELL is not " + dir+" KO: "+e);
				continue;
			}
		}

		return shell;
	}

	synchronized public String[] getCurrentDns() {

		String dnsValue[] = null;
		try {
			int numOfDNS = 1;
			Shell sh = new Shell();
			// Counts net.dns1, net.dns2 and so on until getprop prints a bare newline, which means
			// the property is empty. With dns1 and dns2 set and dns3 empty, numOfDNS ends at 3, so
			// the array length is 2.
			while (!(sh.command("getprop net.dns" + numOfDNS).consumeAsString()).equals("\n")) {
				numOfDNS++;
			}

			dnsValue = new String[numOfDNS - 1];
			numOfDNS = 1;
			// The second pass queries each property twice, once to test it and once to store it
			// with the newlines removed.
			while (!(sh.command("getprop net.dns" + numOfDNS).consumeAsString()).equals("\n")) {
				dnsValue[numOfDNS - 1] = sh.command("getprop net.dns" + numOfDNS).consumeAsString().replaceAll("\n", "");
				Log.d(MSG_TAG, "getCurrentDns: " + numOfDNS + ":" + dnsValue[numOfDNS - 1]);
				numOfDNS++;
			}
			// The array is empty when net.dns1 is unset, and the method returns null when getprop
			// fails.
			return dnsValue;
		} catch (IllegalStateException e) {
			Log.e(MSG_TAG, "getCurrentDns - IllegalStateException: " + e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(MSG_TAG, "getCurrentDns - IOException: " + e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Kills each process whose cmdline contains APK and whose parent pid is 1, judged from
	 * /proc/<pid>/status.
	 */
	public static void CleanProcess(String APK) {
		final String PKG = APK;
		File procDir = new File("/proc");
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File currentDir, String name) {
				boolean retour = false;
				try {
					Integer.parseInt(name);
					retour = true;
				} catch (NumberFormatException e) {
				}
				return retour;
			}
		};
		String line;
		File[] processes = procDir.listFiles(filter);
		for (File process : processes) {
			int PIDnumber = 0;
			BufferedReader input = null;
			InputStream in = null;
			try {
				in = new FileInputStream(new File(process.getAbsoluteFile() + "/cmdline"));
				input = new BufferedReader(new InputStreamReader(in), 8192);
				while ((line = input.readLine()) != null) {
					if (line.trim() == null || !line.trim().contains(PKG))
						continue;
					// After a cmdline match the reader switches from cmdline to status, closing
					// the old streams first.
					input.close();
					in.close();
					in = new FileInputStream(new File(process.getAbsoluteFile() + "/status"));
					input = new BufferedReader(new InputStreamReader(in), 8192);
					while ((line = input.readLine()) != null) {
						String[] fields;
						if (line.trim().startsWith("Pid:")) {
							// Expects exactly "Pid:" and the number split by one tab; any other
							// shape leaves PIDnumber at 0. It relies on the Pid: line coming
							// before PPid: in the status file.
							fields = line.split("\t");
							if (fields.length == 2)
								PIDnumber = Integer.parseInt(fields[1]);
						}
						if (line.trim().startsWith("PPid:")) {
							input.close();
							in.close();
							fields = line.split("\t");
							// orphaned process (reparented to init)
							if (fields.length == 2 && fields[1].equals("1")) {
								Log.w(MSG_TAG, "I must kill: " + PIDnumber + " because PPID=" + fields[1]);
								// killProcess only succeeds for processes this app's uid may
								// signal.
								android.os.Process.killProcess(PIDnumber);
								break;
							}
						}

					}
					// Stops after the first cmdline line that matches, so each process is handled
					// at most once per call.
					break;
				}
			} catch (Exception e) {
				Log.e(MSG_TAG, "Unexpected error - Here is what I know: " + e.getMessage());
			} finally {
				try {
					in.close();
					input.close();
				} catch (Exception e) {
					Log.w(MSG_TAG, "ArrayList(finally) - Error : " + e.getMessage());
				}

			}

		}
	}

	/**
	 * Synchronized like getCurrentDns, so calls on the same instance do not interleave their
	 * getprop queries and file writes.
	 */
	synchronized public String[] updateResolvConf() {
		final String resolvConf = DATA_FILE_PATH + "/conf/resolv.conf";
		String[] dns = getCurrentDns();

		String linesToWrite = "nameserver " + dns[0] + "\n";
		if (dns.length > 1 && dns[1].length() > 0) {
			linesToWrite = linesToWrite + "nameserver " + dns[1] + "\n";
		}
		writeLinesToFile(resolvConf, linesToWrite);

		return dns;
	}

	public String MountsFileList() {
		return "/proc/mounts";
	}

	public void AutoKillCrashedProcess(final String APK) {
		Log.d(MSG_TAG, "AutoKillCrashedProcess()");
		// The thread loops with no exit condition, so each call starts another scanner that runs
		// for the life of the process.
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					// Launch in Background
					final String PKG = APK;
					File procDir = new File("/proc");
					FilenameFilter filter = new FilenameFilter() {
						public boolean accept(File currentDir, String name) {
							boolean retour = false;
							try {
								Integer.parseInt(name);
								retour = true;
							} catch (NumberFormatException e) {
							}
							return retour;
						}
					};
					String line;
					File[] processes = procDir.listFiles(filter);
					for (File process : processes) {
						BufferedReader input = null;
						InputStream in = null;
						try {
							in = new FileInputStream(new File(process.getAbsoluteFile() + "/cmdline"));
							input = new BufferedReader(new InputStreamReader(in), 8192);
							while ((line = input.readLine()) != null) {
								if (line.trim() == null || !line.trim().contains(PKG))
									continue;
								input.close();
								in.close();
								in = new FileInputStream(new File(process.getAbsoluteFile() + "/stat"));
								input = new BufferedReader(new InputStreamReader(in), 8192);
								while ((line = input.readLine()) != null) {
									Log.d(MSG_TAG, "AutoKillCrashedProcessline=" + line);
									// Splits stat on single spaces: tokens[0] is the pid and
									// tokens[1] the comm field in parentheses. By the zero-based
									// order of proc(5), 4 is the process group, 9 and 10 are minor
									// faults and child minor faults, and 13 and 14 are user and
									// system time. A comm that holds a space shifts these indices.
									String[] tokens = line.split(" ");
									Log.d(MSG_TAG, "AutoKillCrashedProcess tokens[0]=" + tokens[0]);

									Log.d(MSG_TAG, "AutoKillCrashedProcess tokens[4]=" + tokens[4]);
									Log.d(MSG_TAG, "AutoKillCrashedProcess tokens[9]=" + tokens[9]);
									Log.d(MSG_TAG, "AutoKillCrashedProcess tokens[10]=" + tokens[10]);
									Log.d(MSG_TAG, "AutoKillCrashedProcess tokens[13]=" + tokens[13]);
									Log.d(MSG_TAG, "AutoKillCrashedProcess tokens[14]=" + tokens[14]);
									// Compare some /proc/<pid>/stat fields with the previous pass to spot a stalled process
									HashMap<String, String> ActualProcess = new HashMap<String, String>();
									// The first time a pid is seen, an empty map is stored, so the
									// second pass always differs and stores a filled snapshot.
									// Only from the third pass can an unchanged snapshot match.
									if (StatsOfProcess.containsKey(tokens[0])) {
										ActualProcess.put("4", tokens[4]);
										ActualProcess.put("9", tokens[9]);
										ActualProcess.put("10", tokens[10]);
										ActualProcess.put("13", tokens[13]);
										ActualProcess.put("14", tokens[14]);
										// HashMap.equals compares every key and value, so a change
										// in any one of the five fields counts as activity.
										if (StatsOfProcess.get(tokens[0]).equals(ActualProcess)) {
											// When nothing changed and comm starts with
											// "(Thread-", a warning is logged and the stored
											// snapshot is kept; otherwise the same snapshot is
											// stored again.
											if (tokens[1].startsWith("(Thread-")) {
												Log.w(MSG_TAG, "AutoKillCrashedProcess: kill PID:" + tokens[0] + " " + tokens[1]);
											} else {
												StatsOfProcess.put(tokens[0], ActualProcess);
											}
										} else {
											StatsOfProcess.put(tokens[0], ActualProcess);
										}
									} else {
										StatsOfProcess.put(tokens[0], ActualProcess);
									}

								}
							}
						} catch (Exception e) {
							Log.e(MSG_TAG, "Unexpected error - Here is what I know: " + e.getMessage());
						} finally {
							try {
								in.close();
								input.close();
							} catch (Exception e) {
								Log.w(MSG_TAG, "ArrayList(finally) - Error : " + e.getMessage());
							}

						}

					}
					try {
						// A scan runs every 5000 ms; an interrupt is only logged, and the loop
						// goes on.
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
						Log.e(MSG_TAG, "Cannot sleep !");
						ex.printStackTrace();
					}
				}
			}
		}).start();
	}

}
