/*
 * Lets a user fill in a form for a new operator, send it to the server, and report the outcome.
 * Department and role are picked from two drop-down lists backed by shared application data;
 * picking a row copies its name and id into the matching field. Save_handler checks the fields,
 * then Submit posts them with a random first password from a worker thread. The worker sends its
 * result to handler2 as an Object array: "err", "ok" plus the response bytes and password, or the
 * response header. handler2 caches the operator the server returns and tells the operator list to
 * refresh.
 */
package com.Talrovan.DKB.Operators;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Talrovan.DKB.R;
import com.BrinoRia.ChatGroup;
import com.BrinoRia.Department;
import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.Enum.PermissionType;
import com.BrinoRia.ObjectSerializer;
import com.BrinoRia.Operator;
import com.Utility.lib.DateUtil;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.HttpRequest;
import com.Utility.lib.PasswordUtil;
import com.Utility.lib.StreamUtil;
import com.Utility.lib.StringUtils;
import com.android.base.BaseActivity;
import com.android.business.GlobalData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Every exit path of handler2 dismisses progressDialog and makes btn clickable again, which undoes
 * what Save_handler does before a submit.
 */
public class OperatorAdd extends BaseActivity {

	protected Operator Operator;
	protected TextView txt_Department;
	protected TextView txt_Role;
	protected TextView txt_name;
	protected TextView txt_cname;
	protected TextView txt_mobilephone;
	protected TextView txt_qq;
	protected TextView txt_email;
	protected Button btn;
	public Boolean Cancel = false;
	/**
	 * Each flag tracks whether its list is open, so the More handlers toggle it rather than always
	 * opening it.
	 */
	private boolean ISSiteListDown = false;
	private boolean ISRoleListDown = false;
	protected ListView lvDepartmentlist = null;
	protected ListView lvRoleList = null;
	protected RoleListArrayAdapter Role_Adapter = null;
	protected DepartmentlistArrayAdapter department_Adapter = null;
	private String tag = this.getClass().getName();

