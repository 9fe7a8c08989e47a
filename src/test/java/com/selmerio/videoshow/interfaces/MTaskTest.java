package com.selmerio.videoshow.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selmerio.videoshow.engine.TaskNode;
import com.selmerio.videoshow.sns.DownloadsImp;
import com.selmerio.videoshow.sns.SharesImp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MTaskTest
{
	static class Task extends MTask
	{
		@Override public int start() { return 0; }
		@Override public int stop() { return 0; }
		@Override public int pause() { return 0; }
		@Override public int resume() { return 0; }
		@Override public int importTask(TaskNode node) { return 0; }
		@Override public TaskNode exportTask() { return null; }
	}

	@Test
	public void everyCallbackSeesTheStoredProgress()
	{
		final Task task = new Task();
		final List<String> seen = new ArrayList<String>();
		ITaskCallback first = new ITaskCallback()
		{
			@Override
			public void onProcessTask(ITask t, TASKRESULT result, int percent, int errCode)
			{
				seen.add("first " + result + " " + t.getPercent() + " " + MTask.isTaskCanbeRemoved(t) + " " + errCode);
			}
		};
		task.registerTaskCallback(first);
		task.registerTaskCallback(first);
		task.registerTaskCallback(new ITaskCallback()
		{
			@Override
			public void onProcessTask(ITask t, TASKRESULT result, int percent, int errCode)
			{
				seen.add("second " + t.getResultCode());
			}
		});

		assertFalse(MTask.isTaskCanbeRemoved(task));
		task.notifyProccess(ITaskCallback.TASKRESULT.PROCESSING, 40, 0);
		task.notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 1550);

		assertEquals(List.of("first PROCESSING 40 false 0", "second PROCESSING",
				"first FAIL 0 true 1550", "second FAIL"), seen);
		assertNotEquals(task.getTaskId(), new Task().getTaskId());
	}

	@Test
	public void statusRangesOfDownloadsAndShares()
	{
		assertFalse(DownloadsImp.isStatusCompleted(192));
		assertTrue(DownloadsImp.isStatusSuccess(200) && !DownloadsImp.isStatusError(200));
		assertTrue(DownloadsImp.isStatusError(497) && DownloadsImp.isStatusCompleted(497));
		assertFalse(DownloadsImp.isStatusError(600));
		assertTrue(SharesImp.isStatusError(491) && !SharesImp.isStatusSuccess(491));
		assertTrue(SharesImp.isStatusCompleted(200) && !SharesImp.isStatusCompleted(191));
	}
}
