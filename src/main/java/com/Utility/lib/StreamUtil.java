/*
 * Copies one stream into another in 8 KB chunks and leaves both open for the caller to close.
 */
package com.Utility.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamUtil {

	/**
	 * Copies everything left in in to out and flushes out. Neither stream is closed. Returns
	 * the number of bytes copied.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		// read returns -1 only at end of stream, and a short read of n bytes writes just those n.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		out.flush();
		return total;
	}
}
