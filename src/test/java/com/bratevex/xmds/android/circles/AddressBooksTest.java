/*
 * Covers the address books opened from the Mine tab, the personal, organisation and group ones,
 * together with LoadDataService, which fills their local tables. Each test logs in and opens a
 * screen, then waits until the local AddressBooksDAO or UserVersionDAO rows, or the list texts,
 * match what the server holds; post() queries the server directly to confirm writes. runLoader()
 * takes the LoadDataService start request a screen made and runs it as a Robolectric service,
 * because a requested service does not run by itself. startLoader() runs the service with no
 * request behind it. Tests that add contacts or store versions use a freshly created user so
 * seeded lists stay unchanged.
 */
package com.bratevex.xmds.android.circles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.AddressBooksActivity;
import com.bratevex.xmds.android.activity.AddressBooksGroupActivity;
import com.bratevex.xmds.android.activity.AddressBooksPersonalActivity;
import com.bratevex.xmds.android.activity.AddressBooksUpdateActivity;
import com.bratevex.xmds.android.activity.SearchCommonActivity;
import com.bratevex.xmds.android.activity.UserInfoActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.bnservice.LoadDataService;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.user.AddressBooksDAO;
import com.bratevex.xmds.android.vo.user.UserVersion;
import com.bratevex.xmds.android.vo.user.UserVersionDAO;

/** Address books: personal (show, edit a contact, add a user), organisation, groups, and LoadDataService that fills them. */
public class AddressBooksTest extends AreaTestCase {

	@Test
	public void personalAddressBookListsTheUsersContacts() {
		Activity shell = logIn("nsr2001", "123456", WQMainActivity.class);
		AddressBooksPersonalActivity book = fromMine(shell, R.id.mine_main_grtxl, AddressBooksPersonalActivity.class);
		ListView lv = book.findViewById(R.id.adressbook_personal_list);
		waitFor("contact listed", () -> texts(lv).contains("张伟"));
		// Type "3" is the same org_type the personal-book server query uses further down.
		assertEquals(1, new AddressBooksDAO(book).qryList("3", "1002").size());
	}

	/** Search a user, add them; the personal address book, opened before, shows them after. */
	@Test
	public void aUserAddedFromTheSearchShowsInThePersonalAddressBook() {
		String me = server.state().newUser("2", "1");
		// A contact is added on the server before the login, so the personal book has something to
		// show when first opened.
		post("/contacts/addContacts", "user_id", me, "beuser_id", "1001");
		Activity shell = logIn(me, "123456", WQMainActivity.class);
		AddressBooksPersonalActivity book = fromMine(shell, R.id.mine_main_grtxl, AddressBooksPersonalActivity.class);
		waitFor("first contact", () -> texts(book.findViewById(R.id.adressbook_personal_list)).contains("张伟"));
		SearchCommonActivity search = fromMine(shell, R.id.mine_main_find, SearchCommonActivity.class);
		click(search, R.id.search_nav_user);
		type(search, R.id.search_main_text, "李强");
		ListView results = search.findViewById(R.id.search_main_result_list);
		waitFor("user found", () -> texts(results).contains("李强"));
		row(results, "李强").findViewById(R.id.search_common_user_item_jointxl).performClick();
		// The add goes to the server, so the test waits on the server's contact list rather than
		// the local one.
		waitFor("added", () -> post("/contacts/getContactList", "org_type", "3", "org_id", me).contains("李强"));
		// A new instance of the book is opened from the Mine tab; the earlier instance is not
		// expected to update.
		AddressBooksPersonalActivity again = fromMine(shell, R.id.mine_main_grtxl, AddressBooksPersonalActivity.class);
		waitFor("new contact listed", () -> texts(again.findViewById(R.id.adressbook_personal_list)).contains("李强"));
	}

