/*
 * Runs a settings screen that shows five on/off switches (receive sound, receive shake, online
 * sound, auto login, online shake), all read from and written to the shared settings object held
 * by the application-level GlobalData. On creation it renders each switch from the stored flag;
 * each click handler flips the flag, redraws that switch and sets a dirty flag, and onDestroy
 * saves and applies the settings only when that flag is set. The screen also offers logout to the
 * login screen and a confirmed exit that sends a logoff request. It closes itself when a close
 * broadcast arrives or when it restarts while the app is logged in.
 */
package com.Talrovan.DKB;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.base.AppBroadcastReceiver;
import com.android.base.BaseActivity;
import com.android.business.ChatRequest;
import com.android.business.ChatService;
import com.android.business.GlobalData;

import java.util.Locale;

public class SetInfo extends BaseActivity
{
	/**
	 * Holds the runtime class name. It serves as the log tag and is also the value written to
	 * GlobalData.currentActivityName in onStart.
	 */
	private String tag = getClass().getName();
	private IntentFilter mIntentFilter;
	/**
	 * Stays null until the user confirms exit in QuitDialog. The close receiver and onDestroy
	 * check for null before dismissing it, because either may run without an exit ever being
	 * requested.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Dirty flag. Each of the five toggle handlers sets it to true, and nothing resets it.
	 * onDestroy reads it to decide whether to persist settings, so toggling a switch on and back
	 * off still counts as a change and triggers a save.
	 */
	private boolean isChange = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The base class onCreate must run first, before any resources or views are touched.
        super.onCreate(savedInstanceState);
        
        //重置系统显示语言为中文
        Configuration configuration = new Configuration(); 
        // The locale is forced before setContentView so that the strings inflated from the layout
        // and every later getString or getText call resolve in Simplified Chinese. This happens no
        // matter what the device language is.
        configuration.locale = Locale.SIMPLIFIED_CHINESE; 
        getResources().updateConfiguration(configuration, null); 
      
        // The layout has to exist before init(), because every renderer looks up its switch views
        // with findViewById. Before this call those lookups would return null, and the casts and
        // layout-param calls would throw.
        this.setContentView(R.layout.act_set_info);
        
