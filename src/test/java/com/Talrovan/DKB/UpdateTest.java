/*
 * Checks Update's version check and download against the test server. An offer leads to a download
 * that completes with the progress bar full, and it ends with no installer started and no DKB.apk
 * on external storage. A failed download closes the bar and shows an error toast, and a server
 * updateVersion of 1 makes no offer. check runs the version check at once, and the tests read the
 * offer from message 0 on Update's handler.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import chatserver.ChatServer;

public class UpdateTest extends AppTestBase {
	/**
	 * The screen Update is built on. The first test checks that no activity was started from it.
	 */
	private TabNull host;

	/**
	 * Builds Update on a screen as Main does and runs its check now instead of after 6 s. Whether
	 * the check asks for the offer is read from its handler: Updates of other tests' Main screens
	 * may still show their own offers on the main looper.
	 */
	private Update check() {
		host = Robolectric.buildActivity(TabNull.class).setup().get();
		Update u = new Update(host);
		// Cancelling the timer first keeps it from running the check a second time.
		u.timer.cancel();
		u.lTask.run();
		return u;
	}

	@Test
	public void newerVersionIsDownloadedAndAForeignPackageIsDeletedNotInstalled() {
		Update u = check();
		assertTrue("update offered", u.hander.hasMessages(0));
		// Removes the queued offer so that it shows only once, through the direct call below.
		u.hander.removeMessages(0);
		u.showUpdate();
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.Main_129), shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("download", () -> u.pBar != null && u.pBar.getProgress() > 0 && !u.pBar.isShowing());
		// Progress equal to max means the whole package was read.
		assertEquals("whole package read", u.pBar.getMax(), u.pBar.getProgress());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "DKB.apk").exists());
		assertNull("no install started", shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void failedDownloadClosesTheDialogAndSaysSo() {
		Update u = check();
		u.hander.removeMessages(0);
		u.showUpdate();
		// Stopping the server after the offer but before confirming makes the download fail.
		server.stop();// the network goes before the download starts
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("failure shown", () -> text(R.string.update_download_err).equals(toast()));
		assertFalse(u.pBar.isShowing());
	}

	@Test
	public void sameVersionOffersNothing() throws Exception {
		// Server data whose updateVersion is 1. The server is restarted with it on the same port.
		Path data = Files.createTempFile("chatserver", ".properties");
		Files.writeString(data, "updateVersion=1\n");
		server.stop();
		server = new ChatServer(18080, data).start();
		assertFalse(check().hander.hasMessages(0));
	}
}
