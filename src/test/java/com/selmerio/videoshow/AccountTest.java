/*
 * Drives the account pages through the UI and checks each outcome against the stub REST server.
 * Each test opens Setting > Account from VideoBox through openAccount, types into the fields and
 * clicks. It then idles until the page finishes or a toast appears. Server state is read back with
 * serverCall, so a sign-up or a refusal is confirmed by a later user.login reply. The VideoBox
 * title view right_text is read after vb.resume() to see which account is shown. The transport
 * test listens on AppEngine's message pump and collects the H parameter of every TYPE_LOGIN
 * message.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.host.AppTestBase;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.sns.SNSManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sign up, sign in and out, their messages, auto sign-in at start. */
public class AccountTest extends AppTestBase
{
	/** Setting > Account, as the user opens it from VideoBox's menu. */
	private SettingAccount openAccount(ActivityController<Activity> vb) throws Exception
	{
		// The Setting list is the activity that the menu pick starts; item 0 of its list then
		// opens the account page.
		pickMenu(vb.get(), R.id.setting);
		ListActivity setting = (ListActivity) startNext(vb.get()).get();
		// VideoBox is paused while the account page is on top, so the tests can call vb.resume()
		// afterwards and then read the title it shows.
		vb.pause();
		shadowOf(setting.getListView()).performItemClick(0);
		return (SettingAccount) startNext(setting).get();
	}

	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * A null result means no toast has been shown since the last ShadowToast.reset(); the refusals
	 * test waits on exactly that.
	 */
	private static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void signUpThenSignOutAndSignIn() throws Exception
	{
		pastFirstRun();
		ActivityController<Activity> vb = launch();
		TextView title = vb.get().findViewById(R.id.right_text);
		SettingAccount page = openAccount(vb);
		page.findViewById(R.id.btn_begin_signup).performClick();
		type(page, R.id.et_usrname, "ann@example.com");
		type(page, R.id.et_usrpwd, "secret");
		type(page, R.id.et_usrpwd_confirm, "secret");
		page.findViewById(R.id.checkitem).performClick();
		page.findViewById(R.id.btn_signup).performClick();
		// Sign-up ends by finishing the page, which is what the wait of up to 5000 ms watches for.
		idleUntil(page::isFinishing, 5000);
		assertEquals(app().getString(R.string.msgbox_signup_ok), toast());
		// Logging in directly on the server with the same credentials shows that the account was
		// really registered there.
		assertTrue(serverCall("user.login", "account", "ann@example.com", "password", "secret").contains("rc=\"0\""));
		vb.resume();
		assertEquals("ann@example.com", title.getText().toString());

		SettingAccount out = openAccount(vb);
		// While an account is signed in, the page hides btn_signin, so the page that opens here is
		// the sign-out one.
		assertEquals(View.GONE, out.findViewById(R.id.btn_signin).getVisibility());
		out.findViewById(R.id.btn_signout).performClick();
		idleUntil(out::isFinishing, 5000);
		assertEquals(app().getString(R.string.msgbox_signout_ok), toast());
		vb.resume();
		assertEquals("", title.getText().toString());

		SettingAccount in = openAccount(vb);
		// After sign-out, the page fills in the last account name, so only the password is typed.
		assertEquals("ann@example.com", ((EditText) in.findViewById(R.id.et_login_usrname)).getText().toString());
		type(in, R.id.et_login_usrpwd, "secret");
		in.findViewById(R.id.btn_signin).performClick();
		idleUntil(in::isFinishing, 5000);
		assertEquals(app().getString(R.string.msgbox_signin_ok), toast());
		vb.resume();
		assertEquals("ann@example.com", title.getText().toString());
	}

	@Test
	public void signInRefusalsGiveTheirMessages() throws Exception
	{
		// The account exists on the server before the app starts, so only the password and the
		// address format decide each case.
		serverCall("user.register", "account", "bob@example.com", "password", "right");
		pastFirstRun();
		ActivityController<Activity> vb = launch();
		SettingAccount page = openAccount(vb);
		// Each case gives the account, the password and the toast expected. A wrong password gets
		// the text of server code 1101; empty fields and an address without a dot get local texts.
		String[][] cases = {
				{ "bob@example.com", "wrong", app().getString(R.string.r_e_1101) },
				{ "", "right", app().getString(R.string.msgbox_account_null) },
				{ "bob@example.com", "", app().getString(R.string.msgbox_passwd_null) },
				{ "bob@example", "right", app().getString(R.string.l_e_email_invalid) } };
		for (String[] c : cases)
		{
			// Clearing the toast first makes the wait below see only the toast of this click.
			ShadowToast.reset();
			type(page, R.id.et_login_usrname, c[0]);
			type(page, R.id.et_login_usrpwd, c[1]);
			page.findViewById(R.id.btn_signin).performClick();
			idleUntil(() -> toast() != null, 5000);
			assertEquals(c[2], toast());
		}
		// No refusal may close the page or mark the app as logged in.
		assertFalse(page.isFinishing());
		assertFalse(Inst.Instance().mInstConfig.mbLogin);
	}