        // Paints all five switches from the current flags, so the screen matches the stored
        // settings before the user can click anything.
        init();
        //退出程序时关闭此页面
        mIntentFilter = new IntentFilter("com.Talrovan.DKB.Close");
        // Registered here and unregistered in onDestroy. The pair must stay together: dropping the
        // unregister would leak the receiver, and dropping the register would make the unregister
        // in onDestroy throw.
        registerReceiver(mReceiver, mIntentFilter);
    }
    
    /**
     * Closes this screen when the close action from the filter above is broadcast. It first
     * dismisses the exit progress dialog, if one was shown, so that the dialog is not left
     * attached to a finishing activity.
     */
    private AppBroadcastReceiver mReceiver = new AppBroadcastReceiver()
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		// Lets AppBroadcastReceiver do its own handling before this screen closes itself.
    		super.onReceive(context, intent);
    		// The dialog exists only if the user confirmed exit; if the close broadcast arrives
    		// without that, there is nothing to dismiss.
    		if(progressDialog != null)
    			progressDialog.dismiss();
    		finish();
    	}
    };
    
    /**
     * Casts the application context to GlobalData. This only works if the manifest declares
     * GlobalData as the application class, and otherwise throws ClassCastException. Every read and
     * write of settings, login state and the current-activity name goes through this accessor.
     */
    private GlobalData global() 
    {
        return (GlobalData)getApplicationContext();
    } 
    
    
    /**
     * Calls the five renderers once, in no required order, because each one touches only its own
     * image, background and label.
     */
    private void init() 
    {
    	//按当前设置初始化各开关
    	setReceiveSoud();
    	setReceiveShake();
    	setOnlineSound();
    	setOnlineAutologin();
    	setOnlineShake();

    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	
    	//记录当前页面并打印日志
    	global().currentActivityName = tag;
        // Records this screen as current on every start, including a return from the About screen,
        // and then logs the recorded value.
        Log.i(tag, "onStart_" + global().currentActivityName);
    }
    
    @Override
    protected void onRestart() 
    {
    	// When the user comes back to this screen after it was stopped, it finishes itself if the
    	// app is now logged in. It is not shown again over a logged-in session.
    	super.onRestart();
    	//已登录时关闭此页面
    	if(global().isLoggedIn)
    	{
    		this.finish();
    	}
    }
    
    /**
     * Handler for the back control. It takes a View, the shape Android XML onClick bindings
     * require, and ignores it.
     */
    public void setinfo_back_Click_handler(View v) 
    {
    	// Goes through onBackPressed rather than finish, so any back handling in the base class
    	// also runs.
    	this.onBackPressed();
    }

    /**
     * Opens the About screen on top of this one. This screen stays in the back stack, and onStart
     * records it again as current when the user returns.
     */
    public void SetInfo_About_Handler(View v) 
    {
    	Intent intent = new Intent(this, About.class);
        startActivity(intent);
        
    }
    
    //初始化接收声音设置
    public void setReceiveSoud()
    {
    	// Draws the receive-sound switch from the stored flag without changing it. When the flag
    	// is false, the knob image is pinned to the right edge, the background is switch_off, and
    	// the label shows setinfo10 in black with no right alignment. When it is true, each of
    	// these is mirrored. receive_sound_handler draws the same two states, so the two must be
    	// kept in sync.
    	if(!global().settings.receiveSound)
    	{
    		//初始化按钮图片
    		ImageView img_receive_sound = (ImageView)this.findViewById(R.id.img_receive_sound);
    		// The existing params object is changed in place, so rules added by earlier renders
    		// stay on it. That is why each branch sets ALIGN_PARENT_RIGHT explicitly, as either
    		// TRUE or 0, instead of relying on the layout's default.
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_receive_sound.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		// Assigning the params back makes the view request a new layout. Changing the rule
    		// alone would not move the image until something else forced a layout pass.
    		img_receive_sound.setLayoutParams(layoutImg);
    		// Asks for a redraw of the view.
    		img_receive_sound.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.receive_soud_switch);
    		// The whole switch row takes the off background, while the image and the label move to
    		// opposite sides inside it.
    		switchbtn.setBackgroundResource(R.drawable.switch_off);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_receive_sound = (TextView)this.findViewById(R.id.txt_receive_sound);
    		// Label for the off state. The on state uses setinfo9 instead.
    		txt_receive_sound.setText(R.string.setinfo10);
    		txt_receive_sound.setTextColor(getResources().getColor(R.color.black));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_receive_sound.getLayoutParams();
    		// Passing 0 as the anchor removes the right-edge rule, so the label falls back to its
    		// other layout rules. This keeps the label apart from the knob image, which was just
    		// pinned right.
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		txt_receive_sound.setLayoutParams(layoutImg2);
    		txt_receive_sound.invalidate();
    	}
    	else
    	{
    		//初始化按钮图片
    		ImageView img_receive_sound = (ImageView)this.findViewById(R.id.img_receive_sound);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_receive_sound.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		img_receive_sound.setLayoutParams(layoutImg);
    		img_receive_sound.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.receive_soud_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_on);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_receive_sound = (TextView)this.findViewById(R.id.txt_receive_sound);
    		txt_receive_sound.setText(R.string.setinfo9);
    		txt_receive_sound.setTextColor(getResources().getColor(R.color.gray));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_receive_sound.getLayoutParams();
    		// The label takes the right edge that the knob image has just given up.
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		txt_receive_sound.setLayoutParams(layoutImg2);
    		txt_receive_sound.invalidate();
    	}
    }
    
    //初始化接收震动设置
    public void setReceiveShake()
    {
    	// Draws the receive-shake switch in the same way as setReceiveSoud, using the receiveShake
    	// flag and the receive_shake views. False means: image right, switch_off, setinfo10 in
    	// black. True means: image released from the right edge, switch_on, setinfo9 in gray on
    	// the right.
    	if(!global().settings.receiveShake)
    	{
    		//初始化按钮图片
    		ImageView img_receive_shake = (ImageView)this.findViewById(R.id.img_receive_shake);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_receive_shake.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		img_receive_shake.setLayoutParams(layoutImg);
    		img_receive_shake.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.receive_shake_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_off);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_receive_shake = (TextView)this.findViewById(R.id.txt_receive_shake);
    		txt_receive_shake.setText(R.string.setinfo10);
    		txt_receive_shake.setTextColor(getResources().getColor(R.color.black));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_receive_shake.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		txt_receive_shake.setLayoutParams(layoutImg2);
    		txt_receive_shake.invalidate();
    	}
    	else
    	{
    		//初始化按钮图片
    		ImageView img_receive_shake = (ImageView)this.findViewById(R.id.img_receive_shake);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_receive_shake.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		img_receive_shake.setLayoutParams(layoutImg);
    		img_receive_shake.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.receive_shake_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_on);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_receive_shake = (TextView)this.findViewById(R.id.txt_receive_shake);
    		txt_receive_shake.setText(R.string.setinfo9);
    		txt_receive_shake.setTextColor(getResources().getColor(R.color.gray));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_receive_shake.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		txt_receive_shake.setLayoutParams(layoutImg2);
    		txt_receive_shake.invalidate();
    	}
    }
    
    //初始化在线声音设置
    public void setOnlineSound()
    {
    	// Draws the online-sound switch from settings.onlineSound, using the same off and on
    	// layouts as the other renderers and the views with the online_sound IDs.
    	if(!global().settings.onlineSound)
    	{
    		//初始化按钮图片
    		ImageView img_online_sound = (ImageView)this.findViewById(R.id.img_online_sound);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_online_sound.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		img_online_sound.setLayoutParams(layoutImg);
    		img_online_sound.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_sound_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_off);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_online_sound = (TextView)this.findViewById(R.id.txt_online_sound);
    		txt_online_sound.setText(R.string.setinfo10);
    		txt_online_sound.setTextColor(getResources().getColor(R.color.black));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_online_sound.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		txt_online_sound.setLayoutParams(layoutImg2);
    		txt_online_sound.invalidate();
    	}
    	else
    	{
    		//初始化按钮图片
    		ImageView img_online_sound = (ImageView)this.findViewById(R.id.img_online_sound);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_online_sound.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		img_online_sound.setLayoutParams(layoutImg);
    		img_online_sound.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_sound_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_on);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_online_sound = (TextView)this.findViewById(R.id.txt_online_sound);
    		txt_online_sound.setText(R.string.setinfo9);
    		txt_online_sound.setTextColor(getResources().getColor(R.color.gray));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_online_sound.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		txt_online_sound.setLayoutParams(layoutImg2);
    		txt_online_sound.invalidate();
    	}
    }
    
    //初始化自动登录设置
    public void setOnlineAutologin()
    {
    	// Draws the auto-login switch from settings.autoLogin. The background view is
    	// online_autologin_switch and the image is img_autoloin; those IDs are used as spelled and
    	// must match the layout.
    	if(!global().settings.autoLogin)
    	{
    		//初始化按钮图片
    		ImageView img_autoloin = (ImageView)this.findViewById(R.id.img_autoloin);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_autoloin.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		img_autoloin.setLayoutParams(layoutImg);
    		img_autoloin.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_autologin_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_off);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_autologin = (TextView)this.findViewById(R.id.txt_autologin);
    		txt_autologin.setText(R.string.setinfo10);
    		txt_autologin.setTextColor(getResources().getColor(R.color.black));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_autologin.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		txt_autologin.setLayoutParams(layoutImg2);
    		txt_autologin.invalidate();
    	}
    	else
    	{
    		//初始化按钮图片
    		ImageView img_autoloin = (ImageView)this.findViewById(R.id.img_autoloin);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_autoloin.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		img_autoloin.setLayoutParams(layoutImg);
    		img_autoloin.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_autologin_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_on);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_autologin = (TextView)this.findViewById(R.id.txt_autologin);
    		txt_autologin.setText(R.string.setinfo9);
    		txt_autologin.setTextColor(getResources().getColor(R.color.gray));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_autologin.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		txt_autologin.setLayoutParams(layoutImg2);
    		txt_autologin.invalidate();
    	}
    }
    
    //初始化在线震动设置
    public void setOnlineShake()
    {
    	// Draws the online-shake switch from settings.onlineShake, with the same two states as the
    	// other renderers.
    	if(!global().settings.onlineShake)
    	{
    		//初始化按钮图片
    		ImageView img_online_shake = (ImageView)this.findViewById(R.id.img_online_shake);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_online_shake.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		img_online_shake.setLayoutParams(layoutImg);
    		img_online_shake.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_shake_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_off);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_online_shake = (TextView)this.findViewById(R.id.txt_online_shake);
    		txt_online_shake.setText(R.string.setinfo10);
    		txt_online_shake.setTextColor(getResources().getColor(R.color.black));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_online_shake.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		txt_online_shake.setLayoutParams(layoutImg2);
    		txt_online_shake.invalidate();
    	}
    	else
    	{
    		//初始化按钮图片
    		ImageView img_online_shake = (ImageView)this.findViewById(R.id.img_online_shake);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_online_shake.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		img_online_shake.setLayoutParams(layoutImg);
    		img_online_shake.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_shake_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_on);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_online_shake = (TextView)this.findViewById(R.id.txt_online_shake);
    		txt_online_shake.setText(R.string.setinfo9);
    		txt_online_shake.setTextColor(getResources().getColor(R.color.gray));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_online_shake.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		txt_online_shake.setLayoutParams(layoutImg2);
    		txt_online_shake.invalidate();
    	}
    }
    
    //接收声音切换按钮
    public void receive_sound_handler(View v) 
    {
    	// Toggles receive sound. The branch is chosen by the value before the click, and it draws
    	// the opposite state. For example, if receiveSound is true, the image goes right, the
    	// background becomes switch_off, the label becomes setinfo10 in black, and then the flag
    	// becomes false. The view is redrawn before the flag is written, so both change within the
    	// same click.
    	if(global().settings.receiveSound)
    	{
    		//初始化按钮图片
    		ImageView img_receive_sound = (ImageView)this.findViewById(R.id.img_receive_sound);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_receive_sound.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		img_receive_sound.setLayoutParams(layoutImg);
    		img_receive_sound.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.receive_soud_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_off);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_receive_sound = (TextView)this.findViewById(R.id.txt_receive_sound);
    		txt_receive_sound.setText(R.string.setinfo10);
    		txt_receive_sound.setTextColor(getResources().getColor(R.color.black));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_receive_sound.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		txt_receive_sound.setLayoutParams(layoutImg2);
    		txt_receive_sound.invalidate();
    		// The setting changes only in memory here. It reaches storage in onDestroy through
    		// saveSettings and applySettings.
    		global().settings.receiveSound = false;
    	}
    	else
    	{
    		//初始化按钮图片
    		ImageView img_receive_sound = (ImageView)this.findViewById(R.id.img_receive_sound);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_receive_sound.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		img_receive_sound.setLayoutParams(layoutImg);
    		img_receive_sound.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.receive_soud_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_on);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_receive_sound = (TextView)this.findViewById(R.id.txt_receive_sound);
    		txt_receive_sound.setText(R.string.setinfo9);
    		txt_receive_sound.setTextColor(getResources().getColor(R.color.gray));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_receive_sound.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		txt_receive_sound.setLayoutParams(layoutImg2);
    		txt_receive_sound.invalidate();
    		// Turns the flag on to match the switch that was just drawn in the on state.
    		global().settings.receiveSound = true;
    	}
    	
    	// Set on both branches, so any click at all marks the settings for saving when the screen
    	// is destroyed.
    	this.isChange = true;
    }
    
    //接收震动切换按钮
    public void receive_shake_handler(View v) 
    {
    	// Toggles receive shake. If receiveShake was true, it draws the off state and stores
    	// false. Otherwise it draws the on state and stores true. The views used match those in
    	// setReceiveShake.
    	if(global().settings.receiveShake)
    	{
    		//初始化按钮图片
    		ImageView img_receive_shake = (ImageView)this.findViewById(R.id.img_receive_shake);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_receive_shake.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		img_receive_shake.setLayoutParams(layoutImg);
    		img_receive_shake.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.receive_shake_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_off);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_receive_shake = (TextView)this.findViewById(R.id.txt_receive_shake);
    		txt_receive_shake.setText(R.string.setinfo10);
    		txt_receive_shake.setTextColor(getResources().getColor(R.color.black));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_receive_shake.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		txt_receive_shake.setLayoutParams(layoutImg2);
    		txt_receive_shake.invalidate();
    		global().settings.receiveShake = false;
    	}
    	else
    	{
    		//初始化按钮图片
    		ImageView img_receive_shake = (ImageView)this.findViewById(R.id.img_receive_shake);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_receive_shake.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		img_receive_shake.setLayoutParams(layoutImg);
    		img_receive_shake.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.receive_shake_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_on);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_receive_shake = (TextView)this.findViewById(R.id.txt_receive_shake);
    		txt_receive_shake.setText(R.string.setinfo9);
    		txt_receive_shake.setTextColor(getResources().getColor(R.color.gray));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_receive_shake.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		txt_receive_shake.setLayoutParams(layoutImg2);
    		txt_receive_shake.invalidate();
    		global().settings.receiveShake = true;
    	}
    	
    	// Marks the settings as changed so that onDestroy saves and applies them.
    	this.isChange = true;
    }
    
    //在线声音切换按钮
    public void online_sound_handler(View v) 
    {
    	// Toggles online sound, using the same pattern: the flag before the click picks the
    	// branch, the opposite state is drawn, and then the flag is inverted.
    	if(global().settings.onlineSound)
    	{
    		//初始化按钮图片
    		ImageView img_online_sound = (ImageView)this.findViewById(R.id.img_online_sound);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_online_sound.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		img_online_sound.setLayoutParams(layoutImg);
    		img_online_sound.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_sound_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_off);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_online_sound = (TextView)this.findViewById(R.id.txt_online_sound);
    		txt_online_sound.setText(R.string.setinfo10);
    		txt_online_sound.setTextColor(getResources().getColor(R.color.black));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_online_sound.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		txt_online_sound.setLayoutParams(layoutImg2);
    		txt_online_sound.invalidate();
    		global().settings.onlineSound = false;
    	}
    	else
    	{
    		//初始化按钮图片
    		ImageView img_online_sound = (ImageView)this.findViewById(R.id.img_online_sound);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_online_sound.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		img_online_sound.setLayoutParams(layoutImg);
    		img_online_sound.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_sound_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_on);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_online_sound = (TextView)this.findViewById(R.id.txt_online_sound);
    		txt_online_sound.setText(R.string.setinfo9);
    		txt_online_sound.setTextColor(getResources().getColor(R.color.gray));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_online_sound.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		txt_online_sound.setLayoutParams(layoutImg2);
    		txt_online_sound.invalidate();
    		global().settings.onlineSound = true;
    	}
    	
    	// Marks the settings as changed for onDestroy.
    	this.isChange = true;
    }
    
    //自动登录切换按钮
    public void autologin_handler(View v) 
    {
    	// Toggles auto login. The drawing uses the same view IDs as setOnlineAutologin, and the
    	// stored autoLogin flag is inverted at the end of each branch.
    	if(global().settings.autoLogin)
    	{
    		//初始化按钮图片
    		ImageView img_autoloin = (ImageView)this.findViewById(R.id.img_autoloin);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_autoloin.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		img_autoloin.setLayoutParams(layoutImg);
    		img_autoloin.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_autologin_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_off);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_autologin = (TextView)this.findViewById(R.id.txt_autologin);
    		txt_autologin.setText(R.string.setinfo10);
    		txt_autologin.setTextColor(getResources().getColor(R.color.black));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_autologin.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		txt_autologin.setLayoutParams(layoutImg2);
    		txt_autologin.invalidate();
    		global().settings.autoLogin = false;
    	}
    	else
    	{
    		//初始化按钮图片
    		ImageView img_autoloin = (ImageView)this.findViewById(R.id.img_autoloin);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_autoloin.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		img_autoloin.setLayoutParams(layoutImg);
    		img_autoloin.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_autologin_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_on);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_autologin = (TextView)this.findViewById(R.id.txt_autologin);
    		txt_autologin.setText(R.string.setinfo9);
    		txt_autologin.setTextColor(getResources().getColor(R.color.gray));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_autologin.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		txt_autologin.setLayoutParams(layoutImg2);
    		txt_autologin.invalidate();
    		global().settings.autoLogin = true;
    	}
    	
    	// Marks the settings as changed for onDestroy.
    	this.isChange = true;
    }
    
    //在线震动切换按钮
    public void online_shake_handler(View v) 
    {
    	// Toggles online shake. If onlineShake was true, it draws off and stores false. Otherwise
    	// it draws on and stores true.
    	if(global().settings.onlineShake)
    	{
    		//初始化按钮图片
    		ImageView img_online_shake = (ImageView)this.findViewById(R.id.img_online_shake);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_online_shake.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		img_online_shake.setLayoutParams(layoutImg);
    		img_online_shake.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_shake_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_off);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_online_shake = (TextView)this.findViewById(R.id.txt_online_shake);
    		txt_online_shake.setText(R.string.setinfo10);
    		txt_online_shake.setTextColor(getResources().getColor(R.color.black));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_online_shake.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		txt_online_shake.setLayoutParams(layoutImg2);
    		txt_online_shake.invalidate();
    		global().settings.onlineShake = false;
    	}
    	else
    	{
    		//初始化按钮图片
    		ImageView img_online_shake = (ImageView)this.findViewById(R.id.img_online_shake);
    		RelativeLayout.LayoutParams layoutImg = (RelativeLayout.LayoutParams)img_online_shake.getLayoutParams();
    		layoutImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
    		img_online_shake.setLayoutParams(layoutImg);
    		img_online_shake.invalidate();
    		//初始化按钮背景
    		RelativeLayout switchbtn = (RelativeLayout)this.findViewById(R.id.online_shake_switch);
    		switchbtn.setBackgroundResource(R.drawable.switch_on);
    		switchbtn.invalidate();
    		//初始化按钮文字
    		TextView txt_online_shake = (TextView)this.findViewById(R.id.txt_online_shake);
    		txt_online_shake.setText(R.string.setinfo9);
    		txt_online_shake.setTextColor(getResources().getColor(R.color.gray));
    		RelativeLayout.LayoutParams layoutImg2 = (RelativeLayout.LayoutParams)txt_online_shake.getLayoutParams();
    		layoutImg2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		txt_online_shake.setLayoutParams(layoutImg2);
    		txt_online_shake.invalidate();
    		global().settings.onlineShake = true;
    	}
    	
    	// Marks the settings as changed so that onDestroy persists and applies them.
    	this.isChange = true;
    }
    
    /**
     * Logs the current account out and returns to the login screen. It broadcasts the logoff
     * action, disconnects synchronization through GlobalData, and starts login with a "SetInfo"
     * extra, so the login screen can tell which screen it was opened from.
     */
    public void setinfo_cancel_handler(View v) 
    {
    	//去登陆界面
    	Intent intent = new Intent(this, login.class);
        //注销当前帐号，断开同步
        sendBroadcast(new Intent("com.Talrovan.DKB.Main.logoff"));
        // Disconnects synchronization before the login screen starts, so that the disconnect is
        // requested before any new login begins.
        global().disconnectSynch();
        // Only the presence of the "SetInfo" key marks where the login screen was opened from. The
        // value carried with it has no meaning here.
        intent.putExtra("SetInfo", "");
        // Starts the login screen, which is then told apart by the extra added above.
        startActivity(intent);
        
        // This screen is finished, so pressing back from login does not return to settings. Its
        // onDestroy still saves any changed switches.
        this.finish();
    }
    
    /**
     * Handler for the exit control. It does not exit directly; it first asks for confirmation.
     */
    public void setinfo_exit_handler(View v) 
    {
    	QuitDialog();
    }
    
    //退出确认对话框
    protected void QuitDialog() 
    {
    	   // Builds a two-button confirmation dialog. Only the positive button starts the exit;
    	   // the negative button just closes the dialog.
    	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	   builder.setMessage(getResources().getString(R.string.alert1));
    	   builder.setTitle(getResources().getString(R.string.alert_title1));
    	   builder.setPositiveButton(getResources().getString(R.string.alert_confirm),
    	  	 new DialogInterface.OnClickListener() {
    	  	 public void onClick(DialogInterface dialog, int which) {
    	  		 // The confirmation dialog is dismissed before the progress dialog is shown, so
    	  		 // that the two are not on screen at once.
    	  		 dialog.dismiss();
    	  		 //发送注销请求
    	  		 ChatRequest chatRequest = new ChatRequest();
    	  		 // Builds a logoff request for ChatService. The "exit" extra goes along with the
    	  		 // logoff command, which sets this request apart from a plain logoff.
    	  		 chatRequest.command = "logoff";
    			 chatRequest.extra = "exit";
  				 // Hands the request to the ChatService singleton and then drops the connections.
  				 // This screen waits for no reply itself.
  				 ChatService.getInstance().send(chatRequest);
  				 //断开所有链接
  				 global().disconnectSynch();
    			 // Shows an indeterminate progress dialog and keeps it in the field. It stays up
    			 // until the close broadcast is received or this activity is destroyed, and both
    			 // paths dismiss it.
    			 progressDialog = ProgressDialog.show(SetInfo.this, getText(R.string.Main32),getText(R.string.Main33), true);
    	  	    }
    	     });
    	     // The cancel button only closes the dialog and leaves the session and connections as
    	     // they are.
    	     builder.setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
    	  	 public void onClick(DialogInterface dialog, int which) {
    	  		 dialog.dismiss();
    	  	  }
    	     });
    	     // Builds and shows the dialog without blocking. The exit work runs later, inside the
    	     // positive-button callback.
    	     builder.create().show();
   }
    
    @Override
    protected void onDestroy()
    {
    	// The base class teardown runs first. The receiver and the dialog are cleaned up after it,
    	// and the settings are saved last.
    	super.onDestroy();
    	// Matches the registration in onCreate. Unregistering a receiver that was never registered
    	// throws, so these two calls must stay paired.
    	unregisterReceiver(mReceiver);
    	// If the activity is destroyed while the exit dialog is still up, the dialog is dismissed
    	// here so that it does not outlive its window.
    	if(progressDialog != null)
    		progressDialog.dismiss();
    	//设置发生了改变，保存设置参数
    	if(this.isChange)
    	{
    		// Persisted only when a switch was clicked during this visit. The settings are saved
    		// first and then applied, so the flags in memory are written to storage before they
    		// take effect.
    		global().settings.saveSettings();
    		global().settings.applySettings();
    	}

    }
   
}
