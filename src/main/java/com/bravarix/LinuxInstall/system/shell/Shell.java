package com.bravarix.LinuxInstall.system.shell;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a line of shell text with "sh -c". Nothing starts before one of the consume methods is
 * called.
 */
public class Shell {
	static final String MSG_TAG = "LinuxInstaller -> " + Shell.class.getSimpleName();

	public Command command(String line) {
		return new Command(line);
	}

	public static class Command {
		private final String line;

		Command(String line) {
			this.line = line;
		}

		private Process start() throws IOException {
			Process process = new ProcessBuilder("sh", "-c", line).start();
			// stdin gets EOF at once, so a bare "sh" exits instead of waiting for input
			process.getOutputStream().close();
			final InputStream err = process.getErrorStream();
			new Thread(new Runnable() {
				public void run() {
					try {
						String errors = readAll(err);
						if (errors.length() > 0)
							Log.d(MSG_TAG, "stderr of " + line + ": " + errors);
					} catch (IOException e) {
						Log.e(MSG_TAG, "stderr of " + line + ": " + e);
					}
				}
			}).start();
			return process;
		}

		private static String readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString();
		}

		private static int waitFor(Process process) throws IOException {
			try {
				return process.waitFor();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Waits for the command and returns its exit code.
		 */
		public int consume() throws IOException {
			Process process = start();
			readAll(process.getInputStream());
			return waitFor(process);
		}

		/**
		 * Waits for the command and returns its stdout as is, trailing newline included.
		 */
		public String consumeAsString() throws IOException {
			Process process = start();
			String output = readAll(process.getInputStream());
			waitFor(process);
			return output;
		}

		/**
		 * Starts the command and returns at once.
		 */
		public void consumeInBackground() {
			background(false);
		}

		/**
		 * Starts the command and returns at once; its stdout is logged when it ends.
		 */
		public void consumeAsStringInBackground() {
			background(true);
		}

		private void background(final boolean logOutput) {
			final Process process;
			try {
				process = start();
			} catch (IOException e) {
				Log.e(MSG_TAG, "Cannot start " + line + ": " + e);
				return;
			}
			new Thread(new Runnable() {
				public void run() {
					try {
						String output = readAll(process.getInputStream());
						int exitCode = waitFor(process);
						if (logOutput)
							Log.d(MSG_TAG, line + " (exit " + exitCode + "): " + output);
					} catch (IOException e) {
						Log.e(MSG_TAG, line + ": " + e);
					}
				}
			}).start();
		}
	}
}
