/*
 * Startup activity that sets static edition flags on LinuxInstallerApplication based on which of
 * two package names this build runs under. It then starts the page chosen in preferences and
 * finishes itself on resume. Under any other package name it finishes without starting anything.
 */
package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

public class MainActivity extends Activity {

	public static String MSG_TAG = "LinuxInstaller -> "
			+ MainActivity.class.getSimpleName();
	public SharedPreferences settings = null;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(MSG_TAG, "Calling onCreate()");
		Log.d(MSG_TAG, getPackageName());
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);

		// For the free build, the PRO edition's presence is detected at runtime.
		if (getPackageName().equals("com.bravarix.LinuxInstall") == true) {
			LinuxInstallerApplication.Paid = false;
			LinuxInstallerApplication.LIinstalled = true;
			LinuxInstallerApplication.LIPROinstalled = isLinuxInstallPROAvailable(this);
			startApp();
		} else if (getPackageName().equals("com.bravarix.LinuxInstallPRO") == true) {
			LinuxInstallerApplication.Paid = true;
			LinuxInstallerApplication.LIinstalled = isLinuxInstallAvailable(this);
			LinuxInstallerApplication.LIPROinstalled = true;
			startApp();
		} else {
			finish(); 
		}

	}

	void startApp() {
		// Unknown values fall back to InstallerActivity, just as a missing preference does.
		String gui = settings.getString("DefaultStartPageGUI", "InstallerActivity");
		if (gui.equals("InstallerActivity") == true) {
			Intent i = new Intent(this, InstallerActivity.class);
			startActivity(i);
		} else if (gui.equals("ServicesActivity") == true) {
			Intent j = new Intent(this, ServicesActivity.class);
			startActivity(j);
		} else if (gui.equals("CreateIconsActivity") == true) {
			Intent j = new Intent(this, CreateIconsActivity.class);
			startActivity(j);
		} else {
			Intent k = new Intent(this, InstallerActivity.class);
			startActivity(k);
		}
		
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
	}

	@Override
	public void onResume() {
		Log.d(MSG_TAG, "Calling onResume()");
		// Finishes on resume, which happens right after the start page is launched, so Back from
		// that page does not return here.
		finish();
		super.onResume();
	}

	/**
	 * True when the other edition's MainActivity resolves as an explicit ACTION_MAIN target,
	 * meaning at least one matching activity is installed.
	 */
	public static boolean isLinuxInstallPROAvailable(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName("com.bravarix.LinuxInstallPRO",
				"com.bravarix.LinuxInstallPRO.MainActivity");
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static boolean isLinuxInstallAvailable(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName("com.bravarix.LinuxInstall",
				"com.bravarix.LinuxInstall.MainActivity");
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

}
