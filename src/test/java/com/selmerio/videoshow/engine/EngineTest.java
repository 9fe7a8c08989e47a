/*
 * Exercises the engine objects: the message pump delivering on the main looper, the task engine
 * reporting a download's start and cancel to each registered manager, the outbox store, the online
 * search table, and the status-range helpers. Before each test an AppEngine is constructed and
 * SettingConfig is read. Messages the registered callback receives collect in mMsgs, and types()
 * turns them into strings for comparison.
 */
package com.selmerio.videoshow.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.content.OnlineDBManager;
import com.selmerio.videoshow.content.OnlineDBManagerAndroidWrapper;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.host.AppTestBase;
import com.selmerio.videoshow.host.MountedSdCard;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback.TASKRESULT;
import com.selmerio.videoshow.sns.DownloadsImp;
import com.selmerio.videoshow.sns.SharesImp;
import com.selmerio.videoshow.sns.VideoInfo;

import android.content.ContentUris;
import android.media.MediaScannerConnection;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The engine as VideoBox builds it: the message pump, the task engine and the DB managers. */
public class EngineTest extends AppTestBase
{
	/**
	 * Filled by the pump's callback on the main looper, so tests read it only after idling.
	 */
	private final List<IMsg> mMsgs = new ArrayList<>();

	@Before
	public void buildEngine()
	{
		new AppEngine();
		SettingConfig.Instance().read();
	}

	/**
	 * Writes each message as its type, plus the result when its data is a TASKRESULT, for example
	 * "TYPE_UPDATE_INBOX_TASK START". Other data is left out.
	 */
	private List<String> types()
	{
		List<String> l = new ArrayList<>();
		for (IMsg m : mMsgs)
		{
			l.add(m.getTye() + (m.getData() instanceof TASKRESULT ? " " + m.getData() : ""));
		}
		return l;
	}

