/*
 * Drives HomeActivity under Robolectric and reads the static hooks of RPVerify, BinaryMessenger,
 * MethodChannel and HmsCoreChecker to see what it did. Creating the activity must show a dialog
 * whose positive button requests one download. The method channel registered on create must answer
 * Dart calls and later push a DescribeVerifyResult back. Activity lifecycle steps must reach the
 * Flutter engine's lifecycle channel.
 */
package com.dallalio.flutter.dkb_flutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;

import hms.HmsCoreChecker;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private static final String CHANNEL = "com.Talrovan.DKB/DescribeVerify";

	/**
	 * RPVerify, BinaryMessenger and HmsCoreChecker keep what they recorded in static state, which
	 * is cleared here so each test counts from zero.
	 */
	@Before
	public void reset() {
		RPVerify.reset();
		BinaryMessenger.reset();
		HmsCoreChecker.downloadRequests = 0;
	}

	@Test
	public void creatingAsksToDownloadHmsCore() {
		Robolectric.buildActivity(HomeActivity.class).create();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper's pending tasks lets whatever the click posted finish before the
		// download count and the dialog state are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, HmsCoreChecker.downloadRequests);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void verificationOverTheChannel() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
		MethodChannel channel = BinaryMessenger.channel(CHANNEL);
		assertSame(home.channel, channel);

		RPVerify.setResultForTest(RPResult.AUDIT_PASS);
		MethodChannel.RecordedResult r = channel.callFromDart("DescribeVerifyToken", Collections.singletonMap("VerifyToken", "t1"));
		assertEquals("success", r.kind);
		assertEquals("success", r.value);
		assertEquals("t1", RPVerify.lastToken);
		// The call is answered at once, but the result message to Dart is only sent once the main
		// looper runs, so nothing has been sent yet at this point.
		assertTrue(channel.sentToDart.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, channel.sentToDart.size());
		MethodCall sent = channel.sentToDart.get(0);
		assertEquals("DescribeVerifyResult", sent.method);
		// status travels as the string "true" or "false", with a message text that depends on the
		// RPResult.
		assertEquals("true", ((Map) sent.arguments).get("status"));
		assertEquals("认证通过", ((Map) sent.arguments).get("message"));

		RPVerify.setResultForTest(RPResult.AUDIT_NOT);
		channel.callFromDart("DescribeVerifyToken", Collections.singletonMap("VerifyToken", "t2"));
		shadowOf(Looper.getMainLooper()).idle();
		Map second = (Map) channel.sentToDart.get(1).arguments;
		assertEquals("false", second.get("status"));
		assertEquals("未完成认证", second.get("message"));

		RPVerify.setResultForTest(RPResult.AUDIT_FAIL);
		channel.callFromDart("DescribeVerifyToken", Collections.singletonMap("VerifyToken", "t3"));
		shadowOf(Looper.getMainLooper()).idle();
		Map third = (Map) channel.sentToDart.get(2).arguments;
		assertEquals("false 认证不通过", third.get("status") + " " + third.get("message"));

		// A call without VerifyToken is answered with error code -1 and never reaches RPVerify,
		// since lastToken still holds t3.
		r = channel.callFromDart("DescribeVerifyToken", Collections.emptyMap());
		assertEquals("error", r.kind);
		assertEquals("-1", r.errorCode);
		assertEquals("t3", RPVerify.lastToken);

		int inits = RPVerify.initCount;
		// DescribeWHToken succeeds and raises RPVerify.initCount by one.
		r = channel.callFromDart("DescribeWHToken", null);
		assertEquals("success", r.kind);
		assertEquals(inits + 1, RPVerify.initCount);

		// An unknown method gets exactly one notImplemented answer and, after the looper runs,
		// nothing more goes to Dart, leaving the three earlier results.
		r = channel.callFromDart("Other", null);
		assertEquals("notImplemented", r.kind);
		assertEquals(1, r.answers);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, channel.sentToDart.size());
	}

	@Test
	public void lifecycleReachesTheEngine() {
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).create().start();
		HomeActivity home = c.get();
		c.resume();
		// resume, pause and stop show up as the engine lifecycle states resumed, inactive and
		// paused.
		assertEquals("resumed", home.flutterEngine.getLifecycleChannel().state);
		c.pause();
		assertEquals("inactive", home.flutterEngine.getLifecycleChannel().state);
		c.stop();
		assertEquals("paused", home.flutterEngine.getLifecycleChannel().state);
	}
}
