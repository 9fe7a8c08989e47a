package com.selmerio.videoshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Contacts;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.OutBoxVideoManager;
import com.selmerio.videoshow.host.AppTestBase;
import com.selmerio.videoshow.host.MountedSdCard;
import com.selmerio.videoshow.sns.UploadService;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

/** Sharing online and local videos to friends' inboxes (ShareTo), and Status. */
public class ShareTest extends AppTestBase
{
	/** What the friend's inbox holds, as another device asks for it. */
	private String inboxOf(String email, String password)
	{
		try
		{
			return serverCall("inbox.get", "token", token(email, password));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] get(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			return in.readAllBytes();
		}
	}

	/** Shows the tab and waits until its list shows n rows. */
	private ListView tabList(ActivityController<Activity> vb, String tab, int n) throws Exception
	{
		TabActivity tabs = (TabActivity) vb.get();
		tabs.getTabHost().setCurrentTabByTag(tab);
		ListView list = ((ListActivity) tabs.getLocalActivityManager().getActivity(tab)).getListView();
		idleUntil(() -> list.getAdapter().getCount() == n && list.getChildCount() > 0, 20000);
		return list;
	}

	/** Long-presses the first row, picks Share and returns the ShareTo screen. */
	private ShareTo shareFirstRow(ListView list, String item) throws Exception
	{
		pickContextItem(list, 0, item);
		ShareTo share = (ShareTo) startNext((Activity) list.getContext()).windowFocusChanged(true).get();
		idle(500);
		return share;
	}

	private static String status(ListView rows, int row, int id)
	{
		return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** A video the user took, on the SD card (the server's own copy of a catalog clip); returns its bytes. */
	private byte[] videoOnCard() throws Exception
	{
		byte[] clip = get(mServer.getServerName().replace("rest?", "media/yk002.mp4"));
		File file = new File(MountedSdCard.SDCARD, "DCIM/Camera/holiday.mp4");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), clip);
		return clip;
	}

