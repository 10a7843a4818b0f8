package com.mirera.android.droidproxyclient2;

import java.io.FileDescriptor;

/**
 *  This is a wrapper class for native Exec functions.
 *  
 */

public class Exec {

	static {
		System.loadLibrary("exec");
	};
	 
	/**
	 * Create a subprocess.
	 *
	 * @param cmd
	 *            The command to execute
	 * @param args
	 *            An array of arguments to the command
	 * @param envVars
	 *            An array of environment variables
	 * @param cwd
	 *            The current working directory for executing the command
	 * @param processId
	 *            A one-element array to which the process ID of the started
	 *            process will be written.
	 * @return the file descriptor of the started process.
	 *
	 */
	public static native FileDescriptor createSubprocess(int ptmx, String cmd,
			String[] args, String[] envVars, String cwd, int[] processId);

	/**
	 * Causes the calling thread to wait for the process associated with the
	 * receiver to finish executing.
	 *
	 * @return The exit value of the Process being waited on
	 *
	 */
	public static native int waitFor(int processId);

	/**
	 * Close a given file descriptor.
	 */

	public static native void close(FileDescriptor fd);

	/**
	 * Sends a SIGHUP.
	 *
	 * @param processGroup The process group to send the SIGHUP to.
	 */

	public static native void hangupProcessGroup(int processGroup);
	 
}
