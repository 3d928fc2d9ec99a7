/*
 * Backs an ExpandableListView in which each group row is a CategoryInfo and its child rows are
 * that group's GroupMember entries, taken from three parallel lists filled by addInfo. Group rows
 * show the name, an online/total count, a chat button and, for the group owner only, a manage
 * button; member rows take their status icon and label from global.statusMap. A manage click
 * records the group id in currentGroupid and opens a menu whose confirm button runs invite, edit
 * or dissolve. Each of those actions reads that id and sends a pipe-separated command through
 * operatorList.Submit behind a progress dialog.
 */
package com.Talrovan.DKB.Operators;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Talrovan.DKB.Chat.ActivityGroupChat;
import com.Talrovan.DKB.R;
import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.GroupMember;
import com.BrinoRia.CategoryInfo;
import com.BrinoRia.Operator;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.StringUtils;
import com.android.business.GlobalData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class GroupsAdapter extends BaseExpandableListAdapter {

	private Context context;// 运行上下文
	/**
	 * GroupList, GroupMemberList and depOnlineCount are kept index-aligned, so entry i of each
	 * describes the same group; addInfo appends to all three and clear empties all three, and any
	 * other change must keep them the same length.
	 */
	private List<CategoryInfo> GroupList;
	private List<List<GroupMember>> GroupMemberList;
	/**
	 * Per group, element 0 is the online count and element 1 the total; getGroupView falls back to
	 * 0 for whichever element is missing.
	 */
	private List<List<Integer>> depOnlineCount;
	private GlobalData global;
	private OperatorList operatorList;// 列表
	/**
	 * Both holders are reassigned with a fresh object on every row bind and never attached to the
	 * view, so they only reference the controls of the row bound last.
	 */
	private GroupHolder groupHolder;
	private GroupMemberHolder groupMemberHolder;
	private ManageOnClickListener Manage_click_handler = new ManageOnClickListener();// 管理按钮单击事件
	private ChatingOnClickListener Chating_click_handler = new ChatingOnClickListener();// 对话按钮单击事件
	/**
	 * One listener serves every manage dialog and starts at index 0, so confirming without tapping
	 * a row runs the invite action; the index also carries over, so after choosing edit once, a
	 * later dialog confirmed without a tap runs edit again.
	 */
	private OnMangeGourpClickListener Manage_list_click_handler = new OnMangeGourpClickListener(0);// 管理菜单单击事件
	private String operatorid="0";
	/**
	 * Set only by a manage-button click; stays null until then and is read by all three management
	 * actions.
	 */
	private String currentGroupid;//当前有操作按钮的组id值
	private static final String tag = "GroupsAdapter";
	
	
	
	public GroupsAdapter(Context context, GlobalData global,OperatorList operatorlist){
		super();
		this.global = global;
		this.context= context;
		this.operatorList=operatorlist;
		initializeData();
	}
	public void setOperatorid(String operatorid){
		this.operatorid=operatorid;
	}

	private void initializeData() {
		GroupList = new ArrayList<CategoryInfo>();
		GroupMemberList = new ArrayList<List<GroupMember>>();
		depOnlineCount = new ArrayList<List<Integer>>();
	}

	public void clear() {
		GroupList.clear();
		GroupMemberList.clear();
		depOnlineCount.clear();
	}

	/**
	 * The call order sets each group's position, and the two lists passed in are stored as given.
	 */
	public void addInfo(CategoryInfo Group,
			List<GroupMember> GroupMember_list, List<Integer> listonlinecount) {
		GroupList.add(Group);
		GroupMemberList.add(GroupMember_list);
		depOnlineCount.add(listonlinecount);
	}

	// 根据 groupPosition 和 childPosition 获取子项数据
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return GroupMemberList.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are just positions and hasStableIds returns false, so rows are not tracked across data
	 * reloads.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/* 获取子项数量 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return GroupMemberList.get(groupPosition).size();
	}

	/* 获取子项View */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		RelativeLayout view = null;
		GroupMember grouprmember = GroupMemberList.get(groupPosition).get(
				childPosition);// 群成员对象
		// A null member makes the method return null without inflating a row.
		if (grouprmember == null)
			return view;
		try {
			// 取得布局文件视图对象
			LayoutInflater inflater = LayoutInflater.from(context);

			// 构建Holder对象,用来存储listview中item的view对象（行记录）
			groupMemberHolder = new GroupMemberHolder();

			// 当前没有可重用的view对象时才构建新的view对象
			if (convertView == null) {

				// 根据布局文件operator_item.xml生成view对象
				try {

					view = (RelativeLayout) inflater.inflate(
							R.layout.operator_item, parent, false);
				} catch (Exception ex) {
					ErrorLogger.getInstance().log("GroupsAdapter_getGroupView", ex);
					Log.e(GroupsAdapter.tag, "_getGroupView", ex.fillInStackTrace());
				}

			} else {
				// A recycled view is assumed to come from operator_item, since the cast and the
				// findViewById lookups below depend on that layout.
				view = (RelativeLayout) convertView;
			}

			if (view == null)
				return view;
			// 取得布局里的控件
			groupMemberHolder.Operator_LoginName = (TextView) view
					.findViewById(R.id.Operator_LoginName);
			groupMemberHolder.Oparator_IPlocation = (TextView) view
					.findViewById(R.id.Oparator_IPlocation);
			groupMemberHolder.login_time = (TextView) view
					.findViewById(R.id.login_time);
			groupMemberHolder.Img_face = (ImageView) view
					.findViewById(R.id.Oparator_Face);
			groupMemberHolder.Operator_detail = (ImageView) view
					.findViewById(R.id.Operator_detail);
			// The delete icon is set on every bind, so reused rows never keep a different image.
			groupMemberHolder.Operator_detail.setImageDrawable(global
					.getResources().getDrawable(R.drawable.login_account_del));
			// 管理员自动显示按钮，成员在线离线实时显示
			CategoryInfo _group=global.findCategory(grouprmember.groupId);
			// The detail button is shown only when the current user owns the member's group and
			// the row is not the user's own; everyone else gets INVISIBLE, which keeps the row's
			// layout space.
			if (_group != null
					&& global.currentUserId.equals(_group.ownerId + "")) {
				if(global.currentUserId.equals(grouprmember.operatorId+"")){
					//过滤自己
					groupMemberHolder.Operator_detail.setVisibility(View.INVISIBLE);
				}else{
					// The tag holds the membership record id, not the operator id, for
					// OperatorList's GroupMemberClickListener to read.
					groupMemberHolder.Operator_detail.setTag(grouprmember.id + "");
					groupMemberHolder.Operator_detail
							.setOnClickListener(operatorList.new GroupMemberClickListener());
					groupMemberHolder.Operator_detail
							.setVisibility(View.VISIBLE);
				}
			} else
				groupMemberHolder.Operator_detail
						.setVisibility(View.INVISIBLE);
			groupMemberHolder.Operator_LoginName.setText(grouprmember.name);// 显示群成员的名称
			// The label starts as the offline text; a member missing from statusMap gets a blank
			// Operator, and a status matching none of the four branches keeps this label and
			// leaves the face image as the recycled row had it.
			String ipLocation="[" + global.getString(R.string.Main15) + "]";
			//获取当前成员的动态信息
			Operator _operator=global.statusMap.get(grouprmember.operatorId+"");
			if(_operator==null)
				_operator=new Operator();
			if(_operator.status==OperatorStatus.OnLine){				
				ipLocation="[" + global.getString(R.string.Main11) + "]";
				groupMemberHolder.Img_face.setImageDrawable(global
						.getResources().getDrawable(R.drawable.o_online));
			}else if(_operator.status==OperatorStatus.Busy){
				ipLocation="[" + global.getString(R.string.Main12) + "]";
				groupMemberHolder.Img_face.setImageDrawable(global
						.getResources().getDrawable(R.drawable.o_busy));
			}else if(_operator.status==OperatorStatus.Leave){
				ipLocation="[" + global.getString(R.string.Main14) + "]";
				groupMemberHolder.Img_face.setImageDrawable(global
						.getResources().getDrawable(R.drawable.o_leave));
			}else if(_operator.status==OperatorStatus.OffLine){
				ipLocation="[" + global.getString(R.string.Main15) + "]";
				groupMemberHolder.Img_face.setImageDrawable(global
						.getResources().getDrawable(R.drawable.o_offline));
			}
			groupMemberHolder.Oparator_IPlocation.setText(ipLocation);
		} catch (Exception ex) {
			ErrorLogger.getInstance().log("GroupsAdapter_getView", ex);
			Log.e(GroupsAdapter.tag, "getView", ex.fillInStackTrace());
		}
		return view;
	}

	public final class GroupMemberHolder {
		public ImageView Img_face;
		public TextView Operator_LoginName;
		public TextView Oparator_IPlocation;
		public TextView login_time;
		public ImageView Operator_detail;
	}

	/**
	 * Width matches the parent, while the 60 height and the 80/20 padding are raw pixels, because
	 * they are passed without density scaling.
	 */
	public TextView getGenericView(String title) {
		// Layout parameters for the ExpandableListView
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 60);

		TextView textView = new TextView(context);
		textView.setLayoutParams(lp);
		// Center the text vertically
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Set the text starting position 文本开始位置
		textView.setPadding(80, 0, 20, 0);
		textView.setText(title);
		return textView;
	}

	public Object getGroup(int groupPosition) {
		return GroupList.get(groupPosition);// 存放组用的是categoryinfo
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public int getGroupCount() {
		return GroupList.size();
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A null group entry gets the err_view layout and skips all binding below.
		CategoryInfo categoryinfo = GroupList.get(groupPosition);
		RelativeLayout view = null;
		try {
			// 取得布局文件视图对象
			LayoutInflater inflater = LayoutInflater.from(context);

			// 过滤空组对象
			if (categoryinfo == null) {
				view = (RelativeLayout) inflater.inflate(R.layout.err_view,
						parent, false);
				return view;
			}
			// 构建Holder对象,用来存储listview中item的view对象（行记录）
			groupHolder = new GroupHolder();

			// 当前没有可重用的view对象时才构建新的view对象
			if (convertView == null) {
				// 根据布局文件operator_group.xml生成view对象
				try {

					view = (RelativeLayout) inflater.inflate(
							R.layout.operator_group, parent, false);
				} catch (Exception ex) {
					ErrorLogger.getInstance().log("GroupsAdapter_getGroupView", ex);
					Log.e(GroupsAdapter.tag, "_getGroupView", ex.fillInStackTrace());
				}

			} else {
				view = (RelativeLayout) convertView;
			}

			if (view == null)
				return view;
			// 取得布局里的控件
			groupHolder.Group_Name = (TextView) view
					.findViewById(R.id.Group_Name);
			groupHolder.Member_count = (TextView) view
					.findViewById(R.id.Group_count);
			// 显示管理按钮
			groupHolder.manage = (ImageView) view
					.findViewById(R.id.img_group_manage);
			//管理员显示操作按钮
			if (categoryinfo != null
					&& global.currentUserId.equals(categoryinfo.ownerId + "")) {
				groupHolder.manage.setOnClickListener(Manage_click_handler);
				// The category id goes into the tag, and ManageOnClickListener turns it into
				// currentGroupid through toString.
				groupHolder.manage.setTag(categoryinfo.id);
				groupHolder.manage.setVisibility(View.VISIBLE);
			} else
				groupHolder.manage.setVisibility(View.GONE);
			// 显示对话按钮
			groupHolder.chating = (ImageView) view
					.findViewById(R.id.Img_group_chating);
			groupHolder.chating.setOnClickListener(Chating_click_handler);
			// Every group gets the chat button, whoever owns it; its tag is the group id that
			// ChatingOnClickListener passes on as the session id.
			groupHolder.chating.setTag(categoryinfo.id);
			// 分组总人数
			int allcount = 0;
			// 分组在线人数
			int onlinecount = 0;
			// For example, [3, 10] shows "[3/10]", [3] shows "[3/0]" and an empty list shows
			// "[0/0]".
			if (depOnlineCount.get(groupPosition).size() > 1)
				allcount = depOnlineCount.get(groupPosition).get(1);
			if (depOnlineCount.get(groupPosition).size() > 0)
				onlinecount = depOnlineCount.get(groupPosition).get(0);
			// 显示组名和在线人数
			groupHolder.Group_Name.setText(categoryinfo.name);
			groupHolder.Member_count.setText("[" + onlinecount + "/"
					+ allcount + "]");
		} catch (Exception ex) {
			ErrorLogger.getInstance().log("GroupsAdapter_getView", ex);
			Log.e(GroupsAdapter.tag, "getView", ex.fillInStackTrace());
		}
		return view;
	}

	public final class GroupHolder {
		public ImageView Img;
		public TextView Group_Name;
		public TextView Member_count;
		public ImageView manage;
		public ImageView chating;

	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/******************* 各个操作按钮事件及列表事件处理程序 **********************************/
	class ManageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// A null tag keeps the previous currentGroupid, so the actions would then work on
				// the group clicked earlier.
				if (v.getTag() != null)
					currentGroupid = v.getTag().toString();// 更新当前组的id
				// Menu positions 0, 1 and 2 are matched to invite, edit and dissolve in
				// OnMangeGourpClickListener, so reordering this array needs the same change there.
				String tmp_operateitems[] = {
						global.getString(R.string.operator20),
						global.getString(R.string.operator14),
						global.getString(R.string.operator15) };// 操作菜单栏目
				// A checked index of -10 leaves no row preselected, and the same listener receives
				// row taps and both button clicks.
				new AlertDialog.Builder(context)
						.setTitle(global.getString(R.string.operator21))
						.setSingleChoiceItems(tmp_operateitems, -10,
								Manage_list_click_handler)
						.setPositiveButton(
								global.getString(R.string.alert_confirm),
								Manage_list_click_handler)
						.setNegativeButton(
								global.getString(R.string.alert_cancel),
								Manage_list_click_handler)
						.show();
			} catch (Exception ex) {
				ErrorLogger.getInstance().log("GroupsAdapter", ex);
				Log.e(GroupsAdapter.tag, "ManageOnClickListener", ex.fillInStackTrace());

			}
		}
	}
	private  class OnMangeGourpClickListener implements DialogInterface.OnClickListener {
		private int index;

		public OnMangeGourpClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Row taps pass which >= 0 and only record the choice; the buttons pass negative
				// constants, so cancel reaches neither branch and the dialog just closes.
				if (which >= 0)
					this.index = which;
				else if (which == DialogInterface.BUTTON_POSITIVE)// 确认操作
				{
					
					if (this.index == 0) {//邀请加入组
						act_invitejoin();
					} else if (this.index == 1) {//编辑组
						act_editgroup();
					} else if (this.index == 2) {//解散组
						act_dissolvegroup();
					} 			
				}
			} catch (Exception ex) {
				ErrorLogger.getInstance().log("Main-onClick",
						ex);
				Log.e(GroupsAdapter.tag, "onClick", ex.fillInStackTrace());
			}

		}
	}
	/***************各个操作事件*****************/
	//邀请操作员加入组
	String joinoid = "|";
	/**
	 * Both strings start as "|" and collect the picked ids and names with a "|" after each one, so
	 * picking ids 5 and 8 gives "|5|8|".
	 */
	String joinoname = "|";	
	private void act_invitejoin()
	{
		try{
			// 每次邀请重新选择
			joinoid = "|";
			joinoname = "|";
			// A missing map, or one with at most one entry, shows the operator22 message and opens
			// no dialog.
			if (global.statusMap == null
					|| global.statusMap.size() <= 1) {
				Toast.makeText(
						context,
						R.string.operator22, Toast.LENGTH_LONG)
						.show();
				return;
			} 
			//获取可加入的操作员
			boolean bexist = false;
			List<Operator> items = new ArrayList<Operator>();
			Iterator<String> it = global.statusMap.keySet()
					.iterator();
			int count = 0;
			// 遍历操作员列表,排除自己及已在当前组中的操作员
			while (it.hasNext()) {
				bexist = false;// 标志操作员是否已在群组中
				String key = it.next();
				Operator oprator = global.statusMap.get(key);
				// Candidates are filtered in order: skip the current user, skip operators with no
				// visibleIds, skip those whose visibleIds lack the current user id, then skip
				// existing members of the group.
				if (oprator.id.equals(global.currentUserId))// 排除自己
					continue;
				if (StringUtils.isEmpty(oprator.visibleIds))
					continue;// 没有可见id串不显示
				// 排除可见id串中不包含当前用户id的操作员
				if ((oprator.visibleIds + "|").indexOf("|" + global.currentUserId
						+ "|") == -1)
					continue;
				// 排除已加入到当前群组中的操作员
				for (GroupMember _member : global.dataStore.members) {
					if (oprator.id.equals(_member.operatorId + "")// 比较操作员id是否相同
							&& currentGroupid.equals(_member.groupId + ""))// 比较组的id是否相同
					{
						bexist = true;// 已存在
						break;
					}
				}
				if (!bexist)// 不存在时才显示可增加的操作员
				{
					items.add(oprator);
					count++;
				}

			}
			if (items == null || items.size() == 0) {
				Toast.makeText(
						context,
						R.string.operator22, Toast.LENGTH_LONG)
						.show();
				return;
			}
			// 选择要加入的操作员
			final String[] gmb = new String[count];// 操作员名称
			final String[] gmbid = new String[count];// 操作员id
			final boolean[] zs = new boolean[count];// 默认选中项
			for (int i = 0; i < items.size(); i++) {
				gmb[i] = items.get(i).name;
				gmbid[i] = items.get(i).id;
				zs[i] = false;
			}
			// 默认不选
			new AlertDialog.Builder(
					context)
					.setCancelable(false)
					.setTitle(
							global.getString(R.string.operator21))
					// 多选框
					.setMultiChoiceItems(gmb, zs,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog1,
										int which, boolean isChecked) {
									// An unchecked row takes its name and id out again.
									joinoname = joinoname.replaceFirst(Pattern.quote("|" + gmb[which] + "|"), "|");
									joinoid = joinoid.replace("|" + gmbid[which] + "|", "|");
									if (isChecked) {
										joinoname += gmb[which] + "|";// 组成新的姓名串
										joinoid += gmbid[which] + "|";// 组成新的id串
									}
								}
							})
					// 带有确定按钮
					.setPositiveButton(global.getString(R.string.alert_confirm),
				               new DialogInterface.OnClickListener(){
				            	   public void onClick(DialogInterface dialog1, int which) {
				            		   try{
				            			// With nothing checked, joinoid is still "|", and confirm
				            			// just closes the dialog without submitting.
				            			if(!joinoid.equals("|")){
				            				operatorList.progressDialog = ProgressDialog.show(
													operatorList, global.getText(R.string.login21),
													global.getText(R.string.operator23), true);
											// URL encoding turns the pipes inside the id and name
											// strings into %7C, so only the outer pipes split the
											// four fields: command, ids, names, group id.
											operatorList.Submit("invitejoin|"+URLEncoder.encode(joinoid,"utf-8")+"|"+URLEncoder.encode(joinoname,"utf-8")+"|"+currentGroupid);	
				            			}
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
									    }
										dialog1.dismiss();
				                   }
				               }).show();
		}catch(Exception ex){
			ErrorLogger.getInstance().log(tag, ex);
			Log.e(tag, "ManageOnClickListener",
					ex.fillInStackTrace());
		}
	}
	//编辑组
	private void act_editgroup()
	{
		try{
			// An empty or null id, or a group not found by findCategory, shows the operator27
			// message instead of opening the editor.
			if(StringUtils.isEmpty(currentGroupid)){
				Toast.makeText(context,R.string.operator27, Toast.LENGTH_LONG).show();
				return;
			}
			//取群对象
			CategoryInfo group=global.findCategory(StringUtils.toInt(currentGroupid));
			if(group == null){
				Toast.makeText(context,R.string.operator27, Toast.LENGTH_LONG).show();
				return;	
			}
			 final EditText inputServer = new EditText(context);  
			 inputServer.setText(group.name);
		     AlertDialog.Builder builder = new AlertDialog.Builder(context);  
		     // Confirm is placed on the negative button and cancel on the positive one, so their
		     // on-screen places follow those button slots.
		     builder.setTitle(R.string.operator28).setIcon(  
	             android.R.drawable.ic_dialog_info).setView(  
	             inputServer).setNegativeButton(R.string.alert_confirm,  
	             new DialogInterface.OnClickListener() {  
	         			@Override
								public void onClick(DialogInterface dialog, int which) {  
	       						try {
	       							// Whatever the field holds is submitted, including an
	       							// unchanged or empty name.
	       							operatorList.progressDialog = ProgressDialog.show(
											operatorList, global.getText(R.string.login21),
											global.getText(R.string.operator29), true);
										//编辑组提交内容：指令|组的id|组名称|组名称
										operatorList.Submit("editgroup|"+ currentGroupid+"|"+URLEncoder.encode(inputServer.getText().toString(),"utf-8")+"|"+URLEncoder.encode(inputServer.getText().toString(),"utf-8"));	
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
	         			}  
	     });  
		     builder.setPositiveButton(R.string.alert_cancel, null);  
		     builder.show();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	//解散组
	private void act_dissolvegroup()
	{
		try{
			if(StringUtils.isEmpty(currentGroupid)){
				Toast.makeText(context,R.string.operator25, Toast.LENGTH_LONG).show();
				return;
			}
			//取群对象
			CategoryInfo group=global.findCategory(StringUtils.toInt(currentGroupid));
			if(group == null){
				Toast.makeText(context,R.string.operator25, Toast.LENGTH_LONG).show();
				return;	
			}
			//必须由群主执行解散操作
			if(!global.currentUserId.equals(group.ownerId+"")){
				Toast.makeText(context,R.string.operator25, Toast.LENGTH_LONG).show();
				return;
			}
			// The item text for the group must be non-empty, and it is sent URL-encoded as the
			// last command field.
			String students= global.getItemText(group.id);
			if(StringUtils.isEmpty(students)){
				Toast.makeText(context,R.string.operator25, Toast.LENGTH_LONG).show();
				return;
			}
			operatorList.progressDialog = ProgressDialog.show(
					operatorList, global.getText(R.string.login21),
					global.getText(R.string.operator15), true);
			// Field order is command, group id, encoded group name and the encoded item text.
			operatorList.Submit("dissolvegroup|"+group.id+"|"+URLEncoder.encode(group.name,"utf-8")+"|"+URLEncoder.encode(students,"utf-8"));	
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}

	/**
	 * 聊天处理事件
	 */
	class ChatingOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			//进入群组对话：ActivityGroupChat
			if(v.getTag()==null) return;
			// The tag is the group id set in getGroupView; a null or empty tag ends the click
			// without opening the chat.
			String fromid=v.getTag().toString();
			if(StringUtils.isEmpty(fromid))return;
			// The chat activity is started from the clicked view's own context, with the group id
			// as the "Sessionid" extra.
			Intent intent=new Intent(v.getContext(),ActivityGroupChat.class);
            intent.putExtra("Sessionid",fromid);
            v.getContext().startActivity(intent);
			
		}
		
	}
}
