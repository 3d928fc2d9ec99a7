/*
 * Turns a picked image's uri into a file path and writes a Bitmap to a path as a JPEG, keeping no
 * state. getPath reports failure by logging and returning null, while saveBitmap throws
 * IOException.
 */
package com.Utility.lib;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image file helpers.
 */
public class ImageUtil {

	/**
	 * File path of a picked image: the path of a file:// (or scheme-less) uri, or the
	 * MediaStore.Images.Media.DATA column of a content:// uri. null when it cannot be resolved.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		String scheme = uri.getScheme();
		// A uri parsed from a plain path such as /sdcard/a.jpg has no scheme, so that path comes
		// back unchanged.
		if (scheme == null || "file".equalsIgnoreCase(scheme))
			return uri.getPath();
		// Any other scheme, or having no context to query with, cannot be resolved.
		if (!"content".equalsIgnoreCase(scheme) || context == null)
			return null;
		Cursor cursor = null;
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				// getColumnIndex gives -1 when the provider does not return the DATA column, and
				// that case ends in null.
				if (column >= 0)
					return cursor.getString(column);
			}
		} catch (Exception e) {
			ErrorLogger.getInstance().log("ImageUtil_getPath", e);
		} finally {
			// This runs after the return inside try too, so the cursor is closed on every path.
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Saves bitmap as a JPEG (quality 90) at path, creating missing folders.
	 *
	 * @throws IOException when there is no bitmap or it cannot be written
	 */
	public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
		if (bitmap == null)
			throw new IOException("no bitmap to save");
		File file = new File(path);
		File folder = file.getParentFile();
		if (folder != null && !folder.isDirectory())
			folder.mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
				throw new IOException("could not encode " + path);
			out.flush();
		} finally {
			out.close();
		}
	}
}
