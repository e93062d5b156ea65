/*
 * Collects recent log output for this app into one string. It deletes any earlier dump file on
 * external storage, has the logcat tool write the current log buffer to that file and exit, then
 * reads the file back. Only LinuxInstaller-tagged lines and AndroidRuntime errors are kept. The
 * logcat exit code heads the result, and a read or wait failure replaces the whole result with a
 * single error line.
 */
package com.bravarix.LinuxInstall.system;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Logcat {

    final static String MSG_TAG = "LinuxInstaller -> " + Logcat.class.getSimpleName();

    /**
     * Take a log dump.
     *
     * @return the log dump
     */
    public String dump() {
        Log.e(MSG_TAG, "Call dump()");
        StringBuilder sb = new StringBuilder();
        String result;

        try {
            String appPath = Environment.getExternalStorageDirectory() + "/LinuxInstaller.lct";

            File appFile = new File(appPath);
            // Deleting first means the file read below holds only this run's output; a false
            // return just means no file was there, and it is only logged.
            if (appFile.delete()) {
                Log.d(MSG_TAG, "File: " + appPath + " is deleted.");
            } else {
                Log.d(MSG_TAG, "File: " + appPath + " isn't exist.");
            }

            Process p = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-r", "16192", "-f", appPath, "-d"});
            p.waitFor();
            sb.append("Exit code of LogCat: " + p.exitValue() + "\n");

            FileInputStream fstream = new FileInputStream(appPath);
            // Get the object of DataInputStream
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            // Read File Line By Line
            while ((strLine = br.readLine()) != null) {
                // matches must cover the whole line: "./LinuxInstaller.*" takes any one character
                // before the slash. For example, "D/LinuxInstaller -> Logcat( 99): x" is kept.
                if (strLine.matches("./LinuxInstaller.*")
                        || strLine.matches("E/AndroidRuntime.*")) {
                    sb.append(strLine);
                    sb.append('\n');
                }
            }
            result = sb.toString();

        } catch (IOException e) {
            Log.e(MSG_TAG, "error reading log: " + e);
            result = "error reading log: " + e + "\n";
        } catch (InterruptedException e) {
            Log.e(MSG_TAG, "error process: " + e);
            result = "error process: " + e + "\n";
        }
        return result;

    }

}
