package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.bravarix.LinuxInstall.system.CoreTask;

public class startx extends Activity {
  public static final String MSG_TAG = "LinuxInstaller -> "
      + startx.class.getSimpleName();

  /**
   * Computed once when the class loads, as the external storage directory followed by a trailing
   * slash.
   */
  public static final String sdDir = Environment.getExternalStorageDirectory()
      + "/";

  /* Dialog IDs */
  public static final int ID_DIALOG_STARTING_INSTALL = 1;
  public static final int ID_DIALOG_STARTING_CREATELOOP = 2;
  public static final int ID_DIALOG_STARTING_FORMATLOOP = 3;
  public static final int ID_DIALOG_STARTING_EXTRACT = 4;
  public static final int ID_DIALOG_SCRIPT_INSTALL = 5;
  public static final int ID_DIALOG_STARTING_FREELOOP = 9;
  public static final int ID_DIALOG_STARTING_FORMATSD = 10;
  public static final int ID_DIALOG_STARTING_FREESD = 11;
  public static final int ID_DIALOG_STARTING_MOUNTSD = 12;
  public static final int ID_DIALOG_STARTING_MOUNTLOOP = 13;

  public static final int ID_HEADERTXT = 0;
  public static final int POPUPGEN = 16;
  public static final int NOTROOTDIAL = 17;

  /**
   * Static reference to the latest instance; the error branches in onCreate post their toasts
   * through it.
   */
  public static startx currentInstance = null;

  boolean configured = false;
  /* Others */
  public SharedPreferences settings = null;

  /* Main application class */
  private LinuxInstallerApplication application = null;

  /* Messages */
  private static final int HELLO_ID = 1;
  /**
   * Of these codes, viewUpdateHandler acts only on MESSAGE_NOTIFICATION and TOAST; all the others
   * just reach the default log line.
   */
  public static final int MESSAGE_DOWNLOAD_PROGRESS = 6;
  public static final int MESSAGE_DOWNLOAD_COMPLETE = 7;
  public static final int MESSAGE_DOWNLOAD_STARTING = 8;
  public static final int MESSAGE_NOTIFICATION = 14;
  public static final int TOAST = 15;
  public static final int BOOTED = 18;

  /* New handler class for messages */

  public Handler viewUpdateHandler = new Handler() {
    // Bound to the constructing thread's Looper. It posts a notification only when arg1 is 1 and
    // the text is non-empty, and it shows a toast for TOAST, whose obj must be non-null.
    @Override
    public void handleMessage(Message msg) {
      if (CoreTask.debug > 1) {
        Log.d(MSG_TAG, "Message what: " + msg.what);
      }
      switch (msg.what) {

      case MESSAGE_NOTIFICATION: {

        if (msg.arg1 == 1 && msg.obj != null && !msg.obj.toString().equals("")) {

          String ns = Context.NOTIFICATION_SERVICE;
          NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

          int icon = R.drawable.icon;
          CharSequence tickerText = "Linux Installer";
          long when = System.currentTimeMillis();

          Notification notification = new Notification(icon, tickerText, when);
          Context context = getApplicationContext();
          CharSequence contentTitle = "Linux Installer";
          CharSequence contentText = msg.obj.toString();
          Intent notificationIntent = new Intent(startx.this, startx.class);
          PendingIntent contentIntent = PendingIntent.getActivity(startx.this,
              0, notificationIntent, 0);
          notification.setLatestEventInfo(context, contentTitle, contentText,
              contentIntent);

          notification.flags |= Notification.FLAG_AUTO_CANCEL;
          // The fixed HELLO_ID makes each notification replace the previous one, and
          // FLAG_AUTO_CANCEL removes it when it is tapped.
          mNotificationManager.notify(HELLO_ID, notification);
        }
      }
        break;
      case TOAST: {
        Toast.makeText(getApplicationContext(), msg.obj.toString(),
            Toast.LENGTH_LONG).show();
      }
        break;

      default: {
        Log.d(MSG_TAG, "Message what: default");
      }
      }
      super.handleMessage(msg);
      System.gc();
    }
  };

