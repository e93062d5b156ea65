/*
 * Shows a device information page in a WebView: the Android release, the model, the build display
 * string, the first line of /proc/version and the full text of /proc/cpuinfo, joined with <br>
 * tags. The page is built once in onCreate and not refreshed, and the lifecycle overrides only log
 * before calling their base methods. JavaScript, zoom, extra windows and caching are turned off on
 * the WebView. The static tailForEver copies a growing file to standard output.
 */
package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bravarix.LinuxInstall.system.CoreTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class InfoActivity extends Activity {

        public static final String MSG_TAG = "LinuxInstaller -> " + InfoActivity.class.getSimpleName();

        /**
         * Set to the newest instance in onCreate.
         */
        public static InfoActivity currentInstance = null;

        private LinuxInstallerApplication application;

        private WebView webView = null;

        public SharedPreferences settings = null;

        public CoreTask coretask = null;

    private static void setCurrent(final InfoActivity current)
    {
        currentInstance = current;
    }

    @Override
        public void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                Log.d(MSG_TAG, "Calling onCreate()");
                setCurrent(this);
                setContentView(R.layout.consoleview);

                application = (LinuxInstallerApplication) getApplication();
                settings = PreferenceManager.getDefaultSharedPreferences(this);
                coretask = new CoreTask();
                coretask.setPath(getApplicationContext().getFilesDir().getParent());

                webView = (WebView) this.findViewById(R.id.webviewLog);
                webView.getSettings().setJavaScriptEnabled(false);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                webView.getSettings().setSupportMultipleWindows(false);
                webView.getSettings().setSupportZoom(false);

                setWebViewContent();

        } // onCreate()

        private void setWebViewContent() {
                // getCpuInfo's result already begins with <br>, so the cpuinfo lines start below
                // the CPUINFO= label.
                webView.loadDataWithBaseURL("fake://fakeme", "VERSION=" + Build.VERSION.RELEASE + "<br>MODEL=" + Build.MODEL + "<br>BUILD=" + Build.DISPLAY + "<br>KERNEL=" + getKernelVersion() + "<br>CPUINFO=" + getCpuInfo(), "text/html", "UTF-8", "fake://fakeme");
        } // setWebViewContent()

	/**
	 * Works like the loop in HelpActivity: it polls every 100 ms, echoes a newline for pending
	 * standard input, and copies new file bytes to standard output until an exception ends it and
	 * the file is closed.
	 */
	public static void tailForEver(File file) throws IOException, InterruptedException {

		byte[] input;
		int len;

		InputStream stream = new FileInputStream(file);

		try {
			byte[] buf = new byte[1024 * 8];
			input = new byte[128];
			for (;;) {
				len = System.in.available();
				if (len > 0) {
					System.in.read(input);
					System.out.println();
				}
				if (stream.available() > 0) {
					len = stream.read(buf);
					System.out.write(buf, 0, len);
				}
				// Wait some time between checks
				Thread.sleep(100);
			}
		} finally {
			stream.close();
		}
        }// End tailForEver()

        @Override
        public void onStop() {
                Log.d(MSG_TAG, "Calling onStop()");
                super.onStop();
        } // onStop()

        @Override
        public void onDestroy() {
                Log.d(MSG_TAG, "Calling onDestroy()");
                super.onDestroy();
        } // onDestroy()

        @Override
        public void onPause() {
                Log.d(MSG_TAG, "Calling onPause()");
                super.onPause();
        } // onPause()

        @Override
        public void onResume() {
                Log.d(MSG_TAG, "Calling onResume()");
                super.onResume();
        } // onResume()

    /**
     * Returns only the first line of /proc/version, or null when the file is empty, which prints
     * as "null" on the page. An IOException yields "Unavailable", and the finally block closes the
     * reader even if readLine throws.
     */
    private String getKernelVersion()
    {
        try
        {
        	BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/version"), 256);
                try
                {
                    return bufferedReader.readLine();
                }
                finally
                {
                    bufferedReader.close();
                }
        }
        catch (IOException e)
        {
            Log.e(MSG_TAG, "IO Exception when getting kernel version for Device Info screen", e);
            return "Unavailable";
        }
    } // getKernelVersion()


    /**
     * Prefixes each line of /proc/cpuinfo with <br>, so the two lines "a" and "b" give
     * "<br>a<br>b", and an empty file gives "". A failed read is logged and returns "Unavailable".
     */
    private String getCpuInfo()
    {
        try
        {
                String cpuInfo = "";
        	BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/cpuinfo"), 256);
                try {
                    String str;
                    while ((str = bufferedReader.readLine()) != null) {
                        cpuInfo += "<br>" + str;
                    }
            }
                finally
                {
                    bufferedReader.close();
                }
                return cpuInfo;
        }
        catch (IOException e)
        {
            Log.e(MSG_TAG, "IO Exception when getting kernel version for Device Info screen", e);
            return "Unavailable";
        }
    } // getCpuInfo()

} // InfoActivity
