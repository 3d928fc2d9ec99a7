/*
 * Tests bit masks: hasPermission needs every bit of the permission to be set, while isWithin needs
 * any one.
 */
package com.android.business;

import com.BrinoRia.Enum.SitePermission;

/**
 * 权限检查：权限值为各权限位的或。
 */
public class PermissionChecker {
	/**
	 * True when every bit of the permission is set in the mask.
	 */
	public static boolean hasPermission(long mask, long permission) {
		// With mask 0b0110, permission 0b0010 gives true and 0b1010 gives false, although isWithin
		// gives true for the latter. A zero permission always passes here.
		return (mask & permission) == permission;
	}

	public static boolean hasPermission(long mask, SitePermission permission) {
		return hasPermission(mask, permission.getValue());
	}

	/**
	 * True when the value has a bit within the given permission bits.
	 */
	public static boolean isWithin(long value, long permission) {
		return (value & permission) != 0;
	}
}