  private static void setCurrent(startx current) {
    currentInstance = current;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.d(MSG_TAG, "Calling onConfigurationChanged()");
    // Only logs the new configuration after the base class has handled it.
    super.onConfigurationChanged(newConfig);
    Log.d(MSG_TAG, newConfig.toString());
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(MSG_TAG, "Calling onCreate()");

    /* Set reference to the application */
    application = (LinuxInstallerApplication) getApplication();
    // Prepares the application for this activity, identified by idstartx, before the Paid flag and
    // the helper methods are read.
    application.InitializeAPP(application.idstartx);

    Message msg = Message.obtain();

    Log.d(MSG_TAG, "Paid is " + application.Paid);

    /* Get the application settings */
    settings = PreferenceManager.getDefaultSharedPreferences(this);

    application = (LinuxInstallerApplication) getApplication();

    // The base onCreate runs after the settings and application are set up and before setCurrent,
    // which must come before any toast is posted.
    super.onCreate(savedInstanceState);

    setCurrent(this);

    if (application.Paid) {
      String errorText = "";
      Boolean Mounted = false;
      // Mounting is tried once, and Mounted() is then checked again to decide between launching X
      // and the "doesn't work" toast.
      Mounted = application.Mounted();
      if (Mounted == false) {
        application.Mount();
      }
      if (application.Mounted()) {
        // Lists the distro's /etc/X11/Xsession as root. Success means the X packages are present.
        if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH
            + "/tmp/file", CoreTask.busybox + " ls "
            + application.getDistroPath() + "/etc/X11/Xsession")) {
          Uri uriUrl = Uri.parse("x11://localhost:6000");
          Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
          try {
            // Default command when the intent has no extras or a non-matching key.
            String cmd = "/etc/X11/Xsession";
            startActivity(intent);
            // Only a shortcut made by this app (it carries the app's key) runs its own command.
            if (getIntent().getExtras() != null
                && application.getShortcutKey().equals(getIntent().getExtras().getString("key"))) {
              cmd = getIntent().getExtras().get("cmd").toString();
              // The window manager is started first only for a keyed intent with a non-empty cmd
              // and StartWMBefore on (default true). The plain Xsession path never starts it.
              if (settings.getBoolean("StartWMBefore", true)
                  && !cmd.equals("")) {
                application.x11(LinuxInstallerApplication.idstartx, "x-window-manager &");
              }
            }
            // The trailing "&" runs the command in the background. For example, the default
            // becomes "/etc/X11/Xsession &".
            cmd = cmd + " &";
            Log.d(MSG_TAG, "cmd=" + cmd);
            application.x11(LinuxInstallerApplication.idstartx, cmd);
            Log.d(MSG_TAG, "exit now startx");
          } catch (android.content.ActivityNotFoundException ex) {
            errorText = "The XServer application needs to be installed";
            msg.what = TOAST;
            msg.obj = errorText;
            msg.arg1 = 1;
            msg.arg2 = 0;
            Log.d(MSG_TAG, errorText);
            currentInstance.viewUpdateHandler.sendMessage(msg);
            try {
              // The market link comes from MarketXLink with the first "APP" set to the package
              // name and every "AndroidArchABI" set to ARCH. Every regex match of "com.bravarix."
              // is then removed.
              uriUrl = Uri
                  .parse(getString(R.string.MarketXLink)
                      .replaceFirst("APP", getPackageName())
                      .replaceAll("AndroidArchABI", LinuxInstallerApplication.ARCH)
                      .replaceAll("com.bravarix.", ""));
              Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
              startActivity(launchBrowser);
            } catch (android.content.ActivityNotFoundException ex2) {
              errorText = "The Browser application needs to be installed";
              msg = Message.obtain();
              msg.what = TOAST;
              msg.obj = errorText;
              msg.arg1 = 1;
              msg.arg2 = 0;
              Log.d(MSG_TAG, errorText);
              currentInstance.viewUpdateHandler.sendMessage(msg);
            }
          }
        } else {
          errorText = "The LinuxInstaller X is not installed !";
          msg = Message.obtain();
          msg.what = TOAST;
          msg.obj = errorText;
          msg.arg1 = 1;
          msg.arg2 = 0;
          Log.d(MSG_TAG, errorText);
          currentInstance.viewUpdateHandler.sendMessage(msg);
        }
      } else {
        errorText = "The LinuxInstaller doesn't work !";
        msg = Message.obtain();
        msg.what = TOAST;
        msg.obj = errorText;
        msg.arg1 = 1;
        msg.arg2 = 0;
        Log.d(MSG_TAG, errorText);
        currentInstance.viewUpdateHandler.sendMessage(msg);
      }
    } else {
      String errorText = "This version of LinuxInstaller is not full !";
      msg = Message.obtain();
      msg.what = TOAST;
      msg.obj = errorText;
      msg.arg1 = 1;
      msg.arg2 = 0;
      Log.d(MSG_TAG, errorText);
      currentInstance.viewUpdateHandler.sendMessage(msg);
    }
    // Every branch ends here, so the activity closes right after starting X or posting its toast.
    finish();
  }

  @Override
  public void onStart() {
    Log.d(MSG_TAG, "Calling onStart()");
    super.onStart();
  }

  public void onStop(Bundle savedInstanceState) {
    Log.d(MSG_TAG, "Calling onStop()");
    super.onStop();
  }

  public void onDestroy(Bundle savedInstanceState) {
    Log.d(MSG_TAG, "Calling onDestroy()");
    super.onDestroy();
  }

  public void onPause(Bundle savedInstanceState) {
    Log.d(MSG_TAG, "Calling onPause()");
    super.onDestroy();
  }

  public void onResume(Bundle savedInstanceState) {
    Log.d(MSG_TAG, "Calling onResume()");
    super.onResume();
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    Log.d(MSG_TAG, "onRestoreInstanceState");
    // Adds "started" = true to the bundle before the base class restores from it.
    savedInstanceState.putBoolean("started", true);
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    Log.d(MSG_TAG, "onSaveInstanceState");
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean isFinishing() {
    Log.d(MSG_TAG, "isFinishing");
    return super.isFinishing();
  }

  @Override
  public void finish() {
    Log.d(MSG_TAG, "finish");
    super.finish();
  }

  @Override
  public void onLowMemory() {
    // Shows a short toast on low memory before the base handling.
    Toast.makeText(this, "onLowMemory", Toast.LENGTH_SHORT).show();
    super.onLowMemory();
  }
}
