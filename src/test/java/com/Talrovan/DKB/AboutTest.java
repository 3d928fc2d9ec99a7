/*
 * Signs alice in through the sign-in screen, waits for Main to be started, then opens About and
 * compares each of its TextViews with what the server sent at sign-in: the allotted period, its
 * day count, the maximum online number, the domain list, and the app version.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/** About shows the site's allotment from the sign-in and the app's version. */
public class AboutTest extends AppTestBase {
	/**
	 * Reads the text of one TextView on the About screen.
	 */
	private String shown(About about, int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsTheSitesAllotment() {
		login screen = signIn(SITE, "alice", "alice123");
		waitFor("Main", () -> nextStarted(screen, Main.class) != null);
		About about = Robolectric.buildActivity(About.class).setup().get();
		// The day count uses ChronoUnit.DAYS.between, which leaves out the end day, so the shown
		// count must be worked out the same way.
		long days = ChronoUnit.DAYS.between(LocalDate.of(2026, 1, 1), LocalDate.of(2099, 12, 31));
		assertEquals(String.format(text(R.string.about4), "2026-01-01", "2099-12-31"), shown(about, R.id.about_AllottedTime));
		assertEquals("共 " + days + " 天", shown(about, R.id.about_Days));
		assertEquals(String.format(text(R.string.about6), 3), shown(about, R.id.about_MaxOnline));
		assertEquals("www.example.com,shop.example.com", shown(about, R.id.about_domainList));
		assertEquals("1.0", shown(about, R.id.about_verison_value));
	}
}
