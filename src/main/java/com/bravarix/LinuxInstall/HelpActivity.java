/*
 * Shows the log files Console.out and Console.err from the log folder under
 * CoreTask.DATA_FILE_PATH in a WebView, each with its newest line first. Console.out lines that
 * start with E:, I: or W: are wrapped in coloured spans. While a process named debootstrap is
 * running, a background UpdateScreen thread reloads Console.out every ten seconds through the
 * static currentInstance and posts the page to the UI thread. onCreate and onResume decide whether
 * to start that thread, and onPause and onDestroy interrupt it.
 */
package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bravarix.LinuxInstall.system.CoreTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpActivity extends Activity {

	public static final String MSG_TAG = "LinuxInstaller -> " + HelpActivity.class.getSimpleName();
	
	/**
	 * The .I, .W and .E classes give each span that Colorise emits its colour, and the pre element
	 * keeps the log's line breaks.
	 */
	private static final String HEADER = "<html><head><title>background-color</title> <style type=\"text/css\"> body { background-color:#181818; font-family:Arial; font-size:100%; color: #ffffff } .I { color: #0000ff} .W { color: #ff6600} .E { color: #ff0000} </style> </head><body><pre>";
	private static final String FOOTER = "</pre></body></html>";
	
	/**
	 * Set in onCreate and read by the UpdateScreen thread, so it refers to the most recently
	 * created instance.
	 */
	public static HelpActivity currentInstance = null;
	
	private LinuxInstallerApplication application;
	
	private Thread updateScreenThread = null;
	
	private WebView webView = null;
	
	public SharedPreferences settings = null;
	
	public CoreTask coretask = null;
	
    private static void setCurrent(final HelpActivity current)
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

        String[] cmd = { "debootstrap" };
        
        try {
            // A thrown exception is only logged, which leaves the refresh thread as it was.
            if(application.coretask.isProcessRunning(cmd)){
                updateScreenEnable(true);         	
            } else {
            	updateScreenEnable(false);
            }
            
        } catch (Exception e) {
            Log.e(MSG_TAG, "Error : " + e);
		}		
			
	} // onCreate()
	
	private void setWebViewContent()
	{
		String debootstrapLog = "";
		
		// Console.out passes through Colorise, while Console.err is inserted exactly as
		// readLogfile returns it.
		webView.loadDataWithBaseURL("fake://fakeme", HEADER + "Console.out" + " : <br>" + Colorise(readLogfile("Console.out")) + "<hr>" + "Console.err" + " : <br>" + HEADER + readLogfile("Console.err") + debootstrapLog + FOOTER, "text/html", "UTF-8", "fake://fakeme");
	}
	
	private String Colorise(String Logfile) {

		StringBuffer sb = new StringBuffer();
		
		Pattern p = Pattern.compile("^[EIW]: *");

		String[] lines = Logfile.split("\\r?\\n");
		
		for( int i = 0; i < lines.length; i++ ) {        
	    	
        	Log.d(MSG_TAG, lines[i]);
        	
        	Matcher m = p.matcher(lines[i]);
            // For that example, appendReplacement writes <span class="E">E: in place of "E:   ",
            // appendTail adds "disk full", and the span is then closed. A line without the prefix
            // is copied whole by appendTail.
            boolean result = m.find();
            if (result) {
                m.appendReplacement(sb, "<span class=\"" + lines[i].substring( 0, 1 ) + "\">" + lines[i].substring( 0, 1 ) + ": ");
            }
            m.appendTail(sb);
            if (result) {
            	sb.append("</span>");
            }
            
            sb.append("\n");
            
		}
		return sb.toString();
	}
	
	private String readLogfile(String logfile) {
        		
		FileInputStream fis = null;
		InputStreamReader isr = null;
		String data = "";		
		
		String logFile = CoreTask.DATA_FILE_PATH + "/log/" + logfile;
		
		Log.d(MSG_TAG, "Logfile is : " + logFile);	
		
        try 
        {
    		File update = new File(logFile);
    		fis = new FileInputStream(update);
    		isr = new InputStreamReader(fis, "utf-8");
    		// If opening or reading fails, a toast is shown and data stays empty, so the method
    		// returns an empty string.
    		char[] buff = new char[(int) update.length()];
    		isr.read(buff);
    		data = new String(buff);
        } catch (Exception e) {
    		application.displayToastMessage("Unable to open log-File!", LinuxInstallerApplication.idInstallerActivity);
        } finally {
           // Closes the reader before the raw stream; errors while closing are only logged.
           try { if (isr != null) isr.close();
           		 if (fis != null) fis.close(); } catch (Exception e) { Log.e(MSG_TAG, "Error : " + e); }
        }			
		
		ArrayList<String> arrayList = new ArrayList<String>();
		
		// StringTokenizer merges consecutive newlines, so blank lines are dropped before the order
		// is reversed.
		StringTokenizer st = new StringTokenizer(data, "\n");
		
		while (st.hasMoreTokens())
			arrayList.add(st.nextToken());
		    
		// The text is rebuilt below in reverse order, so "a\nb\nc" yields "c\nb\na\n", with each
		// line ending in a newline.
		data = "";
		
		// Newest lines first
		for (int i=arrayList.size()-1;i!=-1;i--) {
			data += arrayList.get(i) + "\n";
		}
		
        return data;        
        
	} // readLogfile()	

	/**
	 * Never returns normally. Every 100 ms it consumes up to 128 pending bytes of standard input
	 * and prints an empty line for them, then copies up to 8 KiB of new file data to standard
	 * output. It ends only through an exception, such as InterruptedException when the sleeping
	 * thread is interrupted, and the finally block then closes the file.
	 */
	public static void tailForEver(File file) throws IOException,
	InterruptedException {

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
	} // End tailForEver()

    /**
     * Starts a refresh thread only when none exists or the last one has died, so repeated enables,
     * as from onCreate followed by onResume, run a single thread. Disabling only sets the
     * interrupt flag, and the thread stops at its next loop check.
     */
    public void updateScreenEnable(boolean enable) {
          Log.d(MSG_TAG,"Call updateScreenEnable !");    	
          if (enable) {
        	  if (updateScreenThread == null || !updateScreenThread.isAlive()) {
        		  Log.d(MSG_TAG, "updateScreenEnable: START");
                  updateScreenThread = new Thread(new UpdateScreen());
                  updateScreenThread.start();
        	  }
          } else if (updateScreenThread != null) {
  	    	  Log.d(MSG_TAG, "updateScreenEnable: INTERRUPT");
              updateScreenThread.interrupt();
          }

    } // updateScreenEnable()    

	/**
	 * Each pass reads Console.out through currentInstance, builds the page off the UI thread, then
	 * sleeps for INTERVAL seconds.
	 */
	class UpdateScreen implements Runnable {

        long previous;
        long lastTimeChecked;

        /**
         * Seconds between refreshes; it is multiplied by 1000 for Thread.sleep, giving 10000 ms.
         */
        private static final int INTERVAL = 10;

		public SharedPreferences settings = null;
		private CoreTask coretask = null;	
		
		@Override
		public void run() {
			coretask = new CoreTask();
			coretask.setPath(CoreTask.DATA_FILE_PATH + "/");
            previous = 0;
            lastTimeChecked = new Date().getTime();
            
            while (true) {
            	// Checked at the top of each pass, so an interrupt that arrives during the sleep
            	// and is re-flagged in the catch below ends the loop before another reload.
            	if(Thread.currentThread().isInterrupted()) {
                    break;
            	}
        		
            	// The page is shown on the screen's thread, as views require.
            	final String page = HEADER + HelpActivity.currentInstance.readLogfile("Console.out") + FOOTER;
            	// The refreshed page holds only Console.out, uncoloured, and replaces the combined
            	// page set in onCreate.
            	HelpActivity.currentInstance.runOnUiThread(new Runnable() {
            		public void run() {
            			HelpActivity.currentInstance.webView.loadDataWithBaseURL("fake://fakeme", page, "text/html", "UTF-8", "fake://fakeme");
            		}
            	});

                try {
                    Thread.sleep(INTERVAL * 1000);
                } catch (InterruptedException e) {
                    Log.e(MSG_TAG, "Error : " + e);
                    // Catching InterruptedException clears the flag, so it is set again here for
                    // the check at the loop top.
                    Thread.currentThread().interrupt();
                }
            }

        } // run()

    } // UpdateScreen	
	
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
        // Refresh stops whenever the activity leaves the foreground, and onResume restarts it only
        // if debootstrap is still running.
        updateScreenEnable(false);
	}    
	
	@Override
	public void onResume() {
        Log.d(MSG_TAG, "Calling onResume()");
        super.onResume();

        String[] cmd = { "debootstrap" };
        
        try {
            if(application.coretask.isProcessRunning(cmd)){
                updateScreenEnable(true);         	
            } else {
            	updateScreenEnable(false);
            }
            
        } catch (Exception e) {
            Log.e(MSG_TAG, "Error : " + e);
		}
        
	}   	

} // HelpActivity
