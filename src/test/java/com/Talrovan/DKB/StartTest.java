/*
 * Checks the launcher Start. On a first launch it opens login without contacting the server. After
 * a sign-in it signs in again by itself from the saved settings and opens Main, unless auto
 * sign-in is off or the saved password is refused. launch builds Start and waits for the first
 * activity it starts. relaunch first reloads app.settings from storage and clears deviceToken, so
 * that the launch sees only what was saved.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.BrinoRia.Enum.OperatorStatus;
import com.android.business.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher Start: automatic sign-in with the saved settings, or the sign-in screen. */
public class StartTest extends AppTestBase {
	/** Starts Start (never destroyed: its onDestroy ends the process) and waits for the screen it opens. */
	private String launch() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		String[] shown = new String[1];
		// Polls the started intents, skipping any intent without a component, until one names a
		// class.
		waitFor("Start opens a screen", () -> {
			Intent i = shadowOf(start).getNextStartedActivity();
			if (i != null && i.getComponent() != null)
				shown[0] = i.getComponent().getClassName();
			return shown[0] != null;
		});
		return shown[0];
	}

	/** A first launch, then alice's sign-in on the sign-in screen, as a new user does. */
	private void firstLaunchAndSignIn() {
		assertEquals(login.class.getName(), launch());
		// Nothing is saved yet, so the first launch sends no command to the server.
		assertTrue(server.receivedCommands().isEmpty());
		login screen = signIn(SITE, "alice", "alice123");
		waitFor("Main", () -> nextStarted(screen, Main.class) != null);
	}

	/** The next launch is a new process: it reads the saved settings again. */
	private String relaunch() {
		// Rebuilding AppSettings drops in-memory changes and keeps only what was saved.
		app.settings = new AppSettings(app);
		app.deviceToken = "";
		return launch();
	}

	@Test
	public void launcherSignsInAndShowsMain() {
		firstLaunchAndSignIn();
		String firstSession = app.sessionUuid;
		// Main's status dialog changed the status after the sign-in
		app.settings.status = OperatorStatus.Leave;
		app.settings.save();
		String shownClassName = relaunch();
		System.out.println("Start shows: " + shownClassName);
		assertEquals(Main.class.getName(), shownClassName);
		// Each sign-in gets a new session uuid, and the server holds the latest one for operator
		// 5.
		assertNotEquals(firstSession, app.sessionUuid);
		assertEquals(app.sessionUuid, server.operatorSessionId(SITE, "5"));
		assertEquals(0, server.operatorStatus(SITE, "5"));
		assertEquals(OperatorStatus.OnLine, app.settings.status);
		assertEquals("5", app.currentUserId);
		assertEquals("alice", app.settings.operatorName);
		assertEquals("Alice", app.settings.operatorTitle);
		// The automatic sign-in also fills the status map and the peer's limit, with 3 in each.
		assertEquals(3, app.statusMap.size());
		assertEquals(3, app.currentPeer.maxOnline);
	}

	/**
	 * Taps the auto sign-in switch once. The first call turns it off and the second turns it back
	 * on.
	 */
	private void switchAutoLogin() {
		ActivityController<SetInfo> c = Robolectric.buildActivity(SetInfo.class).setup();
		c.get().findViewById(R.id.online_autologin_switch).performClick();
		c.pause().stop().destroy();
	}

	@Test
	public void switchedOffOrRefusedOpensLogin() {
		firstLaunchAndSignIn();
		switchAutoLogin();
		int sent = server.receivedCommands().size();
		assertEquals(login.class.getName(), relaunch());
		// With auto sign-in off, relaunch sends no command at all.
		assertEquals(sent, server.receivedCommands().size());

		switchAutoLogin();
		// the password was changed elsewhere since
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("password", "wrong").commit();
		assertEquals(login.class.getName(), relaunch());
		assertEquals(text(R.string.login9), toast());
		// The refused attempt is exactly one command, carrying the stored password. It ends on
		// login with the login9 toast.
		assertEquals(sent + 1, server.receivedCommands().size());
		assertEquals("wrong", server.lastCommand().params.get("password"));
	}
}
