/*
 * Checks how the app meets the platform. The terms link on the sign-up form opens a terms screen
 * whose buttons set the agreement box. Connectivity and telephony changes alter the app's state.
 * Card mount and unmount broadcasts change the second tab's empty text. Browser links resolve to
 * VideoBox and end as downloaded files. Before each test the first-run flags are cleared, so
 * Welcome and tips stay out of every launch.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.host.AppTestBase;
import com.selmerio.videoshow.host.MountedSdCard;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** The terms link, the system's broadcasts reaching the app, and links from a browser. */
public class WiringTest extends AppTestBase
{
	@Before
	public void notFirstStart()
	{
		prefs().edit().putBoolean("welcome", false).putBoolean("show_tips", false).commit();
	}

	@Test
	public void termsLinkOpensTermOfUseWhoseAgreeAndRejectTickTheBox() throws Exception
	{
		// Started directly rather than through launch. The begin-signup press comes before the
		// terms text and check box are read.
		SettingAccount account = start(SettingAccount.class, new Intent(app(), SettingAccount.class)).get();
		account.findViewById(R.id.btn_begin_signup).performClick();
		TextView terms = account.findViewById(R.id.termofuse);
		// The first ClickableSpan in the terms text is the link. Clicking it queues the terms
		// activity, which startNext then builds.
		ClickableSpan link = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0];
		CheckBox box = account.findViewById(R.id.checkitem);

		link.onClick(terms);
		Activity tou = startNext(account).get();
		assertEquals("https://terms.example/corp/terms_mo.jsp", shadowOf((android.webkit.WebView) tou.findViewById(R.id.webView_TermofUse)).getLastLoadedUrl());
		tou.findViewById(R.id.btn_agree).performClick();
		assertTrue(tou.isFinishing());
		// Agree finishes the terms screen and ticks the box on the account screen, which stays
		// open. The same span is clicked again for the second round.
		assertTrue(box.isChecked());

		link.onClick(terms);
		tou = startNext(account).get();
		tou.findViewById(R.id.btn_reject).performClick();
		// Reject leaves the box unticked, even though the earlier agree had ticked it.
		assertFalse(box.isChecked());
	}

	@Test
	public void networkChangesReachTheApp() throws Exception
	{
		savedUser("ann@example.com", "secret");
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		// There is no active network at launch, so the saved account cannot sign in and mbLogin
		// stays false.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity box = launch().get();
		idle(300);
		assertFalse(Inst.Instance().mInstConfig.mbLogin);

		// A connected Wi-Fi NetworkInfo is set both as that type's info and as the active one; the
		// connectivity broadcast then tells the app to look again.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Sign-in now completes asynchronously, after which the right_text view shows the account
		// name.
		idleUntil(() -> Inst.Instance().mInstConfig.mbLogin, 10000);
		assertEquals("ann@example.com", ((TextView) box.findViewById(R.id.right_text)).getText().toString());

		TelephonyManager tm = app().getSystemService(TelephonyManager.class);
		shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
		// The shadow only keeps the registered listener, so the test calls its callback itself.
		shadowOf(tm).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		assertTrue(Inst.Instance().mInstConfig.mbDataConnected);
	}

	@Test
	public void sdCardBroadcastsReachTheScreens() throws Exception
	{
		TabActivity box = (TabActivity) launch().get();
		// Tab 1's tv_empty is the view watched through the unmount and mount broadcasts.
		box.getTabHost().setCurrentTab(1);
		TextView empty = box.getLocalActivityManager().getCurrentActivity().findViewById(R.id.tv_empty);
		Uri card = Uri.fromFile(Environment.getExternalStorageDirectory());
		idle(500);

		// The storage state is set before each broadcast, so a receiver that asks Environment sees
		// the new state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, card));
		idle(100);
		assertEquals(app().getString(R.string.s_no_storage), empty.getText().toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, card));
		// After the mount and scanner-finished broadcasts, the empty text must change from the
		// no-storage message to the no-video message within five seconds, and the config must mark
		// the card available.
		idleUntil(() -> empty.getText().toString().equals(app().getString(R.string.s_no_video)), 5000);
		assertTrue(Inst.Instance().mInstConfig.mbSdcardAvailable);
	}

	/** A link that starts VideoBox stays listed after the inbox loads; both links' videos download to the card. */
	@Test
	public void youtubeAndVimeoLinksLandInTheInboxAndDownload() throws Exception
	{
		savedUser("ann@example.com", "secret");
		// The link is resolved through the package manager, so the manifest's intent filter
		// chooses the target activity.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:Hq3vZt81LmE?vndapp=youtube_mobile")).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo ri = app().getPackageManager().resolveActivity(link, 0);
		ActivityController<VideoBox> c = start(VideoBox.class, link.setClassName(app(), ri.activityInfo.name));
		TabActivity box = (TabActivity) c.get();
		assertEquals(VideoBox.TAB_INBOX, box.getTabHost().getCurrentTabTag());
		ListView list = box.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
		// Needs both the single row and the loaded flag, so the inbox load cannot drop the link's
		// entry unnoticed.
		idleUntil(() -> list.getCount() == 1 && InBoxVideoManager.Instance().getHasGetAllVideosFlag(), 10000);
		assertEquals("Youtube", InBoxVideoManager.Instance().getNode(0).mstrReceiveFrom);

		link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vimeo.com/moogaloop.swf?clip_id=20531")).addCategory(Intent.CATEGORY_BROWSABLE);
		// A Vimeo player link must resolve to the same activity. It is delivered while tab 0 is
		// current, to show that a link brings the inbox tab back.
		assertEquals(ri.activityInfo.name, app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		box.getTabHost().setCurrentTab(0);
		c.newIntent(link);
		assertEquals(VideoBox.TAB_INBOX, box.getTabHost().getCurrentTabTag());
		// The newest link heads the server list: Vimeo at 0, with clip_id moved into the path, and
		// the earlier YouTube link pushed to 1.
		assertEquals("http://vimeo.com/20531", InBoxVideoManager.Instance().getNodeFromServerList(0).mstrRemotePageUri);
		assertEquals("http://www.youtube.com/watch?v=Hq3vZt81LmE&feature=youtube_gdata", InBoxVideoManager.Instance().getNodeFromServerList(1).mstrRemotePageUri);
		String done = app().getString(R.string.str_downloaded);
		// Waits up to twenty seconds until two rows are laid out and each row's status shows the
		// downloaded string.
		idleUntil(() -> rows(list).size() == 2 && rows(list).stream().allMatch(r -> done.equals(((TextView) r.findViewById(R.id.tv_status)).getText().toString())), 20000);
		for (int i = 0; i < 2; i++)
		{
			String path = InBoxVideoManager.Instance().getNode(i).mstrPath;
			// Each file must lie under the mounted card and be non-empty. The path is the failure
			// message.
			assertTrue(path, path.startsWith(MountedSdCard.SDCARD.getPath()) && new File(path).length() > 0);
		}
	}
}
