/*
 * Binds the app to the sync service: on connect it casts the binder to SynchService, publishes it
 * in GlobalData, installs a SynchDataCallBack over the same GlobalData and only then starts it; on
 * disconnect it clears the published reference.
 */
package com.android.business;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.BrinoRia.service.SynchService;

/**
 * 绑定SynchData：连接后保存其binder，交给它回调并启动同步。
 */
public class SynchConnection implements ServiceConnection {
	private GlobalData global;

	public SynchConnection(GlobalData global) {
		this.global = global;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		SynchService service = (SynchService) binder;
		global.setSynchService(service);
		service.setCallback(new SynchDataCallBack(global));
		service.start(false);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		global.setSynchService(null);
	}
}
