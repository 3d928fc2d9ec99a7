/*
 * Covers adding an operator through OperatorAdd, reached from OperatorList's add button after
 * signing in. open must run first: it stores the screen that type, pick and save act on. fillAll
 * fills every field with valid values, so a test varies only what it checks. The tests cover the
 * order of the empty-field messages, a successful add whose first password then works for a direct
 * sign-in, and the refusal of a name already taken.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.Talrovan.DKB.Operators.OperatorAdd;
import com.Talrovan.DKB.Operators.OperatorList;
import com.Utility.lib.HttpRequest;
import com.Utility.lib.PasswordUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OperatorAddTest extends AppTestBase {
	/**
	 * This field is set by open and read by every helper, so it is null until open runs.
	 */
	private OperatorAdd screen;

	/** Opens OperatorAdd from OperatorList's button, which alice's department lets her see. */
	private OperatorAdd open() {
		openMain();
		OperatorList list = Robolectric.buildActivity(OperatorList.class).setup().get();
		View add = list.findViewById(R.id.btn_save);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		// The screen is built from the Intent the list actually started, so whatever the list
		// passes reaches it.
		return screen = Robolectric.buildActivity(OperatorAdd.class, nextStarted(list, OperatorAdd.class)).setup().get();
	}

	private void type(int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	/** Clicks a row of the department or role list, as the user picks one. */
	private void pick(int listId, int row) {
		ListView list = (ListView) screen.findViewById(listId);
		// The click goes to a freshly built row view, so the row's own click listener must do the
		// picking, not the ListView's item click.
		list.getAdapter().getView(row, null, list).performClick();
	}

	private void save() {
		screen.findViewById(R.id.btn_save).performClick();
	}

	private void fillAll(String name) {
		type(R.id.txt_set_operator_name, name);
		type(R.id.txt_set_operator_cname, "新人");
		pick(R.id.set_operator_deparment_list, 0);
		pick(R.id.set_operator_role_list, 0);
		type(R.id.txt_set_operator_mobliephone, "13800000000");
		type(R.id.txt_set_operator_qq, "10001");
		type(R.id.txt_set_operator_email, "new@example.com");
	}

	@Test
	public void eachEmptyFieldShowsItsMessageInOrder() {
		open();
		int[][] steps = { { R.id.txt_set_operator_name, R.string.set_operator_10 }, { R.id.txt_set_operator_cname, R.string.set_operator_11 },
				{ R.id.set_operator_deparment_list, R.string.set_operator_12 }, { R.id.set_operator_role_list, R.string.set_operator_13 },
				{ R.id.txt_set_operator_mobliephone, R.string.set_operator_14 }, { R.id.txt_set_operator_qq, R.string.set_operator_15 },
				{ R.id.txt_set_operator_email, R.string.set_operator_16 } };
		// Each save reports only the first empty field, and filling that field moves the message
		// to the next one, from name to email. The last fill is never saved, so no complete form
		// is ever submitted.
		for (int[] step : steps) {
			save();
			assertEquals(text(step[1]), toast());
			if (screen.findViewById(step[0]) instanceof ListView)
				pick(step[0], 0);
			else
				type(step[0], " x ");
		}
		assertTrue("nothing sent while a field is empty", server.receivedCommands().stream().noneMatch(c -> "newoperator".equals(c.act)));
	}

	@Test
	public void newOperatorIsCreatedAndCanSignIn() {
		open();
		fillAll("dan");
		assertEquals("售前", ((TextView) screen.findViewById(R.id.txt_set_operator_deparment)).getText().toString());
		save();
		waitFor("added", () -> toast() != null && toast().startsWith(text(R.string.set_operator_18)));
		// the toast tells the adder the new operator's own first password
		String pwd = toast().substring(toast().lastIndexOf(' ') + 1);
		String id = server.operatorIdByName(SITE, "dan");
		assertNotNull(id);
		assertEquals("dan", app.statusMap.get(id).name);
		assertEquals(1, app.statusMap.get(id).groupId);
		assertEquals("1", server.lastCommand().params.get("departmentid"));
		// The plain password appears only in the toast, while the request carries
		// PasswordUtil.encrypt of it.
		assertEquals(PasswordUtil.encrypt(pwd), server.lastCommand().params.get("password"));
		assertNotEquals("123456", pwd);

		HttpRequest login = new HttpRequest();
		login.setUrl(app.settings.baseUrl + "mws/operatorlogin.aspx");
		for (String[] p : new String[][] { { "act", "login" }, { "siteid", SITE }, { "username", "dan" }, { "password", pwd },
				{ "sessionid", "dan-session" }, { "loginstatus", "0" } })
			login.addParam(p[0], p[1]);
		// A direct sign-in with the plain password shows that the stored password matches the one
		// the toast gave.
		assertEquals("ok", login.execute().getFirstHeader("r").getValue());

		// alice, signed in again, sees dan in his group
		login again = signIn(SITE, "alice", "alice123");
		waitFor("Main", () -> nextStarted(again, Main.class) != null);
		OperatorList list = Robolectric.buildActivity(OperatorList.class).setup().get();
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.operator_expandablelist);
		View presale = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
		assertEquals("售前", ((TextView) presale.findViewById(R.id.Group_Name)).getText().toString());
		// The first department now counts 3 operators, the new one included.
		assertEquals(3, groups.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void takenNameIsRefused() {
		open();
		fillAll("alice");
		save();
		waitFor("refused", () -> text(R.string.set_operator_17).equals(toast()));
		// After the refusal the save button is clickable again, so the name can be changed and
		// saved again.
		assertTrue(screen.findViewById(R.id.btn_save).isClickable());
	}
}