	/** A contact's details, edit, save; back on the details, edit is offered again for the same contact. */
	@Test
	public void editAContactOfThePersonalAddressBook() {
		String me = server.state().newUser("2", "1");
		post("/contacts/addContacts", "user_id", me, "beuser_id", "1005");
		Activity shell = logIn(me, "123456", WQMainActivity.class);
		AddressBooksPersonalActivity book = fromMine(shell, R.id.mine_main_grtxl, AddressBooksPersonalActivity.class);
		ListView lv = book.findViewById(R.id.adressbook_personal_list);
		waitFor("contact listed", () -> texts(lv).contains("李强"));
		row(lv, "李强").findViewById(R.id.adressbooks_click_btn).performClick();
		UserInfoActivity info = next(book, UserInfoActivity.class);
		click(info, R.id.join_user_book);
		AddressBooksUpdateActivity edit = next(info, AddressBooksUpdateActivity.class);
		// The contact id travels in the intent, and the end of the test uses it to prove the same
		// contact is reopened.
		String id = edit.getIntent().getStringExtra("id");
		waitFor("contact shown", () -> "李强".equals(text(edit, R.id.adressbooks_update_username)));
		type(edit, R.id.adressbooks_update_username, "李科长");
		click(edit, R.id.adressbooks_update_save);
		dialogWith("操作成功");
		// Saving renames the contact both on the server and in the local copy.
		assertTrue(post("/contacts/getContactList", "id", id).contains("<username>李科长</username>"));
		assertEquals("李科长", new AddressBooksDAO(edit).getAddressbook(id).getUsername());
		click(edit, R.id.adressbooks_update_return);
		UserInfoActivity back = next(edit, UserInfoActivity.class);
		click(back, R.id.join_user_book);
		// After returning to the details, editing again must open the same contact id, not a new
		// entry.
		assertEquals(id, next(back, AddressBooksUpdateActivity.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void organisationAddressBookListsTheMembers() {
		Activity shell = logIn("zhangwei", "123456", WQMainActivity.class);
		AddressBooksActivity book = fromMine(shell, R.id.mine_org_txl, AddressBooksActivity.class);
		// The search filters the stored members, so it is typed only after at least three are
		// stored for type "1", id "2".
		waitFor("members stored", () -> new AddressBooksDAO(book).qryList("1", "2").size() >= 3);
		type(book, R.id.adressbook_search, "李强");
		// Idling the main looper runs any work the typed text posted before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("member listed", () -> texts(book.findViewById(R.id.adressbook_org_list)).contains("李强"));
		assertEquals("找到 1 个联系人", text(book, R.id.adressbook_search_totalresult));
	}

	/** The group address book starts LoadDataService; once it has loaded, the groups and members show. */
	@Test
	public void groupAddressBookIsFilledByTheLoader() {
		Activity shell = logIn("zhangwei", "123456", WQMainActivity.class);
		AddressBooksActivity book = fromMine(shell, R.id.mine_org_txl, AddressBooksActivity.class);
		click(book, R.id.adressbook_btn_group_img);
		AddressBooksGroupActivity groups = next(book, AddressBooksGroupActivity.class);
		// The group screen only asks for LoadDataService to start; the service runs here.
		runLoader(groups);
		ExpandableListView lv = groups.findViewById(android.R.id.list);
		waitFor("group listed", () -> texts(lv).contains("征管科工作群"));
		waitFor("members stored", () -> new AddressBooksDAO(groups).qryList("2", "101").size() == 2);
		lv.expandGroup(0);
		// Expanding the group loads its children, and idling lets that load finish before the list
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("members listed", () -> texts(lv).contains("张伟"));
		assertEquals(2, lv.getExpandableListAdapter().getChildrenCount(0));
		// Child index 1 is expected to be 李强, so the child order is fixed by the stored data.
		assertTrue(texts(lv.getExpandableListAdapter().getChildView(0, 1, true, null, lv)).contains("李强"));
		// a search shows its own list, and the list it replaces lets go of its query
		CursorTreeAdapter first = (CursorTreeAdapter) lv.getExpandableListAdapter();
		type(groups, R.id.adressbook_group_search, "征管");
		waitFor("search result", () -> lv.getExpandableListAdapter() != first);
		// The replaced adapter's cursor must be closed, or it would stay open after the list moved
		// on.
		assertTrue(first.getCursor().isClosed());
	}

	/** LoadDataService keeps each version in its own column, so the next start reloads nothing that is current. */
	@Test
	public void theLoaderStoresTheGroupAndOrganisationVersions() {
		String me = server.state().newUser("2", "1");
		Activity shell = logIn(me, "123456", WQMainActivity.class);
		startLoader();
		waitFor("organisation address book stored", () -> new AddressBooksDAO(shell).qryList("1", "2").size() > 0);
		// The local variable hides the test's server field from here on; it holds the versions the
		// server sent at login.
		HashMap<String, String> server = LoginUserInfo.getIntance().getAllVersion();
		UserVersion stored = new UserVersionDAO(shell).qryUserVersion(me);
		assertEquals(server.get("group_user"), stored.getGroup_user());
		assertEquals(server.get("org_txl"), stored.getOrg_txl());
	}

	/** The personal address book keeps its version (user_txl) and leaves the group version alone. */
	@Test
	public void personalAddressBookStoresItsOwnVersion() {
		String me = server.state().newUser("2", "1");
		Activity shell = logIn(me, "123456", WQMainActivity.class);
		HashMap<String, String> server = LoginUserInfo.getIntance().getAllVersion();
		// Only the group version is stored beforehand, with the others null, so the test can show
		// that the personal book writes user_txl and leaves group_user as it found it.
		new UserVersionDAO(shell).add(me, server.get("group_user"), null, null);
		AddressBooksPersonalActivity book = fromMine(shell, R.id.mine_main_grtxl, AddressBooksPersonalActivity.class);
		waitFor("version stored", () -> server.get("user_txl").equals(new UserVersionDAO(book).qryUserVersion(me).getUser_txl()));
		assertEquals(server.get("group_user"), new UserVersionDAO(book).qryUserVersion(me).getGroup_user());
	}

	// ---- helpers ----

	/** Runs LoadDataService as the system would once a screen has asked for it. */
	static void runLoader(Activity from) {
		// The one-element array lets the lambda hand the found intent back, since a local variable
		// it captures cannot be reassigned.
		Intent[] found = new Intent[1];
		waitFor("loader asked for", () -> {
			Intent i;
			// Each call removes the started service it returns. Requests for other services are
			// dropped, and if the loader's request is not among them the condition fails and
			// waitFor tries again on later starts.
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (LoadDataService.class.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		// create() then startCommand(0, 1) runs the service's onCreate and a single onStartCommand
		// with flags 0 and start id 1.
		Robolectric.buildService(LoadDataService.class, found[0]).create().startCommand(0, 1);
	}

	static void startLoader() {
		// Runs the service with the intent Robolectric builds for it, without waiting for a screen
		// to ask.
		Robolectric.buildService(LoadDataService.class).create().startCommand(0, 1);
	}
}
