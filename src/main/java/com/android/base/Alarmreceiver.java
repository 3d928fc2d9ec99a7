/*
 * Handles a broadcast: when its action is arui.alarm.action, it logs the wake-up and starts the
 * SynchData service, and it ignores any other action.
 */
package com.android.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.Utility.lib.ErrorLogger;
import com.android.business.SynchData;

/**
 * 用于处理静态广播的BroadCastReceiver
 * 功能：通过定时器定时唤醒本BroadCastReceiver
 */
public class Alarmreceiver extends BroadcastReceiver {
    private String logTag = getClass().getName();
    /**
     * Incremented on each matching broadcast that this instance handles, and appended to the tag
     * in the error log.
     */
    private int count = 0;
	@Override
	public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("arui.alarm.action")){
    	    //定时唤醒
        	Log.i(logTag, "onReceive_arui.alarm.action");
    		Intent i = new Intent();  
            i.setClass(context, SynchData.class);    
            count++;
            ErrorLogger.getInstance().log(logTag + count);
            // The intent names SynchData as its explicit class, so only that service is started.
            context.startService(i);
        }
	}

}
