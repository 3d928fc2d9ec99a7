package com.Talrovan.DKB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.android.business.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher Start: automatic sign-in with the saved settings, or the sign-in screen. */
public class StartTest extends AppTestBase {
	/** Saves a sign-in as a previous run would have, and reads it as the app's start does. */
	private void saveSignIn(String pushToken, boolean loggedIn, String password) {
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().putString("pushToken", pushToken)
				.putBoolean("loggedIn", loggedIn).putString("siteId", "1001").putString("loginName", "alice")
				.putString("password", password).commit();
		app.settings = new AppSettings(app);
	}

	/** Starts Start (never destroyed: its onDestroy ends the process) and waits for the screen it opens. */
	private String shownBy(Class<?>... candidates) {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		String[] shown = new String[1];
		waitFor("Start opens a screen", () -> {
			Intent i = shadowOf(start).getNextStartedActivity();
			if (i != null && i.getComponent() != null)
				shown[0] = i.getComponent().getClassName();
			return shown[0] != null;
		});
		return shown[0];
	}

	@Test
	public void launcherSignsInAndShowsMain() {
		saveSignIn("token-1", true, "alice123");
		String shownClassName = shownBy();
		System.out.println("Start shows: " + shownClassName);
		assertEquals(Main.class.getName(), shownClassName);
		assertEquals("5", app.currentUserId);
		assertEquals(0, server.operatorStatus(SITE, "5"));
		assertEquals(app.sessionUuid, server.operatorSessionId(SITE, "5"));
		assertEquals("alice", app.settings.operatorName);
		assertEquals("Alice", app.settings.operatorTitle);
		assertEquals(3, app.statusMap.size());
		assertEquals(3, app.currentPeer.maxOnline);
	}

	@Test
	public void withoutSavedSignInOrRefusedOpensLogin() {
		saveSignIn("", true, "alice123");
		assertEquals(login.class.getName(), shownBy());
		saveSignIn("token-1", false, "alice123");
		assertEquals(login.class.getName(), shownBy());
		assertTrue(server.receivedCommands().isEmpty());
		assertEquals(4, server.operatorStatus(SITE, "5"));

		saveSignIn("token-1", true, "wrong");
		assertEquals(login.class.getName(), shownBy());
		assertEquals(text(R.string.login9), toast());
		assertEquals(4, server.operatorStatus(SITE, "5"));
	}
}
