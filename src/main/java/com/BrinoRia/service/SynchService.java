/*
 * Contract for the sync service: set a callback, start or stop syncing, and release it.
 */
package com.BrinoRia.service;

import com.android.business.SynchData;

/**
 * 同步服务接口，由SynchData.SynchBinder实现。
 */
public interface SynchService {
	public void setCallback(SynchData.DataCallback cb);

	public void start(boolean reset);

	public void stop();

	public void release();
}
