/*
 * Drives a picture message end to end: a 40x30 JPEG encoded in memory is posted to the chat server
 * as another operator, the chat list shows it, a click starts ActivityImage, and synthetic touch
 * events check how ImageTouchView zooms. touch builds the multi-pointer events, scale reads the
 * view's matrix and pictureOf finds the row that carries the picture. The viewer is built from the
 * very Intent the click produced, so the steps must run in this order.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.Talrovan.DKB.Chat.ActivityChat;
import com.Talrovan.DKB.Chat.ActivityImage;
import com.Utility.lib.HttpRequest;
import com.Utility.lib.ImageTouchView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** A picture in a chat message: shown in the row, opened in ActivityImage, pinch-zoomed there. */
public class ImageTest extends AppTestBase {

	/**
	 * Builds one finger pointer per (x, y) pair, with ids 0, 1, ... in order. For example,
	 * touch(t, ACTION_MOVE, 100, 100, 300, 100) yields two pointers at (100, 100) and (300, 100).
	 * An odd trailing value is dropped by the integer halving.
	 */
	private static MotionEvent touch(long down, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Returns only the horizontal scale entry of the 3x3 matrix: 1 means unzoomed and 2 means
	 * doubled.
	 */
	private static float scale(ImageTouchView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	/**
	 * Builds every row fresh, with no recycled view, and returns the first visible picture view,
	 * or null when no row has one.
	 */
	private static View pictureOf(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View img = list.getAdapter().getView(i, null, list).findViewById(R.id.chat_item_img);
			if (img.getVisibility() == View.VISIBLE)
				return img;
		}
		return null;
	}

	@Test
	public void colleaguesPictureOpensViewerThatPinchZooms() throws Exception {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// The width of 40 is checked again in the viewer, which ties the shown drawable to this
		// upload.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);

		ActivityChat chat = ChatTest.openChat(this, "你好");
		ListView list = ChatTest.list(chat);
		assertNull("a text message has no picture", pictureOf(list));
		// bob sends a picture into alice's chat, as his app does: the file part replaces {%f0%}
		bobSignsIn();
		HttpRequest send = new HttpRequest();
		send.setUrl(app.settings.baseUrl + "mws/operatorchat.aspx");
		for (String p : ("act=operatorsendmsg&siteid=1001&operatorid=6&sessionid=b&chatsessionid=" + server.sessionId(SITE, "v1")).split("&"))
			send.addParam(p.split("=")[0], p.split("=")[1]);
		send.addParam("content", "<img src=\"{%f0%}\" border=\"0\">");
		send.addFile("f0", jpg);
		// The server answers through an r header, and "ok" means the message was accepted.
		assertEquals("ok", send.execute().getFirstHeader("r").getValue());
		waitFor("picture row", () -> pictureOf(list) != null);

		pictureOf(list).performClick();
		Intent open = nextStarted(chat, ActivityImage.class);
		assertNotNull("ActivityImage started", open);
		// The viewer gets the picture's address under the files/ path of the app's own base URL.
		assertTrue(open.getStringExtra("ImgURL"), open.getStringExtra("ImgURL").startsWith(app.settings.baseUrl + "files/"));

		ActivityImage viewer = Robolectric.buildActivity(ActivityImage.class, open).setup().get();
		ImageTouchView img = (ImageTouchView) viewer.findViewById(R.id.chat_img_Img);
		Drawable d = img.getDrawable();
		assertNotNull("image shown", d);
		assertEquals(40, d.getIntrinsicWidth());
		assertEquals(1f, scale(img), 0.001f);

		// a second finger lands next to the first, then they spread: the image stays as it is
		long t = SystemClock.uptimeMillis();
		// Every event shares the down time t, which marks them as one gesture.
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
		// The action is POINTER_DOWN with pointer index 1 shifted into the index bits, so the
		// second finger went down 5 px from the first.
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 105, 100));
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
		// Going from 5 px to 200 px would be a factor of 40 if it were treated as a pinch, so the
		// unchanged 1 shows that such a close start begins no zoom.
		assertEquals(1f, scale(img), 0.001f);
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 100, 100));

		// two fingers 100 px apart spread to 200 px: the image doubles
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
		// A 100 px distance grows to 200 px, and 200 / 100 = 2.
		assertEquals(2f, scale(img), 0.001f);
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100));
		img.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 100, 100));
		assertEquals("zoom stays after the fingers lift", 2f, scale(img), 0.001f);
	}
}
