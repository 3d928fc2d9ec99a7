/*
 * Turns an image reference into a Drawable. loadDrawable resolves the reference to a path or an
 * http(s) URL, reads its bytes from disk or over HttpURLConnection, and decode() samples them down
 * to fit the screen. On a background thread the download runs inline. On the main thread it runs
 * in a FutureTask on its own thread, and after the 5 s wait a second thread passes the late result
 * to the handler for the ImageView. Failures are logged and give null.
 */
package com.Utility.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Loads the image an URL names: a local file path (or file:// URL), or an http(s) URL fetched
 * from the server. A relative URL that is not an existing file is taken relative to baseUrl.
 * Large images are scaled down by powers of two to about the screen size.
 * <p>
 * The caller gets the Drawable back. A download never runs on the calling thread when that is
 * the main thread: it runs on a worker thread that the caller waits for up to 5 s. A download
 * still running after that is put into the ImageView, on the handler's thread (the main
 * thread when no handler is given), when it arrives.
 */
public class ImageLoader {

	private static final int TIMEOUT = 30000;

	/** How long the main thread waits for a download. */
	private static final long WAIT_MS = 5000;

	private final Handler handler;
	private final ImageView imageView;
	private final Context context;
	private final String baseUrl;

	/**
	 * @param handler   thread that gets late results; null for the main thread
	 * @param imageView view that shows a late result; may be null
	 * @param context   gives the resources and screen size; may be null
	 * @param baseUrl   prefix for relative URLs; "" for none
	 */
	public ImageLoader(Handler handler, ImageView imageView, Context context, String baseUrl) {
		// Without a handler, late results are posted to the main looper, the only thread where the
		// ImageView may be touched.
		this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
		this.imageView = imageView;
		this.context = context;
		this.baseUrl = baseUrl == null ? "" : baseUrl;
	}

	/**
	 * The image url names, or null when it cannot be loaded (or, on the main thread, when its
	 * download takes longer than 5 s; it then goes to the ImageView later).
	 */
	public Drawable loadDrawable(String url) {
		if (url == null || url.trim().length() == 0)
			return null;
		// Resolved before the remote check, so a relative name prefixed with an http(s) baseUrl is
		// downloaded.
		final String source = resolve(url.trim());
		// Local files are read on the calling thread, even when that is the main thread.
		if (!isRemote(source))
			return decode(readFile(source));
		// Off the main thread blocking is allowed, so only the 30 s connection timeouts limit the
		// wait.
		if (Looper.myLooper() != Looper.getMainLooper())
			return decode(download(source));

		final FutureTask<Drawable> task = new FutureTask<Drawable>(new Callable<Drawable>() {
			@Override
			public Drawable call() {
				return decode(download(source));
			}
		});
		// The worker keeps running after a timeout, and the late thread reuses this same task's
		// result, so the image is downloaded only once.
		new Thread(task, "ImageLoader").start();
		try {
			return task.get(WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// This thread waits for the task with no limit, then posts the image to the view if
			// both exist.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final Drawable d = task.get();
						if (d != null && imageView != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									imageView.setImageDrawable(d);
								}
							});
						}
					} catch (Exception e) {
						ErrorLogger.getInstance().log("ImageLoader_loadDrawable", e);
					}
				}
			}, "ImageLoader-late").start();
			return null;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			// Only unchecked errors reach here, since download and readFile catch their own
			// IOExceptions.
			ErrorLogger.getInstance().log("ImageLoader_loadDrawable", e);
			return null;
		}
	}

	private static boolean isRemote(String url) {
		String lower = url.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** file:// URLs become paths; relative names not found locally get baseUrl in front. */
	private String resolve(String url) {
		if (url.toLowerCase(Locale.US).startsWith("file://"))
			return url.substring("file://".length());
		if (isRemote(url) || url.startsWith("/") || baseUrl.length() == 0 || new File(url).exists())
			return url;
		return baseUrl + url;
	}

	private static byte[] readFile(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtil.copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			ErrorLogger.getInstance().log("ImageLoader_readFile " + path, e);
			return null;
		} finally {
			close(in);
		}
	}

	private static byte[] download(String url) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Any status other than 200 gives null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtil.copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			ErrorLogger.getInstance().log("ImageLoader_download " + url, e);
			return null;
		} finally {
			close(in);
			if (connection != null)
				connection.disconnect();
		}
	}

	/** Decodes the image, sampled down so neither side exceeds the longer screen side. */
	private Drawable decode(byte[] data) {
		if (data == null || data.length == 0)
			return null;
		// Used when there is no context to supply the screen size.
		int limit = 2048;
		if (context != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// At least 1024, so small screens still get reasonably sharp images.
			limit = Math.max(1024, Math.max(dm.widthPixels, dm.heightPixels));
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The first pass reads only the width and height, without allocating pixels.
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// A 4000x3000 image with a limit of 1920 doubles the sample size to 2 (2000 is still over)
		// and then to 4, so it decodes to about 1000x750.
		while (bounds.outWidth / options.inSampleSize > limit
				|| bounds.outHeight / options.inSampleSize > limit)
			options.inSampleSize *= 2;
		// Returns null when the data is not a decodable image.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null)
			return null;
		return new BitmapDrawable(context != null ? context.getResources() : null, bitmap);
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
