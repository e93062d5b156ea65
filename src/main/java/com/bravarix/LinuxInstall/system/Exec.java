package com.bravarix.LinuxInstall.system;

import java.io.FileDescriptor;

public class Exec {
    static {
        System.loadLibrary("term");
    }

    /**
     * Create a subprocess running the given command.
     *
     * @param cmd       The command to execute
     * @param arg0      First argument to the command
     * @param arg1      Second argument to the command
     * @param processId A one-element array to which the process ID
     *                  of the started process will be written.
     * @return the file descriptor of the started process
     */
    public static native FileDescriptor createSubprocess(
            String cmd, String arg0, String arg1, int[] processId);

    public static native void setPtyWindowSize(FileDescriptor fd,
                                               int row, int col, int xpixel, int ypixel);

    public static native int waitFor(int processId);

    public static native void close(FileDescriptor fd);
}
