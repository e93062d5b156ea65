/*
 * Preference screen for the installer's settings, loaded from the servicessetupview resource, plus
 * helpers that check user input. Each validate method returns an empty string when the input
 * passes and an error message otherwise. The path, file name and server checks add ", not saved."
 * to their messages. updapteBlockList fills the SDPart list from the device nodes in /dev/block.
 */
package com.bravarix.LinuxInstall;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.bravarix.LinuxInstall.system.CoreTask;

import java.io.File;

public class ServicesSetupActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String 		MSG_TAG 			= "LinuxInstaller -> "+ServicesSetupActivity.class.getSimpleName();
	public static final String DEFAULT_SERVER = "ftp.debian.org";
	public static final String DEFAULT_PORT = "80";
	public static final String	DEFAULT_PATH		= "debian";
	public CoreTask			coretask			= null;

	private EditTextPreference VNCGeometryX;
	private EditTextPreference VNCGeometryY;
	private ListPreference	SDPart;
	
	private LinuxInstallerApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		coretask = new CoreTask();
		// CoreTask is pointed at the parent of the files directory, the app's own data directory.
		coretask.setPath(getApplicationContext().getFilesDir().getParent());
		app = (LinuxInstallerApplication) getApplication();		
		
		addPreferencesFromResource(R.layout.servicessetupview);

		getResources().getDisplayMetrics();
	}

	public void displayToastMessage(String str)
	{
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	public void updapteBlockList() {
		File blockdir = new File("/dev/block");
		// File.list returns bare names, not full paths, and returns null if /dev/block cannot be
		// read.
		CharSequence[] blocks = blockdir.list();
		SDPart.setEntries(blocks);
		SDPart.setEntryValues(blocks);
	}

	/**
	 * toString gives the name followed by the abbreviation in parentheses; id 1, "Root", "rt"
	 * prints "Root (rt)".
	 */
	public class State {
        public int id = 0;
        public String name = "";
        public String abbrev = "";
        public State(int _id, String _name, String _abbrev) {
            id = _id;
            name = _name;
            abbrev = _abbrev;
        }
        @Override
		public String toString() {
            return name + " (" + abbrev + ")"; 
        }
    }
	
	/**
	 * Callback left empty, so preference changes trigger no action here.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	}

	public String validatePATH(String inString) {
		String result =  "";
		String validChars = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_./-+";

		for (int i = 0; i < inString.length(); i++) {
			// Each bad character rewrites the same message, so there is one message however many
			// bad characters there are.
			if (!validChars.contains(inString.substring(i, i+1))) result =  "PATH contains invalid characters";
		}

		// The empty check runs last and replaces any earlier message; "" gives "New PATH cannot be
		// empty, not saved.", while "/data/linux" gives "".
		if (inString.equals("")) result =  "New PATH cannot be empty";

		if (result.length() > 0) {
			result = result + ", not saved.";
		}
		return result;
	}

	public String validateFileName(String inString) {
		String result =  "";
		// Same character set as validatePATH but without '/', so a value such as "dir/img" is
		// rejected.
		String validChars = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_.-+";
		
		for (int i = 0; i < inString.length(); i++) {
			if (!validChars.contains(inString.substring(i, i+1))) result =  "File name contains invalid characters";
		}
		
		if (inString.equals("")) result =  "File name cannot be empty";
		
		if (result.length() > 0) {
			result = result + ", not saved.";
		}
		return result;
	}

	public String validateServer(String inString) {
		String result =  "";
		// Adds ':' for host:port values and has no empty check, so both "" and "ftp.debian.org:80"
		// pass.
		String validChars = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_./-+:";

		for (int i = 0; i < inString.length(); i++) {
			if (!validChars.contains(inString.substring(i, i+1))) result =  "server contains invalid characters";
		}

		if (result.length() > 0) {
			result = result + ", not saved.";
		}
		return result;
	}
	
	public String validateSDPATH(String inString) {
		String result =  "";
		String validChars = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_./-+";
		
		for (int i = 0; i < inString.length(); i++) {
			if (!validChars.contains(inString.substring(i, i+1))) result =  "PATH contains invalid characters";
		}
		
		if (inString.equals("")) result =  "New PATH cannot be empty";
		
		File sdDir = new File (inString);
		// The existence test runs last and overrides the others: a missing "my dir" reports "PATH
		// must exist, not saved.".
		if (!sdDir.exists()) result =  "PATH must exist";
		
		if (result.length() > 0) {
			result = result + ", not saved.";
		}
		return result;
	}

	public String validateSDDevice(String inString) {
		String result =  "";
		File sdDevice = new File(inString);
		// Only existence is checked, and the message has no ", not saved." suffix.
		if (!sdDevice.exists()) result = "This device doesn't exist !";
		return result;
	}


}
