/*
 * Drives the launcher activity through AppTestBase's simulated device to check how first and later
 * starts behave: on a fresh install, the Welcome screen and a tips dialog; server notices shown as
 * dialogs; the three Welcome buttons; and what an exit stores and clears. Each test begins with
 * empty singletons, so within one test, state crosses a relaunch only through shared preferences
 * or what the app writes to storage. The exit helper finishes the activity before driving its
 * lifecycle down, so isFinishing() is true through the pause, stop and destroy that follow.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.host.AppTestBase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The start, Welcome, the exit and the next start. */
public class StartTest extends AppTestBase
{
	/**
	 * With default preferences, the launcher asks for Welcome and shows the tips dialog. Ticking
	 * the box and pressing the negative button must store show_tips as false, so the second launch
	 * starts no Welcome and shows no new dialog.
	 */
	@Test
	public void firstStartShowsWelcomeAndTipsWhoseDontShowAgainIsKept() throws Exception
	{
		ActivityController<Activity> box = launch();
		// getNextStartedActivity removes the intent from the queue, so the later null check only
		// sees starts made by the second launch.
		assertEquals(Welcome.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		assertEquals("Tap the Online tab again to choose another video website.", ((TextView) tips.findViewById(R.id.TV_TIP)).getText().toString());
		((CheckBox) tips.findViewById(R.id.notification_show_check)).setChecked(true);
		((AlertDialog) tips).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the main looper run the click handler and the dismiss before the dialog is checked.
		idle(100);
		assertFalse(tips.isShowing());

		exit(box);
		// The default true makes an absent key fail here, so the false must really have been
		// written by the time the activity was destroyed.
		assertFalse(prefs().getBoolean("show_tips", true));
		launch();
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The latest dialog still being the first launch's one shows that the second launch opened
		// none.
		assertEquals(tips, ShadowDialog.getLatestDialog());
	}

	/** The notices the server's operator posted pop up at start, each with its title and text. */
	@Test
	public void startShowsTheServersNotices() throws Exception
	{
		mServer.addNotice("Version 1.1", "Downloads now resume after a call.", "2010-06-01 10:00:00");
		mServer.addNotice("Maintenance", "The server is down on Sunday night.", "2010-06-02 09:30:00");
		// Turns Welcome and tips off, so the only dialogs are the two notices.
		pastFirstRun();
		launch();
		// Notices come from the server asynchronously, so the looper is pumped for up to ten
		// seconds until exactly two dialogs have been shown.
		idleUntil(() -> ShadowDialog.getShownDialogs().size() == 2, 10000);
		List<String> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
		{
			assertTrue(d.isShowing());
			shown.add(shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage());
		}
		// The expected list follows the order in which the notices were added to the server.
		assertEquals(List.of("Version 1.1: Downloads now resume after a call.", "Maintenance: The server is down on Sunday night."), shown);
	}

	/**
	 * Skip finishes Welcome and starts nothing. Sign-in and sign-up each finish it and start an
	 * account screen, which is told apart by the button it contains rather than by its class.
	 */
	@Test
	public void welcomeSkipsOrOpensSignInOrSignUp() throws Exception
	{
		launch();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// The same intent builds a fresh Welcome for each button, because every press finishes the
		// instance before it.
		Welcome welcome = start(Welcome.class, intent).get();
		welcome.findViewById(R.id.btn_skip).performClick();
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());

		welcome = start(Welcome.class, intent).get();
		welcome.findViewById(R.id.btn_goto_signin).performClick();
		assertTrue(welcome.isFinishing());
		// startNext builds whatever activity Welcome queued.
		Activity account = startNext(welcome).get();
		assertNotNull(account.findViewById(R.id.btn_signin));

		welcome = start(Welcome.class, intent).get();
		welcome.findViewById(R.id.btn_goto_reg).performClick();
		account = startNext(welcome).get();
		assertNotNull(account.findViewById(R.id.btn_signup));
	}

	@Test
	public void exitSavesTheServerListAndSignsOutAndTheNextStartReadsThemBack() throws Exception
	{
		// Registers the account on the stub server and stores its credentials with the first-run
		// flags off, so launch signs in.
		savedUser("ann@example.com", "secret");
		ActivityController<Activity> box = launch();
		// Waits until the inbox manager has loaded all its videos, so the link delivered next
		// lands in a loaded list.
		idleUntil(() -> InBoxVideoManager.Instance().getHasGetAllVideosFlag(), 10000);
		// A YouTube link delivered to the running activity through newIntent, as a browser would
		// deliver it, adds one server-list entry.
		box.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:abc123?vndapp=youtube_mobile")));
		assertEquals(1, InBoxVideoManager.Instance().getServerListSize());

		exit(box);
		// After exit, the login flag is cleared and the in-memory server list is empty.
		assertFalse(Inst.Instance().mInstConfig.mbLogin);
		assertEquals(0, InBoxVideoManager.Instance().getServerListSize());
		// Waits for the thread named "sns thread" to end, so none of its work overlaps the
		// relaunch.
		idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("sns thread")), 5000);

		// Offline, so the list shown is the one read back, not the server's.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// With no active network, entry 0 can only come from what the exit stored. It reads back
		// with the vnd.youtube id rewritten into a watch URL.
		launch();
		assertEquals("http://www.youtube.com/watch?v=abc123&feature=youtube_gdata",
				InBoxVideoManager.Instance().getNodeFromServerList(0).mstrRemotePageUri);
	}

	/** The user leaves VideoBox (back, which on the platforms the app was written for finishes it). */
	private static void exit(ActivityController<Activity> box)
	{
		// Calling finish before the lifecycle calls makes the activity finish rather than just
		// stop, as back does.
		box.get().finish();
		box.pause().stop().destroy();
	}
}
