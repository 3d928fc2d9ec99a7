package com.alibaba.security.realidentity;

// Stand-in for the identity verification listener: the real service can't be had here; onFinish
// is told the outcome once the flow ends.

public abstract class RPEventListener {
	public void onFinish(RPResult auditStatus, ErrorCode error) {
	}
}
