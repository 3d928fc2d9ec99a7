/*
 * Checks a server for a newer app build and, if the user agrees, downloads it and hands it to the
 * system installer. The constructor schedules visitTask 6 s later on a daemon timer. visitTask
 * reads a version number from update.xml and, if it is higher than the installed versionCode,
 * signals updateHander so showUpdate opens a dialog on the thread that built this object.
 * Confirming the dialog downloads the package on a worker thread, and down or failed posts back to
 * that thread. update opens the installer only for a package with the same name and signatures as
 * the installed app.
 */
package com.Talrovan.DKB;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.Utility.lib.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Update {
	private Context context;
	visitTask lTask;
	public String tag = "Update";
	Timer timer;
	public ProgressDialog pBar;
	/**
	 * Both handlers bind to the thread that constructs Update, so the dialogs and toasts they show
	 * appear there.
	 */
	private Handler handler = new Handler();
	protected updateHander hander = new updateHander();
	protected Update(Context context){
		this.context   = context;
		lTask = new visitTask();
		timer = new Timer(true);
		// Waits 6000 ms before the first and only version check.
		timer.schedule(lTask, 6000);
	}

	class visitTask extends TimerTask{
		/**
		 * Runs on the timer thread; any failure, network or parsing, is only logged and no dialog
		 * appears.
		 */
		public void run() {
			try {  
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(((com.android.business.GlobalData) context.getApplicationContext()).settings.baseUrl + "update.xml");
				HttpResponse httpresponse = client.execute(get);
				if (httpresponse != null) {
					HttpEntity entity = httpresponse.getEntity();
					if (entity != null ) {
						// A missing or unknown length (-1) or an empty body ends the check
						// silently.
						if(entity.getContentLength() <=0)
							return;
						byte[] buffer = new byte[1024];
						// Sized to the declared content length; reading stops at the end of the
						// stream or once the array is full, whichever comes first.
						byte[] responseBuffer = new byte[(int) entity.getContentLength()];
						InputStream stream;
						stream = entity.getContent();
						int offset = 0;
						while (true) {
							int readCount = stream.read(buffer,0,1024);
							if (readCount < 0) break;
							System.arraycopy(buffer,0,responseBuffer,offset,readCount);
							offset+=readCount;
							if (offset == responseBuffer.length) break;
						}
						stream.close();
						String str = new String(responseBuffer);
						if(str != null)
						{
				            PackageManager manager = context.getPackageManager();
				            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
							// For example, a body of "12" with installed versionCode 10 gives 12 >
							// 10 and the update dialog is shown; an equal or lower number shows
							// nothing.
							int  found  = info.versionCode;
							int  result = StringUtils.toInt(str);
							if(result > found)
							{
								hander.sendEmptyMessage(0);
							}
						}
					}
				}
				
			}
			catch (Throwable e)
			{
				Log.e(tag, e.toString());
			}
		}		
	}
	class updateHander extends Handler{
		public void handleMessage(Message msg){
			showUpdate();
		}
	}
	/**
	 * Confirm creates the progress dialog before downFile runs, since downFile shows it and
	 * updates it.
	 */
	protected void showUpdate() { 
		new AlertDialog.Builder(context)
		.setTitle(R.string.Main_129)
		.setMessage(R.string.Main_130)
		.setPositiveButton(R.string.alert_confirm, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				pBar = new ProgressDialog(context);
				pBar.setTitle(R.string.Main_131);
				pBar.setMessage(context.getResources().getString(R.string.Main_132));
				pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pBar.setCancelable(true);
				downFile(context.getResources().getString(R.string.Main_133));
			}
		}).setNegativeButton(context.getResources().getString(R.string.alert_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.cancel();
			}
		}).create().show();
	}	
	/**
	 * Streams the response into DKB.apk in external storage on a new thread, advancing the
	 * progress bar by the bytes of each chunk read.
	 */
	void downFile(final String url){
		pBar.show();
		new Thread(){
			public void run(){
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					is = entity.getContent();
					if(is != null){
						File file = new File(Environment.getExternalStorageDirectory(),"DKB.apk");
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int process = 0;
						// The progress maximum is the declared content length, so the bar reaches
						// its end only when the server sent that length.
						pBar.setMax(StringUtils.toInt(length));
						while((ch = is.read(buf))!=-1){
							fileOutputStream.write(buf, 0, ch);
							process += ch;
							if(pBar!=null){
								pBar.setProgress(process);
							}
						}
					}
					fileOutputStream.flush();
					if(fileOutputStream!=null){
						fileOutputStream.close();
					}
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					failed();
				} catch (IOException e) {
					e.printStackTrace();
					failed();
				} finally {
					// Closes the input on every path, and the file where an error came before its
					// close above; closing it twice does nothing.
					try {
						if(is != null) is.close();
						if(fileOutputStream != null) fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}	 
		}.start();
	}
	/**
	 * Runs on the handler's thread after the file is closed, so update reads a complete file.
	 */
	void down(){
		handler.post(new Runnable(){
			public void run(){
				pBar.cancel();
				update();
			}
		});
	}
	/** Posts back to the UI thread to close the progress dialog and say the download failed. */
	void failed(){
		handler.post(new Runnable(){
			public void run(){
				pBar.dismiss();
				Toast.makeText(context, R.string.update_download_err, Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * A downloaded file that fails the signature check is deleted and the installer is never
	 * opened.
	 */
	void update(){
		File apk = new File(Environment.getExternalStorageDirectory(),"DKB.apk");
		if(!isSignedLikeThisApp(apk)){
			Log.e(tag, "downloaded package does not match installed package");
			apk.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk),"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	/**
	 * Returns false when the archive cannot be parsed, carries no signatures, or names a different
	 * package, and also on any exception.
	 */
	private boolean isSignedLikeThisApp(File apk){
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName))
				return false;
			PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// The signatures must match as whole arrays, element by element in the same order.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			Log.e(tag, e.toString());
			return false;
		}
	}
}
