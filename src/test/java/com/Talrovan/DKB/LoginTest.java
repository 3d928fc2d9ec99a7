/*
 * Signs in through the login screen against the test chat server and checks both sides: what the
 * app keeps (user id, operator names, status map, saved settings) and what the server records
 * (status, session id). The first test also reopens the screen to check the saved sign-in and that
 * the picked status is the one sent. The second covers a wrong password, an expired site and an
 * empty password.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.Spinner;

import com.BrinoRia.Enum.OperatorStatus;
import com.android.business.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The sign-in screen: the server's answer decides between Main and a message. */
public class LoginTest extends AppTestBase {
	@Test
	public void rightCredentialsOpenMain() {
		login screen = signIn(SITE, "alice", "alice123");
		waitFor("Main", () -> nextStarted(screen, Main.class) != null);
		assertTrue(screen.isFinishing());
		assertEquals("5", app.currentUserId);
		assertEquals("alice", app.settings.operatorName);
		assertEquals("Alice", app.settings.operatorTitle);
		assertEquals(3, app.statusMap.size());
		assertEquals("bob", app.statusMap.get("6").name);
		// 0 is the server's online value, matching the OperatorStatus.OnLine saved below.
		assertEquals(0, server.operatorStatus(SITE, "5"));
		assertEquals(app.sessionUuid, server.operatorSessionId(SITE, "5"));
		// A new AppSettings built from the app reads back what sign-in persisted.
		AppSettings saved = new AppSettings(app);
		assertEquals("alice", saved.loginName);
		assertEquals(OperatorStatus.OnLine, saved.status);

		// the screen comes back filled with the saved sign-in; the chosen status is the one signed in with
		login again = Robolectric.buildActivity(login.class).setup().get();
		assertEquals("alice123", ((EditText) again.findViewById(R.id.login_password)).getText().toString());
		((Spinner) again.findViewById(R.id.login_status)).setSelection(1);
		again.findViewById(R.id.login_submit).performClick();
		waitFor("Main", () -> nextStarted(again, Main.class) != null);
		// Spinner row 1 is sent as server status 2 and saved as Busy, the same mapping the status
		// dialog in MainTest uses.
		assertEquals(2, server.operatorStatus(SITE, "5"));
		assertEquals(OperatorStatus.Busy, new AppSettings(app).status);
	}

	@Test
	public void refusalsStayOnTheScreen() {
		login wrong = signIn(SITE, "alice", "nope");
		waitFor("login9", () -> text(R.string.login9).equals(toast()));
		assertNull(nextStarted(wrong, Main.class));
		assertTrue(wrong.findViewById(R.id.login_submit).isEnabled());
		// The refused operator keeps server status 4, the value a signed-off operator has after
		// logoff in MainTest.
		assertEquals(4, server.operatorStatus(SITE, "5"));

		String dave = server.operatorIdByName("1002", "dave");
		login expired = signIn("1002", "dave", "dave123");
		waitFor("login12", () -> text(R.string.login12).equals(toast()));
		assertNull(nextStarted(expired, Main.class));
		assertEquals(4, server.operatorStatus("1002", dave));
		// An empty saved login name shows that a refused sign-in stores nothing.
		assertEquals("", new AppSettings(app).loginName);

		// Counting the commands before and after shows that an empty password is refused on the
		// device: no request reaches the server, and the toast is there without waiting.
		int sent = server.receivedCommands().size();
		login empty = signIn(SITE, "alice", "");
		assertEquals(text(R.string.login_empty), toast());
		assertNull(nextStarted(empty, Main.class));
		assertEquals(sent, server.receivedCommands().size());
	}
}
