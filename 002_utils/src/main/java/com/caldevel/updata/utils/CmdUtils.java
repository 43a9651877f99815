package com.caldevel.updata.utils;

import java.io.IOException;

public class CmdUtils {

	/**
	 * Returns null when the command cannot be started, so callers must check for null before
	 * reading the process streams.
	 */
	public static Process exec(String exe) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(exe);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return process;
	}
}
