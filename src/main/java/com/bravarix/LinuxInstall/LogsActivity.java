/*
 * Shows the installer's console logs and a logcat dump in a WebView, and lets the user share a
 * diagnostics report or clear the logs. The logs are Console.out and Console.err under
 * CoreTask.DATA_FILE_PATH/log, and both are shown newest line first. onCreate and onResume check
 * whether a "debootstrap" process is running. If it is, a background UpdateScreen thread rebuilds
 * the page every CRR seconds on the UI thread, and onPause and onDestroy interrupt that thread.
 * The logcat dump is captured once, when the activity object is built, so every refresh and every
 * shared report reuses the same snapshot.
 */
package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bravarix.LinuxInstall.system.CoreTask;
import com.bravarix.LinuxInstall.system.Logcat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

public class LogsActivity extends Activity {
	public static final String MSG_TAG = "LinuxInstaller -> "
			+ LogsActivity.class.getSimpleName();
	public static LogsActivity currentInstance = null;
	private LinuxInstallerApplication application;
	private Logcat mLogDumper = new Logcat();
	/**
	 * Evaluated during field initialization, once per activity instance; later refreshes do not
	 * capture a new dump.
	 */
	final String dump = mLogDumper.dump();
	private Thread updateScreenThread = null;
	/**
	 * The I, W and E style classes match the span class names that Colorise emits.
	 */
	private static final String HEADER = "<html><head><title>background-color</title> <style type=\"text/css\"> body { background-color:#181818; font-family:Arial; font-size:100%; color: #ffffff } .I { color: #0000ff} .W { color: #ff6600} .E { color: #ff0000} </style> </head><body><pre>";
	private static final String FOOTER = "</pre></body></html>";
	private WebView webView = null;

	public SharedPreferences settings = null;
	public CoreTask coretask = null;
	private static final int MENU_SHARE = Menu.FIRST;
	private static final int MENU_CLEAR_LOGS = Menu.FIRST + 1;

	private static void setCurrent(LogsActivity current) {
		currentInstance = current;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(MSG_TAG, "Calling onCreate()");
		setCurrent(this);
		setContentView(R.layout.consoleview);
		application = (LinuxInstallerApplication) this.getApplication();
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Core Tasks
		coretask = new CoreTask();
		coretask.setPath(this.getApplicationContext().getFilesDir().getParent());

		webView = (WebView) this.findViewById(R.id.webviewLog);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings()
				.setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setSupportZoom(false);
		setWebViewContent();

		String[] cmd = { "debootstrap" };
		try {

			if (application.coretask.isProcessRunning(cmd) == true) {
				updateScreenEnable(true);
			} else {
				updateScreenEnable(false);
			}
		} catch (Exception e) {
			Log.e(MSG_TAG, "Error : " + e);
		}
	}

	private void setWebViewContent() {
		String debootstrapLog="";
		// Only Console.out goes through Colorise; Console.err and the logcat dump are inserted as
		// read.
		String html = HEADER + "Console.out : <br>"
				+ Colorise(this.readLogfile("Console.out")) + "<hr>"
				+ "Console.err : <br/>" + HEADER
				+ this.readLogfile("Console.err") + debootstrapLog
				+ "<br/>Applications Logs:<br/>" + dump + FOOTER;
		webView.loadDataWithBaseURL("fake://fakeme", html, "text/html",
				"UTF-8", "fake://fakeme");
	}

