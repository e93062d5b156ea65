package com.bravarix.LinuxInstall.system;

import android.util.Log;

/**
 * JNI entry points of data/library/libNativeTask.so, which the app downloads. Without the
 * library the class still loads and every call throws UnsatisfiedLinkError.
 */
public class NativeTask {
	static final String MSG_TAG = "LinuxInstaller -> " + NativeTask.class.getSimpleName();

	static {
		try {
			System.load(CoreTask.DATA_FILE_PATH + "/library/libNativeTask.so");
		} catch (Throwable e) {
			Log.e(MSG_TAG, "Cannot load libNativeTask.so: " + e);
		}
	}

	public static native int runCommand(String command);

	public static native String getProp(String name);
}
