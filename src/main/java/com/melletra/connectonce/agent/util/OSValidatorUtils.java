/*
 * Reduces the os.name property to one of two codes.
 */
package com.melletra.connectonce.agent.util;

/**
 * Tells the operating system family the agent runs on.
 */
public final class OSValidatorUtils {

	private OSValidatorUtils() {
	}

	/**
	 * @return "win" on Windows, "uni" on Linux and other Unix systems.
	 */
	public static String getOS() {
		// Any name not starting with "win" in any case, such as Mac OS X, counts as "uni".
		return System.getProperty("os.name").toLowerCase().startsWith("win") ? "win" : "uni";
	}
}