	/**
	 * Wraps log lines that start with "E:", "I:" or "W:" (plus any following spaces) in a span
	 * whose class is that letter, e.g. "E:   disk full" becomes <span class="E">E: disk
	 * full</span>. Other lines are copied unchanged, and every line, matched or not, gets a
	 * trailing newline.
	 */
	private String Colorise(String Logfile) {
		// Create a StringBuffer
		StringBuffer sb = new StringBuffer();
		// Compile regular expression
		Pattern p = Pattern.compile("^[EIW]: *");
		// Splits on both LF and CRLF, so carriage returns do not end up in the HTML; an empty log
		// yields one empty line and returns "\n".
		String[] lines = Logfile.split("\\r?\\n");
		for (int i = 0; i < lines.length; i++) {
			// Replace all occurrences of pattern "[EIW]: *" in input
			Matcher m = p.matcher(lines[i]);
			boolean result = m.find();
			if (result) {
				m.appendReplacement(sb, "<span class=\""
						+ lines[i].substring(0, 1) + "\">"
						+ lines[i].substring(0, 1) + ": ");
			}
			// appendTail copies the rest of the line after the replaced prefix, or the whole line
			// when there was no match.
			m.appendTail(sb);
			if (result)
				sb.append("</span>");
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Reads the named file from the log directory and returns its lines in reverse order, so the
	 * newest entry comes first. If the file cannot be opened, a toast is shown and an empty string
	 * is returned.
	 */
	private String readLogfile(String logfile) {
		FileInputStream inStream = null;
		InputStreamReader reader = null;
		String data = "";
		String logFile = CoreTask.DATA_FILE_PATH + "/log/" + logfile;
		Log.d(MSG_TAG, "Logfile is : " + logFile);
		try {
			File file = new File(logFile);
			inStream = new FileInputStream(file);
			reader = new InputStreamReader(inStream, "utf-8");

			// Read Data
			char[] buffer = new char[(int) file.length()];
			reader.read(buffer);
			data = new String(buffer);
		} catch (Exception e) {
			application.displayToastMessage("Unable to open log-File!",
					LinuxInstallerApplication.idInstallerActivity);
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (inStream != null)
					inStream.close();
			} catch (Exception e) {
				Log.e(MSG_TAG, "Error : " + e);
			}

		}
		ArrayList<String> arrayList = new ArrayList<String>();
		// StringTokenizer skips empty tokens, so blank lines are dropped; e.g. "a\nb\n\nc" comes
		// back as "c\nb\na\n".
		StringTokenizer st = new StringTokenizer(data, "\n");
		while (st.hasMoreTokens()) {
			arrayList.add(st.nextToken());
		}
		data = "";
		for (int i = arrayList.size() - 1; i != -1; i--) {
			data += arrayList.get(i) + "\n";
		}
		return data;
	}

	/**
	 * Polls the file every 100 ms and copies any newly available bytes to standard output. When
	 * standard input has data, it consumes up to 128 bytes and prints a blank line. The loop ends
	 * only through an exception, such as an interrupt during sleep, and the finally block then
	 * closes the stream.
	 */
	public static void tailForEver(File file) throws IOException,
			InterruptedException {

		InputStream stream = new FileInputStream(file);

		try {
			byte[] buf = new byte[8192];
			byte[] in = new byte[128];

			while (true) {
				int len = System.in.available();
				if (len > 0) {
					System.in.read(in);
					System.out.println();
				}

				if (stream.available() > 0) {
					len = stream.read(buf);
					System.out.write(buf, 0, len);
				}

				Thread.sleep(100);
			}
		} finally {
			stream.close();
		}
	}

	/**
	 * A new refresh thread starts only when there is none or the previous one has died, so
	 * repeated enable calls do not stack threads. Disabling only interrupts the thread and keeps
	 * the reference.
	 */
	public void updateScreenEnable(boolean enable) {
		Log.d(MSG_TAG, "Call updateScreenEnable !");
		if (enable) {
			if (updateScreenThread == null
					|| updateScreenThread.isAlive() == false) {
				Log.d(MSG_TAG, "updateScreenEnable: START");
				updateScreenThread = new Thread(new UpdateScreen());
				updateScreenThread.start();
			}
		} else {
			if (updateScreenThread != null) {
				Log.d(MSG_TAG, "updateScreenEnable: INTERRUPT");
				updateScreenThread.interrupt();
			}
		}
	}

	class UpdateScreen implements Runnable {
		public SharedPreferences settings = null;
		/**
		 * Evaluated when updateScreenEnable constructs the runnable, so a changed CRR takes effect
		 * only when a new thread starts. getCRR reads the activity's settings, not this class's
		 * null settings field.
		 */
		private int interval = getCRR();
		private CoreTask coretask = null;
		long previous;
		long lastTimeChecked;

		public void run() {
			coretask = new CoreTask();
			coretask.setPath(CoreTask.DATA_FILE_PATH + "/");
			previous = 0;
			lastTimeChecked = new Date().getTime();
			// Each pass posts a page rebuild and then sleeps; with CRR "10" the sleep is 10 000
			// ms.
			while (!Thread.currentThread().isInterrupted()) {
				// The page is built and shown on the screen's thread, as views require.
				runOnUiThread(new Runnable() {
					public void run() {
						setWebViewContent();
					}
				});
				try {
					Thread.sleep(interval * 1000);
				} catch (InterruptedException ex) {
					Log.e(MSG_TAG, "Error : " + ex);
					// Thread.sleep clears the interrupt flag when it throws, so the flag is set
					// again here; otherwise the while condition would never see the interrupt and
					// the loop would not stop.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Throws NumberFormatException for a non-numeric CRR value. Called from updateScreenEnable,
	 * that exception lands in the try/catch in onCreate or onResume.
	 */
	private int getCRR() {
		// Console Refresh Rate
		return Integer.parseInt(settings.getString("CRR", "10"));

	}

	@Override
	public void onStop() {
		Log.d(MSG_TAG, "Calling onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(MSG_TAG, "Calling onDestroy()");
		super.onDestroy();
		updateScreenEnable(false);
	}

	@Override
	public void onPause() {
		Log.d(MSG_TAG, "Calling onPause()");
		super.onPause();
		updateScreenEnable(false);
	}

	@Override
	public void onResume() {
		Log.d(MSG_TAG, "Calling onResume()");
		super.onResume();
		// Repeats the check from onCreate; because enabling is guarded, running it right after
		// onCreate does not start a second thread.
		String[] cmd = { "debootstrap" };
		try {

			if (application.coretask.isProcessRunning(cmd) == true) {
				updateScreenEnable(true);
			} else {
				updateScreenEnable(false);
			}
		} catch (Exception e) {
			Log.e(MSG_TAG, "Error : " + e);
		}
	}

	private void share() {
		final String content = "Console.out :\n"
				+ this.Colorise(this.readLogfile("Console.out")) + "\n"
				+ "Console.err :\n" + this.readLogfile("Console.err");

		new Thread(new Runnable() {
			public void run() {

				try {

					FileWriter fw = new FileWriter(
							Environment.getExternalStorageDirectory()
									+ "/LinuxInstaller.log");
					BufferedWriter output = new BufferedWriter(fw);

					output.write("LogCat:\n");
					output.write(dump);
					output.write("\nContent:\n");
					output.write(content);
					// Each RunToString block records the command, its standard output and its exit
					// value.
					output.write(RunToString("cat /proc/mounts"));
					output.write(RunToString("df"));
					output.write(RunToString(CoreTask.busybox + " which "
							+ settings.getString("linuxchroot", "none")));
					// CoreTask.commandtoroot is used as a template whose word "command" is
					// replaced with the tool to run.
					output.write(RunToString(CoreTask.commandtoroot.replace(
							"command", "losetup")));

					output.write(RunToString(CoreTask.commandtoroot.replace(
							"command", CoreTask.DATA_FILE_PATH
									+ "/bin/busybox losetup")));


					output.write("\nRoot:\n");
					output.write("commandtoroot: " + CoreTask.commandtoroot
							+ "\n");
					output.write("methoddtorun: " + CoreTask.methoddtorun + "\n");

					output.write("\nConfig:\n");
					// BasicNameValuePair renders as "name=value", e.g. "Model=<device model>".
					output.write("" + new BasicNameValuePair("Model", Build.MODEL)
							+ "\n");
					output.write("" + new BasicNameValuePair("AndroidVersion", Build.VERSION.RELEASE)
							+ "\n");
					output.write("" + new BasicNameValuePair("Build", Build.DISPLAY)
							+ "\n");
					output.write("" + new BasicNameValuePair("Kernel", application.getKernelVersion())
							+ "\n");
					output.write("" + new BasicNameValuePair("CPUInfo", application.getCpuInfo())
							+ "\n");

					String type = "CHROOT";

					// Both flags default to true. Both set gives LOOP and also reports whether the
					// destLOOP file exists; installBlock alone gives BLOCK; otherwise the type is
					// CHROOT.
					if (settings.getBoolean("installBlock", true) == true
							&& settings.getBoolean("isLoopBlock", true) == true) {
						type = "LOOP";
						File Loop = new File(settings.getString("destLOOP",
								""));
						if (Loop.exists()) {
							output.write("Loop file exist\n");
						} else {
							output.write("Loop file is NOT exist !\n");
						}

					} else if (settings.getBoolean("installBlock", true) == true) {
						type = "BLOCK";
					} else {
						type = "CHROOT";
					}

					output.write("getDistroPath:" + application.getDistroPath()
							+ "\n");
					if (application.Mounted()) {
						output.write("Linux is mounted\n");
						File passwd = new File(application.getDistroPath()
								+ "/etc/passwd");
						if (passwd.exists()) {
							output.write("Linux as passwd\n");
						} else {
							output.write("Linux as NONE passwd !\n");
						}
					} else {
						output.write("Linux is NOT mounted !\n");
					}
					output.write("TYPE:" + type + "\n");
					output.write("ExtVersion:"
							+ settings.getString("extVersion", "0") + "\n");
					output.write("SERVER:" + application.GetServer(false) + "\n");
					output.write("OSName:"
							+ settings.getString("distribution", "") + "\n");
					output.write("OSVersion:"
							+ settings.getString("distributionVersion", "")
							+ "\n");
					output.write("LinuxInstallerVersion:"
							+ application.getVersionName() + "\n");
					output.write("EBB:" + application.isembeddedBusybox()
							+ "\n");

					// Uses the activity's coretask, which onCreate builds.
					output.write("CONFIG_BLK_DEV_LOOP:"
							+ coretask.hasKernelFeature("CONFIG_BLK_DEV_LOOP=")
							+ "\n");
					output.write("CONFIG_EXT2_FS:"
							+ coretask.hasKernelFeature("CONFIG_EXT2_FS=")
							+ "\n");
					output.write("CONFIG_EXT3_FS:"
							+ coretask.hasKernelFeature("CONFIG_EXT3_FS=")
							+ "\n");
					output.write("CONFIG_EXT4_FS:"
							+ coretask.hasKernelFeature("CONFIG_EXT4_FS=")
							+ "\n");

					output.flush();
					// Close the output stream
					output.close();
					fw.close();
					// Construct file
					File file = new File(
							Environment.getExternalStorageDirectory()
									+ "/LinuxInstaller.log");

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { "support@linuxinstaller.example" });
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,
							"LinuxInstaller Log: " + new java.util.Date());
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							"Please explain how do you get this crash :\n");

					Log.d(MSG_TAG, "Logfile to send is :"
							+ Environment.getExternalStorageDirectory()
							+ "/LinuxInstaller.log");
					shareIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("file://" + file.getAbsolutePath()));
					startActivity(Intent.createChooser(shareIntent,
							"Share LinuxInstaller Log ..."));
				} catch (ActivityNotFoundException ex) {
					Log.e(MSG_TAG,
							"There are no email clients installed:" + ex);
				} catch (IOException e) {
					Log.e(MSG_TAG, "File error:" + e);
				}

			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SHARE, 0, "Mail").setIcon(
				android.R.drawable.ic_menu_share);
		menu.add(0, MENU_CLEAR_LOGS, 0, "Clear logs").setIcon(
				android.R.drawable.ic_menu_delete);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_SHARE:
			share();
			break;
		case MENU_CLEAR_LOGS:
			clearLogs();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void clearLogs() {
		// "echo >" truncates each log to a single newline; readLogfile then finds no tokens and
		// returns an empty string.
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo > " + CoreTask.DATA_FILE_PATH
				+ "/log/Console.out");
		coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "echo > " + CoreTask.DATA_FILE_PATH
				+ "/log/Console.err");
		coretask.runCommand("sync");
		// Redraws immediately instead of waiting for the next timed refresh.
		setWebViewContent();

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Runs a command and returns "\n<command>:\n", each stdout line, and "<command> exit
	 * value:<n>\n", e.g. "\ndf:\n…df exit value:0\n". Runtime.exec(String) splits the command on
	 * whitespace, and stderr is not read. On IOException the text collected so far, possibly
	 * empty, is returned.
	 */
	private String RunToString(String command) {
		String ret = "";
		try {
			Process process = Runtime.getRuntime().exec(command);
			InputStream stdout = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stdout));

			String line;
			ret+="\n" + command +":\n";
			while ((line = reader.readLine()) != null) {
				ret  += line+"\n";
			}
			reader.close();
			process.waitFor();
			ret  += command +" exit value:" + process.exitValue()+"\n";
		} catch (ActivityNotFoundException ex) {
			Log.e(MSG_TAG,
					"RunToString: There are no email clients installed:" + ex);
		} catch (IOException e) {
			Log.e(MSG_TAG, "RunToString: File error:" + e);
		} catch (InterruptedException e) {
			Log.e(MSG_TAG, "RunToString: InterruptedException:" + e);
		}
		return ret;
	}
}