	@Test
	public void pumpDeliversOnTheMainLooperUntilUnregistered() throws Exception
	{
		String key = AppEngine.mMsgPump.registerMsgCallback(mMsgs::add);
		assertTrue(key, key.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));	// a UUID of hex digits
		// A dispatch from another thread does not call back at once. Right after join the list is
		// still empty, and only idling the main looper delivers the message, with 7 as its H
		// parameter and "x" as its data.
		Thread worker = new Thread(() -> AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_NEXT_TIP, 7, 8, "x")));
		worker.start();
		worker.join();
		assertTrue(mMsgs.isEmpty());
		idle(100);
		assertEquals(1, mMsgs.size());
		assertEquals(7, mMsgs.get(0).getHPara());
		assertEquals("x", mMsgs.get(0).getData());

		AppEngine.mMsgPump.unregisterMsgCallback(key);
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_NEXT_TIP, 0, 0, null));
		idle(100);
		// After unregistering, a second dispatch leaves the count at one.
		assertEquals(1, mMsgs.size());
	}

	@Test
	public void taskReportsStartAndResultToEveryCallback() throws Exception
	{
		AppEngine.mMsgPump.registerMsgCallback(mMsgs::add);
		VideoNode node = new VideoNode();
		node.miId = 5;
		node.mstrTitle = "clip";
		node.mstrRemotePageUri = "http://127.0.0.1:1/page";
		node.mstrRemotePlayUri = "http://127.0.0.1:1/clip.mp4";
		// As OnlineVideoManager.download joins them: the InBox manager builds the task, the
		// Online manager registers too, and the engine starts it.
		ITask task = InBoxVideoManager.Instance().download(node);
		// The inbox manager's download builds the task, and the online manager is added as a
		// second callback before the engine inserts and starts it.
		task.registerTaskCallback(OnlineVideoManager.Instance());
		AppEngine.mTaskEngine.insertTask(task);
		AppEngine.mTaskEngine.startTask(task);
		idle(100);
		// One START per callback, in the order the callbacks were added.
		assertEquals(List.of("TYPE_UPDATE_INBOX_TASK START", "TYPE_UPDATE_ONLINE_TASK START"), types());
		// A task that has started cannot yet be removed.
		assertFalse(MtaskDone(task));

		mMsgs.clear();
		AppEngine.mTaskEngine.stopTask(task);
		idle(100);
		assertEquals(List.of("TYPE_UPDATE_INBOX_TASK CANCEL", "TYPE_UPDATE_ONLINE_TASK CANCEL"), types());
		assertTrue(MtaskDone(task));
		// After the stop, the inbox manager no longer holds a download task under the key built
		// from node id 5.
		assertNull(InBoxVideoManager.Instance().getTask(com.selmerio.videoshow.consts.AndroidUtil.getTaskMapKey(5), ITask.TASK_TYPE.DOWNLOAD));
	}

	private static boolean MtaskDone(ITask task)
	{
		return com.selmerio.videoshow.interfaces.MTask.isTaskCanbeRemoved(task);
	}

	@Test
	public void outboxSharesAreStoredFoundAndRemoved() throws Exception
	{
		AppEngine.mMsgPump.registerMsgCallback(mMsgs::add);
		// A share names its source video in the media store, as ShareTo sets it.
		File video = new File(MountedSdCard.SDCARD, "Beach.mp4");
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 8, 'f', 'r', 'e', 'e' });
		long[] id = { -1 };
		// The scan callback stores the media store id in the array. The share source is "myvideo:"
		// followed by that id.
		MediaScannerConnection.scanFile(app(), new String[] { video.getPath() }, null, (path, uri) -> id[0] = ContentUris.parseId(uri));
		OutBoxVideoManager out = OutBoxVideoManager.Instance();
		VideoNode node = new VideoNode();
		node.mstrTitle = "Beach";
		node.mstrSentTo = "bob@example.com";
		node.mstrShareSrc = "myvideo:" + id[0];
		assertTrue(out.insert(node) >= 0);

		// Search is asynchronous: getCount shows the stored share only after idling, and the pump
		// reports the search as completed.
		out.search(null, 0);
		idle(200);
		assertEquals(1, out.getCount());
		assertEquals("Beach", out.getNode(0).mstrTitle);
		assertEquals("bob@example.com", out.getNode(0).mstrSentTo);
		assertTrue(types().contains("TYPE_SEARCH_OUTBOX_COMPLETED"));

		// Removing row 0 and searching again leaves the outbox empty.
		out.remove(0);
		out.search(null, 0);
		idle(200);
		assertEquals(0, out.getCount());
	}

	@Test
	public void onlineSearchTableHoldsTheServersVideos() throws Exception
	{
		// The factory takes a platform name. The Android variant is cast so that table-level
		// methods can be called.
		OnlineDBManagerAndroidWrapper db = (OnlineDBManagerAndroidWrapper) OnlineDBManager.createDBManager("Android");
		db.setTableName("search_1");
		db.createTable();
		List<VideoInfo> list = new ArrayList<>();
		for (String t : new String[] { "Cat", "Dog" })
		{
			VideoInfo v = new VideoInfo();
			v.mtitle = t;
			v.mduration = "12";
			v.muri = "http://127.0.0.1:1/page/" + t;
			list.add(v);
		}
		// Both rows are written in one transaction. The duration "12" reads back as 12000, so
		// seconds become milliseconds.
		db.insertTransaction(list);
		assertEquals(2, db.getSearchedItemCount());
		assertEquals(2, db.search(1, null, 0));
		assertEquals("Dog", db.getNode(1).mstrTitle);
		assertEquals(12000, db.getNode(1).mlDuration);

		// Dropping the table by name makes CurrentTableExist false.
		db.deleteTable("search_1");
		assertFalse(db.CurrentTableExist());
	}

	@Test
	public void statusRangesOfDownloadsAndShares()
	{
		// Boundary checks: 192 is not completed; 200 is success and not an error; 497 is an error
		// and completed; 600 is not an error. For shares, 491 is an error and not a success; 200
		// is completed and 191 is not.
		assertFalse(DownloadsImp.isStatusCompleted(192));
		assertTrue(DownloadsImp.isStatusSuccess(200) && !DownloadsImp.isStatusError(200));
		assertTrue(DownloadsImp.isStatusError(497) && DownloadsImp.isStatusCompleted(497));
		assertFalse(DownloadsImp.isStatusError(600));
		assertTrue(SharesImp.isStatusError(491) && !SharesImp.isStatusSuccess(491));
		assertTrue(SharesImp.isStatusCompleted(200) && !SharesImp.isStatusCompleted(191));
	}
}
