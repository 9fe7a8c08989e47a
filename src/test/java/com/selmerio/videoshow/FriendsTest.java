/*
 * Tests the friends screens end to end. openFriends signs Bob in, adds Dan on the stub server with
 * status 2 and walks VideoBox's Setting menu to the friends page. openList opens the white list
 * (row 0) or the black list (row 1). waitRows idles until the friend texts of the laid-out rows
 * match the expected ones. status reads the server's own record through friend.list with Bob's
 * token, so each UI action is checked on the server. A friend has status 2 after being added or
 * moved to the white list, 1 after being moved to the black list, and no record after removal.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmerio.videoshow.host.AppTestBase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Setting > Friends, the white and black lists on the server. */
public class FriendsTest extends AppTestBase
{
	/**
	 * Bob's token from a direct server login; status() uses it to read the server's list.
	 */
	private String mstrToken;
	private ListActivity mFriends;

	/** Bob, signed in at start, with Dan already his friend; VideoBox's Setting > Friends open. */
	private void openFriends() throws Exception
	{
		savedUser("bob@example.com", "pw");
		// The token is taken from the token element of the login reply; find() must run before
		// group().
		Matcher m = Pattern.compile("<token>(\\w+)</token>").matcher(serverCall("user.login", "account", "bob@example.com", "password", "pw"));
		m.find();
		mstrToken = m.group(1);
		// Dan is added directly on the server with status 2, the same status a friend added
		// through the UI gets.
		serverCall("friend.add", "token", mstrToken, "email", "dan@example.com", "nickname", "Dan", "status", "2");
		ActivityController<Activity> vb = launchSignedIn();
		pickMenu(vb.get(), R.id.setting);
		ListActivity setting = (ListActivity) startNext(vb.get()).get();
		// Item 1 of the Setting list opens the friends page; item 0 is the account page.
		shadowOf(setting.getListView()).performItemClick(1);
		mFriends = (ListActivity) startNext(setting).get();
	}

	/** Row 0 of Blackwhitefriend is the white list, row 1 the black list. */
	private ActivityController<? extends Activity> openList(int row) throws Exception
	{
		shadowOf(mFriends.getListView()).performItemClick(row);
		return startNext(mFriends);
	}

	private static ListView list(ActivityController<? extends Activity> c)
	{
		return ((ListActivity) c.get()).getListView();
	}

	private static List<String> emails(ListView list)
	{
		List<String> rows = new ArrayList<>();
		// Only the row views the ListView has laid out are read, in their display order.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.list_friend)).getText().toString());
		}
		return rows;
	}

	private void waitRows(ListView list, String... emails) throws Exception
	{
		idleUntil(() -> emails(list).equals(List.of(emails)), 5000);
	}

	/** The status the server holds for Bob's friend, null when it holds none. */
	private String status(String email) throws Exception
	{
		// The lazy match runs from the friend's email to the first status after it and takes a
		// single digit.
		Matcher m = Pattern.compile("<email>" + email + "</email>.*?<status>(\\d)</status>").matcher(serverCall("friend.list", "token", mstrToken));
		return m.find() ? m.group(1) : null;
	}

	private static void back(ActivityController<? extends Activity> c)
	{
		// Finishing and then stepping the controller down to destroy ends this list before another
		// one is opened.
		c.get().finish();
		c.pause().stop().destroy();
	}

	@Test
	public void addBlackListBackAndRemove() throws Exception
	{
		openFriends();
		ActivityController<? extends Activity> white = openList(0);
		ListView whiteList = list(white);
		waitRows(whiteList, "dan@example.com");
		// Menu item 1 of the white list opens the add-friend page.
		pickMenu(white.get(), 1);
		Activity add = startNext(white.get()).get();
		((EditText) add.findViewById(R.id.et_friend_name)).setText("cat@example.com");
		add.findViewById(R.id.btn_ok).performClick();
		waitRows(whiteList, "dan@example.com", "cat@example.com");
		assertEquals("2", status("cat@example.com"));

		// Moving Cat, row 1, to the black list removes Cat from the white list and sets status 1
		// on the server.
		pickContextItem(whiteList, 1, app().getString(R.string.str_setting_menu_black_list));
		waitRows(whiteList, "dan@example.com");
		assertEquals("1", status("cat@example.com"));
		back(white);

		ActivityController<? extends Activity> black = openList(1);
		waitRows(list(black), "cat@example.com");
		pickContextItem(list(black), 0, app().getString(R.string.str_setting_menu_white_list));
		// Moving Cat back leaves the black list empty.
		waitRows(list(black));
		assertEquals("2", status("cat@example.com"));
		back(black);

		white = openList(0);
		waitRows(list(white), "dan@example.com", "cat@example.com");
		// Removal deletes the friend on the server, so no status is left.
		pickContextItem(list(white), 1, app().getString(R.string.str_setting_remove));
		waitRows(list(white), "dan@example.com");
		assertNull(status("cat@example.com"));
	}

	/** NewFriend refuses a bad address, the user's own and a friend's already listed, and sends nothing. */
	@Test
	public void newFriendRefusals() throws Exception
	{
		openFriends();
		ActivityController<? extends Activity> white = openList(0);
		waitRows(list(white), "dan@example.com");
		// Each case pairs the typed address with the refusal text expected.
		String[][] cases = {
				{ "dan@example", app().getString(R.string.l_e_email_invalid) },
				{ "bob@example.com", app().getString(R.string.str_setting_isownself) },
				{ "dan@example.com", app().getString(R.string.str_setting_friendisexist) } };
		for (String[] c : cases)
		{
			pickMenu(white.get(), 1);
			Activity add = startNext(white.get()).get();
			((EditText) add.findViewById(R.id.et_friend_name)).setText(c[0]);
			add.findViewById(R.id.btn_ok).performClick();
			// The address without a dot is refused in the page's own alert_input_friend text; the
			// other two are refused in an alert dialog.
			String shown = c == cases[0] ? ((TextView) add.findViewById(R.id.alert_input_friend)).getText().toString()
					: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertEquals(c[1], shown);
		}
		// The short idle gives any request that might have been sent time to reach the server
		// before the list and the server are read.
		idle(300);
		assertEquals(List.of("dan@example.com"), emails(list(white)));
		assertNull(status("bob@example.com"));
	}
}
