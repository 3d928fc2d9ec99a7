package com.Talrovan.DKB;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.Utility.lib.HttpRequest;
import com.android.business.ChatService;
import com.android.business.GlobalData;
import com.android.business.SynchData;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

/**
 * Starts the stand-in chat server on 127.0.0.1 for each test and drives the app as it joins its
 * own parts: GlobalData is the application, the sign-in screen signs in, Main binds SynchData.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The site id that the server's accounts and visitors belong to.
	 */
	protected static final String SITE = "1001";
	protected ChatServer server;
	protected GlobalData app;

	@Before
	public void startServer() throws Exception {
		server = ChatServer.start(18080);
		// A short poll timeout makes each long poll end quickly, so changes reach the app soon
		// enough for waitFor's deadline.
		server.setPollTimeout(200);
		app = (GlobalData) RuntimeEnvironment.getApplication();
		// bindService under Robolectric hands over the binder given here: the real SynchData's.
		SynchData service = Robolectric.buildService(SynchData.class).create().get();
		// Binding in the same process is what lets SynchConnection cast the binder to
		// SynchService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SynchData.class),
				new ComponentName(app, SynchData.class), service.onBind(null));
	}

	@After
	public void stopServer() {
		// Main's update check runs 6 s after Main opened: past this test it must reach no server,
		// or its dialog would show during the next test
		app.settings.baseUrl = "http://127.0.0.1:1/";
		// Teardown runs in this order: unbind sync, stop and release the ChatService singleton and
		// drop its callback, so the next test does not reach this test's objects through it; the
		// server stops last.
		app.disconnectSynch();
		ChatService.getInstance().stop();
		ChatService.getInstance().release();
		ChatService.getInstance().callback = null;
		server.stop();
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// Fails after 15 s; each round runs queued main-thread work and then sleeps 20 ms so
		// background threads can post results.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle runs any UI work posted in the same round that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String text(int id) {
		return app.getString(id);
	}

	/** Signs in through the sign-in screen and returns the intent it starts (Main on success). */
	protected login signIn(String site, String user, String password) {
		// setup takes the sign-in activity through create, start and resume before its fields are
		// filled.
		ActivityController<login> c = Robolectric.buildActivity(login.class).setup();
		login screen = c.get();
		((EditText) screen.findViewById(R.id.login_siteid)).setText(site);
		((EditText) screen.findViewById(R.id.login_username)).setText(user);
		((EditText) screen.findViewById(R.id.login_password)).setText(password);
		((Spinner) screen.findViewById(R.id.login_status)).setSelection(0);
		// The click only begins signing in; callers wait for Main with nextStarted.
		screen.findViewById(R.id.login_submit).performClick();
		return screen;
	}

	/**
	 * Signs alice in and opens Main, which binds SynchData and starts polling. Main starts its
	 * tabs through LocalActivityManager -> ActivityThread.startActivityNow, which on SDK 35 asks
	 * the (under Robolectric missing) system context about SDK sandbox intents unless that flag is
	 * off.
	 */
	protected Main openMain() {
		return openMainController().get();
	}

	/** As openMain, keeping the controller that drives Main's lifecycle. */
	protected ActivityController<Main> openMainController() {
		// Wraps the real flags so only FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT is forced off, and
		// installs them in Flags' static field before Main starts its tabs.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		login screen = signIn(SITE, "alice", "alice123");
		waitFor("Main", () -> nextStarted(screen, Main.class) != null);
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		// Main is ready once its binding has published the sync service and the first sync has
		// filled statusMap.
		waitFor("sync", () -> app.getSynchService() != null && app.statusMap.size() > 0);
		return main;
	}

	/** What bob's app sends to a page of the server: "name=value&..." parameters. */
	protected HttpRequest bobSends(String page, String params) {
		HttpRequest r = new HttpRequest();
		r.setUrl(app.settings.baseUrl + page);
		// Each pair is split on '=', so values may contain neither '&' nor '='; a pair without '='
		// throws ArrayIndexOutOfBoundsException.
		for (String p : params.split("&"))
			r.addParam(p.split("=")[0], p.split("=")[1]);
		r.execute();
		return r;
	}

	/** bob signs in with the session "b". */
	protected void bobSignsIn() {
		bobSends("mws/operatorlogin.aspx", "act=login&siteid=1001&username=bob&password=bob123&sessionid=b&loginstatus=0");
	}

	protected Intent nextStarted(Activity from, Class<?> cls) {
		// Peeks first so that an intent for another class stays queued; it is taken off the queue
		// only when it matches, and null is returned otherwise.
		Intent i = shadowOf(from).peekNextStartedActivity();
		if (i == null || i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()))
			return null;
		return shadowOf(from).getNextStartedActivity();
	}
}