	@Test
	public void signUpRefusals() throws Exception
	{
		serverCall("user.register", "account", "bob@example.com", "password", "right");
		pastFirstRun();
		ActivityController<Activity> vb = launch();
		SettingAccount page = openAccount(vb);
		page.findViewById(R.id.btn_begin_signup).performClick();
		type(page, R.id.et_usrname, "bob@example.com");
		type(page, R.id.et_usrpwd, "other");
		type(page, R.id.et_usrpwd_confirm, "other");
		// The terms box is still unticked, so the first attempt stops at an alert dialog before
		// anything else is checked.
		page.findViewById(R.id.btn_signup).performClick();
		assertEquals(app().getString(R.string.unchecked_termsofuser), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((CheckBox) page.findViewById(R.id.checkitem)).setChecked(true);
		// With mismatched passwords the refusal is a toast shown at once, with no wait for the
		// server.
		type(page, R.id.et_usrpwd_confirm, "otter");
		page.findViewById(R.id.btn_signup).performClick();
		assertEquals(app().getString(R.string.msgbox_passwd_not_equal), toast());
		type(page, R.id.et_usrpwd_confirm, "other");
		page.findViewById(R.id.btn_signup).performClick();
		// The duplicate account is refused by the server with code 1103, which arrives
		// asynchronously, so the test waits for its toast.
		idleUntil(() -> app().getString(R.string.r_e_1103).equals(toast()), 5000);
		assertFalse(Inst.Instance().mInstConfig.mbLogin);
		// The old password still works, so the refused sign-up did not overwrite Bob's account.
		assertTrue(serverCall("user.login", "account", "bob@example.com", "password", "right").contains("rc=\"0\""));
	}

	@Test
	public void savedAccountSignsInAtStart() throws Exception
	{
		savedUser("bob@example.com", "right");
		ActivityController<Activity> vb = launch();
		TextView title = vb.get().findViewById(R.id.right_text);
		// Sign-in at start runs in the background; the title fills in only once it succeeds.
		idleUntil(() -> title.getText().length() > 0, 5000);
		assertEquals("bob@example.com", title.getText().toString());
		// The token the app kept is accepted by the server for friend.list, so the automatic
		// sign-in got a real session.
		assertTrue(serverCall("friend.list", "token", SNSManager.Instance().mstrCurrentToken).contains("rc=\"0\""));
	}

	/** The server down, answering 404 or not in XML: each request ends with Global's transport code, and the next one still goes. */
	@Test
	public void transportFailuresGiveTheirCodes() throws Exception
	{
		serverCall("user.register", "account", "bob@example.com", "password", "right");
		pastFirstRun();
		launch();
		List<Integer> codes = new ArrayList<>();
		AppEngine.mMsgPump.registerMsgCallback(msg -> {
			if (msg.getTye() == IMsg.TYPE.TYPE_LOGIN)
			{
				codes.add(msg.getHPara());
			}
		});
		// The REST URL contains "/videobox/"; host is everything before it, used to build wrong
		// paths on the same server.
		String rest = mServer.getServerName();
		String host = rest.substring(0, rest.indexOf("/videobox/"));
		int closed;
		// A port bound and then released at once is free, so connecting to it is refused.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		SNSManager sns = SNSManager.Instance();
		// The four targets are a closed port, a missing path, a path that returns a JPEG instead
		// of XML, and the real endpoint. The assertion pairs them, in that order, with 503, 502,
		// 504 and 0.
		for (String server : new String[] { "http://127.0.0.1:" + closed + "/videobox/rest?", host + "/videobox/none?", host + "/videobox/thumb/yk001.jpg?", rest })
		{
			sns.mstrServerName = server;
			sns.login("bob@example.com", "right", 5);
		}
		// Each login reports its result as one TYPE_LOGIN message, so four messages mean that
		// every request has ended.
		idleUntil(() -> codes.size() == 4, 10000);
		assertEquals(Arrays.asList(503, 502, 504, 0), codes);
	}
}
