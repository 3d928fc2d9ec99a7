/*
 * Exercises Main after a real sign-in: the tab strip and its pager, the status dialog behind
 * ImgLogo_click_handler, the network-lost dialog and the quit confirmation. Each test reads the
 * outcome from several places at once: the views, the app's in-memory settings, the saved
 * AppSettings and the test server's records. Dialogs are reached through Robolectric's shadows as
 * the latest dialog shown.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BrinoRia.Enum.OperatorStatus;
import com.android.business.AppSettings;
import com.android.business.ChatService;

import chatserver.ChatServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Main: its tabs, the operator's status dialog and quitting. */
public class MainTest extends AppTestBase {
	@Test
	public void tabsSwitchThePages() {
		Main main = openMain();
		LinearLayout tabs = (LinearLayout) main.findViewById(R.id.mian);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_contains);
		assertEquals(3, tabs.getChildCount());
		assertEquals(1, pager.getCurrentItem());
		int blue = main.getResources().getColor(R.color.blue_1), black = main.getResources().getColor(R.color.black);
		// Tab i selects page i + 1. Starting from page 1, the order 2, 1, 0 makes every click move
		// the pager, to pages 3, 2 and 1.
		for (int tab : new int[] { 2, 1, 0 }) {
			tabs.getChildAt(tab).performClick();
			assertEquals(tab + 1, pager.getCurrentItem());
			for (int i = 0; i < 3; i++)
				assertEquals("tab " + i, i == tab ? blue : black, ((TextView) tabs.getChildAt(i)).getCurrentTextColor());
		}
		assertNotNull(main.getLocalActivityManager().getActivity("TabVisit"));
	}

	@Test
	public void statusDialogSetsTheStatus() {
		Main main = openMain();
		// 确定 keeps the checked status
		main.ImgLogo_click_handler(null);
		// Confirming without choosing an item sends the checked status as an online command.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("status sent", () -> "online".equals(server.lastCommand().act));
		assertEquals(0, server.operatorStatus(SITE, "5"));
		// dialog item, server value, status, icon, text
		Object[][] cases = { { 1, 2, OperatorStatus.Busy, R.drawable.busy, R.string.Main12 },
				{ 2, 3, OperatorStatus.Hiding, R.drawable.hide, R.string.Main13 },
				{ 3, 1, OperatorStatus.Leave, R.drawable.leave, R.string.Main14 },
				{ 0, 0, OperatorStatus.OnLine, R.drawable.online, R.string.Main11 } };
		// The cases end on OnLine, so each one changes the status from the one before: online,
		// busy, hiding, leave, online. Dialog item 3 maps to server value 1.
		for (Object[] c : cases) {
			main.ImgLogo_click_handler(null);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			dialog.getListView().performItemClick(null, (Integer) c[0], 0);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("status " + c[2], () -> app.settings.status == c[2]);
			assertEquals(c[1], server.operatorStatus(SITE, "5"));
			ImageView icon = (ImageView) main.findViewById(R.id.imgState);
			// The icon is compared by the drawable resource it was created from.
			assertEquals(c[3], shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(text((Integer) c[4]), ((TextView) main.findViewById(R.id.txtUserStatu)).getText().toString());
			assertEquals(c[2], new AppSettings(app).status);
		}
	}

	@Test
	public void recreatedMainShowsTheStatus() {
		// recreate() replaces the Activity instance, and the status text must still update on the
		// new one.
		Main main = openMainController().recreate().get();
		main.ImgLogo_click_handler(null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, 1, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("busy", () -> app.settings.status == OperatorStatus.Busy);
		assertEquals(text(R.string.Main12), ((TextView) main.findViewById(R.id.txtUserStatu)).getText().toString());
	}

	@Test
	public void networkDialogGoesWhenTheNetworkIsBack() throws Exception {
		openMain();
		// the network drops, comes back and drops again before Main has handled any of it
		server.stop();
		Thread.sleep(1000);
		server = ChatServer.start(18080);
		server.setPollTimeout(200);
		// Polls for up to 15 s for any command on the restarted server, which shows the app has
		// reconnected.
		for (long end = System.currentTimeMillis() + 15000; server.receivedCommands().isEmpty(); Thread.sleep(20))
			assertTrue("signed in again", System.currentTimeMillis() < end);
		Thread.sleep(1000);
		server.stop();
		Thread.sleep(1000);
		// Only now are the queued main-thread messages run, so Main handles the drop, the recovery
		// and the second drop together.
		shadowOf(Looper.getMainLooper()).idle();
		server = ChatServer.start(18080);
		server.setPollTimeout(200);
		waitFor("network back", () -> !app.isPaused);
		// A ProgressDialog was shown for the lost network, yet none is still showing once the
		// connection is back.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void quitSignsOff() {
		Main main = openMain();
		// Called with null, it shows the quit confirmation that is confirmed below.
		main.onCreateOptionsMenu(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the reply tears Main down and asks every screen to close
		waitFor("close", () -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.Talrovan.DKB.Close".equals(i.getAction())));
		ChatServer.Received last = server.lastCommand();
		assertEquals("logoff", last.act);
		assertEquals("exit", last.params.get("extra"));
		// After logoff the server holds status 4, the app's status map is emptied and ChatService
		// is no longer started.
		assertEquals(4, server.operatorStatus(SITE, "5"));
		assertTrue(app.statusMap.isEmpty());
		assertFalse(ChatService.getInstance().isStarted);
	}
}
