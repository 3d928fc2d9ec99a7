/*
 * Shows an about screen filled from the app's shared GlobalData. onCreate forces a Simplified
 * Chinese locale, inflates the layout and, when a current peer is set, writes its dates, day span,
 * online limit, domain list and the app version into the views; onStart then records this screen
 * as the current activity.
 */
package com.Talrovan.DKB;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Utility.lib.DateUtil;
import com.android.base.BaseActivity;
import com.android.business.GlobalData;

import java.util.Locale;

public class About extends BaseActivity {
	private String tag = this.getClass().getName();

	/**
	 * Casts the application context, so the app's Application class must be GlobalData, or this
	 * throws ClassCastException.
	 */
	private GlobalData global() {
		return (GlobalData) this.getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the locale before setContentView so the inflated layout and later getString calls
		// use Simplified Chinese resources.
		Configuration config = new Configuration(); 
        config.locale = Locale.SIMPLIFIED_CHINESE; 
        getResources().updateConfiguration(config, null); 

		setContentView(R.layout.about);
		try {
			EditText domainList = (EditText) findViewById(R.id.about_domainList);
			TextView Days = (TextView) findViewById(R.id.about_Days);
			TextView MaxOnline = (TextView) findViewById(R.id.about_MaxOnline);
			TextView AllottedTime = (TextView) findViewById(R.id.about_AllottedTime);
			TextView tvVerison = (TextView) findViewById(R.id.about_verison_value);

			// With no current peer, every view keeps its layout text, including the version field.
			if (global().currentPeer != null) {
				String sTime = DateUtil.formatDate(global().currentPeer.startTime);
				String eTime = DateUtil.formatDate(global().currentPeer.endTime);
				int days = DateUtil.daysBetween(eTime, sTime);
				
				Days.setText(String.format(global().getString(R.string.about5), days));
				AllottedTime.setText(String.format(global().getString(R.string.about4), sTime, eTime));
				MaxOnline.setText(String.format(global().getString(R.string.about6), global().currentPeer.maxOnline));
				domainList.setText(global().currentPeer.domainList);
				tvVerison.setText(getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
			}

		} catch (PackageManager.NameNotFoundException e) {
			// Only getPackageInfo throws this, and it runs last, so the peer fields are already
			// shown when it fails.
			e.printStackTrace();
		}			
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every return to the foreground, so this screen's class name becomes the current
		// activity name again.
		global().currentActivityName = tag;
		Log.i(tag, "onStart_" + global().currentActivityName);
	}

	public void about_back_Click_handler(View btn) {
		onBackPressed();
	}
	
}
