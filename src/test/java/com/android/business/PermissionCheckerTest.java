/*
 * Pins the bit layout of the permission constants and the SitePermission values. It also pins the
 * two ways PermissionChecker compares a granted mask with a required one: hasPermission needs
 * every required bit, and isWithin needs at least one shared bit.
 */
package com.android.business;

import static org.junit.Assert.*;

import com.BrinoRia.Enum.SitePermission;

import org.junit.Test;

/** Permission masks: kN is bit N-1, including bits beyond int range. */
public class PermissionCheckerTest {
	@Test
	public void bitsOfTheConstants() {
		assertEquals(1L << 29, Constants.k30);
		assertEquals(1L << 32, Constants.k33);
		assertEquals(1L << 35, Constants.SAVE_PERMISSION);
		assertEquals(1L << 38, Constants.k39);
		for (int n = 1; n <= 38; n++)
			assertEquals("k" + n, 1L << (n - 1), SitePermission.valueOf("k" + n).getValue());
		// All is the 38 low bits set, so it holds k1 to k38 but not k39, which is bit 38.
		assertEquals((1L << 38) - 1, SitePermission.All.getValue());
	}

	@Test
	public void hasPermissionNeedsEveryBit() {
		long all = SitePermission.All.getValue();
		assertTrue(PermissionChecker.hasPermission(all, Constants.k30));
		assertTrue(PermissionChecker.hasPermission(all, Constants.k33));
		assertTrue(PermissionChecker.hasPermission(all, Constants.SAVE_PERMISSION));
		assertFalse(PermissionChecker.hasPermission(all, Constants.k39));
		assertTrue(PermissionChecker.hasPermission(Constants.k39 | 1, Constants.k39));
		// k39 >>> 32 is 1L << 6, a different bit, so the check has to compare the full 64-bit
		// value.
		assertFalse(PermissionChecker.hasPermission(Constants.k39 >>> 32, Constants.k39));

		long site = SitePermission.k37.getValue() | SitePermission.k38.getValue();
		assertTrue(PermissionChecker.hasPermission(site, SitePermission.k37));
		assertTrue(PermissionChecker.hasPermission(site, SitePermission.k38));
		assertFalse(PermissionChecker.hasPermission(site, SitePermission.k36));
		// A mask holding only k37 fails against k37|k38, because one missing required bit is
		// enough to refuse.
		assertFalse(PermissionChecker.hasPermission(SitePermission.k37.getValue(), site));
		assertTrue(PermissionChecker.hasPermission(site, site));
		assertFalse(PermissionChecker.hasPermission(0, Constants.k30));
		assertFalse(PermissionChecker.hasPermission(Constants.k33 >>> 2, Constants.k30));
	}

	@Test
	public void isWithinNeedsAnyBit() {
		assertTrue(PermissionChecker.isWithin(Constants.k33 | 7, Constants.k33));
		assertTrue(PermissionChecker.isWithin(Constants.k33, Constants.k33 | Constants.k30));
		assertFalse(PermissionChecker.isWithin(Constants.k30, Constants.k33));
		// (1L << 38) + 5 shares bit 38 with k39, so one common bit makes isWithin true even though
		// bits 0 and 2 are extra.
		assertTrue(PermissionChecker.isWithin((1L << 38) + 5, Constants.k39));
		assertFalse(PermissionChecker.isWithin(SitePermission.All.getValue(), Constants.k39));
		// A zero mask shares no bit with anything, so it is never within.
		assertFalse(PermissionChecker.isWithin(0, SitePermission.All.getValue()));
	}
}
