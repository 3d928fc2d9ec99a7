/*
 * Shows one picture. The "ImgURL" extra is loaded through ImageLoader into an ImageTouchView sized
 * to 90% of the screen in each direction, and each touch on the view is passed back to the view's
 * own onTouchEvent.
 */
package com.Talrovan.DKB.Chat;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.Talrovan.DKB.R;
import com.Utility.lib.ImageTouchView;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.ImageLoader;
import com.android.business.GlobalData;

public class ActivityImage extends Activity
{

	private ImageTouchView imgView;

	private String tag = getClass().getName();

	ImgOnTouchListener onImgTouch = new ImgOnTouchListener();

	private GlobalData global()
	{
		return (GlobalData) getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_img_content);
		try
		{
			imgView = (ImageTouchView) this.findViewById(R.id.chat_img_Img);

			DisplayMetrics dm = new DisplayMetrics();
			dm = getResources().getDisplayMetrics();
			int screenWidth = dm.widthPixels;
			int screenHeigh = dm.heightPixels; // 获取分辨率
			float density = dm.density;
			String imgUrl = getIntent().getStringExtra("ImgURL");
			ImageLoader il = new ImageLoader(null, imgView, this, "");
			Drawable d = il.loadDrawable(imgUrl);
			imgView.setImageDrawable(d);

			// Removes 10% of each dimension, rounded to the nearest pixel. For example, 1080 x
			// 1920 gives 1080 - 108 = 972 by 1920 - 192 = 1728.
			int width = screenWidth - (int) Math.rint(screenWidth * 0.1);
			int height = screenHeigh - (int) Math.rint(screenHeigh * 0.1);
			LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(width, height);
			imgView.setLayoutParams(layoutparam);
			imgView.setOnTouchListener(onImgTouch);
			imgView.invalidate();
		}
		catch (Exception ex)
		{
			Log.d(tag, "onCreate", ex);
		}
	}

	class ImgOnTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			try
			{
				// Returning the view's own result tells Android whether the touch was consumed.
				// After an exception, false is returned so the event is not consumed.
				return imgView.onTouchEvent(event);
			}
			catch (Exception ex)
			{
				ErrorLogger.getInstance().log(tag + "_onTouch", ex);
			}

			return false;
		}
	}

}
