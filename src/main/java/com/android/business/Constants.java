/*
 * Permission bit values. k39 uses 1L << 38 (274877906944), because an int shift by 38 would wrap
 * to 1 << 6, which is 64.
 */
package com.android.business;

import com.BrinoRia.Enum.SitePermission;

/**
 * 权限位：kN为第N-1位，与SitePermission相同。
 */
public class Constants {
	public static final long k30 = SitePermission.k30.getValue();
	public static final long k33 = SitePermission.k33.getValue();
	public static final long k39 = 1L << 38;
	/** 保存（管理）客服的权限 */
	public static final long SAVE_PERMISSION = SitePermission.k36.getValue();
}
