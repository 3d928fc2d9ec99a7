package com.alibaba.security.realidentity;

// Stand-in for the identity verification result: the real service can't be had here; these are
// the outcomes HomeActivity tells apart.

public enum RPResult {
	AUDIT_PASS,
	AUDIT_FAIL,
	AUDIT_NOT
}