	/** The user ticks a friend, picks a contact among the suggestions (friends first) and sends; the contact becomes a friend. */
	@Test
	public void shareOnlineVideoToFriendAndContact() throws Exception
	{
		savedUser("me@example.com", "pw1");
		String me = token("me@example.com", "pw1");
		serverCall("friend.add", "token", me, "email", "bob@example.com", "status", "2");
		serverCall("friend.add", "token", me, "email", "cathy@example.com", "status", "2");
		serverCall("user.register", "account", "bob@example.com", "password", "pw2");
		serverCall("user.register", "account", "carol@example.com", "password", "pw3");
		ContentValues carol = new ContentValues();
		carol.put(Contacts.ContactMethods.KIND, Contacts.KIND_EMAIL);
		carol.put(Contacts.ContactMethods.DATA, "carol@example.com");
		carol.put(Contacts.ContactMethods.NAME, "Carol");
		app().getContentResolver().insert(Contacts.ContactMethods.CONTENT_URI, carol);
		ActivityController<Activity> vb = launchSignedIn();
		ShareTo share = shareFirstRow(tabList(vb, VideoBox.TAB_ONLINE, 51), "Share");

		ListView friends = share.findViewById(R.id.lv_recipients);
		shadowOf(friends).performItemClick(0);
		idleUntil(() -> friends.getChildCount() == 3, 20000);
		assertEquals("bob@example.com", ((TextView) friends.getChildAt(1).findViewById(R.id.tv_recipient)).getText().toString());
		shadowOf(friends).performItemClick(1);
		MultiAutoCompleteTextView to = share.findViewById(R.id.mactv_email);
		assertEquals("bob@example.com,", to.getText().toString());

		to.requestFocus();
		to.append("ca");
		idleUntil(() -> to.getAdapter().getCount() == 2, 20000);
		CursorAdapter suggestions = (CursorAdapter) to.getAdapter();
		assertEquals("cathy@example.com", suggestions.convertToString((Cursor) suggestions.getItem(0)));
		to.showDropDown();
		ListView drop = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
		idle(100);
		drop.performItemClick(drop.getChildAt(1), 1, 1);
		assertEquals("bob@example.com,Carol<carol@example.com>, ", to.getText().toString());

		Cursor contacts = suggestions.getCursor();
		share.findViewById(R.id.send).performClick();
		assertTrue(share.isFinishing());
		idleUntil(() -> inboxOf("carol@example.com", "pw3").contains("<title>Cat in the morning</title>"), 20000);
		idleUntil(contacts::isClosed, 5000);	// ShareTo has gone, and closed what it queried
		String bob = inboxOf("bob@example.com", "pw2");
		assertTrue(bob, bob.contains("<title>Cat in the morning</title>") && bob.contains("<from>Youku</from><uri>" + mServer.getServerName().replace("rest?", "page/yk001")));
		// The new friend and the share are queued together: which the server takes first varies.
		assertTrue(serverCall("friend.list", "token", me).matches("(?s).*<email>carol@example.com</email><friendNickname>nickname</friendNickname><usageFactor>[01]</usageFactor><status>2</status>.*"));
		idleUntil(() -> app().getString(R.string.s_ok_share_video).equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	/** ShareTo keeps the screen and says why for an empty field, the user's own address and an invalid one; nothing is shared. */
	@Test
	public void shareToRefusesEmptyOwnAndInvalidAddresses() throws Exception
	{
		savedUser("me@example.com", "pw1");
		ActivityController<Activity> vb = launchSignedIn();
		ShareTo share = shareFirstRow(tabList(vb, VideoBox.TAB_ONLINE, 51), "Share");
		MultiAutoCompleteTextView to = share.findViewById(R.id.mactv_email);
		View send = share.findViewById(R.id.send);

		send.performClick();
		assertEquals(app().getString(R.string.str_share_with_empty_address), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		to.setText("me@example.com");
		send.performClick();
		assertEquals(app().getString(R.string.str_share_with_self), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		to.setText("bob@example");
		send.performClick();
		assertEquals("bob@example is not a valid email address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(share.isFinishing());
		idle(500);
		assertFalse(serverCall("friend.list", "token", token("me@example.com", "pw1")).contains("<friend>"));
	}

	/**
	 * A local video is uploaded first, then reaches the friend's inbox, and the server serves it; a
	 * second share reuses the upload. Status shows both done.
	 */
	@Test
	public void shareLocalVideoUploadsItFirst() throws Exception
	{
		savedUser("me@example.com", "pw1");
		serverCall("user.register", "account", "bob@example.com", "password", "pw2");
		serverCall("user.register", "account", "carol@example.com", "password", "pw3");
		byte[] clip = videoOnCard();
		ActivityController<Activity> vb = launchSignedIn();
		ListView mine = tabList(vb, VideoBox.TAB_MYVIDEO, 1);
		ShareTo share = shareFirstRow(mine, "Share");
		((TextView) share.findViewById(R.id.mactv_email)).setText("bob@example.com");
		pickMenu(vb.get(), R.id.status);
		ListView sending = ((Status) startNext(vb.get()).get()).getListView();
		String done = app().getString(R.string.str_share_succeed);
		synchronized (mServer)	// the server holds its answer to the upload: the video is all sent
		{
			share.findViewById(R.id.send).performClick();
			idleUntil(() -> {
				((BaseAdapter) sending.getAdapter()).notifyDataSetChanged();
				return sending.getChildCount() == 1 && done.equals(status(sending, 0, R.id.tv_status));
			}, 20000);
		}
		idleUntil(() -> inboxOf("bob@example.com", "pw2").contains("<title>holiday</title>"), 20000);
		String item = inboxOf("bob@example.com", "pw2");
		assertTrue(item, item.contains("<from>Selmerio</from>") && item.contains("<user>me@example.com</user><sdi>1100</sdi>"));
		idleUntil(() -> app().getString(R.string.s_ok_share_video).equals(ShadowToast.getTextOfLatestToast()), 20000);
		String page = item.replaceAll(".*<uri>(.*)</uri>.*", "$1");
		String source = serverCall("video.getSource", "uri", page);
		assertArrayEquals(clip, get(source.replaceAll(".*<videoSource>(.*)</videoSource>.*", "$1")));

		share = shareFirstRow(mine, "Share");
		((TextView) share.findViewById(R.id.mactv_email)).setText("carol@example.com");
		share.findViewById(R.id.send).performClick();
		idleUntil(() -> inboxOf("carol@example.com", "pw3").contains("<uri>" + page + "</uri>"), 20000);
		assertTrue(serverCall("video.getSource", "uri", page.replace("up1", "up2")).contains("rc=\"1416\""));

		pickMenu(vb.get(), R.id.status);
		ListView rows = ((Status) startNext(vb.get()).get()).getListView();
		idleUntil(() -> rows.getChildCount() == 2, 20000);
		for (int i = 0; i < 2; i++)
		{
			assertEquals("holiday", status(rows, i, R.id.tv_name));
			assertEquals(app().getString(R.string.str_share_succeed), status(rows, i, R.id.tv_status));
		}
		assertEquals("carol@example.com bob@example.com", status(rows, 0, R.id.tv_sendto) + " " + status(rows, 1, R.id.tv_sendto));
	}

	/**
	 * With the network down the upload fails: the task and Status say so (and the share keeps no
	 * bytes sent); Share again, to a server that answers with an empty page, fails too; Share
	 * again, with the network back, uploads and shares it; Delete removes it from Status.
	 */
	@Test
	public void failedUploadIsSharedAgainFromStatusThenDeleted() throws Exception
	{
		savedUser("me@example.com", "pw1");
		serverCall("user.register", "account", "bob@example.com", "password", "pw2");
		videoOnCard();
		ActivityController<Activity> vb = launchSignedIn();
		ShareTo share = shareFirstRow(tabList(vb, VideoBox.TAB_MYVIDEO, 1), "Share");
		((TextView) share.findViewById(R.id.mactv_email)).setText("bob@example.com");
		ProxySelector network = ProxySelector.getDefault();
		try (ServerSocket gone = new ServerSocket(0))
		{
			ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", gone.getLocalPort())));
		}
		share.findViewById(R.id.send).performClick();
		pickMenu(vb.get(), R.id.status);
		Status status = (Status) startNext(vb.get()).get();
		ListView rows = status.getListView();
		String failed = app().getString(R.string.str_download_failed);
		try
		{
			idleUntil(() -> rows.getChildCount() == 1 && failed.equals(status(rows, 0, R.id.tv_status)), 20000);
		}
		finally
		{
			ProxySelector.setDefault(network);
		}
		VideoNode node = OutBoxVideoManager.Instance().getNode(0);
		assertTrue(node.mlCurrent_bytes + " of " + node.mlTotal_bytes, node.mlCurrent_bytes <= node.mlTotal_bytes);
		assertFalse(inboxOf("bob@example.com", "pw2").contains("<video>"));

		String again = app().getString(R.string.popmenu_reshare);
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		empty.start();
		ProxySelector.setDefault(ProxySelector.of(empty.getAddress()));
		try
		{
			pickContextItem(rows, 0, again);
			// failed, the row offers Share again once more
			idleUntil(() -> {
				rows.showContextMenuForChild(rows.getChildAt(0));
				Adapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
				return items.getCount() == 2 && again.equals(String.valueOf(items.getItem(1)));
			}, 20000);
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		finally
		{
			ProxySelector.setDefault(network);
			empty.stop(0);
		}
		// and, once the list has redrawn, says so
		idleUntil(() -> failed.equals(status(rows, 0, R.id.tv_status)), 20000);

		pickContextItem(rows, 0, again);
		String shared = app().getString(R.string.str_share_succeed);
		idleUntil(() -> rows.getChildCount() == 1 && shared.equals(status(rows, 0, R.id.tv_status)), 20000);
		// Status says so once the video is sent; the server shares it just after
		idleUntil(() -> inboxOf("bob@example.com", "pw2").contains("<title>holiday</title>"), 20000);

		pickContextItem(rows, 0, app().getString(R.string.popmenu_delete));
		idleUntil(() -> rows.getChildCount() == 0, 20000);
		assertEquals(View.VISIBLE, status.findViewById(R.id.tv_empty).getVisibility());
	}

	/** The system stops the upload service: its scheduler ends with it, and it serves no more uploads. */
	@Test
	public void uploadServiceStopsItsSchedulerWhenDestroyed() throws Exception
	{
		ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
		assertSame(service.get(), UploadService.Instance());
		service.destroy();
		assertNull(UploadService.Instance());
		idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("upload thread")), 5000);
	}
}
