/*
 * Activity that runs one request from the intent that launched it and then finishes, without
 * setting a content view. If the component's short class name is ".OpenFile", it mounts the distro
 * if needed, checks as root that the file can be listed, opens the X server viewer, and asks the
 * application to run xdg-open on the file. For intents carrying the application's shortcut key, it
 * runs the "cmd" extra through a Shell (AndroidCMD), or through the chroot or an xterm (LinuxCMD).
 * Errors become TOAST messages posted to viewUpdateHandler of currentInstance, which onCreate sets
 * before any branch can post.
 */
package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.bravarix.LinuxInstall.system.CoreTask;
import com.bravarix.LinuxInstall.system.shell.Shell;

import java.io.IOException;

public class cmdActivity extends Activity {
  /**
   * The log tag joins a fixed prefix with the simple class name, so entries read "LinuxInstaller
   * -> cmdActivity".
   */
  private static final String MSG_TAG = "LinuxInstaller -> "
      + cmdActivity.class.getSimpleName();

  /**
   * Static reference to the most recently created instance. Every error branch posts through
   * currentInstance.viewUpdateHandler rather than through this, so setCurrent must run before any
   * of them.
   */
  public static cmdActivity currentInstance = null;

  /* Others */
  public SharedPreferences settings = null;

  /* Main application class */
  private LinuxInstallerApplication application = null;

  /* Messages */
  private static final int HELLO_ID = 1;
  /**
   * Values of Message.what that viewUpdateHandler acts on; any other value is only logged.
   */
  public static final int MESSAGE_NOTIFICATION = 14;
  public static final int TOAST = 15;

  /* New handler class for messages */

  public Handler viewUpdateHandler = new Handler() {
    // The Handler has no explicit Looper, so it binds to the thread that constructs the activity,
    // and messages sent to it are handled there.
    @Override
    public void handleMessage(Message msg) {
      if (CoreTask.debug > 1) {
        Log.d(MSG_TAG, "Message what: " + msg.what);
      }
      switch (msg.what) {

      case MESSAGE_NOTIFICATION: {

        // A notification is posted only when arg1 is 1 and obj has non-empty text; any other
        // MESSAGE_NOTIFICATION is silently dropped.
        if ((msg.arg1 == 1) && (msg.obj != null)
            && (!msg.obj.toString().equals(""))) {

          String ns = Context.NOTIFICATION_SERVICE;
          NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

          int icon = R.drawable.icon;
          CharSequence tickerText = "Linux Installer";
          long when = System.currentTimeMillis();

          Notification notification = new Notification(icon, tickerText, when);
          Context context = getApplicationContext();
          CharSequence contentTitle = "Linux Installer";
          CharSequence contentText = msg.obj.toString();
          // Tapping the notification relaunches this activity through a PendingIntent with request
          // code 0 and no flags.
          Intent notificationIntent = new Intent(cmdActivity.this,
              cmdActivity.class);
          PendingIntent contentIntent = PendingIntent.getActivity(
              cmdActivity.this, 0, notificationIntent, 0);
          notification.setLatestEventInfo(context, contentTitle, contentText,
              contentIntent);

          notification.flags |= Notification.FLAG_AUTO_CANCEL;
          // The fixed HELLO_ID means each new notification replaces the one already shown instead
          // of adding another.
          mNotificationManager.notify(HELLO_ID, notification);
        }
      }
        break;
      case TOAST: {
        // TOAST needs a non-null obj because toString() is called on it; arg1 and arg2, which
        // senders set, are not read here.
        Toast.makeText(getApplicationContext(), msg.obj.toString(),
            Toast.LENGTH_LONG).show();
      }
        break;

      default: {
        Log.d(MSG_TAG, "Message what: default");
      }
      }
      // After the case is handled, the message goes to the base Handler and then a garbage
      // collection is requested.
      super.handleMessage(msg);
      System.gc();
    }
  };

  private static void setCurrent(cmdActivity current) {
    currentInstance = current;
  }

