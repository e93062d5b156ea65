/*
 * Lets the user configure a Linux install: it inflates the preference XML, attaches a change
 * listener to each editable setting, and keeps the distribution-version choices and the
 * block-device list in step with other settings. Every validator returns an empty string for an
 * accepted value or an error ending in ", not saved.". The listener shows that error as a toast
 * and returns false, so the old value stays. State is shared through application.settings and the
 * static InstallerActivity.currentInstance, whose handler and toggleOKKO are used to refresh the
 * main screen. Two listeners end the whole process after relaunching an activity; the reset one
 * first wipes the app's data directory.
 */
package com.bravarix.LinuxInstall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.bravarix.LinuxInstall.system.CoreTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Holds handles to preferences that onCreate looks up by key after inflating the XML; each handle
 * is null until then. Also answers the shared-preference change callback.
 */
public class InstallerSetupActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	/**
	 * Name of the shared-preferences file that setDefaultValues fills from the XML defaults.
	 */
	public final static String PREFERENCE_NAME = "ExamplePreferences";
	@SuppressWarnings("unused")
    public final static String DEFAULT_PATH = "debian";
	public final static String DEFAULT_PORT = "80";
	public final static String DEFAULT_SERVER = "ftp.debian.org";
	/**
	 * Log tag built from the class's simple name, giving "LinuxInstaller ->
	 * InstallerSetupActivity".
	 */
	public final static String MSG_TAG = "LinuxInstaller -> " + InstallerSetupActivity.class.getSimpleName();
	/**
	 * findPreference returns null for a key the XML lacks, so each of these needs its key in
	 * installersetupview, or the setOnPreferenceChangeListener call that follows it in onCreate
	 * throws.
	 */
	private EditTextPreference fileSize;
	private EditTextPreference CRR;
	private EditTextPreference destLOOP;
	private EditTextPreference MountPOINT;
	private CheckBoxPreference installBlock;
	private CheckBoxPreference isLoopBlock;
	private CheckBoxPreference CheckRegistredBOX;
	private ListPreference BLOCKPart;
	private ListPreference distribution;
	private ListPreference distributionVersion;
	private ListPreference extVersion;
	private CheckBoxPreference embeddedBusybox;
	private ListPreference resetConfigAPKCFG;
    private EditTextPreference linuxchroot;
    private EditTextPreference linuxHostname;
    private EditTextPreference linuxDomainName;
	@SuppressWarnings("unused")
    private PreferenceCategory PCGUI;
	private EditTextPreference server;
	/**
	 * Cast of getApplication(); the settings it exposes are read and written by several listeners
	 * and validators.
	 */
	private LinuxInstallerApplication application = null;
	/**
	 * This activity's own CoreTask, used for the shell commands in the reset listener and in
	 * validateBLOCKPATH. The running-process check uses application.coretask instead.
	 */
	public CoreTask coretask = null ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coretask = new CoreTask();
        // The parent of getFilesDir() is the app's data directory; the reset listener and
        // validateBLOCKPATH build paths from it through DATA_FILE_PATH.
        coretask.setPath(getApplicationContext().getFilesDir().getParent());
        application = (LinuxInstallerApplication)getApplication();

        // With readAgain set to false, the XML defaults are written to the PREFERENCE_NAME file
        // only if that has not been done before. Later launches leave values the user already
        // saved.
        PreferenceManager.setDefaultValues(this, PREFERENCE_NAME, MODE_WORLD_READABLE, R.layout.installersetupview, false);
	    addPreferencesFromResource(R.layout.installersetupview);
        PreferenceScreen root = this.getPreferenceScreen(); // get the root Screen
        
        // In the paid build a checkbox with key "Addv" is built at runtime and appended at the end
        // of the root screen. It stores its value under that key like any XML-defined preference.
        if (LinuxInstallerApplication.Paid) {
        	// Remove Adds
        	
        	CheckBoxPreference cbAdds = new CheckBoxPreference(this);
        	cbAdds.setKey("Addv");
        	cbAdds.setTitle(getString(R.string.RemoveAddsTitle));
        	cbAdds.setSummary(getString(R.string.RemoveAddsSummary));
        	root.addPreference(cbAdds);
        }
        
        // Executing tasks are not possible
        String[] cmd = { "debootstrap" };
        // If a debootstrap process is running, the main screen's header is set to a warning and
        // this screen closes. finish() does not return early, so the rest of onCreate still runs.
        // Any exception here, including a null currentInstance, is only logged.
        try {
        	if (application.coretask.isProcessRunning(cmd)) {
        		// what selects the header-text update, obj carries the text and arg2 carries the
        		// colour for InstallerActivity's handler.
        		Message msg = Message.obtain();
        		msg.what = InstallerActivity.ID_HEADERTXT;
        		msg.obj = "Can't setup when process is running !";
        		msg.arg2 = InstallerActivity.yellow;
        		displayToastMessage("Can't setup when process is running !");
        		InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
        		finish();
        	}
        } catch (Exception e) {
        	Log.e(MSG_TAG,"Error : " + e);
        }
        
        // distributionVersion must be found before UpdatedistributionVersionTo, which writes its
        // entries. Because the stored distribution is passed in, the comparison inside always
        // matches, so only the entries are loaded and the saved version is kept.
        distributionVersion = (ListPreference) findPreference("distributionVersion");
        distribution = (ListPreference) findPreference("distribution");
        UpdatedistributionVersionTo(application.settings.getString("distribution", "debian")); 
        
        installBlock  = (CheckBoxPreference) findPreference("installBlock");
        // A checkbox passes a Boolean, so toString() gives "true" when checked. Only checking
        // reloads the device list. Returning true lets the new state be stored.
        installBlock.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d(MSG_TAG, "installBlock is "+ newValue);
                if (newValue.toString().equals("true")) {
                	updapteBlockList();
                }
                return true;
            }
        });
        
        isLoopBlock  = (CheckBoxPreference) findPreference("isLoopBlock");
        // Unchecking loop mode also unchecks installBlock and unlocks the BLOCK list; checking it
        // locks the list. setChecked stores the value directly and does not call installBlock's
        // own listener.
        isLoopBlock.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d(MSG_TAG, "isLoopBlock is "+ newValue);
                if (!Boolean.parseBoolean(newValue.toString())) {
                    Log.d(MSG_TAG, "Unchecking installBlock");
                    installBlock.setChecked(false);
                    BLOCKPart.setSelectable(true);
                    BLOCKPart.setEnabled(true);
                } else {
                    BLOCKPart.setSelectable(false);
                    BLOCKPart.setEnabled(false);
                }
                return true;
            }
        });
        extVersion = (ListPreference) findPreference("extVersion");
        // Probes for a formatter by starting mkfs.ext plus the chosen value, for example "4" gives
        // "mkfs.ext4". Runtime.exec throws when the program cannot be started. Success here only
        // means it launched: the process is not waited on. If that fails it probes mke2fs, and the
        // toast says which outcome occurred. The method returns true in every case, so the value
        // is saved even when neither program exists.
        extVersion.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d(MSG_TAG, "extVersion is "+ newValue);
                try {
                    Runtime.getRuntime().exec("mkfs.ext"+newValue);
                    Log.i(MSG_TAG, "testCmd: mkfs.ext"+newValue +" ok");
                } catch (Exception e) {
                    Log.e(MSG_TAG, "testCmd: mkfs.ext"+newValue +" KO: "+ e);
                    
                    String msg;
                    try {
                        Runtime.getRuntime().exec("mke2fs");
                        Log.i(MSG_TAG, "testCmd: Android internal mke2fs ok");
                        msg = "\nBut i have found the Android mke2fs :-)";
                    } catch (Exception e2) {
                        Log.e(MSG_TAG, "testCmd: Android internal mke2fs KO: "+ e);
                        msg = "\nI don't find an mkfs programs !\nPlease contact us, or format with an PC.";
                    }
                    displayToastMessage("mkfs.ext"+newValue +" not found !"+msg);
                }
                return true;
            }
        });
        destLOOP = (EditTextPreference) findPreference("destLOOP");
        // Loop destination must pass validatePATH, which allows slashes; a non-empty message is
        // shown and the change is refused.
        destLOOP.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	String msg = validatePATH(newValue.toString());
            	if (!msg.equals("")) {
            		displayToastMessage(msg);
            		return false;
            	} else {
            		return true;
            	}
            }
        });
        linuxchroot = (EditTextPreference) findPreference("linuxchroot");
        // The chroot name goes through validateFileName, which has no '/' in its whitelist, so
        // only a single name is accepted.
        linuxchroot.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	String msg = validateFileName(newValue.toString());
            	if (!msg.equals("")) {
            		displayToastMessage(msg);
            		return false;
            	} else {
            		return true;
            	}
            }
        });
        MountPOINT = (EditTextPreference) findPreference("MountPOINT");
        // validateBLOCKPATH can create the directory as root while it checks. A path may therefore
        // exist on disk even when a later noexec or nodev check refuses the value.
        MountPOINT.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	String msg = validateBLOCKPATH(newValue.toString());
            	if (!msg.equals("")) {
            		displayToastMessage(msg);
            		return false;
            	} else {
            		return true;
            	}
            }
        });
        BLOCKPart = (ListPreference) findPreference("BLOCK");
        // The list stores bare names from /dev/block, so the full device path is rebuilt here
        // before the existence check.
        BLOCKPart.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	String msg = validateBLOCKDevice("/dev/block/"+newValue.toString());
            	if (!msg.equals("")) {
            		displayToastMessage(msg);
            		return false;
            	} else {
            		return true;
            	}
            }
        });
        // This listener runs before the preference stores the new value.
        // UpdatedistributionVersionTo compares the new value with the distribution in
        // application.settings to decide whether to reset the version.
        distribution.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		UpdatedistributionVersionTo(newValue.toString());
        		return true;
        	}
        });
        fileSize = (EditTextPreference) findPreference("fileSize");
        // Each character must be a digit. An empty string passes because the loop never runs. For
        // example "512" is accepted, while "5G" is refused when it reaches 'G'.
        fileSize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	String validChars = "0123456789";
                for (int i = 0; i < newValue.toString().length(); i++) {
                     if (!validChars.contains(newValue.toString().substring(i, i + 1))) {
                    	 displayToastMessage("Only numbers are allowed here !");
                    	 return false;
                     }
                }
                return true;
            }
        });
        CRR = (EditTextPreference) findPreference("CRR");
        // Same digits-only rule as fileSize, empty string included.
        CRR.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	String validChars = "0123456789";
                for (int i = 0; i < newValue.toString().length(); i++) {
                     if (!validChars.contains(newValue.toString().substring(i, i + 1))) {
                    	 displayToastMessage("Only numbers are allowed here !");
                    	 return false;
                     }
                }
                return true;
            }
        });
        server = (EditTextPreference) findPreference("server");
        // validateServer allows ':' so that a host:port value such as "host:8080" passes. It has
        // no empty check, so a blank server is accepted.
        server.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	String msg = validateServer(newValue.toString());
            	if (!msg.equals("")) {
            		displayToastMessage(msg);
            		return false;
            	} else {
            		return true;
            	}
            }
        });
        linuxHostname = (EditTextPreference) findPreference("linuxHostname");
        // Hostname whitelist has no '.', so a dotted name is refused here and belongs in the
        // domain field.
        linuxHostname.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	String msg = validateHostname(newValue.toString());
            	if (!msg.equals("")) {
            		displayToastMessage(msg);
            		return false;
            	} else {
            		return true;
            	}
            }
        });        
        linuxDomainName = (EditTextPreference) findPreference("linuxDomainName");
        // Domain names may contain '.', plus the hostname characters.
        linuxDomainName.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	String msg = validateDomainName(newValue.toString());
            	if (!msg.equals("")) {
            		displayToastMessage(msg);
            		return false;
            	} else {
            		return true;
            	}
            }
        });
        resetConfigAPKCFG = (ListPreference) findPreference("resetConfigAPKCFG");
        // Only the value "Yes" triggers the reset; any other value is just stored. System.exit
        // does not return, so the final return true is reached only when the reset branch is
        // skipped.
        resetConfigAPKCFG.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @SuppressWarnings("deprecation")
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.equals("Yes")) {
                    // Saved preferences and the version file are removed first with plain rm. Then
                    // busybox rm -rf clears everything else under the data directory.
                    coretask.runCommand("rm "+coretask.DATA_FILE_PATH+"/shared_prefs/*");
                    coretask.runCommand("rm "+coretask.DATA_FILE_PATH+"/version");
                    coretask.runCommand(coretask.busybox+" rm -rf "+coretask.DATA_FILE_PATH+"/*");
                    try {
                        // currentInstance is null when no InstallerActivity exists; the
                        // NullPointerException is logged and the reset carries on.
                        InstallerActivity.currentInstance.finish();
                    } catch (NullPointerException e) {
                        Log.e(MSG_TAG, "NullPointerException: InstallerActivity.currentInstance.finish() "+ e);
                    }
                    try {
                        InstallerActivity.currentInstance.finish();
                    } catch (NullPointerException e) {
                        Log.e(MSG_TAG, "NullPointerException: InstallerActivity.currentInstance.toggleOKKO(); "+ e);
                    }
                    startActivityForResult(new Intent(InstallerSetupActivity.this,MainActivity.class),0);
                    finish();
                    System.exit(0);
                }
                return true;
            }
        });
        embeddedBusybox = (CheckBoxPreference) findPreference("embeddedBusybox");
        // The new value is written to application.settings and committed by hand. System.exit ends
        // the process before this method can return true, which is what would let the preference
        // framework store the value.
        embeddedBusybox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @SuppressWarnings("deprecation")
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d(MSG_TAG, "embeddedBusybox is "+ newValue);

                // The toast is routed through the application to the installer activity, so it is
                // not tied to this screen, which is about to close.
                application.displayToastMessage("Restart Linux Installer to apply this settings ...", LinuxInstallerApplication.idInstallerActivity);
                try {
                    InstallerActivity.currentInstance.finish();
                } catch (NullPointerException e) {
                    Log.e(MSG_TAG, "NullPointerException: InstallerActivity.currentInstance.finish() "+ e);
                }
                try {
                    InstallerActivity.currentInstance.finish();
                } catch (NullPointerException e) {
                    Log.e(MSG_TAG, "NullPointerException: InstallerActivity.currentInstance.toggleOKKO(); "+ e);
                }
                SharedPreferences.Editor prefEdit = application.settings.edit();
                prefEdit.putBoolean("embeddedBusybox", Boolean.parseBoolean(newValue.toString()));
                prefEdit.commit();
                startActivityForResult(new Intent(InstallerSetupActivity.this,InstallerActivity.class),0);
                finish();
                System.exit(0);
                return true;
            }
        });

        // Applies the same lock on the BLOCK list that the isLoopBlock listener applies, for the
        // stored state at startup.
        if (isLoopBlock.isChecked()) {
            BLOCKPart.setSelectable(false);
            BLOCKPart.setEnabled(false);
        } else {
            Log.d(MSG_TAG, "isLoopBlock is not checked.");
        }
        // The device list's entries are not stored, so they are rebuilt on each launch when block
        // install is on.
        if (installBlock.isChecked()) {
            updapteBlockList();
        }
    }
    /**
     * When Distro differs from the stored distribution, it loads that distribution's version list
     * and resets the version to a fixed default ("stable", "jaunty" or "testing"), both on screen
     * and in settings. Otherwise it only loads the list. An unknown Distro leaves the list
     * unchanged; in the changed branch it commits an empty edit.
     */
    protected void UpdatedistributionVersionTo(String Distro) {
        // Check if its the first update or not.
        if (!application.settings.getString("distribution", "debian").equals(Distro)) {
        	Log.d(MSG_TAG,"UpdatedistributionVersionTo=" + Distro + " because it's changed.");
        	SharedPreferences.Editor prefEdit = application.settings.edit();
            if (Distro.equals("debian")) {
                distributionVersion.setEntries(getResources().getStringArray(R.array.DebianDistributionVersionText));
                // Labels are passed as a resolved String array while values are passed as an array
                // resource id; ListPreference accepts either form.
                distributionVersion.setEntryValues(R.array.DebianDistributionVersion);
                distributionVersion.setValue("stable");
                prefEdit.putString("distributionVersion", "stable");
            } else if (Distro.equals("ubuntu")) {
                distributionVersion.setEntries(getResources().getStringArray(R.array.UbuntuDistributionVersionText));
                distributionVersion.setEntryValues(R.array.UbuntuDistributionVersion);
                distributionVersion.setValue("jaunty");
                prefEdit.putString("distributionVersion", "jaunty");
            } else if (Distro.equals("raspbian")) {
                distributionVersion.setEntries(getResources().getStringArray(R.array.RaspbianDistributionVersionText));
                distributionVersion.setEntryValues(R.array.RaspbianDistributionVersion);
                distributionVersion.setValue("testing");
                prefEdit.putString("distributionVersion", "testing");
            }
            prefEdit.commit();
        } else {
            // Simple display
            if (Distro.equals("debian")) {
                distributionVersion.setEntries(getResources().getStringArray(R.array.DebianDistributionVersionText));
                distributionVersion.setEntryValues(R.array.DebianDistributionVersion);
            } else if (Distro.equals("ubuntu")) {
                distributionVersion.setEntries(getResources().getStringArray(R.array.UbuntuDistributionVersionText));
                distributionVersion.setEntryValues(R.array.UbuntuDistributionVersion);
            } else if (Distro.equals("raspbian")) {
                distributionVersion.setEntries(getResources().getStringArray(R.array.RaspbianDistributionVersionText));
                distributionVersion.setEntryValues(R.array.RaspbianDistributionVersion);
            }
        }
	}
    /**
     * Reads the stored user name and password and posts them as a form, along with the app name,
     * the device id and the version name. It returns true only when the response body is exactly
     * "200". A null entity, any other body, a timeout or any exception all leave it false.
     */
    private boolean AccountValid(boolean DisplayToast) {
	    String Username = application.settings.getString("RegistredUser", "");
	    String Password = application.settings.getString("RegistredPassword", "");
	    String postURL = "http://android.installer.example:80/?app=LinuxInstall";
	    HttpPost post;
	    boolean ok = false;
	    try {
            post = new HttpPost(postURL);
            // "phone" is the service name that Context.TELEPHONY_SERVICE holds, so this cast
            // yields a TelephonyManager.
            TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService("phone");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app","LinuxInstall"));
            params.add(new BasicNameValuePair("IMEI",mTelephonyMgr.getDeviceId()));
            params.add(new BasicNameValuePair("Version",""+application.getVersionName()));
            params.add(new BasicNameValuePair("Username",Username));
            params.add(new BasicNameValuePair("Password",Password));

            // Form fields are URL-encoded as UTF-8 before being set as the POST body.
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,"UTF-8");
            post.setEntity(ent);
            // The connection must open within 3000 ms, and each read of data waits at most 5000 ms
            // before a SocketTimeoutException.
            int timeoutConnection = 3000;
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 5000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);

            HttpResponse res = client.execute(post);
            HttpEntity resEntity = res.getEntity();
            if (resEntity != null) {
                // The whole body is compared as text, so a body of "200" followed by a newline
                // does not count as success.
                String out = EntityUtils.toString(resEntity);
                Log.d(MSG_TAG, out);
                if (out.equals("200")) {
                    ok = true;
                } else if ((out.equals("401")) && (DisplayToast)) {
                } else if ((out.equals("402")) && (DisplayToast)) {
                } else if ((out.equals("426")) && (DisplayToast)) {
                }
            }
        } catch(SocketTimeoutException e) {
        } catch(Exception e) {
            Log.e(MSG_TAG,"ERROR HTTP : " + e);
        }  finally {
            // Logs the result on every path, including after a caught exception.
            Log.d(MSG_TAG,"test="+ok);
        }
	    return ok;
    }
    /**
     * Shared toast helper; every validating listener uses it to show a refused value's message
     * with the long duration.
     */
    public void displayToastMessage(String msg) {
    	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    	return;
    }
    /**
     * Lists the names in /dev/block and uses them as both labels and stored values, for example
     * "sda" rather than a full path. File.list returns null when the directory cannot be read, and
     * that null is passed on as the entries.
     */
    public void updapteBlockList() {
        File devDir = new File("/dev/block");
        CharSequence Devs[] = devDir.list();
        this.BLOCKPart.setEntries(Devs);
        this.BLOCKPart.setEntryValues(Devs);
    }

    /**
     * Body is empty, so any call does nothing; the change listeners set on each preference in
     * onCreate do the work.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {    
	}
    /**
     * Flags the value if any character is outside letters, digits and _ . / - +. An empty path
     * overrides that with the empty-path message. For example "my dir" gives "PATH contains
     * invalid characters, not saved." and "" gives "New PATH cannot be empty, not saved.".
     */
    public String validatePATH(String path) {
	    String msg = "";
		String validChars = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_./-+";
        for (int i = 0; i < path.length(); i++) {
             if (!validChars.contains(path.substring(i, i + 1))) {
            	 msg = "PATH contains invalid characters";
             }
        }
        if (path.equals("")) {
        	msg = "New PATH cannot be empty";
        }
		if (msg.length() > 0) {
			msg = msg + ", not saved.";
		}
        return msg;
	}
    /**
     * Same rules as validatePATH but without '/', so "a/b" is refused while "rootfs.img" passes.
     */
    public String validateFileName(String path) {
	    String msg = "";
		String validChars = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_.-+";
        for (int i = 0; i < path.length(); i++) {
             if (!validChars.contains(path.substring(i, i + 1))) {
            	 msg = "File name contains invalid characters";
             }
        }
        if (path.equals("")) {
        	msg = "File name cannot be empty";
        }
		if (msg.length() > 0) {
			msg = msg + ", not saved.";
		}
        return msg;
	}
    /**
     * Adds ':' to the path whitelist and has no empty check, so "" returns "" and counts as valid.
     */
    public String validateServer(String path) {
	    String msg = "";
		String validChars = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_./-+:";
        for (int i = 0; i < path.length(); i++) {
             if (!validChars.contains(path.substring(i, i + 1))) {
            	 msg = "server contains invalid characters";
             }
        }
		if (msg.length() > 0) {
			msg = msg + ", not saved.";
		}
        return msg;
	}
    /**
     * Allows only letters, digits, '-' and '_'; an empty hostname returns "" and is accepted.
     */
    public String validateHostname(String path) {
	    String msg = "";
		String validChars = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        for (int i = 0; i < path.length(); i++) {
             if (!validChars.contains(path.substring(i, i + 1))) {
            	 msg = "Hostname contains invalid characters";
             }
        }
		if (msg.length() > 0) {
			msg = msg + ", not saved.";
		}
        return msg;
	}
    /**
     * Hostname whitelist plus '.', so "home.lan" passes; empty input is accepted.
     */
    public String validateDomainName(String path) {
	    String msg = "";
		String validChars = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.";
        for (int i = 0; i < path.length(); i++) {
             if (!validChars.contains(path.substring(i, i + 1))) {
            	 msg = "DomainName contains invalid characters";
             }
        }
		if (msg.length() > 0) {
			msg = msg + ", not saved.";
		}
        return msg;
	}
    /**
     * Applies the validatePATH character and empty checks first. Only when those pass does it test
     * the path with a root busybox ls, and it runs a root mkdir if that test fails. If creation
     * fails the value is refused. When block install is off it also refuses noexec and nodev
     * mounts.
     */
    public String validateBLOCKPATH(String path) {
	    String msg = "";
		String validChars = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_./-+";
        for (int i = 0; i < path.length(); i++) {
             if (!validChars.contains(path.substring(i, i + 1))) {
            	 msg = "PATH contains invalid characters";
             }
        }
        if (path.equals("")) {
        	msg = "New PATH cannot be empty";
        }
        // check if directory exist (a path that failed the checks above never reaches the shell)
        File file = new File(path);
        // runRootCommand's boolean result serves as the existence test; a false result from ls is
        // taken to mean the directory is missing.
        if ((msg == "") && !coretask.runRootCommand(coretask.DATA_FILE_PATH +"/tmp/file", coretask.busybox + " ls " + file)) {
        	if ((msg == "")) {
                boolean Created = coretask.runRootCommand(coretask.DATA_FILE_PATH +"/tmp/file", "mkdir " + file);
            	if (Created) {
            		Log.d(MSG_TAG, "Directory: " + file + " created");
            		Toast.makeText(this, "Directory: " + file + " created.", Toast.LENGTH_LONG).show();
            	} else {
            		msg = "Directory cannot be created";
            	}
        	}
        }

        // The missing-key default is true, so the mount checks run only when installBlock has been
        // stored as false.
        if ( !application.settings.getBoolean("installBlock", true)) {
            if (msg == "") {
                // check if directory is noexec
                if (application.noexec(path)) {
                    msg = "Directory is noexec !";
                }
                // check if directory is nodev
                if (application.nodev(path)) {
                    // Checked after noexec, so when a mount is both noexec and nodev the nodev
                    // message is the one shown.
                    msg = "Directory is nodev !";
                }
            }
    	}

		if (msg.length() > 0) {
			msg = msg + ", not saved.";
		}
        return msg;
    }
    /**
     * Only checks that the path exists; the name comes from the /dev/block listing and gets no
     * character check.
     */
    public String validateBLOCKDevice(String path) {
    	File file = new File(path);
	    String msg = "";
        if (!file.exists()) {
            msg = "This device doesn't exist !";
        }
        return msg;
    }
    /**
     * Runs each time this screen leaves the foreground, including after finish(). It asks the main
     * screen to refresh its status, and if there is no InstallerActivity instance it starts one.
     */
    public void onStop() {
        Log.d(MSG_TAG,"Calling onStop()");
        try {
            InstallerActivity.currentInstance.toggleOKKO();
        } catch (NullPointerException e) {
            Log.e(MSG_TAG, "NullPointerException: InstallerActivity.currentInstance.toggleOKKO(); "+ e);
            startActivityForResult(new Intent(this,InstallerActivity.class),0);
        }
        super.onStop();
    }
    /**
     * Calls PreferenceManager's inflateFromResource through reflection with a null root screen.
     * Any failure, including a missing method, is logged as a warning and gives null.
     */
    private PreferenceScreen inflatePreferenceScreenFromResource(int resourceId) {
        Log.i(MSG_TAG, "inflatePreferenceScreenFromResource");
    	PreferenceScreen preferenceScreen;
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            Log.i(MSG_TAG, "inflatePreferenceScreenFromResource: return");
            preferenceScreen = (PreferenceScreen) method.invoke(getPreferenceManager(), this, resourceId, null);
        } catch (Exception e) {
            preferenceScreen = null;
            Log.w(MSG_TAG, "Could not inflate preference screen from XML", e);
        }
        return preferenceScreen;
    }
    /**
     * Value holder; toString gives "name (abbrev)", so new State(1, "Alpha", "A") prints "Alpha
     * (A)". Being a non-static inner class, it can only be built through an instance of this
     * activity.
     */
    public class State {
        public int id = 0;
        public String name = "";
        public String abbrev = "";
        public State(int _id, String _name, String _abbrev) {
            this.id = _id;
            this.name = _name;
            this.abbrev = _abbrev;
        }
        @Override
        public String toString() {
            return this.name + " (" + this.abbrev + ")";
        }
    }
}
