/*
 * Shows an expandable list of operators grouped by chat group, and can switch the same list to
 * group-chat categories loaded from the server. onCreate picks the adapters, sets the save button
 * and tab bar from permission bits, registers a receiver for refresh broadcasts and builds the
 * operator list from the shared GlobalData. Server actions go through Submit, which runs an HTTP
 * request on a new thread and posts an Object[] result to handler2; handler2 runs on the UI
 * thread, shows a toast and dismisses progressDialog. Each caller of Submit shows progressDialog
 * first, and Submit depends on handler2 having been created in onCreate.
 */
package com.Talrovan.DKB.Operators;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Talrovan.DKB.R;
import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.Enum.SitePermission;
import com.BrinoRia.CategoryInfo;
import com.BrinoRia.ChatGroup;
import com.BrinoRia.GroupMember;
import com.BrinoRia.Operator;
import com.BrinoRia.OperatorListParser;
import com.BrinoRia.Department;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.HttpRequest;
import com.Utility.lib.StringUtils;
import com.android.business.GlobalData;
import com.android.business.Constants;
import com.android.business.PermissionChecker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class OperatorList extends ActivityGroup  {
	/**
	 * Shown by each caller just before Submit and dismissed by handler2 when the result arrives,
	 * or by Submit's outer catch if the thread cannot start.
	 */
	protected ProgressDialog progressDialog;
	private String tag = this.getClass().getName();
	/**
	 * One list view for both tabs: its adapter is swapped between oa for operators and ga for
	 * group categories.
	 */
	private ExpandableListView aOperator;
	private operatorsAdapter oa;
	private GroupsAdapter ga;
	/**
	 * Receives Object[] results from Submit's worker thread: element 0 is a status string or the
	 * response Header, and element 1 holds the payload if there is one.
	 */
	private Handler handler2;
	private TextView tv_olf_Operatorlist;
	private TextView tv_olf_GroupChat;
	private TextView tv_olf_menubar;
	private TextView tv_olf_menu_visit;
	/**
	 * Its tag, "opertaor" or "gourp", tells operator_AddD_Click_handler which add action to offer;
	 * it is visible only on the group tab.
	 */
	private TextView tv_olf_add;
	private Button btn_save;
	private LinearLayout operator_menu;
	private LinearLayout operator_menubar;
	private IntentFilter mIntentFilter;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private OLBroadcastReceiver mReceiver;
	
	/**
	 * GlobalData is the application object that holds statusMap, currentUserId, currentPeer,
	 * settings and dataStore, which every method here reads.
	 */
	private GlobalData global(){
		return (GlobalData) getApplicationContext();
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_operatorlist);
        
        try {
			aOperator = (ExpandableListView) findViewById(R.id.operator_expandablelist);
			// ga is built now, but it is attached to the list only when the group tab is opened or
			// a load result arrives.
			ga = new GroupsAdapter(this, this.global(), this);
			oa = new operatorsAdapter(this, this.global());
			aOperator.setAdapter(oa);

			aOperator.setCacheColorHint(0);
			
			// onReceive looks only at the "ACT" extra, so these three actions decide only which
			// broadcasts are delivered.
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction("com.Talrovan.DKB.OperatorList");
			mIntentFilter.addAction("com.Talrovan.DKB.Main.logoff");
			mIntentFilter.addAction("com.android.business.SynchDataCallBack");

			mReceiver = new OLBroadcastReceiver();
			registerReceiver(mReceiver, mIntentFilter);
			
			// Half the screen width, so the two tab labels and the menubar split the row evenly.
			int width = this.getWindowManager().getDefaultDisplay().getWidth()/2;
			tv_olf_Operatorlist = (TextView) findViewById(R.id.tv_olf_Operatorlist);
			tv_olf_GroupChat = (TextView) findViewById(R.id.tv_olf_GroupChat);
			tv_olf_menubar = (TextView) findViewById(R.id.tv_olf_menubar);
			tv_olf_menu_visit = (TextView) findViewById(R.id.tv_olf_menu_visit);
			tv_olf_add = (TextView) findViewById(R.id.tv_olf_add);
			tv_olf_add.setVisibility(View.GONE);
			
			operator_menubar = (LinearLayout) findViewById(R.id.operator_menubar);
			operator_menu = (LinearLayout) findViewById(R.id.operator_menu);
			btn_save = (Button) findViewById(R.id.btn_save);

				// The permissions checked for saving come from the operator's department when
				// departmentId is non-zero and from the operator otherwise. An unknown department
				// or zero permissions leave sid at 0.
				if(!StringUtils.isEmpty(global().currentUserId))
				{
				long sid=0;
				// If statusMap has no entry for currentUserId, this null operator throws, and the
				// catch at the end of onCreate skips all later setup, including handler2.
				Operator operator = global().statusMap.get(global().currentUserId);
				if (operator.departmentId != 0)
				{
					Department dept = global().findMemberById(operator.departmentId);
					if (dept != null) 
						sid = dept.permissions;
				}else if (operator.permissions != 0) 
					sid = operator.permissions;
				if (PermissionChecker.hasPermission(sid, Constants.SAVE_PERMISSION))	
					btn_save.setVisibility(View.VISIBLE);
				else
					btn_save.setVisibility(View.INVISIBLE);
				}
				else
					btn_save.setVisibility(View.INVISIBLE);
			
			// The tab bar appears only when currentPeer carries k37; otherwise the activity stays
			// on the operator list.
			if( global().currentPeer == null || global().currentPeer.permissions == 0)
			{
				operator_menubar.setVisibility(View.GONE);
				operator_menu.setVisibility(View.GONE);
			}
			else
			{
				if (PermissionChecker.hasPermission(global().currentPeer.permissions, SitePermission.k37))
				{
					operator_menubar.setVisibility(View.VISIBLE);
					operator_menu.setVisibility(View.VISIBLE);
					tv_olf_Operatorlist.setWidth(width);
					tv_olf_Operatorlist.setTextColor(getResources().getColorStateList(R.color.blue_1));
					tv_olf_GroupChat.setWidth(width);
					tv_olf_menubar.setWidth(width);
				}else
				{
					operator_menubar.setVisibility(View.GONE);
					operator_menu.setVisibility(View.GONE);
				}
			}

	        buildOperatorlist();

	        // Created on the main thread, so handleMessage runs there and can touch views and
	        // adapters.
	        handler2 = new Handler() {
	        	public void handleMessage(Message msg) {
	    			// process incoming messages here
	    			if (msg.obj != null) {

	    				Object[] objs = (Object[]) msg.obj;
	    				// "err" comes from Submit when the response has no "r" header or the
	    				// worker thread throws.
	    				if (objs[0].equals("err"))  {
	    					Toast.makeText(OperatorList.this, R.string.login1, Toast.LENGTH_LONG).show();
	    					progressDialog.dismiss();
	    				}    			
	    				else {
	    					if (objs[0].equals("ok load"))  {
	    						if (objs[1]!=null)  {
	    			    			// Decodes the body with the platform default charset. On
	    			    			// success, the parser's static results replace dataStore's
	    			    			// categories and members before the list switches to ga. A
	    			    			// parse failure leaves the current adapter in place.
	    			    			String xmls = new String((byte[])objs[1]);
	    			                try {
	    			                	OperatorListParser.parse(xmls);
	    			                	global().dataStore.categories = OperatorListParser.categories;
	    			                	global().dataStore.members = OperatorListParser.groupMembers;

	    			    				aOperator.setAdapter(ga);
	    			                	buildGrouplist();
									} catch (Throwable e) {
										Log.e(tag, String.valueOf(e));
										Toast.makeText(OperatorList.this, R.string.login16, Toast.LENGTH_LONG).show();
									}
	    			                
	    						}
	    					}else if (objs[0].equals("ok addgroup"))
	    					{
	    						Toast.makeText(OperatorList.this, R.string.operator13, Toast.LENGTH_LONG).show();
	    					}else if (objs[0].equals("ok invitejoin"))
	    					{
	    						Toast.makeText(OperatorList.this, R.string.operator24, Toast.LENGTH_LONG).show();
	    					}else if (objs[0].equals("ok dissolvegroup"))
	    					{
	    						Toast.makeText(OperatorList.this, R.string.operator26, Toast.LENGTH_LONG).show();
	    					}else if (objs[0].equals("ok editgroup"))
	    					{
	    						Toast.makeText(OperatorList.this, R.string.operator30, Toast.LENGTH_LONG).show();
	    					}else if (objs[0].equals("ok removefromgroup"))
	    					{
	    						Toast.makeText(OperatorList.this, R.string.operator31, Toast.LENGTH_LONG).show();
	    					}else if (!objs[0].toString().endsWith("ok"))
	    					{
	    						Toast.makeText(OperatorList.this, R.string.login16, Toast.LENGTH_LONG).show();
	    					}
	    					// Dismisses the dialog for every non-null result except "err", whose
	    					// branch dismisses it itself.
	    					progressDialog.dismiss();
	    				}
	    			} else {
	    				Toast.makeText(OperatorList.this, R.string.login17, Toast.LENGTH_LONG).show();
	    				progressDialog.dismiss();
	    			}
	        	}
	        };
			
		} catch (Exception e) {
			Log.d(tag,"onCreate",e);
		}
              
    }
    
    /**
     * Groups visible operators by groupId, counts active and total operators per group, and adds
     * one oa entry for each ChatGroup in chatItems that has at least one visible operator, in
     * chatItems order.
     */
    private void buildOperatorlist()
    {
    	try {
			// child maps a groupId string to its operators; count maps it to [active, total],
			// where active means OnLine, Busy or Leave.
			HashMap<String,List<Operator>> child = new HashMap<String,List<Operator>>();
			HashMap<String,List<Integer>> count = new HashMap<String,List<Integer>>();
			if(global().statusMap!=null && global().statusMap.size()>0)
			{
				// The current user's operator; its visibleIds is a '|'-separated id list.
				Operator cls= global().statusMap.get(global().currentUserId);
				for(String key:global().statusMap.keySet())
				{
					Operator operator = global().statusMap.get(key);
					// Because && binds tighter than ||, an operator is skipped either when the
					// peer has k38, the operator is not the current user and the current user is
					// missing from its viewerIds, or when key is missing from cls.visibleIds.
					// Example: visibleIds "3|7" becomes "|3|7|", so key "7" passes and key "4" is
					// skipped.
					if (global().currentPeer != null && PermissionChecker.hasPermission(global().currentPeer.permissions, SitePermission.k38)
							&& !operator.id.equals(global().currentUserId) 
							&& (operator.viewerIds+"|").indexOf("|"+global().currentUserId+"|")==-1
							|| ("|"+cls.visibleIds+"|").indexOf("|"+key+"|")==-1)
							continue;
					String gid = "" + operator.groupId;
					if(child.containsKey(gid))  {
						List<Operator> ulist = child.get(gid);
						ulist.add(operator);
						child.put(""+operator.groupId, ulist);
					}
					else  {
						List<Operator> ulist = new ArrayList<Operator>();
						ulist.add(operator);
						child.put(""+operator.groupId, ulist);
					}
					
					// A group's first operator creates a two-element list, so later operators take
					// the size>1 branch. Example: OnLine, then an operator in none of the three
					// statuses, then Busy gives [1,1], then [1,2], then [2,3].
					if (count.containsKey(gid)) {
						List<Integer> counts = count.get(gid);
						if (counts.size() > 1) {
							if (operator.status == OperatorStatus.OnLine
									|| operator.status == OperatorStatus.Busy
									|| operator.status == OperatorStatus.Leave)
								counts.set(0, counts.get(0) + 1);
							counts.set(1, counts.get(1) + 1);
						} else {
							counts.add(1);
						}
						count.put("" + operator.groupId, counts);
						continue;
					} else {
						List<Integer> counts = new ArrayList<Integer>();
						if (operator.status == OperatorStatus.OnLine
								|| operator.status == OperatorStatus.Busy
								|| operator.status == OperatorStatus.Leave)
							counts.add(1);
						else
							counts.add(0);
						counts.add(1);
						count.put("" + operator.groupId, counts);
					}
				}
				// Operators whose groupId matches no ChatGroup are never shown.
				if(global().chatItems != null && global().chatItems.size()>0)  {
					for(ChatGroup group : global().chatItems)  {
						if(child.containsKey(""+group.id))  {
							oa.addInfo(group,child.get(""+group.id),count.get(""+group.id));
						}
					}
				}
				
				// oa.addInfo appends, so the receiver clears oa before calling this again.
				oa.notifyDataSetChanged();
			}
			
		} catch (Exception e) {
			Log.d(tag,"SpinnerSelectedListener_onItemSelected",e);
		}
    }
    
    
    /**
     * Uses the same grouping and counting as buildOperatorlist, but for dataStore.members by
     * category. Only categories that include the current user are shown.
     */
    private void buildGrouplist()  {
    	try {
			HashMap<String,List<GroupMember>> child = new HashMap<String,List<GroupMember>>();
			HashMap<String,List<Integer>> count = new HashMap<String,List<Integer>>();
			List<String> cls = new ArrayList<String>();
			if(global().dataStore.members != null && global().statusMap.size()>0)  {
				for(GroupMember member : global().dataStore.members)  {
					Operator operator = global().statusMap.get(""+member.operatorId);
					// Writes the operator's name into the shared GroupMember when the member has
					// none.
					if(StringUtils.isEmpty(member.name) && operator != null)
						member.name = operator.name;
					String gid = ""+member.groupId;
					// cls collects the group ids where the current user is a member.
					if(global().currentUserId.equals(""+member.operatorId))
						cls.add(gid);
					if(child.containsKey(gid))  {

						List<GroupMember> ulist=child.get(gid);
						// A second member with the same operatorId in one group is skipped before
						// counting, so it adds nothing to the totals.
						boolean isboo=false;
						for(GroupMember groupmember:ulist)
						{
							if(groupmember.operatorId==member.operatorId)
								isboo=true;
						}
						if(isboo) continue;
						ulist.add(member);
						child.put(""+member.groupId, ulist);
					}
					else  {
						List<GroupMember> ulist = new ArrayList<GroupMember>();
						ulist.add(member);
						child.put(""+member.groupId, ulist);
					}
					
					
					if (count.containsKey(gid)) {
						List<Integer> counts = count.get(gid);
						if (counts.size() > 1) {
							// A member whose operator is missing from statusMap counts toward the
							// total only.
							if (operator != null && (operator.status == OperatorStatus.OnLine
									|| operator.status == OperatorStatus.Busy
									|| operator.status == OperatorStatus.Leave))
								counts.set(0, counts.get(0) + 1);
							counts.set(1, counts.get(1) + 1);
						} else {
							counts.add(1);
						}
						count.put("" + member.groupId, counts);
						continue;
					} else {
						List<Integer> counts = new ArrayList<Integer>();
						
						
						if (operator != null && (operator.status == OperatorStatus.OnLine || 
								operator.status == OperatorStatus.Busy
								|| operator.status == OperatorStatus.Leave))
							counts.add(1);
						else
							counts.add(0);
						counts.add(1);
						count.put("" + member.groupId, counts);
					}
					
					
					
					
				}
				
				if(global().dataStore.categories != null && global().dataStore.categories.size()>0)  {
					for(CategoryInfo group : global().dataStore.categories)  {
						// A category appears only if it has members and the current user is one of
						// them.
						if(child.containsKey(""+group.id) && cls.contains(""+group.id))  {
							ga.addInfo(group,child.get(""+group.id),count.get(""+group.id));
						}
					}
				}
				
				ga.notifyDataSetChanged();
			}
			
		} catch (Exception e) {
			Log.d(tag,"SpinnerSelectedListener_onItemSelected",e);
		}
    }
    
    
    
    public void operator_back_Click_handler(View v) 
	{
    	this.onBackPressed();
	}
    
    public void operator_AddO_Click_handler(View v) 
   	{
   		startActivity(new Intent(this, OperatorAdd.class));		
   		
   	}

    public void operator_AddD_Click_handler(View v) 
   	{
   		
   		if(v == null || v.getTag()==null) return ;
		String tag = v.getTag().toString();
		
		if(tag.equals("opertaor"))
		{
		
		}else if(tag.equals("gourp"))
		{
			// The dialog's negative button, labelled confirm, submits; the positive button,
			// labelled cancel, just closes.
			final EditText inputServer = new EditText(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.operator10)
					.setIcon(android.R.drawable.ic_dialog_info).setView(
							inputServer).setNegativeButton(
							R.string.alert_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										progressDialog = ProgressDialog
												.show(
														OperatorList.this,
														global().getText(
																R.string.login21),
														global().getText(
																R.string.operator12),
														true);
										// The name is sent as both gname and gremark. URL-encoding
										// turns any '|' in it into "%7C", so Submit's split still
										// sees three fields. An empty name gives "addgroup||",
										// which splits to a single field, so no gname is sent.
										Submit("addgroup|"+java.net.URLEncoder.encode(inputServer
												.getText().toString(),"utf-8")+"|"+java.net.URLEncoder.encode(inputServer
										.getText().toString(),"utf-8"));
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
							});
			builder.setPositiveButton(R.string.alert_cancel, null);
			builder.show();
		}
		
   		
   	}
    
    /**
     * Switches back to the operator tab without rebuilding oa.
     */
    public void OperatorMenu_click_handler(View v)
    {
    	tv_olf_add.setVisibility(View.GONE);
    	tv_olf_add.setTag("opertaor");
    	tv_olf_Operatorlist.setTextColor(getResources().getColorStateList(R.color.blue_1));
    	tv_olf_GroupChat.setTextColor(getResources().getColorStateList(R.color.darkgray));
    	operator_menubar.setGravity(Gravity.LEFT);
    	aOperator.setAdapter(oa);
    	
    	
    	tv_olf_menu_visit.setText(R.string.operator4);
    }
    
    public void GroupMenu_click_handler(View v)
    {
    	tv_olf_add.setVisibility(View.VISIBLE);
    	tv_olf_add.setTag("gourp");
    	
    	tv_olf_menu_visit.setText(R.string.operator7);
    	tv_olf_Operatorlist.setTextColor(getResources().getColorStateList(R.color.darkgray));
    	tv_olf_GroupChat.setTextColor(getResources().getColorStateList(R.color.blue_1));
    	operator_menubar.setGravity(Gravity.RIGHT);
    	// The first visit loads categories from the server, and the handler then attaches ga and
    	// builds it. Later visits reattach ga and build it only if it is empty.
    	if(global().dataStore.categories == null || global().dataStore.categories.size()==0)  {
			progressDialog = ProgressDialog.show(this,getText(R.string.login21),getText(R.string.operator11), true);
			Submit("load");
		}
    	else  {
    		if(ga != null)  {
    			aOperator.setAdapter(ga);
    		}
    		if(ga.getGroupCount()==0)
    			buildGrouplist();
    	}
    }
    
    /**
     * p is a '|'-joined command: the first field is the act and the rest are positional arguments.
     * addgroup needs more than 2 fields, removefromgroup more than 4, and invitejoin,
     * dissolvegroup and editgroup more than 3. With fewer fields, or for "load", only the base
     * parameters are sent.
     */
    protected void Submit (final String p)
	{
		try {
			new Thread(p)
			{

				public void run()
				{
					
				
					try{
						// The pipe is escaped because split takes a regex. String.split also drops
						// trailing empty fields, which lowers the field count.
						String [] params = p.split("\\|");
						String cmd = "";
						if(params!=null && params.length>0)  
							cmd=params[0];
					
						HttpRequest request = new HttpRequest();
						
						String siteid = global().settings.siteId;
						request.setUrl(global().settings.baseUrl + "mws/groupchatmanage.aspx");
						request.addParam("act", cmd);
						request.addParam("siteid", siteid);
						request.addParam("username", global().settings.loginName);
						request.addParam("operatorid", global().currentUserId);
						
						if(params!=null && params.length>2 && cmd.equals("addgroup"))  {
							request.addParam("gname",params[1]);
							request.addParam("gremark",params[2]);
						}
						else if(params!=null && params.length>4 && cmd.equals("removefromgroup"))  {
							request.addParam("gid",params[1]);
							request.addParam("gmid",params[2]);
							request.addParam("gmname",params[3]);
							request.addParam("glordname",params[4]);
						}else if(params!=null && params.length>3 && cmd.equals("invitejoin"))  {
							// Only invitejoin decodes its fields here; the other commands pass
							// them on as received.
							request.addParam("joinoid",java.net.URLDecoder.decode(params[1],"utf-8"));
							request.addParam("joinoname",java.net.URLDecoder.decode(params[2],"utf-8"));
							request.addParam("groupid",params[3]);
						}else if(params!=null && params.length>3 && cmd.equals("dissolvegroup"))  {
							request.addParam("gid",params[1]);
							request.addParam("gname",params[2]);
							request.addParam("glordname",params[3]);
						}else if(params!=null && params.length>3 && cmd.equals("editgroup"))  {
							request.addParam("gid",params[1]);
							request.addParam("gname",params[2]);
							request.addParam("gremark",params[3]);
						}
						
						request.execute();
						HttpResponse response = request.getResponse();
						// The outcome is read only from the "r" response header. A null response
						// or no such header is reported as "err".
						Header[] hs = null;
						if(response!=null)
							hs = response.getHeaders("r");

						Message msg = handler2.obtainMessage();
						if (hs ==null || hs.length == 0) {
							msg.obj = new Object[]{"err", "r null"};
							handler2.sendMessage(msg);
						}
						else
						{
							// Success means the first "r" header's text ends with "ok". An ok
							// reply to a command not listed below sends the Header itself, which
							// the handler dismisses without a toast; any other reply shows login16.
							if (hs !=null &&  hs[0].toString().endsWith("ok")) {
								if (cmd.equals("load")) {
									// Only "load" forwards the response body, which the handler
									// parses.
									msg.obj = new Object[]{"ok load", request.getResponseBytes()};
									handler2.sendMessage(msg);
								}else if(cmd.equals("addgroup"))
								{
									msg.obj = new Object[]{"ok addgroup"};
									handler2.sendMessage(msg);
								}else if(cmd.equals("invitejoin"))
								{
									msg.obj = new Object[]{"ok invitejoin"};
									handler2.sendMessage(msg);
								}else if(cmd.equals("dissolvegroup"))
								{
									msg.obj = new Object[]{"ok dissolvegroup"};
									handler2.sendMessage(msg);
								}else if(cmd.equals("editgroup"))
								{
									msg.obj = new Object[]{"ok editgroup"};
									handler2.sendMessage(msg);
								}else if(cmd.equals("removefromgroup"))
								{
									msg.obj = new Object[]{"ok removefromgroup"};
									handler2.sendMessage(msg);
								}else {
									msg.obj = new Object[]{hs[0], ""};
									handler2.sendMessage(msg);
								}
							}else {
								msg.obj = new Object[]{hs[0], ""};
								handler2.sendMessage(msg);
							}
						}
						
					} 
					catch (Exception e)
					{
						Log.e("run",String.valueOf(e));
						// Failures on the worker thread, network errors included, reach the
						// handler as "err" so the dialog is still dismissed.
						handler2.sendMessage(handler2.obtainMessage(0, new Object[]{"err", String.valueOf(e)}));
					}
		
				}
			}.start();
		} catch (Exception e1) {
			progressDialog.dismiss();
			e1.printStackTrace();
			ErrorLogger.getInstance().log(this.tag+"_"+"Submit",e1);
			
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	// Unregisters the receiver registered in onCreate; the null check covers an onCreate that
    	// failed before creating it.
    	if (mReceiver != null)
    		unregisterReceiver(mReceiver);
    	super.onDestroy();
    }
    
    /**
     * Asks for confirmation, then removes the group member whose id is stored as a String tag on
     * the clicked view.
     */
    class GroupMemberClickListener implements View.OnClickListener,
			AdapterView.OnItemClickListener {
		private String tag = "GroupOperatorClickListener";

		public void onClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(OperatorList.this);
			builder.setTitle(R.string.alert_title1).setMessage(
					R.string.operator18).setIcon(
					android.R.drawable.ic_dialog_alert).setNegativeButton(
					R.string.alert_confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String gmid = (String) v.getTag();
							if(StringUtils.isEmpty(gmid)) return;
							try {
							GroupMember member = global().findItemById(StringUtils.toInt(gmid));
							if(member != null)  {
								Operator operator = global().statusMap.get(""+member.operatorId);
								if(operator==null)  {
									Toast.makeText(OperatorList.this, R.string.operator19, Toast.LENGTH_LONG).show();
									return;
								}
								// The group's text is sent as glordname; an empty value cancels
								// the removal without a request.
								String key = global().getItemText(member.groupId);
								if(StringUtils.isEmpty(key)) return;
								progressDialog = ProgressDialog.show(
										OperatorList.this,
										global().getText(
												R.string.login21),
										global().getText(
												R.string.operator31),
										true);
								// Falls back to the operator's name when the member has none. Both
								// text fields are URL-encoded so a '|' cannot shift the five
								// fields that removefromgroup needs.
								Submit("removefromgroup|"+member.groupId+"|"+member.id+"|"+java.net.URLEncoder.encode(StringUtils.isEmpty(member.name)?operator.name:member.name,"utf-8")+"|"+java.net.URLEncoder.encode(key,"utf-8"));
							}
							else  {
								Toast.makeText(OperatorList.this, R.string.operator19, Toast.LENGTH_LONG).show();
							}
							} catch (Exception e) {
								ErrorLogger.getInstance().log(tag+"_"+"OperatorClic",e);
								Log.e(tag, "OperatorClic", e.fillInStackTrace());
							}
						}
					});
			builder.setPositiveButton(R.string.alert_cancel, null);
			builder.show();

		}

		/**
		 * Only logs the position; removal goes through onClick.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d(tag, "" + position);
		}
	}
    
    /**
     * Registered without a handler, so onReceive runs on the main thread and may rebuild the
     * adapters directly. Each adapter is cleared first because the build methods append.
     */
    class OLBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent i) {

			try {
				if (i.getStringExtra("ACT") != null) {
					String act = i.getStringExtra("ACT");
					if (act.equals("DoRefresh")) {
						oa.clear();
						buildOperatorlist();

					}else if(act.equals("DoUPDATEGROUP")) {
						ga.clear();
				    	buildGrouplist();
					}
					
				}

			} catch (Exception e) {
				ErrorLogger.getInstance().log(tag + "_onReceive", e);
			}
		}
	}

}
