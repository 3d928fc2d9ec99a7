/*
 * Collects a site ID, user name, password and status, either typed in or taken from a saved
 * account, and posts them to the server's operator login page on a worker thread. On success it
 * stores the returned operator data in the application object and opens Main. onCreate fills the
 * fields from the shared AppSettings, and picking a saved account copies its values into the
 * fields. login_submit_handler writes the form back into AppSettings before submit() reads it on
 * the background thread. handleResult then runs on the UI thread with submit()'s result array,
 * telling success from failure by its first element. The submit button stays disabled from the
 * click until a failure re-enables it or the screen finishes.
 */
package com.Talrovan.DKB;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.Operator;
import com.BrinoRia.OperatorListParser;
import com.BrinoRia.UserConfig;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.HttpRequest;
import com.Utility.lib.StringUtils;
import com.android.base.BaseActivity;
import com.android.business.AppSettings;
import com.android.business.GlobalData;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录界面：填写站点编号、用户名、密码与登录状态，登录成功后进入Main。
 */
public class login extends BaseActivity {
	/**
	 * Full class name, used as the logcat tag and as the prefix of every ErrorLogger entry from
	 * this screen.
	 */
	private String tag = this.getClass().getName();

	// 与R.array.login_status_items的顺序一致：在线/忙碌/隐身/离开
	private static final OperatorStatus[] STATUS = { OperatorStatus.OnLine, OperatorStatus.Busy,
			OperatorStatus.Hiding, OperatorStatus.Leave };

	private EditText txtSiteId;
	private EditText txtUserName;
	private EditText txtPassword;
	private Spinner spUsers;
	private Spinner spStatus;
	private Button btnSubmit;
	/**
	 * Saved accounts in the same order as the spinner's items, so a spinner position indexes this
	 * list directly.
	 */
	private List<UserConfig> users = new ArrayList<UserConfig>();

	/**
	 * The settings, the session and the parsed operator data all live on the application object,
	 * so this cast throws unless that object is a GlobalData.
	 */
	private GlobalData global() {
		return (GlobalData) getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		try {
			txtSiteId = (EditText) findViewById(R.id.login_siteid);
			txtUserName = (EditText) findViewById(R.id.login_username);
			txtPassword = (EditText) findViewById(R.id.login_password);
			spUsers = (Spinner) findViewById(R.id.login_users);
			spStatus = (Spinner) findViewById(R.id.login_status);
			btnSubmit = (Button) findViewById(R.id.login_submit);

			AppSettings settings = global().settings;
			txtSiteId.setText(settings.siteId);
			txtUserName.setText(settings.loginName);
			// 切换帐号时不自动填写密码
			txtPassword.setText(getIntent().hasExtra("SetInfo") ? "" : settings.password);
			// indexOf gives 0 (online) for a saved status missing from STATUS, e.g. OffLine.
			spStatus.setSelection(indexOf(settings.loginStatus));

			// 已保存的帐号，初始选中当前帐号
			List<String> names = new ArrayList<String>();
			// Stays 0 when no saved account matches both the login name and the site ID, so the
			// first account is then shown.
			int selected = 0;
			for (UserConfig uc : settings.configMap.values()) {
				// users.size() is read before the add, so it is the index this account is about to
				// get; a match on the third account gives 2.
				if (uc.loginName.equals(settings.loginName) && uc.siteId.equals(settings.siteId))
					selected = users.size();
				users.add(uc);
				names.add(uc.loginName + " (" + uc.siteId + ")");
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, names);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spUsers.setAdapter(adapter);
			// Skipped on an empty list, where there is no position to select.
			if (!users.isEmpty())
				spUsers.setSelection(selected);
			spUsers.setOnItemSelectedListener(new UsersSelectedListener());
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_onCreate", ex);
			Log.e(tag, "onCreate", ex);
		}
	}

	/**
	 * Linear search over the four statuses; the result is also a spinner position because STATUS
	 * follows the spinner's order.
	 */
	private static int indexOf(OperatorStatus status) {
		for (int i = 0; i < STATUS.length; i++)
			if (STATUS[i] == status)
				return i;
		return 0;
	}