	/**
	 * The application object holds settings, the current user and the cached lists these screens
	 * share.
	 */
	private GlobalData gd() {
		return (GlobalData) this.getApplicationContext();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is replaced before setContentView, so the layout and all getString calls
		// below resolve from the simplified Chinese resources.
		Configuration config = new Configuration();
		config.locale = Locale.SIMPLIFIED_CHINESE;
		this.getResources().updateConfiguration(config, null);
		setContentView(R.layout.act_set_operator);
		try {
			txt_Department = (TextView) this
					.findViewById(R.id.txt_set_operator_deparment);// 使用findViewById找出对应Activity之中的layout空间
			txt_Role = (TextView) this.findViewById(R.id.txt_set_operator_role);// 使用findViewById找出对应Activity之中的layout空间
			txt_name = (TextView) this.findViewById(R.id.txt_set_operator_name);// 使用findViewById找出对应Activity之中的layout空间
			txt_cname = (TextView) this.findViewById(R.id.txt_set_operator_cname);// 使用findViewById找出对应Activity之中的layout空间
			txt_mobilephone = (TextView) this
					.findViewById(R.id.txt_set_operator_mobliephone);// 使用findViewById找出对应Activity之中的layout空间
			txt_qq = (TextView) this.findViewById(R.id.txt_set_operator_qq);// 使用findViewById找出对应Activity之中的layout空间
			txt_email = (TextView) this
					.findViewById(R.id.txt_set_operator_email);// 使用findViewById找出对应Activity之中的layout空间
			btn = (Button) this.findViewById(R.id.btn_save);
			lvDepartmentlist = (ListView) this
					.findViewById(R.id.set_operator_deparment_list);
			lvRoleList = (ListView) this
					.findViewById(R.id.set_operator_role_list);
			// Roles are read from gd().members as Department items; departments come from
			// gd().chatItems as ChatGroup items.
			Role_Adapter = new RoleListArrayAdapter(this,
					R.layout.set_operator_menulist, gd().members);
			lvRoleList.setAdapter(Role_Adapter);
			department_Adapter = new DepartmentlistArrayAdapter(this,
					R.layout.set_operator_menulist, gd().chatItems);
			lvDepartmentlist.setAdapter(department_Adapter);
			// The Handler is built on the main thread and bound to its looper, so handleMessage
			// runs on the UI thread even though Submit's worker thread posts to it; Submit needs
			// onCreate to have run first.
			handler2 = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.obj != null) {
						Object[] o = (Object[]) msg.obj;
						// o[0] is "err" when the call failed, "ok" when header r ends in ok, and
						// otherwise the Header object itself, which is matched by its text below.
						if (o[0].equals("err")) {
							Toast.makeText(OperatorAdd.this, R.string.login1,
									Toast.LENGTH_LONG).show();
							progressDialog.dismiss();
							btn.setClickable(true);
						} else if (o[0].equals("ok")) {
							try {
								if (o[1] != null) {
									String msg1 = new String((byte[]) o[1]);
									// The body is one comma-separated record whose text fields are
									// URL-encoded; each is decoded on its own after splitting, so
									// encoded commas inside a value don't break the split.
									if(msg1!=null&&msg1.length()>=18){
									String info1[] = msg1.split(",");									
									Operator i = new Operator();
									i.id = info1[0].trim();
									i.name = URLDecoder.decode(
											info1[1].trim(), "utf-8");
									i.title = URLDecoder.decode(
											info1[2].trim(), "utf-8");
									i.email = URLDecoder.decode(info1[3]
											.trim(), "utf-8");
									i.mobilePhone = URLDecoder.decode(info1[4]
											.trim(), "utf-8");
									i.qq = URLDecoder.decode(
											info1[5].trim(),
											"utf-8");
									// The status number is matched against
									// OperatorStatus.getValue(); an empty field, or a number with
									// no match, leaves status null.
									if (!StringUtils
											.checkIsEmptyString(info1[6].trim())) {
										int d = StringUtils.toInt(info1[6]
												.trim());
										for (OperatorStatus ds : OperatorStatus
												.values()) {
											if (ds.getValue() == d) {
												i.status = ds;
												break;
											}
										}
									} else {
										i.status = null;
									}
									i.roleId = URLDecoder.decode(info1[7]
											.trim(), "utf-8");
									i.sex = URLDecoder.decode(info1[8].trim(),
											"utf-8");

									i.birthDay = URLDecoder.decode(info1[9]
											.trim(), "utf-8");
									i.departmentId = StringUtils
											.toInt(info1[10].trim());
									i.telePhone = StringUtils
											.toInt(info1[11].trim());
									i.msn = StringUtils
											.toInt(info1[12].trim());
									i.remark = URLDecoder.decode(
											info1[13].trim(), "utf-8");
									// Both timestamps go through DateUtil.getLongTime before
									// becoming Dates, so the server's number is not used as epoch
									// milliseconds directly.
									i.createdTime = new Date(DateUtil
											.getLongTime(StringUtils.toLong(info1[14]
													.trim())));
									i.createUserId = info1[15].trim();
									i.permissionsValue = info1[16].trim();
									i.password = info1[17].trim();
									i.updateTime = new Date(DateUtil.getLongTime(StringUtils.toLong(info1[18].trim())));
									i.permissionsType = StringUtils.toInt(info1[19].trim());
									i.groupId = StringUtils.toInt(info1[20].trim());
									i.groupName = URLDecoder.decode(info1[21].trim(),"utf-8");
									// The parsed operator is cached in statusMap under its id, and
									// a later record with the same id replaces it.
									gd().statusMap.put(i.id, i);
									}
									// The new operator's first password is random: this is where the adder learns it.
									Toast.makeText(OperatorAdd.this,
											getString(R.string.set_operator_18) + " " + getString(R.string.login_password_hint) + ": " + o[2],
											Toast.LENGTH_LONG).show();
									// The operator list screen listens for this action, and
									// ACT=DoRefresh asks it to reload.
									Intent detailIntent = new Intent();
									detailIntent
											.setAction("com.Talrovan.DKB.OperatorList");
									detailIntent.putExtra("ACT", "DoRefresh");
									gd().sendBroadcast(detailIntent);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (o[0].toString().endsWith("name exist err")) {
							Toast.makeText(OperatorAdd.this,
									R.string.set_operator_17,
									Toast.LENGTH_LONG).show();
							progressDialog.dismiss();
							btn.setClickable(true);
							return;
						}
						progressDialog.dismiss();
						btn.setClickable(true);
					} else {
						Toast.makeText(OperatorAdd.this, R.string.login17,
								Toast.LENGTH_LONG).show();
						progressDialog.dismiss();
						btn.setClickable(true);
					}

				}

			};
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Records which screen is in front, so code sharing GlobalData can tell.
		gd().currentActivityName = tag;
		Log.d(tag, "CurrentActivityName_" + gd().currentActivityName);
		Log.d(tag, "onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(tag, "onRestart");
		// Coming back from a stopped state clears the shared data through gd().clearAll().
		gd().clearAll();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(tag, "onResume");

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(tag, "onPause");

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(tag, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy");
	}

	public void set_back_Click_handler(View v) {
		this.onBackPressed();
	}

	/**
	 * 处理Department树形展开
	 */
	public void Department_More_Click_handler(View v) {
		SetDepartmentStatu();
	}

	public void Role_More_Click_handler(View v) {
		SetRoleStatu();
	}

	/**
	 * Swaps the arrow image and shows or hides the department list, then flips ISSiteListDown; a
	 * row click calls it too, to close the list.
	 */
	public void SetDepartmentStatu() {
		ImageView img = (ImageView) this
				.findViewById(R.id.img_set_operator_department_more);
		if (ISSiteListDown) {
			img.setImageDrawable(getResources().getDrawable(
					R.drawable.login_more));
			img.invalidate();
			lvDepartmentlist.setVisibility(View.INVISIBLE);
			ISSiteListDown = false;
		} else {
			img.setImageDrawable(getResources().getDrawable(
					R.drawable.login_more_up));
			img.invalidate();
			lvDepartmentlist.setVisibility(View.VISIBLE);
			ISSiteListDown = true;
		}
	}

	/**
	 * Same toggle as SetDepartmentStatu, for the role list and ISRoleListDown.
	 */
	public void SetRoleStatu() {
		ImageView img = (ImageView) this
				.findViewById(R.id.img_set_operator_role_more);
		if (ISRoleListDown) {
			img.setImageDrawable(getResources().getDrawable(
					R.drawable.login_more));
			img.invalidate();
			lvRoleList.setVisibility(View.INVISIBLE);
			ISRoleListDown = false;
		} else {
			img.setImageDrawable(getResources().getDrawable(
					R.drawable.login_more_up));
			img.invalidate();
			lvRoleList.setVisibility(View.VISIBLE);
			ISRoleListDown = true;
		}
	}

	/**
	 * 保存新用户
	 */
	public void Save_handler(View v) {
		try {
			// The checks run in form order, and the first empty field shows its own message and
			// stops the save.
			if (StringUtils.checkIsEmptyString(txt_name.getText())) {
				Toast.makeText(OperatorAdd.this, R.string.set_operator_10,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (StringUtils.checkIsEmptyString(txt_cname.getText())) {
				Toast.makeText(OperatorAdd.this, R.string.set_operator_11,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (StringUtils.checkIsEmptyString(txt_Department.getText())) {
				Toast.makeText(OperatorAdd.this, R.string.set_operator_12,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (StringUtils.checkIsEmptyString(txt_Role.getText())) {
				Toast.makeText(OperatorAdd.this, R.string.set_operator_13,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (StringUtils.checkIsEmptyString(txt_mobilephone.getText())) {
				Toast.makeText(OperatorAdd.this, R.string.set_operator_14,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (StringUtils.checkIsEmptyString(txt_qq.getText())) {
				Toast.makeText(OperatorAdd.this, R.string.set_operator_15,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (StringUtils.checkIsEmptyString(txt_email.getText())) {
				Toast.makeText(OperatorAdd.this, R.string.set_operator_16,
						Toast.LENGTH_LONG).show();
				return;
			} else {
				// btn stays unclickable until handler2 re-enables it, so a second tap can't send a
				// duplicate request while one is in flight.
				progressDialog = ProgressDialog.show(this,
						getText(R.string.login21),
						getText(R.string.set_operator_19), true);
				btn.setClickable(false);
				Submit();
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	private ProgressDialog progressDialog;

	Handler handler2;

	/**
	 * Network work runs on a new thread, and every outcome, including an exception, is posted to
	 * handler2 so the UI is always restored.
	 */
	private void Submit() {
		try {
			new Thread() {
				public void run() {
					try {
						HttpRequest hq = new HttpRequest();
						String ChannelID = gd().settings.siteId;
						hq.setUrl(gd().settings.baseUrl
								+ "mws/operatormanage.aspx");
						hq.setEncodeType(2);
						hq.addParam("operatorname", txt_name.getText()
								.toString().trim());
						hq.addParam("operatorcname", txt_cname.getText()
								.toString().trim());
						hq.addParam("telephone", "");
						hq.addParam("mobilephone", txt_mobilephone.getText()
								.toString().trim());						
						// Department and role ids come from the tags set when a row is clicked;
						// with no tag, toString throws and the catch below reports "err".
						hq.addParam("departmentid", txt_Department.getTag().toString());
						hq.addParam("emailaddress", txt_email.getText().toString()
								.trim());
						hq.addParam("remark", "");
						hq.addParam("sex", "");
						hq.addParam("birthday", "0");
						hq.addParam("qq", txt_qq.getText().toString().trim());
						hq.addParam("msn", "");
						hq.addParam("address","");						
						// The unsigned shift clears the sign bit, giving a value from 0 to 2^63-1,
						// so base 36 has no minus sign and is at most 13 characters. Only the
						// PasswordUtil.encrypt form is sent; the plain text is passed to handler2
						// for display.
						String password = Long.toString(new SecureRandom().nextLong() >>> 1, 36);
						hq.addParam("password", PasswordUtil.encrypt(password));
						// Permission type is always the role type, with permissionvalue fixed at
						// 0, so access comes from the chosen role id.
						hq.addParam("permissiontype", "" + PermissionType.role.getValue());
						hq.addParam("roleid", txt_Role.getTag().toString());
						hq.addParam("pid", gd().currentUserId.trim());
						// pids appends the current user id to the stored pids with a "|"
						// separator.
						hq.addParam("pids", gd().settings.pids+"|"+gd().currentUserId.trim());
						hq.addParam("permissionvalue",0+"");
						hq.addParam("act", "newoperator");
						hq.addParam("siteid", ChannelID);
						hq.addParam("username", gd().settings.loginName);
						hq.addParam("operatorid", gd().settings.operatorId);
						
						// The serialized Operator bytes are copied into a new stream and sent as
						// file part "d" alongside the form fields.
						ByteArrayOutputStream bos1 = ObjectSerializer.serialize(Operator);

						// 构建文件
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] bt1 = bos1.toByteArray(); // 获取内容
						StreamUtil.copy(new ByteArrayInputStream(bt1), bos);// 重建
						hq.addFile("d", bos);
						hq.send();
						HttpResponse response = hq.getResponse();
						Header[] hs = null;

						// A null response leaves hs null, which gets the same "err" report as a
						// missing r header.
						if (response != null) {
							hs = response.getHeaders("r");
						}
						Message msg = handler2.obtainMessage();
						if (hs == null || hs.length == 0) {
							msg.obj = new Object[] { "err", "r null" };
							handler2.sendMessage(msg);
						} else if (hs != null && hs[0].toString().endsWith("ok")) {
							msg.obj = new Object[] { "ok", hq.getResponseBytes(), password };
							handler2.sendMessage(msg);
						} else {
							// Any other r header is passed as o[0], so handleMessage can look for
							// the name-exists text in it.
							msg.obj = new Object[] { hs[0], "" };
							handler2.sendMessage(msg);
						}
					} catch (Exception e) {
						Log.e("run", String.valueOf(e));
						// obtainMessage(0, obj) carries the same two-item "err" array as a missing
						// header.
						handler2.sendMessage(handler2.obtainMessage(0, new Object[] { "err", String.valueOf(e) }));
					}
				}

			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.getInstance().log(tag + "_Submit", e);
			// Only failures while starting the thread land here; failures inside run() are
			// reported through handler2.
			btn.setClickable(true);
		}
	}

	/**
	 * Role rows show getName() and carry getId() as the tag of R.id.set_operator_line, which the
	 * click listener copies into txt_Role.
	 */
	class RoleListArrayAdapter extends ArrayAdapter<Department> {
		private int resourceId;

		public RoleListArrayAdapter(Context context, int textViewResourceId,
				List<Department> objects) {
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout v = null;
			Department item = getItem(position);
			try {
				if (item == null) {
					return null;
				}
				LayoutInflater vi;
				v = null;
				vi = LayoutInflater.from(getContext());
				// A recycled row already has its click listener, so only fresh rows get one. The
				// listener reads the clicked view when tapped, so a reused row still reports the
				// item it now shows.
				if (convertView != null) {
					v = (RelativeLayout) convertView;
				} else {
					try {
						v = (RelativeLayout) vi.inflate(resourceId, parent, false);
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v1) {
								TextView txt_project_name = (TextView) v1
										.findViewById(R.id.set_operator_line);
								txt_Role.setText(txt_project_name.getText());
								txt_Role.setTag(txt_project_name.getTag());
								SetRoleStatu();
							}
						});
					} catch (Exception e) {
						System.out.print(e.getStackTrace());
					}
				}
				// v is null only if inflating failed, and then the row is returned empty.
				if (v != null) {
					final TextView txt_project_name = (TextView) v
							.findViewById(R.id.set_operator_line);
					txt_project_name.setText(item.getName());
					txt_project_name.setTag(item.getId());
				}

				return v;
			} catch (Exception ex) {
				System.out.println(ex);
				return v;
			}
		}
	}

	/**
	 * Same pattern as RoleListArrayAdapter, for ChatGroup items and txt_Department.
	 */
	class DepartmentlistArrayAdapter extends ArrayAdapter<ChatGroup> {
		private int resourceId;

		public DepartmentlistArrayAdapter(Context context,
				int textViewResourceId, List<ChatGroup> objects) {
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout v = null;
			ChatGroup item = getItem(position);
			try {
				if (item == null) {
					return null;
				}
				v = null;
				LayoutInflater vi = LayoutInflater.from(getContext());
				if (convertView != null) {
					v = (RelativeLayout) convertView;
				} else {
					try {
						v = (RelativeLayout) vi.inflate(resourceId, parent, false);
						// Copying the tag as well as the text is what gives Submit the department
						// id; SetDepartmentStatu then closes the list.
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v1) {
								TextView txt_project_name = (TextView) v1
										.findViewById(R.id.set_operator_line);
								txt_Department
										.setText(txt_project_name.getText());
								txt_Department.setTag(txt_project_name.getTag());
								SetDepartmentStatu();
							}
						});
					} catch (Exception e) {
						System.out.print(e.getStackTrace());
					}
				}
				if (v != null) {
					final TextView txt_project_name = (TextView) v
							.findViewById(R.id.set_operator_line);
					txt_project_name.setText(item.getName());
					txt_project_name.setTag(item.getId());
				}

				return v;
			} catch (Exception ex) {
				System.out.println(ex);
				return v;
			}
		}
	}
}
