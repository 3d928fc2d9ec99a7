/*
 * Activity that does nothing beyond the base onCreate and has no layout.
 */
package com.Talrovan.DKB;

import android.app.Activity;
import android.os.Bundle;

public class TabNull extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super .onCreate(savedInstanceState);
	}
}