  /**
   * Wraps the value in single quotes and turns each embedded quote into quote, escaped quote,
   * quote. For example, /sdcard/it's a.txt becomes '/sdcard/it'\''s a.txt', so the shell sees one
   * literal word with no expansion.
   */
  private static String shellQuote(String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(MSG_TAG, "Calling onCreate()");
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();

    // Set first, so that currentInstance.viewUpdateHandler refers to this instance's handler in
    // every branch below.
    setCurrent(this);

    /* Get the application settings */
    settings = PreferenceManager.getDefaultSharedPreferences(this);

    /* Set reference to the application */
    application = (LinuxInstallerApplication) getApplication();
    // Prepares the application for this activity, identified by idcmdActivity, before its mount,
    // shell and X helpers are used.
    application.InitializeAPP(application.idcmdActivity);

    // An intent without extras skips every branch and only reaches finish().
    if (getIntent().getExtras() != null) {
      // Starts as the empty string, so the ".OpenFile" comparison works even when the component
      // has no short class name.
      String ShortClassName = "";
      if (intent.getComponent().getShortClassName() != null) {
        Log.i(MSG_TAG,
            "Starting ACTION_CREATE_SHORTCUT: "
                + intent.getComponent().getShortClassName());
        ShortClassName = intent.getComponent().getShortClassName();
      }

      // This component name selects the file-opening path instead of the shortcut-command path.
      if (ShortClassName.equals(".OpenFile")) {

        Message msg = Message.obtain();
        String errorText = "";
        // Without Paid, only the "not full" toast is posted.
        if (application.Paid) {
          String scheme = getIntent().getScheme();
          // Only content and file URIs are handled; any other scheme reaches finish() with no
          // message.
          if ("content".equals(scheme) || "file".equals(scheme)) {
            String file = getIntent().getData().getPath();
            String quotedFile = shellQuote(file);
            Boolean Mounted = false;
            String cmd = "";
            // Mounting is tried once, and Mounted() is then checked again to decide whether to
            // continue.
            Mounted = application.Mounted();
            if (Mounted == false) {
              application.Mount();
              Mounted = application.Mounted();
            }
            if (Mounted) {
              // Lists the quoted path as root, with output going to the tmp file. On failure cmd
              // stays empty, so the Xsession test below also takes its else branch.
              if (application.coretask.runRootCommand(
                  CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox
                      + " ls " + quotedFile)) {
                Log.d(MSG_TAG, file + " can be show.");
                cmd = "/usr/bin/xdg-open " + quotedFile;
              } else {
                errorText = file + " can't be show !";
                msg = Message.obtain();
                msg.what = TOAST;
                msg.obj = errorText;
                msg.arg1 = 1;
                msg.arg2 = 0;
                Log.d(MSG_TAG, errorText);
                currentInstance.viewUpdateHandler.sendMessage(msg);
                Log.e(MSG_TAG, errorText);
              }
              // Both conditions must hold: the distro must have /etc/X11/Xsession, and the file
              // must have passed the listing check.
              if (application.coretask.runRootCommand(
                  CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + " ls "
                      + application.getDistroPath() + "/etc/X11/Xsession")
                  && !cmd.equals("")) {
                Uri uriUrl = Uri.parse("x11://localhost:6000");
                Intent x11intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                try {
                  startActivity(x11intent);
                  // StartWMBefore defaults to true, so the window manager is started in the
                  // background before the file command unless the setting is off.
                  if (settings.getBoolean("StartWMBefore", true)) {
                    application.x11(LinuxInstallerApplication.idcmdActivity, "x-window-manager &");
                  }
                  // The trailing "&" makes the command run in the background of the X session.
                  cmd = cmd + " &";
                  Log.d(MSG_TAG, "cmd=" + cmd);
                  application.x11(LinuxInstallerApplication.idcmdActivity, cmd);
                  Log.d(MSG_TAG, "Exit now OpenFile");
                } catch (android.content.ActivityNotFoundException ex) {
                  errorText = "The XServer application needs to be installed";
                  msg.what = TOAST;
                  msg.obj = errorText;
                  msg.arg1 = 1;
                  msg.arg2 = 0;
                  Log.d(MSG_TAG, errorText);
                  currentInstance.viewUpdateHandler.sendMessage(msg);
                  try {
                    // The market link comes from the MarketXLink resource. The first "APP" is
                    // replaced by the package name, every "AndroidArchABI" by ARCH, and then every
                    // match of "com.bravarix." is removed. replaceAll treats its pattern as a
                    // regex, so each "." matches any character.
                    uriUrl = Uri
                        .parse(getString(R.string.MarketXLink)
                            .replaceFirst("APP", getPackageName())
                            .replaceAll("AndroidArchABI",
                                LinuxInstallerApplication.ARCH)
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

          }
        } else {
          errorText = "This version of LinuxInstaller is not full !";
          msg = Message.obtain();
          msg.what = TOAST;
          msg.obj = errorText;
          msg.arg1 = 1;
          msg.arg2 = 0;
          Log.d(MSG_TAG, errorText);
          currentInstance.viewUpdateHandler.sendMessage(msg);
        }
        // finish() only marks the activity to close. Execution continues into the shortcut
        // handling below, which does nothing unless those extras are also present.
        finish();
      }

      Log.w(MSG_TAG, "WaitForProcess:"
          + getIntent().getExtras().getBoolean("WaitForProcess"));
      // Stays "Not Set" when the extra is absent or the key does not match, which leads to the
      // final branch that only logs.
      String AndroidOrLinux = "Not Set";
      // Only a shortcut made by this app (it carries the app's key) runs its command.
      if (getIntent().getExtras().get("AndroidOrLinux") != null
          && application.getShortcutKey().equals(getIntent().getExtras().getString("key"))) {
        AndroidOrLinux = getIntent().getExtras().get("AndroidOrLinux")
            .toString();
      }
      if (AndroidOrLinux.equals("AndroidCMD")) {
        Log.w(MSG_TAG, "AndroidOrLinux: AndroidCMD");

        // getBoolean returns false for a missing WaitForProcess extra, so a missing extra selects
        // the background variant.
        if (getIntent().getExtras().getBoolean("WaitForProcess")) {
          Shell sh = new Shell();
          try {
            Log.d(MSG_TAG,
                "Running: " + getIntent().getExtras().get("cmd").toString());
            // Any IOException from the shell is only logged, and the activity still finishes.
            sh.command(getIntent().getExtras().get("cmd").toString()).consume();
          } catch (IOException e) {
            Log.d(MSG_TAG, "IOException: " + e);
          }
        } else {
          Shell sh = new Shell();
          Log.d(MSG_TAG,
              "RunningBackGround: "
                  + getIntent().getExtras().get("cmd").toString());
          sh.command(getIntent().getExtras().get("cmd").toString())
              .consumeAsStringInBackground();
        }
      } else if (AndroidOrLinux.equals("LinuxCMD")) {
        Log.w(MSG_TAG, "AndroidOrLinux: LinuxCMD");

        // StartInxTerm must be present and true. The command is then wrapped in "xterm -e " and
        // run in the X session instead of directly in the chroot.
        if (getIntent().getExtras().containsKey("StartInxTerm")
            && getIntent().getExtras().getBoolean("StartInxTerm")) {
          String CMD = "xterm -e " + getIntent().getExtras().get("cmd").toString();
          // CMD always begins with "xterm -e ", so the emptiness test always passes and only the
          // Xsession probe decides. If the probe fails, nothing is reported.
          if (application.coretask.runRootCommand(
              CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + " ls "
                  + application.getDistroPath() + "/etc/X11/Xsession")
              && !CMD.equals("")) {
            Message msg = Message.obtain();
            String errorText = "";
            Uri uriUrl = Uri.parse("x11://localhost:6000");
            Intent x11intent = new Intent(Intent.ACTION_VIEW, uriUrl);
            try {
              startActivity(x11intent);
              Log.d(MSG_TAG, "cmd=" + CMD);
              application.x11(LinuxInstallerApplication.idcmdActivity, CMD);
              Log.d(MSG_TAG, "Exit now OpenFile");
            } catch (android.content.ActivityNotFoundException ex) {
              errorText = "The XServer application needs to be installed";
              msg.what = TOAST;
              msg.obj = errorText;
              msg.arg1 = 1;
              msg.arg2 = 0;
              Log.d(MSG_TAG, errorText);
              currentInstance.viewUpdateHandler.sendMessage(msg);
              try {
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
          }
        } else {
          // Builds the command as chroot, distro path, a space and then the cmd extra.
          // WaitForProcess chooses the blocking or the background root runner, and both write to
          // the same tmp file.
          if (getIntent().getExtras().getBoolean("WaitForProcess")) {
            application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH
                + "/tmp/file", application.chroot
                + application.getDistroPath()
                + " "
                + getIntent().getExtras().get("cmd").toString());
          } else {
            application.coretask.runRootBackGroundCommand(
                CoreTask.DATA_FILE_PATH + "/tmp/file", application.chroot
                    + application.getDistroPath() + " "
                    + getIntent().getExtras().get("cmd").toString());
          }
        }
      } else {
        Log.w(MSG_TAG, "AndroidOrLinux: " + AndroidOrLinux);
      }
    }

    // Finished for now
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
    // Puts "started" = true into the bundle before the base class restores state from it.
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
    // Shows a short toast on low memory, then defers to the base class.
    Toast.makeText(this, "onLowMemory", Toast.LENGTH_SHORT).show();
    super.onLowMemory();
  }

}
