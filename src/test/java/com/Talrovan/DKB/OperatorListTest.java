/*
 * Drives OperatorList's two tabs against the test server: the operators tab, grouped by
 * department, and the group tab, whose adapter is a GroupsAdapter of chat groups. Rows are built
 * fresh through the adapter and compared as "name [online/total]" text. Dialog steps follow a
 * fixed order: a manage button opens a menu, a menu item opens a second dialog, and press clicks a
 * button and then idles the main looper. Requests from bob go straight to the server, which
 * changes the groups without the app taking part.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.Talrovan.DKB.Operators.GroupsAdapter;
import com.Talrovan.DKB.Operators.OperatorList;
import com.Utility.lib.PasswordUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class OperatorListTest extends AppTestBase {
	/**
	 * Both fields are set by openList. The view's adapter is swapped when the group tab opens, so
	 * adapter() is read afresh every time.
	 */
	private OperatorList list;
	private ExpandableListView view;

	private OperatorList openList() {
		openMain();
		list = Robolectric.buildActivity(OperatorList.class).setup().get();
		view = (ExpandableListView) list.findViewById(R.id.operator_expandablelist);
		return list;
	}

	/** Opens the group tab, which loads the chat groups from the server. */
	private void groupTab() {
		openList();
		list.GroupMenu_click_handler(list.findViewById(R.id.tv_olf_GroupChat));
		// Checking the adapter's type as well as its count tells the group tab's rows apart from
		// the operators tab's department rows.
		waitFor("groups", () -> adapter() instanceof GroupsAdapter && adapter().getGroupCount() == 1);
	}

	private ExpandableListAdapter adapter() {
		return view.getExpandableListAdapter();
	}

	private String groupRow(int i) {
		View g = adapter().getGroupView(i, false, null, view);
		return ((TextView) g.findViewById(R.id.Group_Name)).getText() + " " + ((TextView) g.findViewById(R.id.Group_count)).getText();
	}

	/** The latest dialog shown, passing over Main's update offer, which may pop up 6 s after Main opened. */
	private AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest dialog backwards and returns the first one whose title is not
		// Main_129. Every shown dialog is cast to AlertDialog.
		for (int i = shown.size() - 1;; i--)
			if (!text(R.string.Main_129).equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle())))
				return (AlertDialog) shown.get(i);
	}

	/** A group's manage button, then a row of its menu (0 invite, 1 edit, 2 dissolve), then confirm. */
	private void manage(int group, int item) {
		manageButton(group, null).performClick();
		shadowOf(dialog()).clickOnItem(item);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** A button of the latest dialog; its listener runs on the main looper. */
	private void press(int button) {
		dialog().getButton(button).performClick();
		// Idling runs the button's work posted to the main looper before the test checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void toastIs(int id) {
		waitFor(text(id), () -> text(id).equals(toast()));
	}

	@Test
	public void operatorsTabCountsOnlineOfTotalPerGroup() {
		openList();
		// site 1001 has k38: an operator shows only to the operators its viewerIds name
		assertEquals(2, adapter().getGroupCount());
		// There are 2 departments: the first has 1 of 2 operators online and the second 0 of 1.
		assertEquals("售前 [1/2]", groupRow(0));
		assertEquals("售后 [0/1]", groupRow(1));
	}

	@Test
	public void groupTabLoadsTheChatGroupsWithTheirMembers() {
		groupTab();
		assertEquals("值班群 [1/2]", groupRow(0));
		assertEquals(2, adapter().getChildrenCount(0));
	}

	private View manageButton(int group, View recycled) {
		return adapter().getGroupView(group, false, recycled, view).findViewById(R.id.img_group_manage);
	}

	@Test
	public void addGroupAndInviteOnlyWhatWasPickedEachTime() {
		groupTab();
		manage(0, 0);
		shadowOf(dialog()).clickOnItem(0);// carol: alice is the inviter, bob is a member already
		press(AlertDialog.BUTTON_POSITIVE);
		toastIs(R.string.operator24);
		assertTrue(server.groupMembers(SITE, 10).contains(7));
		// The tab shows a third member only once the app picks up the change.
		waitFor("carol listed", () -> adapter().getChildrenCount(0) == 3);
		manage(0, 0);
		// With everyone already a member, inviting shows operator22 at once, without waiting.
		assertEquals("nobody left to invite", text(R.string.operator22), toast());

		// Opens the new-group dialog, whose view is the name EditText.
		list.operator_AddD_Click_handler(list.findViewById(R.id.tv_olf_add));
		((EditText) shadowOf(dialog()).getView()).setText("夜班群");
		press(AlertDialog.BUTTON_NEGATIVE);// the dialog's confirm button
		toastIs(R.string.operator13);
		// the server's ocreategroup notice adds the group to the tab, managed by its creator
		waitFor("new group row", () -> adapter().getGroupCount() == 2);
		// 1 of 1: the creator is the only member and is online.
		assertEquals("夜班群 [1/1]", groupRow(1));
		assertEquals(View.VISIBLE, manageButton(1, null).getVisibility());
		// The new group's id is looked up on the server by its name.
		int night = server.groups(SITE).entrySet().stream().filter(e -> e.getValue().equals("夜班群")).findFirst().get().getKey();
		manage(1, 0);
		AlertDialog pick = dialog();
		int bob = 0;
		// Finds bob's row by scanning the invite list's items. With two candidates, 1 - bob is the
		// row of the other one.
		while (!"bob".equals(pick.getListView().getAdapter().getItem(bob)))
			bob++;
		shadowOf(pick).clickOnItem(1 - bob);// carol ticked, then unticked
		shadowOf(pick).clickOnItem(1 - bob);
		shadowOf(pick).clickOnItem(bob);
		// Carol is clicked twice and ends unticked, so the request carries only bob and the group
		// holds exactly 5 and 6.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor("bob invited", () -> server.groupMembers(SITE, night).contains(6));
		assertEquals(List.of(5, 6), server.groupMembers(SITE, night));
	}

	@Test
	public void manageButtonFollowsOwnershipOnRecycledRows() {
		bobSignsIn();
		// The addgroup response body is the new group's id, which the next request uses to invite
		// operator 5 (|5|).
		String bobsGroup = new String(bobSends("mws/groupchatmanage.aspx", "act=addgroup&siteid=1001&operatorid=6&sessionid=b&gname=bobs&gremark=x")
				.getResponseBytes());
		bobSends("mws/groupchatmanage.aspx", "act=invitejoin&siteid=1001&operatorid=6&sessionid=b&joinoid=|5|&groupid=" + bobsGroup);
		openList();
		list.GroupMenu_click_handler(list.findViewById(R.id.tv_olf_GroupChat));
		waitFor("groups", () -> adapter() instanceof GroupsAdapter && adapter().getGroupCount() == 2);
		// The row order is not fixed, so bob's group is found by its name.
		int bobs = groupRow(0).startsWith("bobs") ? 0 : 1;
		View bobsRow = adapter().getGroupView(bobs, false, null, view);
		assertEquals(View.GONE, bobsRow.findViewById(R.id.img_group_manage).getVisibility());
		// bob's row, whose manage button is GONE, is passed back as the recycled view for the
		// other group. The adapter must set the button to VISIBLE again instead of keeping the
		// recycled state.
		assertEquals(View.VISIBLE, manageButton(1 - bobs, bobsRow).getVisibility());
	}

	@Test
	public void groupListsAMemberAddedSinceSignIn() {
		openList();
		// The list is opened before dan exists, so dan is absent from the data loaded at sign-in.
		bobSignsIn();
		bobSends("mws/operatormanage.aspx", "act=newoperator&siteid=1001&operatorid=6&sessionid=b&operatorname=dan&password="
				+ PasswordUtil.encrypt("dan1") + "&departmentid=1&roleid=1");
		bobSends("mws/groupchatmanage.aspx", "act=invitejoin&siteid=1001&operatorid=6&sessionid=b&groupid=10&joinoid=|"
				+ server.operatorIdByName(SITE, "dan") + "|");
		list.GroupMenu_click_handler(list.findViewById(R.id.tv_olf_GroupChat));
		waitFor("groups", () -> adapter() instanceof GroupsAdapter && adapter().getGroupCount() == 1);
		assertEquals(3, adapter().getChildrenCount(0));
		View dan = adapter().getChildView(0, 2, false, null, view);
		// dan, the third member, shows the Main15 text in brackets in the location field.
		assertEquals("[" + text(R.string.Main15) + "]", ((TextView) dan.findViewById(R.id.Oparator_IPlocation)).getText().toString());
	}

	@Test
	public void editRenamesTheGroup() {
		groupTab();
		manage(0, 1);
		EditText name = (EditText) shadowOf(dialog()).getView();
		// The edit dialog opens filled in with the current name.
		assertEquals("值班群", name.getText().toString());
		name.setText("早班群");
		// As in the new-group dialog, the negative button confirms.
		press(AlertDialog.BUTTON_NEGATIVE);
		toastIs(R.string.operator30);
		assertEquals("早班群", server.groups(SITE).get(10));
		// The member count stays the same after the rename.
		waitFor("renamed row", () -> groupRow(0).equals("早班群 [1/2]"));
	}

	@Test
	public void dissolveRemovesTheGroupAlsoWhenTheGroupsCameWithAGroupMessage() {
		openList();
		// bob's group message makes SynchDataCallBack load the groups: the tab then shows them without loading
		bobSignsIn();
		assertEquals("ok", bobSends("mws/operatorchat.aspx", "act=sendgroupmsg&siteid=1001&operatorid=6&sessionid=b&chatsessionid=10&content=hi")
				.getResponse().getFirstHeader("r").getValue());
		waitFor("groups loaded", () -> app.dataStore.categories.size() == 1);
		list.GroupMenu_click_handler(list.findViewById(R.id.tv_olf_GroupChat));
		assertEquals("值班群 [2/2]", groupRow(0));// bob is online now
		manage(0, 2);
		toastIs(R.string.operator26);
		// Dissolving removes group 10 on the server, and then its row disappears from the tab.
		assertFalse(server.groups(SITE).containsKey(10));
		waitFor("row gone", () -> adapter().getGroupCount() == 0);
	}

	@Test
	public void ownerRemovesAMember() {
		groupTab();
		View bob = adapter().getChildView(0, 1, false, null, view);
		assertEquals("bob", ((TextView) bob.findViewById(R.id.Operator_LoginName)).getText().toString());
		// The detail control on the member row opens a dialog whose negative button confirms the
		// removal, which is reported by operator31.
		bob.findViewById(R.id.Operator_detail).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		toastIs(R.string.operator31);
		assertFalse(server.groupMembers(SITE, 10).contains(6));
		waitFor("bob gone from the tab", () -> adapter().getChildrenCount(0) == 1);
	}
}
