package com.selmerio.videoshow.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selmerio.videoshow.R;
import com.selmerio.videoshow.config.Inst;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.RestServer;

/**
 * Runs the app as a device would: each test is a new process (the app's singletons start empty),
 * with the SD card mounted (MountedSdCard), a media store (MediaStoreHost), an address book
 * (ContactsHost), the replacement server from stubs/ on 127.0.0.1 named by "svr_name", the
 * services the app starts really running, and the surfaces of each window it shows created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected static final String PREFS = "com_selmerio_videoshow_prefs";

	protected RestServer mServer;
	protected final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
	private int miStartId = 0;

	@Before
	public void startDevice() throws Exception
	{
		deleteTree(MountedSdCard.SDCARD);
		MountedSdCard.SDCARD.mkdirs();
		Robolectric.buildContentProvider(MediaStoreHost.Provider.class).create("media");
		Robolectric.buildContentProvider(ContactsHost.class).create("contacts");
		// The platform's MediaPlayer reads a file's duration (Robolectric's knows no media by itself).
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
				(int) MediaStoreHost.Scanner.durationMs(new File((String) ReflectionHelpers.getField(ds, "dataSource"))), 0));
		mServer = new RestServer(0);
		prefs().edit().putString("svr_name", mServer.getServerName()).commit();
	}

	@After
	public void stopDevice() throws Exception
	{
		for (int i = mActivities.size() - 1; i >= 0; i--)
		{
			ActivityController<? extends Activity> c = mActivities.get(i);
			if (!c.get().isDestroyed())
			{
				c.pause().stop().destroy();
			}
		}
		// Services the app asked for last start before all of them are destroyed; the upload
		// service's scheduler ends with its service (left running, each would schedule the next
		// process's uploads as well).
		idle(200);
		for (ServiceController<? extends Service> s : mServices.values())
		{
			s.destroy();
		}
		// The process ends: the download service's pass thread, which outlives the service, finds
		// no account and stops.
		com.selmerio.videoshow.config.SettingConfig.Instance().putAccount("");
		idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Download Service") || t.getName().equals("upload thread")), 10000);
		mServer.stop();
		MountedSdCard.setRemoved(false);
		endProcess();
	}

	protected static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs()
	{
		return app().getSharedPreferences(PREFS, 0);
	}

	/** Starts the manifest's launcher activity, as the home screen does. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> launch() throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ResolveInfo ri = app().getPackageManager().resolveActivity(main, 0);
		main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		return start((Class<T>) Class.forName(ri.activityInfo.name), main);
	}

	/** Starts the launcher activity with the saved account, and waits as a user waits for the signed-in title. */
	protected <T extends Activity> ActivityController<T> launchSignedIn() throws Exception
	{
		ActivityController<T> c = launch();
		idleUntil(() -> Inst.Instance().mInstConfig.mbLogin, 30000);
		return c;
	}

	/**
	 * Starts an activity with the intent the app built for it; one the manifest declares landscape
	 * runs in a landscape configuration, as a device turns its screen for it.
	 */
	protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) throws Exception
	{
		if (app().getPackageManager().getActivityInfo(new ComponentName(app(), cls), 0).screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			RuntimeEnvironment.setQualifiers("+land");
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		mActivities.add(c);
		createSurfaces(c.get().getWindow().getDecorView());
		return c;
	}

	/**
	 * The platform's part when a window is first shown: each SurfaceView in it gets its surface,
	 * and its holder's callbacks hear surfaceCreated and surfaceChanged (Robolectric's holder only
	 * keeps them).
	 */
	private static void createSurfaces(View v)
	{
		if (v instanceof SurfaceView)
		{
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks()))
			{
				cb.surfaceCreated(holder);
				cb.surfaceChanged(holder, PixelFormat.RGB_565, v.getWidth(), v.getHeight());
			}
		}
		else if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				createSurfaces(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** Starts the activity the given one asked the system for, or returns null. */
	protected ActivityController<? extends Activity> startNext(Activity from) throws Exception
	{
		Intent next = shadowOf(from.getApplication()).getNextStartedActivity();
		if (next == null)
		{
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return start(cls, next);
	}

	/** Lets time pass on the main looper while the app's own threads and the server work. */
	protected void idle(long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			step();
		}
		while (System.currentTimeMillis() < end);
	}

	protected void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			step();
		}
	}

	private void step() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		endFinishedActivities();
		runServices();
		Thread.sleep(10);
	}

	/** The system's part: an activity that finished is destroyed. */
	private void endFinishedActivities()
	{
		for (ActivityController<? extends Activity> c : mActivities)
		{
			if (c.get().isFinishing() && !c.get().isDestroyed())
			{
				c.pause().stop().destroy();
			}
		}
	}

	/** The system's part: services the app starts run, those that stop themselves end. */
	@SuppressWarnings("unchecked")
	private void runServices()
	{
		ShadowApplication sa = shadowOf(app());
		Intent intent;
		while ((intent = sa.getNextStartedService()) != null)
		{
			try
			{
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> s = mServices.get(cls);
				if (s == null)
				{
					s = Robolectric.buildService(cls, intent).create();
					mServices.put(cls, s);
				}
				s.withIntent(intent).startCommand(0, ++miStartId);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
		mServices.values().removeIf(s -> {
			if (shadowOf(s.get()).isStoppedBySelf())
			{
				s.destroy();
				return true;
			}
			return false;
		});
	}

	/** A call to the replacement server as another device makes it; returns the reply body. */
	protected String serverCall(String method, String... params) throws Exception
	{
		StringBuilder url = new StringBuilder(mServer.getServerName()).append("method=").append(method);
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		try (InputStream in = new URL(url.toString()).openStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** Settings a user leaves after a first run: no Welcome, no tips. */
	protected static void pastFirstRun()
	{
		prefs().edit().putBoolean("welcome", false).putBoolean("show_tips", false).commit();
	}

	/** An account on the server whose credentials the app saved when it last signed in, so it signs in at start. */
	protected void savedUser(String email, String password) throws Exception
	{
		serverCall("user.register", "account", email, "password", password);
		pastFirstRun();
		prefs().edit().putString("usr_name", email).putString("usr_pwd", password).putBoolean("logout_manual", false).commit();
	}

	/** Opens the activity's options menu (the platform's, so submenus inflate) and picks the item with this id; fails if the menu has none. */
	protected static void pickMenu(Activity a, int id)
	{
		Menu menu = new PopupMenu(a, null).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		if (item == null)
		{
			throw new AssertionError("no menu item " + id);
		}
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Long-presses the row at position (on screen) and picks the context menu item with this title. */
	protected static void pickContextItem(ListView list, int position, String title)
	{
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		pickDialogItem(title);
	}

	/** Taps the item with this text in the list of the dialog shown last. */
	protected static void pickDialogItem(String text)
	{
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
		{
			if (text.equals(String.valueOf(items.getAdapter().getItem(i))))
			{
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** The token the server gives the account at sign-in, as another device signs in. */
	protected String token(String email, String password) throws Exception
	{
		return serverCall("user.login", "account", email, "password", password).replaceAll(".*<token>(.*)</token>.*", "$1");
	}

	protected static void deleteTree(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
		{
			for (File c : children)
			{
				deleteTree(c);
			}
		}
		f.delete();
	}


	/** The rows a list shows once laid out on a 480x800 screen. */
	protected static List<View> rows(ListView lv)
	{
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++)
		{
			rows.add(lv.getChildAt(i));
		}
		return rows;
	}


	/** The row of a laid-out list whose name (tv_name) is the given title, or null. */
	protected static View row(ListView lv, String title)
	{
		for (View row : rows(lv))
		{
			if (title.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString()))
			{
				return row;
			}
		}
		return null;
	}

	/** A new process starts with these singletons empty. */
	private static void endProcess() throws Exception
	{
		String[][] singletons = {
				{ "com.selmerio.videoshow.config.Inst", "mInstance" },
				{ "com.selmerio.videoshow.config.SettingConfig", "mInstance" },
				{ "com.selmerio.videoshow.sns.SNSManager", "mInstance" },
				{ "com.selmerio.videoshow.engine.MsgPump", "mInstance" },
				{ "com.selmerio.videoshow.engine.TaskEngine", "mInstance" },
				{ "com.selmerio.videoshow.engine.AppEngine", "mMsgPump" },
				{ "com.selmerio.videoshow.engine.AppEngine", "mTaskEngine" },
				{ "com.selmerio.videoshow.engine.InBoxVideoManager", "mInstance" },
				{ "com.selmerio.videoshow.engine.OnlineVideoManager", "mInstance" },
				{ "com.selmerio.videoshow.engine.MyVideoManager", "mInstance" },
				{ "com.selmerio.videoshow.engine.OutBoxVideoManager", "mInstance" },
				{ "com.selmerio.videoshow.content.InBoxDBManager", "mInstance" },
				{ "com.selmerio.videoshow.content.OnlineDBManager", "mInstance" },
				{ "com.selmerio.videoshow.content.MyVideoDBManager", "mInstance" },
				{ "com.selmerio.videoshow.content.OutBoxDBManager", "mInstance" },
				{ "com.selmerio.videoshow.sns.UploadService", "mInstance" },
				{ "com.selmerio.videoshow.VideoBox", "s_VideoBox" },
				{ "com.selmerio.videoshow.ShareTo", "s_VideoNode" },
				{ "com.selmerio.videoshow.ShareTo", "s_Man" },
				{ "com.selmerio.videoshow.SettingAccount", "mSettingAccount" },
		};
		for (String[] s : singletons)
		{
			Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		com.selmerio.videoshow.sns.DownloaderAndroidWrapper.s_hmpNeedVideosourceDownloads.clear();
		com.selmerio.videoshow.VideoBox.s_listSearchKey.clear();
	}
}
