/*
 * Two helpers over java.io.File, an existence check and folder creation with parents, both
 * treating a null or empty path as absent.
 */
package com.Utility.lib;

import java.io.File;

/**
 * File system helpers.
 */
public class FileUtil {

	/** True when path names an existing file or folder. */
	public static boolean exists(String path) {
		return path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * Creates the folder path with any missing parents. Returns true when the folder exists
	 * afterwards.
	 */
	public static boolean createDirectory(String path) {
		if (path == null || path.length() == 0)
			return false;
		File folder = new File(path);
		// mkdirs returns false for a folder that already exists, and isDirectory turns that case
		// into true.
		return folder.mkdirs() || folder.isDirectory();
	}
}