	class UsersSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// position indexes users because the adapter's names were built in the same loop and
			// order.
			UserConfig uc = users.get(position);
			// 与输入框中的帐号相同时不覆盖（首次显示也会触发本事件）
			if (uc.siteId.equals(txtSiteId.getText().toString().trim())
					&& uc.loginName.equals(txtUserName.getText().toString().trim()))
				return;
			txtSiteId.setText(uc.siteId);
			txtUserName.setText(uc.loginName);
			txtPassword.setText(uc.password);
			// Maps the saved numeric status back to its enum and selects it; with no match the
			// status spinner keeps its current choice.
			for (OperatorStatus s : STATUS)
				if (s.getValue() == uc.loginStatus)
					spStatus.setSelection(indexOf(s));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Rejects the form when any field is empty after trimming (the password is not trimmed, so
	 * spaces in it are kept), then stores the values in AppSettings and starts the login on a new
	 * thread.
	 */
	public void login_submit_handler(View v) {
		try {
			String siteId = txtSiteId.getText().toString().trim();
			String loginName = txtUserName.getText().toString().trim();
			String password = txtPassword.getText().toString();
			if (StringUtils.isEmpty(siteId) || StringUtils.isEmpty(loginName)
					|| StringUtils.isEmpty(password)) {
				Toast.makeText(this, R.string.login_empty, Toast.LENGTH_LONG).show();
				return;
			}
			final AppSettings settings = global().settings;
			settings.siteId = siteId;
			settings.loginName = loginName;
			settings.password = password;
			// getSelectedItemPosition returns -1 when nothing is selected; the range check sends
			// that, and any other out-of-range value, to STATUS[0].
			int pos = spStatus.getSelectedItemPosition();
			settings.loginStatus = STATUS[pos >= 0 && pos < STATUS.length ? pos : 0];
			// baseUrl is read from the asset at configPath only once and then kept in settings for
			// later logins.
			if (StringUtils.isEmpty(settings.baseUrl))
				settings.baseUrl = StringUtils.readAsset(settings.configPath, getAssets());
			// submit() sends sessionUuid as the sessionid parameter, so a session is set up here
			// if none exists yet.
			if (StringUtils.isEmpty(global().sessionUuid))
				global().initGlobal();

			// Disabled before the thread starts, so a second tap cannot start a parallel login.
			btnSubmit.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The network call runs off the UI thread; the result goes back through
					// runOnUiThread because handleResult touches views.
					final Object[] result = submit();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleResult(result);
						}
					});
				}
			}).start();
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_login_submit_handler", ex);
			Log.e(tag, "login_submit_handler", ex);
		}
	}

	/**
	 * 与Start.Submit相同的登录请求（后台线程）。返回{"ok", 应答内容, oid}、{"r"头, ""}或{"err", ...}。
	 */
	private Object[] submit() {
		try {
			// Reads the values login_submit_handler wrote into settings before it started this
			// thread.
			AppSettings settings = global().settings;
			HttpRequest request = new HttpRequest();
			request.setUrl(settings.baseUrl + "mws/operatorlogin.aspx");
			request.addParam("act", "login");
			request.addParam("siteid", settings.siteId);
			request.addParam("username", settings.loginName);
			request.addParam("password", settings.password);
			request.addParam("sessionid", global().sessionUuid);
			// 离线状态以0发送
			if (settings.loginStatus == OperatorStatus.OffLine)
				request.addParam("loginstatus", "0");
			else
				request.addParam("loginstatus", "" + settings.loginStatus.getValue());
			request.prepare();
			HttpResponse o = request.execute();
			if (o != null) {
				global().lastActiveTime += request.transferredBytes;
				// The server reports the outcome in the "r" header, not in the status code; a
				// response without that header falls through to the "err" result.
				Header[] colls = o.getHeaders("r");
				if (colls != null && colls.length != 0) {
					// Header.toString() gives "name: value", so this tests the end of the value.
					// "r: ok" succeeds, while "r: pwd err" returns the Header itself as objs[0]
					// for errorMessage to match.
					if (colls[0].toString().endsWith("ok")) {
						Header[] ar = o.getHeaders("oid");
						// A missing oid header gives null, which handleResult skips.
						String oid = ar != null && ar.length > 0 ? ar[0].getValue() : null;
						return new Object[] { "ok", request.getResponseBytes(), oid };
					}
					return new Object[] { colls[0], "" };
				}
			}
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_submit", ex);
			Log.e(tag, "submit", ex);
		}
		// Reached after an exception, a null response or a missing "r" header. "err" matches no
		// suffix in errorMessage, so R.string.login1 is shown.
		return new Object[] { "err", "r null" };
	}

	/**
	 * 在UI线程处理登录结果：失败时提示并留在本界面，成功时载入数据并进入Main。
	 */
	private void handleResult(Object[] objs) {
		try {
			// Any first element other than "ok" is a failure. It may be a Header, whose toString()
			// yields the text errorMessage matches.
			if (!"ok".equals(objs[0])) {
				btnSubmit.setEnabled(true);
				Toast.makeText(this, errorMessage(objs[0].toString()), Toast.LENGTH_LONG).show();
				return;
			}
			AppSettings settings = global().settings;
			if (objs[2] != null) {
				settings.operatorId = (String) objs[2];
				global().currentUserId = (String) objs[2];
			}
			if (objs[1] != null) {
				// Parse errors are only logged, so the login still goes on to Main with whatever
				// fields were copied before the failure.
				try {
					// The bytes are decoded with the platform's default charset.
					OperatorListParser.parse(new String((byte[]) objs[1]));
					// Each parsed section replaces the global one only when the parser produced
					// it, so missing sections keep their earlier values.
					if (OperatorListParser.currentPeer != null)
						global().currentPeer = OperatorListParser.currentPeer;
					if (OperatorListParser.members != null)
						global().members = OperatorListParser.members;
					if (OperatorListParser.chatItems != null)
						global().chatItems = OperatorListParser.chatItems;
					if (OperatorListParser.statusMap != null) {
						global().statusMap = OperatorListParser.statusMap;
						Operator op = global().statusMap.get(settings.operatorId);
						settings.operatorName = op.name;
						settings.operatorTitle = op.title;
					}
					if (OperatorListParser.notifyMap != null)
						global().notifyMap = OperatorListParser.notifyMap;
					if (OperatorListParser.messageMap != null)
						global().messageMap = OperatorListParser.messageMap;
				} catch (Throwable t) {
					Log.e(tag, "handleResult_parse", t);
				}
			}
			// 保存推送标识：下次启动时按自动登录开关登录
			settings.setPushToken(global().deviceToken);
			// Set once the operator ID is known; save() then persists these along with the form
			// values that login_submit_handler wrote.
			settings.loginId = settings.operatorId;
			settings.status = settings.loginStatus;
			settings.save();

			// setResult only matters when this screen was started for a result. finish() takes
			// login off the back stack, so Back from Main does not return here.
			startActivity(new Intent(this, Main.class));
			if (getCallingActivity() != null)
				setResult(RESULT_OK);
			finish();
		} catch (Exception ex) {
			// Re-enabled so the user can retry after an unexpected error.
			btnSubmit.setEnabled(true);
			ErrorLogger.getInstance().logError(tag + "_handleResult", ex);
			Log.e(tag, "handleResult", ex);
		}
	}

	/**
	 * 与Start相同的错误提示，按"r"头的结尾判断。
	 */
	private static int errorMessage(String error) {
		// Matches on the end of the "r" header text. Unknown codes, including submit()'s "err",
		// fall to login1.
		if (error.endsWith("name err"))
			return R.string.login8;
		if (error.endsWith("pwd err"))
			return R.string.login9;
		if (error.endsWith("siteid err"))
			return R.string.login10;
		if (error.endsWith("sitevalid err"))
			return R.string.login11;
		if (error.endsWith("expired err"))
			return R.string.login12;
		if (error.endsWith("maxonlines err"))
			return R.string.login13;
		if (error.endsWith("iplimit err"))
			return R.string.login14;
		if (error.endsWith("maclimit err"))
			return R.string.login15;
		if (error.endsWith("server err"))
			return R.string.login16;
		return R.string.login1;
	}
}
