/*
 * Tests the InBox tab of VideoBox against the stub REST server kept by the test base. Each test
 * seeds accounts, inbox items and shares with serverCall, launches VideoBox, switches to the InBox
 * tab and polls the list until the expected rows appear. Rows are read off the list's laid-out
 * child views as "title | status | sender" strings, so a row counts only once it is on screen.
 * Deletions go through a context or options menu item followed by confirm(), and the test then
 * polls both the list and the server's inbox until they agree.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.host.AppTestBase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The InBox of a signed-in user, friends' shares in it, deleting them here and on the server. */
public class InBoxTest extends AppTestBase
{
	/** The account's inbox as the server holds it. */
	private String serverInbox(String token)
	{
		// Any failure of the call surfaces as an unchecked IllegalStateException carrying the
		// cause, so this helper declares no checked exception and can be called inside the polling
		// conditions of the delete test.
		try
		{
			return serverCall("inbox.get", "token", token);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private String page(String id)
	{
		return mServer.getServerName().replace("rest?", "page/" + id);
	}

	/** Opens the InBox tab and waits until it lists n rows; returns the list. */
	private ListView inbox(ActivityController<Activity> vb, int n) throws Exception
	{
		TabActivity tabs = (TabActivity) vb.get();
		tabs.getTabHost().setCurrentTabByTag(VideoBox.TAB_INBOX);
		ListView list = ((ListActivity) tabs.getLocalActivityManager().getActivity(VideoBox.TAB_INBOX)).getListView();
		// Both counts are checked because shown() reads only laid-out child views. The adapter can
		// already hold n items before that many rows have been laid out.
		idleUntil(() -> list.getAdapter().getCount() == n && shown(list).size() == n, 20000);
		return list;
	}

	/** Each row on screen as "title | status | sender". */
	private static List<String> shown(ListView list)
	{
		List<String> rows = new ArrayList<>();
		// getChildCount covers only the rows currently laid out, so a list longer than the screen
		// yields fewer strings than the adapter holds.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			rows.add(text(list, i, R.id.tv_name) + " | " + text(list, i, R.id.tv_status) + " | " + text(list, i, R.id.tv_recvfrom));
		}
		return rows;
	}

	/** Presses OK in the dialog shown last. */
	private void confirm() throws Exception
	{
		// Idling first gives the dialog opened by the preceding menu pick time to show before the
		// latest dialog is looked up and its OK button is pressed.
		idle(200);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(ListView list, int row, int id)
	{
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/**
	 * The server's inbox (an item added earlier, not downloaded here) merged with what friends shared
	 * since (downloaded at once, from the source the server gives); a black-listed sender's share does not arrive.
	 */
	@Test
	public void friendsShareShowsMergedWithServerList() throws Exception
	{
		savedUser("me@example.com", "pw1");
		String me = token("me@example.com", "pw1");
		// This item exists only on the server list. It has no sender, so its third column stays
		// empty.
		serverCall("inbox.addItem", "token", me, "title", "Dog at the beach", "uri", page("yk003"), "from", "Youku", "duration", "60");
		// The friend entry made here for the second sharer is what keeps that sender's share out
		// of the list: only two rows are expected below.
		serverCall("friend.add", "token", me, "email", "eve@example.com", "status", "1");
		serverCall("user.register", "account", "bob@example.com", "password", "pw2");
		serverCall("video.share", "token", token("bob@example.com", "pw2"), "to", "me@example.com", "uri", page("yk002"), "title", "Cat at night", "duration", "89", "from", "Youku", "sdi", "1011");
		serverCall("user.register", "account", "eve@example.com", "password", "pw3");
		serverCall("video.share", "token", token("eve@example.com", "pw3"), "to", "me@example.com", "uri", page("yk001"), "title", "Cat in the morning", "from", "Youku", "sdi", "1011");

		// Two rows: the first sharer's item and the server-only item. The share from the sender
		// added as a friend above is absent.
		ListView list = inbox(launch(), 2);
		// The share is downloaded after it is listed, so the status text changes later. Comparing
		// rows before it reads Downloaded would race the download.
		idleUntil(() -> shown(list).get(0).contains("Downloaded"), 20000);
		assertEquals(List.of("Cat at night | Downloaded | bob@example.com", "Dog at the beach | Not downloaded | "), shown(list));
		// The regex keeps only the text between the videoSource tags of the reply. The bytes at
		// that URL must equal the file the InBox download wrote, whose path is held by node 0 of
		// InBoxVideoManager.
		String source = serverCall("video.getSource", "uri", page("yk002")).replaceAll(".*<videoSource>(.*)</videoSource>.*", "$1");
		try (InputStream media = new URL(source).openStream())
		{
			assertArrayEquals(media.readAllBytes(), Files.readAllBytes(Paths.get(InBoxVideoManager.Instance().getNode(0).mstrPath)));
		}
	}

	@Test
	public void signedOutInboxAsksToSignIn() throws Exception
	{
		// No user is saved, so the InBox has no account and shows its sign-in prompt in the empty
		// view.
		pastFirstRun();
		ActivityController<Activity> vb = launch();
		TabActivity tabs = (TabActivity) vb.get();
		tabs.getTabHost().setCurrentTabByTag(VideoBox.TAB_INBOX);
		Activity inbox = tabs.getLocalActivityManager().getActivity(VideoBox.TAB_INBOX);
		idle(500);
		TextView prompt = inbox.findViewById(R.id.tv_empty);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		assertEquals(app().getString(R.string.str_inbox_login_notify), prompt.getText().toString());
		prompt.performClick();
		// Tapping the prompt starts SettingAccount. startNext returns the activity that the InBox
		// page asked to start.
		assertEquals(SettingAccount.class, startNext(inbox).get().getClass());
	}

	/** Deleting a downloaded item and an item only on the server list, then all, empties the InBox on the server too. */
	@Test
	public void deletingItemsRemovesThemOnServer() throws Exception
	{
		savedUser("me@example.com", "pw1");
		String me = token("me@example.com", "pw1");
		serverCall("inbox.addItem", "token", me, "title", "Dog at the beach", "uri", page("yk003"), "from", "Youku", "duration", "60");
		serverCall("user.register", "account", "bob@example.com", "password", "pw2");
		String bob = token("bob@example.com", "pw2");
		serverCall("video.share", "token", bob, "to", "me@example.com", "uri", page("yk002"), "title", "Cat at night", "duration", "89", "from", "Youku", "sdi", "1011");
		serverCall("video.share", "token", bob, "to", "me@example.com", "uri", page("yk001"), "title", "Cat in the morning", "duration", "346", "from", "Youku", "sdi", "1011");
		ActivityController<Activity> vb = launch();
		ListView list = inbox(vb, 3);
		idleUntil(() -> shown(list).get(0).contains("Downloaded"), 20000);
		assertEquals("Cat at night | Downloaded | bob@example.com", shown(list).get(0));

		pickContextItem(list, 0, "Delete");
		confirm();
		// The row disappears locally first, and the server removal is polled for in the same
		// condition.
		idleUntil(() -> shown(list).size() == 2 && !serverInbox(me).contains("Cat at night"), 20000);
		// After the first row is removed, the server-only item sits at position 1, so the next
		// delete targets it.
		assertEquals("Dog at the beach | Not downloaded | ", shown(list).get(1));

		pickContextItem(list, 1, "Delete");
		confirm();
		idleUntil(() -> shown(list).size() == 1 && !serverInbox(me).contains("Dog at the beach"), 20000);
		// The other share is still on the server: each single delete removes only its own item.
		assertTrue(serverInbox(me).contains("Cat in the morning"));

		pickMenu(vb.get(), R.id.delete_all_video);
		confirm();
		// Delete-all is done once the adapter is empty and the server reply reports a total of 0.
		idleUntil(() -> list.getAdapter().getCount() == 0 && serverInbox(me).contains("<total>0</total>"), 20000);
		assertEquals(app().getString(R.string.s_no_video), ((TextView) ((Activity) list.getContext()).findViewById(R.id.tv_empty)).getText().toString());
	}
}
