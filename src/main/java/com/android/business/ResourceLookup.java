/*
 * Finds a drawable id by reflection on the generated R.drawable fields.
 */
package com.android.business;

import com.Talrovan.DKB.R;

/**
 * Maps an image source in message HTML (an emoticon such as "images/face/smile.gif") to the
 * drawable of the same name; 0 when the app has none.
 */
public class ResourceLookup {
	public static int getResourceId(String source) {
		String name = source.substring(source.lastIndexOf('/') + 1);
		if (name.indexOf('.') > 0)
			name = name.substring(0, name.indexOf('.'));
		try {
			// "images/face/Smile.gif" becomes "smile". Any lookup failure, such as there being no
			// field of that name, gives 0.
			return R.drawable.class.getField(name.toLowerCase()).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
